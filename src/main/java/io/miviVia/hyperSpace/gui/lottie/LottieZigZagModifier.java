/*
 * Replaces each shape with a zigzag version from PathUtils.zigZag, using the frame's point count
 * and size for every shape and keeping each one's alpha and tint.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

final class LottieZigZagModifier implements LottieItem, LottieModifier {
    private final AnimatableNumber points;
    private final AnimatableNumber size;

    LottieZigZagModifier(AnimatableNumber points, AnimatableNumber size) {
        this.points = points;
        this.size = size;
    }

    @Override
    public List<LottieShape> apply(List<LottieShape> shapes, double frame, LottieRenderContext context) {
        double pointsValue = points.getValueAtFrame(frame);
        double sizeValue = size.getValueAtFrame(frame);
        // A non-positive point count or a zero size returns the input list unchanged; a negative
        // size still goes through.
        if (pointsValue <= 0.0 || sizeValue == 0.0) {
            return shapes;
        }
        List<LottieShape> zigzagged = new ArrayList<>();
        for (LottieShape shape : shapes) {
            Shape zigzag = PathUtils.zigZag(shape.shape(), pointsValue, sizeValue);
            zigzagged.add(new LottieShape(zigzag, shape.alpha(), shape.tint()));
        }
        return zigzagged;
    }
}
