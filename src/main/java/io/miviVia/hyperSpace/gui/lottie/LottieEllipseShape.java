/*
 * Yields an ellipse for a frame from two animated points: position is the centre and size the full
 * width and height. So position (50, 50) and size (20, 10) give bounds starting at (40, 45), 20
 * wide and 10 tall.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

final class LottieEllipseShape implements LottieItem, LottiePathProvider {
    private final AnimatablePoint position;
    private final AnimatablePoint size;
    private final String name;

    LottieEllipseShape(AnimatablePoint position, AnimatablePoint size, String name) {
        this.position = position;
        this.size = size;
        this.name = name;
    }

    @Override
    public Shape getShape(double frame, LottieRenderContext context) {
        Point2D.Double positionValue = position.getValueAtFrame(frame);
        Point2D.Double sizeValue = size.getValueAtFrame(frame);
        double x = positionValue.getX() - sizeValue.getX() / 2.0;
        double y = positionValue.getY() - sizeValue.getY() / 2.0;
        return new Ellipse2D.Double(x, y, sizeValue.getX(), sizeValue.getY());
    }

    @Override
    public String getName() {
        return name;
    }
}
