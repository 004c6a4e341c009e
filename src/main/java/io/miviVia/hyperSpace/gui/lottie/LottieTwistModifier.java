/*
 * Twists every shape in a group around an animated centre point by an animated angle through
 * PathUtils.twist, and collects the results in a new list that keeps each shape's alpha and tint.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

final class LottieTwistModifier implements LottieItem, LottieModifier {
    private final AnimatableNumber angle;
    private final AnimatablePoint center;

    LottieTwistModifier(AnimatableNumber angle, AnimatablePoint center) {
        this.angle = angle;
        this.center = center;
    }

    @Override
    public List<LottieShape> apply(List<LottieShape> shapes, double frame, LottieRenderContext context) {
        double angleValue = angle.getValueAtFrame(frame);
        // A zero angle returns the input list itself without evaluating the centre, so no shapes
        // are copied.
        if (angleValue == 0.0) {
            return shapes;
        }
        Point2D.Double centerPoint = center.getValueAtFrame(frame);
        List<LottieShape> twisted = new ArrayList<>();
        for (LottieShape shape : shapes) {
            Shape twistedShape = PathUtils.twist(shape.shape(), centerPoint, angleValue);
            twisted.add(new LottieShape(twistedShape, shape.alpha(), shape.tint()));
        }
        return twisted;
    }
}
