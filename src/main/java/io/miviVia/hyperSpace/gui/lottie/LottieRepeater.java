/*
 * Modifier that turns a list of shapes into several transformed copies whose opacity fades from a
 * start value to an end value. For each copy it builds an affine transform whose offset, rotation
 * and scale grow with the copy's index plus an animated offset, then applies it to every input
 * shape. The result is grouped by copy, with all input shapes of the first copy before those of
 * the second.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

final class LottieRepeater implements LottieItem, LottieModifier {
    private final AnimatableNumber copies;
    private final AnimatableNumber offset;
    private final AnimatablePoint position;
    private final AnimatablePoint anchor;
    private final AnimatablePoint scale;
    private final AnimatableNumber rotation;
    private final AnimatableNumber startOpacity;
    private final AnimatableNumber endOpacity;

    LottieRepeater(AnimatableNumber copies, AnimatableNumber offset,
                   AnimatablePoint position, AnimatablePoint anchor,
                   AnimatablePoint scale, AnimatableNumber rotation,
                   AnimatableNumber startOpacity, AnimatableNumber endOpacity) {
        this.copies = copies;
        this.offset = offset;
        this.position = position;
        this.anchor = anchor;
        this.scale = scale;
        this.rotation = rotation;
        this.startOpacity = startOpacity;
        this.endOpacity = endOpacity;
    }

    @Override
    public List<LottieShape> apply(List<LottieShape> shapes, double frame, LottieRenderContext context) {
        if (shapes.isEmpty()) {
            return shapes;
        }
        // Fractional counts are floored, and a count of one or less returns the input list
        // unchanged, with no transform or opacity applied.
        int copyCount = (int) Math.floor(copies.getValueAtFrame(frame));
        if (copyCount <= 1) {
            return shapes;
        }
        double offsetValue = offset.getValueAtFrame(frame);
        // Opacities are percentages, converted here to factors from 0 to 1.
        double startOpacityValue = startOpacity.getValueAtFrame(frame) / 100.0;
        double endOpacityValue = endOpacity.getValueAtFrame(frame) / 100.0;

        List<LottieShape> repeated = new ArrayList<>();
        for (int i = 0; i < copyCount; i++) {
            // copyCount is at least 2 here, so the divisor is never zero. Example: 3 copies from
            // 100 to 20 give alphas 1.0, 0.6 and 0.2.
            double progress = (double) i / (double) (copyCount - 1);
            float alpha = (float) (startOpacityValue + (endOpacityValue - startOpacityValue) * progress);
            double index = i + offsetValue;
            AffineTransform transform = buildTransform(frame, index);
            for (LottieShape shape : shapes) {
                Shape transformed = PathUtils.transformShape(shape.shape(), transform);
                // The copy's alpha multiplies the shape's own alpha, and the shape keeps its tint.
                repeated.add(new LottieShape(transformed, shape.alpha() * alpha, shape.tint()));
            }
        }
        return repeated;
    }

    private AffineTransform buildTransform(double frame, double index) {
        Point2D.Double positionValue = position.getValueAtFrame(frame);
        Point2D.Double anchorValue = anchor.getValueAtFrame(frame);
        Point2D.Double scaleValue = scale.getValueAtFrame(frame);
        double rotationDegrees = rotation.getValueAtFrame(frame);

        // Scale compounds per copy: 90 percent at index 2 gives 0.81, and index 0 gives 1.
        double scaleX = Math.pow(scaleValue.getX() / 100.0, index);
        double scaleY = Math.pow(scaleValue.getY() / 100.0, index);
        // Position, rotation and scale all grow with the index, so index 0, a first copy with no
        // offset, is left untransformed.
        double translateX = positionValue.getX() * index;
        double translateY = positionValue.getY() * index;
        double rotationValue = Math.toRadians(rotationDegrees * index);

        AffineTransform transform = new AffineTransform();
        // The concatenated steps act on a point in reverse order: it moves so the anchor is the
        // origin, is scaled, rotated and moved back, then shifted by the index-multiplied
        // position.
        transform.translate(translateX, translateY);
        transform.translate(anchorValue.getX(), anchorValue.getY());
        transform.rotate(rotationValue);
        transform.scale(scaleX, scaleY);
        transform.translate(-anchorValue.getX(), -anchorValue.getY());
        return transform;
    }
}
