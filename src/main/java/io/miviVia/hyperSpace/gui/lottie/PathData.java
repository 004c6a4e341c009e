/*
 * Holds one Bezier path keyframe: vertices, in and out tangents stored as offsets from their
 * vertex, and a closed flag. fromJson fills the three point lists from the "v", "i" and "o" arrays
 * of [x, y] pairs and reads "c", which defaults to open. toPath turns the lists into a Java2D path
 * of cubic segments. interpolate blends two keyframes point by point into a new instance and
 * leaves both inputs unchanged.
 */
package io.miviVia.hyperSpace.gui.lottie;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

final class PathData {
	/**
	 * The three lists are index-aligned: entry k of each belongs to vertex k, and addCurve reads
	 * them by that shared index.
	 */
	private final List<Point2D.Double> vertices;
	private final List<Point2D.Double> inTangents;
	private final List<Point2D.Double> outTangents;
	private final boolean closed;

	PathData(List<Point2D.Double> vertices, List<Point2D.Double> inTangents, List<Point2D.Double> outTangents, boolean closed) {
		this.vertices = vertices;
		this.inTangents = inTangents;
		this.outTangents = outTangents;
		this.closed = closed;
	}

	static PathData fromJson(JSONObject json) {
		List<Point2D.Double> vertices = parsePoints(json.getJSONArray("v"));
		List<Point2D.Double> inTangents = parsePoints(json.getJSONArray("i"));
		List<Point2D.Double> outTangents = parsePoints(json.getJSONArray("o"));
		boolean closed = json.optBoolean("c", false);
		return new PathData(vertices, inTangents, outTangents, closed);
	}

	/**
	 * Starts at vertex 0 and adds one cubic per consecutive pair, so three open vertices give
	 * curves 0→1 and 1→2, and a closed path also gets 2→0 before closePath. No vertices yield an
	 * empty path, and a single open vertex yields only a moveTo.
	 */
	Path2D toPath() {
		Path2D.Double path = new Path2D.Double();
		if (vertices.isEmpty())
			return path;
		Point2D.Double first = vertices.getFirst();
		path.moveTo(first.getX(), first.getY());
		for (int i = 1; i < vertices.size(); i++)
			addCurve(path, i - 1, i);
		if (closed) {
			addCurve(path, vertices.size() - 1, 0);
			path.closePath();
		}
		return path;
	}

	/**
	 * Returns this unchanged when other is null or has a different vertex count. Otherwise t = 0
	 * reproduces this path's points and t = 1 reproduces other's, and the result keeps this path's
	 * closed flag.
	 */
	PathData interpolate(PathData other, double t) {
		if (other == null || other.vertices.size() != vertices.size())
			return this;
		List<Point2D.Double> interpolatedVertices = interpolatePoints(vertices, other.vertices, t);
		List<Point2D.Double> interpolatedInTangents = interpolatePoints(inTangents, other.inTangents, t);
		List<Point2D.Double> interpolatedOutTangents = interpolatePoints(outTangents, other.outTangents, t);
		return new PathData(interpolatedVertices, interpolatedInTangents, interpolatedOutTangents, closed);
	}

	/**
	 * The first control point is the start vertex plus its out tangent, and the second is the end
	 * vertex plus its in tangent: from (0,0) with out (10,0) to (20,0) with in (-5,5) gives
	 * controls (10,0) and (15,5).
	 */
	private void addCurve(Path2D path, int fromIndex, int toIndex) {
		Point2D.Double from = vertices.get(fromIndex);
		Point2D.Double to = vertices.get(toIndex);
		Point2D.Double out = outTangents.get(fromIndex);
		Point2D.Double inTangent = inTangents.get(toIndex);
		path.curveTo(
				from.getX() + out.getX(), from.getY() + out.getY(),
				to.getX() + inTangent.getX(), to.getY() + inTangent.getY(),
				to.getX(), to.getY()
		);
	}

	private static List<Point2D.Double> parsePoints(JSONArray array) {
		List<Point2D.Double> points = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONArray point = array.getJSONArray(i);
			points.add(new Point2D.Double(point.getDouble(0), point.getDouble(1)));
		}
		return points;
	}

	/**
	 * Walks the indices of from, so to needs at least as many points as from.
	 */
	private static List<Point2D.Double> interpolatePoints(List<Point2D.Double> from, List<Point2D.Double> to, double t) {
		List<Point2D.Double> points = new ArrayList<>();
		for (int i = 0; i < from.size(); i++) {
			Point2D.Double startPoint = from.get(i);
			Point2D.Double endPoint = to.get(i);
			points.add(new Point2D.Double(
					lerp(startPoint.getX(), endPoint.getX(), t),
					lerp(startPoint.getY(), endPoint.getY(), t)
			));
		}
		return points;
	}

	private static double lerp(double start, double end, double t) {
		return start + (end - start) * t;
	}
}
