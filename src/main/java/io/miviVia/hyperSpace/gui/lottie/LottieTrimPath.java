/*
 * Trims every shape in a group to the same portion of its path for a frame. start, end and offset
 * are evaluated once per call and passed with each shape to PathUtils.trimShape. The result is a
 * new list in the same order, each entry keeping its source shape's alpha and tint.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

final class LottieTrimPath implements LottieItem, LottieModifier {
    private final AnimatableNumber start;
    private final AnimatableNumber end;
    private final AnimatableNumber offset;

    LottieTrimPath(AnimatableNumber start, AnimatableNumber end, AnimatableNumber offset) {
        this.start = start;
        this.end = end;
        this.offset = offset;
    }

    @Override
    public List<LottieShape> apply(List<LottieShape> shapes, double frame, LottieRenderContext context) {
        double startValue = start.getValueAtFrame(frame);
        double endValue = end.getValueAtFrame(frame);
        double offsetValue = offset.getValueAtFrame(frame);

        List<LottieShape> trimmed = new ArrayList<>();
        for (LottieShape shape : shapes) {
            Shape trimmedShape = PathUtils.trimShape(shape.shape(), startValue, endValue, offsetValue);
            trimmed.add(new LottieShape(trimmedShape, shape.alpha(), shape.tint()));
        }
        return trimmed;
    }
}
