/*
 * Builds a rectangle outline for a frame from an animated centre, size and corner radius, and
 * returns a plain rectangle when the clamped corner comes out as zero.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

final class LottieRectShape implements LottieItem, LottiePathProvider {
    private final AnimatablePoint position;
    private final AnimatablePoint size;
    private final AnimatableNumber radius;
    private final String name;

    LottieRectShape(AnimatablePoint position, AnimatablePoint size, AnimatableNumber radius, String name) {
        this.position = position;
        this.size = size;
        this.radius = radius;
        this.name = name;
    }

    @Override
    public Shape getShape(double frame, LottieRenderContext context) {
        Point2D.Double positionValue = position.getValueAtFrame(frame);
        Point2D.Double sizeValue = size.getValueAtFrame(frame);
        double width = sizeValue.getX();
        double height = sizeValue.getY();
        // Position is the centre, so the top left corner sits half the size away from it.
        double x = positionValue.getX() - (width / 2.0);
        double y = positionValue.getY() - (height / 2.0);
        double corner = radius.getValueAtFrame(frame);
        double maxCorner = Math.min(Math.abs(width), Math.abs(height)) / 2.0;
        // The radius is clamped between zero and half the shorter side: size 100 by 40 with radius
        // 30 gives 20.
        double clampedCorner = Math.min(Math.max(0, corner), maxCorner);
        if (clampedCorner <= 0) {
            return new Rectangle2D.Double(x, y, width, height);
        }
        // RoundRectangle2D takes arc diameters, so a radius of 20 becomes 40.
        double arcDiameter = clampedCorner * 2.0;
        return new RoundRectangle2D.Double(x, y, width, height, arcDiameter, arcDiameter);
    }

    @Override
    public String getName() {
        return name;
    }
}
