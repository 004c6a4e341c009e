/*
 * Reshapes Java2D shapes for path effects: trimming by length percentage, affine transforming,
 * boolean merging, corner rounding, zigzag and twist. Except for transformShape and mergeShapes,
 * each operation flattens its input with PATH_FLATNESS and splits the resulting line segments into
 * per-subpath point lists with collectSubpaths. It then rebuilds a new Path2D from those lists.
 * The class keeps no state beyond a constant.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

final class PathUtils {
	/**
	 * Maximum distance the flattened line segments may stray from the original curves; smaller
	 * values give more points, and so more zigzag teeth and rounded corners along each curve.
	 */
	private static final double PATH_FLATNESS = 0.01;

	private PathUtils() {
	}

	/**
	 * Percentages are shifted by the offset and wrapped into 0..100. When the wrapped start lies
	 * past the end, the kept part crosses the path's end, so two ranges are appended: start 0, end
	 * 50 and offset 70 give 70 and 20, kept as 70%-100% plus 0%-20%. Equal values give an empty
	 * path, and fractions apply to each subpath's own length.
	 */
	static Shape trimShape(Shape shape, double startPercent, double endPercent, double offsetPercent) {
		if (shape == null)
			return null;
		double startValue = normalizePercent(startPercent + offsetPercent);
		double endValue = normalizePercent(endPercent + offsetPercent);
		if (startValue == endValue)
			return new Path2D.Double();
		if (startValue < endValue)
			return trimRange(shape, startValue / 100.0, endValue / 100.0);
		Path2D combined = new Path2D.Double();
		combined.append(trimRange(shape, startValue / 100.0, 1.0), false);
		combined.append(trimRange(shape, 0.0, endValue / 100.0), false);
		return combined;
	}

	static Shape transformShape(Shape shape, AffineTransform transform) {
		if (shape == null)
			return null;
		return transform.createTransformedShape(shape);
	}

	/**
	 * Folds the shapes left to right into one Area starting from the first, so with SUBTRACT every
	 * later shape is cut from the first; MERGE and ADD both take the union. An empty list gives
	 * null.
	 */
	static Shape mergeShapes(List<Shape> shapes, LottieMergePath.Mode mode) {
		if (shapes.isEmpty())
			return null;
		Area area = new Area(shapes.getFirst());
		for (int i = 1; i < shapes.size(); i++) {
			Area next = new Area(shapes.get(i));
			switch (mode) {
				case MERGE -> area.add(next);
				case ADD -> area.add(next);
				case SUBTRACT -> area.subtract(next);
				case INTERSECT -> area.intersect(next);
				case EXCLUDE -> area.exclusiveOr(next);
			}
		}
		return area;
	}

	/**
	 * Each interior point is replaced by a line ending radius short of it and a quadratic curve
	 * that uses the point as control and ends radius past it. A zero or negative radius returns
	 * the input unchanged.
	 */
	static Shape roundCorners(Shape shape, double radius) {
		if (shape == null || radius <= 0.0)
			return shape;
		PathIterator iterator = shape.getPathIterator(null, PATH_FLATNESS);
		List<List<Point2D.Double>> subpaths = collectSubpaths(iterator);
		Path2D rounded = new Path2D.Double();
		for (List<Point2D.Double> points : subpaths)
			appendRounded(rounded, points, radius);
		return rounded;
	}

	static Shape zigZag(Shape shape, double points, double size) {
		if (shape == null || points <= 0.0 || size == 0.0)
			return shape;
		PathIterator iterator = shape.getPathIterator(null, PATH_FLATNESS);
		List<List<Point2D.Double>> subpaths = collectSubpaths(iterator);
		Path2D zigzag = new Path2D.Double();
		for (List<Point2D.Double> segment : subpaths)
			appendZigZag(zigzag, segment, points, size);
		return zigzag;
	}

	/**
	 * Turns every flattened point by the same angle about center, so the result is a rigid
	 * rotation built from moveTo and lineTo only: 90 degrees about (0,0) moves (1,0) to about
	 * (0,1).
	 */
	static Shape twist(Shape shape, Point2D.Double center, double angleDegrees) {
		if (shape == null || angleDegrees == 0.0)
			return shape;
		double angle = Math.toRadians(angleDegrees);
		PathIterator iterator = shape.getPathIterator(null, PATH_FLATNESS);
		List<List<Point2D.Double>> subpaths = collectSubpaths(iterator);
		Path2D twisted = new Path2D.Double();
		for (List<Point2D.Double> points : subpaths) {
			boolean first = true;
			for (Point2D.Double point : points) {
				double deltaX = point.getX() - center.getX();
				double deltaY = point.getY() - center.getY();
				double cosineValue = Math.cos(angle);
				double sineValue = Math.sin(angle);
				double x = center.getX() + deltaX * cosineValue - deltaY * sineValue;
				double y = center.getY() + deltaX * sineValue + deltaY * cosineValue;
				if (first) {
					twisted.moveTo(x, y);
					first = false;
				} else {
					twisted.lineTo(x, y);
				}
			}
		}
		return twisted;
	}

	private static Shape trimRange(Shape shape, double start, double end) {
		PathIterator iterator = shape.getPathIterator(null, PATH_FLATNESS);
		List<List<Point2D.Double>> subpaths = collectSubpaths(iterator);
		Path2D trimmed = new Path2D.Double();
		for (List<Point2D.Double> points : subpaths)
			appendTrimmed(trimmed, points, start, end);
		return trimmed;
	}

	/**
	 * Copies each end point out of the reused coords buffer. A moveTo stores the previous list
	 * only if it has points, so a lone moveTo leaves a one-point list that the append methods
	 * skip.
	 */
	private static List<List<Point2D.Double>> collectSubpaths(PathIterator iterator) {
		List<List<Point2D.Double>> subpaths = new ArrayList<>();
		List<Point2D.Double> current = new ArrayList<>();
		double[] coords = new double[6];
		while (!iterator.isDone()) {
			int type = iterator.currentSegment(coords);
			switch (type) {
				case PathIterator.SEG_MOVETO -> {
					if (!current.isEmpty()) {
						subpaths.add(current);
						current = new ArrayList<>();
					}
					current.add(new Point2D.Double(coords[0], coords[1]));
				}
				case PathIterator.SEG_LINETO -> current.add(new Point2D.Double(coords[0], coords[1]));
				// Flattened iterators never emit curves. SEG_CLOSE repeats the subpath's first
				// point, so the closing edge is kept.
				default -> {
					if (type == PathIterator.SEG_CLOSE && !current.isEmpty())
						current.add(new Point2D.Double(current.getFirst().getX(), current.getFirst().getY()));
				}
			}
			iterator.next();
		}
		if (!current.isEmpty())
			subpaths.add(current);
		return subpaths;
	}

	private static void appendRounded(Path2D path, List<Point2D.Double> points, double radius) {
		if (points.size() < 2)
			return;
		path.moveTo(points.getFirst().getX(), points.getFirst().getY());
		// The first and last points of each subpath are not rounded, so on a closed outline the
		// corner at its start point stays sharp.
		for (int i = 1; i < points.size() - 1; i++) {
			Point2D.Double prev = points.get(i - 1);
			Point2D.Double current = points.get(i);
			Point2D.Double next = points.get(i + 1);
			Point2D.Double before = moveTowards(current, prev, radius);
			Point2D.Double after = moveTowards(current, next, radius);
			path.lineTo(before.getX(), before.getY());
			path.quadTo(current.getX(), current.getY(), after.getX(), after.getY());
		}
		Point2D.Double last = points.getLast();
		path.lineTo(last.getX(), last.getY());
	}

	private static void appendZigZag(Path2D path, List<Point2D.Double> points, double pointsValue, double sizeValue) {
		if (points.size() < 2)
			return;
		path.moveTo(points.getFirst().getX(), points.getFirst().getY());
		for (int i = 1; i < points.size(); i++) {
			Point2D.Double start = points.get(i - 1);
			Point2D.Double endPoint = points.get(i);
			double length = start.distance(endPoint);
			if (length == 0.0)
				continue;
			// The points value is rounded and is at least 1 per edge. The normal is the edge
			// direction divided by its length and by the segment count, so each tooth is offset by
			// size/segments: edge (0,0) to (10,0) with points 2 and size 4 gives (5,2), then
			// (10,-2).
			int segments = Math.max(1, (int) Math.round(pointsValue));
			double deltaXPerSegment = (endPoint.getX() - start.getX()) / segments;
			double deltaYPerSegment = (endPoint.getY() - start.getY()) / segments;
			double normalX = -deltaYPerSegment / length;
			double normalY = deltaXPerSegment / length;
			for (int s = 1; s <= segments; s++) {
				double offset = (s % 2 == 0 ? -1.0 : 1.0) * sizeValue;
				double x = start.getX() + deltaXPerSegment * s + normalX * offset;
				double y = start.getY() + deltaYPerSegment * s + normalY * offset;
				path.lineTo(x, y);
			}
		}
	}

	private static Point2D.Double moveTowards(Point2D.Double from, Point2D.Double to, double distance) {
		double deltaX = to.getX() - from.getX();
		double deltaY = to.getY() - from.getY();
		double length = Math.hypot(deltaX, deltaY);
		if (length == 0.0)
			return new Point2D.Double(from.getX(), from.getY());
		// Clamping the ratio at 1 stops the point at the neighbour when the edge is shorter than
		// distance.
		double ratio = Math.min(1.0, distance / length);
		return new Point2D.Double(from.getX() + deltaX * ratio, from.getY() + deltaY * ratio);
	}

	private static void appendTrimmed(Path2D path, List<Point2D.Double> points, double start, double end) {
		if (points.size() < 2)
			return;
		// Entry k is the distance along the subpath from its first point to point k+1, so the edge
		// ending at point i ends at lengths[i-1].
		List<Double> lengths = new ArrayList<>();
		double total = 0.0;
		for (int i = 1; i < points.size(); i++) {
			total += points.get(i - 1).distance(points.get(i));
			lengths.add(total);
		}
		double startLen = total * start;
		double endLen = total * end;
		Point2D.Double lastPoint = points.getFirst();
		double prevLength = 0.0;
		boolean started = false;
		for (int i = 1; i < points.size(); i++) {
			Point2D.Double nextPoint = points.get(i);
			double segmentLength = lengths.get(i - 1) - prevLength;
			double segStart = prevLength;
			double segEnd = lengths.get(i - 1);
			double rangeStart = Math.max(segStart, startLen);
			double rangeEnd = Math.min(segEnd, endLen);
			// Only the overlap of this edge with startLen..endLen is drawn. For points (0,0),
			// (10,0), (10,10) trimmed 0.25..0.75, total is 20 and the window is 5..15, so the
			// first edge draws (5,0)-(10,0) and the second continues to (10,5).
			if (rangeEnd > rangeStart && segmentLength > 0.0) {
				double startT = (rangeStart - segStart) / segmentLength;
				double endT = (rangeEnd - segStart) / segmentLength;
				Point2D.Double startPoint = lerp(lastPoint, nextPoint, startT);
				Point2D.Double endPoint = lerp(lastPoint, nextPoint, endT);
				if (!started) {
					path.moveTo(startPoint.getX(), startPoint.getY());
					started = true;
				} else {
					path.lineTo(startPoint.getX(), startPoint.getY());
				}
				path.lineTo(endPoint.getX(), endPoint.getY());
			}
			prevLength = segEnd;
			lastPoint = nextPoint;
		}
	}

	private static Point2D.Double lerp(Point2D.Double startPoint, Point2D.Double endPoint, double t) {
		return new Point2D.Double(
				startPoint.getX() + (endPoint.getX() - startPoint.getX()) * t,
				startPoint.getY() + (endPoint.getY() - startPoint.getY()) * t
		);
	}

	/**
	 * Maps any value into 0..100, turning -30 into 70. A positive exact multiple of 100 becomes
	 * 100 rather than 0, so an end of 100 still means the whole path, while 0 stays 0.
	 */
	private static double normalizePercent(double value) {
		double normalized = value % 100.0;
		if (normalized < 0.0)
			normalized += 100.0;
		if (normalized == 0.0 && value > 0.0)
			normalized = 100.0;
		return normalized;
	}
}
