/*
 * Replaces each incoming shape with a corner-rounded copy made by PathUtils.roundCorners, using
 * the radius sampled at the current frame and keeping each shape's alpha and tint.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

/**
 * Modifier that rounds sharp corners on incoming shapes.
 */
final class LottieRoundCornersModifier implements LottieItem, LottieModifier {

    private final AnimatableNumber radius;

    LottieRoundCornersModifier(AnimatableNumber radius) {
        this.radius = radius;
    }

    @Override
    public List<LottieShape> apply(List<LottieShape> shapes, double frame, LottieRenderContext context) {
        double radiusValue = radius.getValueAtFrame(frame);
        // A radius of zero or less returns the same list instance unchanged, so no new shapes are
        // allocated.
        if (radiusValue <= 0.0) {
            return shapes;
        }
        List<LottieShape> rounded = new ArrayList<>();
        for (LottieShape shape : shapes) {
            Shape roundedShape = PathUtils.roundCorners(shape.shape(), radiusValue);
            rounded.add(new LottieShape(roundedShape, shape.alpha(), shape.tint()));
        }
        return rounded;
    }
}
