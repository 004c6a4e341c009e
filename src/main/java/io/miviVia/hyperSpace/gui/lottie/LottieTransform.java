package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Represents a transformation composed of position, anchor, scale, rotation, and opacity.
 */
final class LottieTransform {
    private final AnimatablePoint position;
    private final AnimatablePoint anchor;
    private final AnimatablePoint scale;
    private final AnimatableNumber rotation;
    private final AnimatableNumber opacity;

    private LottieTransform(AnimatablePoint position, AnimatablePoint anchor, AnimatablePoint scale,
                            AnimatableNumber rotation, AnimatableNumber opacity) {
        this.position = position;
        this.anchor = anchor;
        this.scale = scale;
        this.rotation = rotation;
        this.opacity = opacity;
    }

    /**
     * Creates an identity transform (no changes).
     */
    static LottieTransform identity() {
        return new LottieTransform(
            new AnimatablePoint(new Point2D.Double(0, 0)),
            new AnimatablePoint(new Point2D.Double(0, 0)),
            new AnimatablePoint(new Point2D.Double(100, 100)),
            new AnimatableNumber(0),
            new AnimatableNumber(100)
        );
    }

    /**
     * Creates a transform with the given components.
     */
    static LottieTransform of(AnimatablePoint position, AnimatablePoint anchor, AnimatablePoint scale,
                              AnimatableNumber rotation, AnimatableNumber opacity) {
        return new LottieTransform(position, anchor, scale, rotation, opacity);
    }

    /**
     * Applies this transform to the given graphics context at the specified frame.
     */
    void applyTransform(Graphics2D graphics, double frame) {
        // A fresh transform is built and concatenated, so the graphics' existing transform stays
        // in effect underneath.
        AffineTransform transform = new AffineTransform();
        applyTransform(transform, frame);
        graphics.transform(transform);
    }

    /**
     * Applies this transform to the given AffineTransform at the specified frame.
     */
    void applyTransform(AffineTransform transform, double frame) {
        Point2D.Double positionValue = position.getValueAtFrame(frame);
        Point2D.Double anchorPoint = anchor.getValueAtFrame(frame);
        Point2D.Double scaleValue = scale.getValueAtFrame(frame);
        double rotationValue = rotation.getValueAtFrame(frame);

        transform.translate(positionValue.getX(), positionValue.getY());
        transform.rotate(Math.toRadians(rotationValue));
        // Scale is given in percent per axis, so 100 means unchanged.
        transform.scale(scaleValue.getX() / 100.0, scaleValue.getY() / 100.0);
        transform.translate(-anchorPoint.getX(), -anchorPoint.getY());
    }

    /**
     * Gets the opacity value at the specified frame (0.0 - 1.0).
     */
    float getOpacityAtFrame(double frame) {
        return (float) (opacity.getValueAtFrame(frame) / 100.0);
    }
}
