/*
 * Builds a closed outline centered on an animated position. For a star, points alternate between
 * the outer and inner radius; for a polygon, every vertex lies on the outer radius. All inputs are
 * sampled at the requested frame, so the path follows their animation.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Path generator for star/polygon shapes in Lottie compositions.
 */
final class LottieStarShape implements LottieItem, LottiePathProvider {

    enum StarType {
        STAR,
        POLYGON
    }

    private final StarType type;
    private final AnimatableNumber points;
    private final AnimatableNumber innerRadius;
    private final AnimatableNumber outerRadius;
    private final AnimatableNumber rotation;
    private final AnimatablePoint position;
    private final String name;

    LottieStarShape(StarType type,
                    AnimatableNumber points,
                    AnimatableNumber innerRadius,
                    AnimatableNumber outerRadius,
                    AnimatableNumber rotation,
                    AnimatablePoint position,
                    String name) {
        this.type = type;
        this.points = points;
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
        this.rotation = rotation;
        this.position = position;
        this.name = name;
    }

    @Override
    public Shape getShape(double frame, LottieRenderContext context) {
        // The point count is at least 2 and is rounded to the nearest whole vertex count, so 2.6
        // gives 3.
        double pointCount = Math.max(2.0, points.getValueAtFrame(frame));
        int vertices = (int) Math.round(pointCount);
        double outer = Math.max(0.0, outerRadius.getValueAtFrame(frame));
        double inner = Math.max(0.0, innerRadius.getValueAtFrame(frame));
        // Subtracting 90 degrees puts the first vertex straight above the center in y-down screen
        // space when rotation is 0.
        double rotationRadians = Math.toRadians(rotation.getValueAtFrame(frame) - 90.0);
        Point2D.Double center = position.getValueAtFrame(frame);

        Path2D.Double path = new Path2D.Double();
        // A zero outer radius yields an empty path, not a degenerate point.
        if (vertices <= 0 || outer <= 0.0) {
            return path;
        }

        // A five-point star walks 10 vertices 36 degrees apart, with odd indices on the inner
        // radius. A polygon of 5 walks 5 vertices 72 degrees apart and ignores innerRadius.
        int totalPoints = type == StarType.STAR ? vertices * 2 : vertices;
        for (int i = 0; i < totalPoints; i++) {
            double radius = type == StarType.STAR && (i % 2 == 1) ? inner : outer;
            double angle = rotationRadians + i * Math.PI * 2.0 / totalPoints;
            double x = center.getX() + Math.cos(angle) * radius;
            double y = center.getY() + Math.sin(angle) * radius;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.closePath();
        return path;
    }

    @Override
    public String getName() {
        return name;
    }
}
