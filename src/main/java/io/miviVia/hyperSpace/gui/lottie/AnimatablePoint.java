/*
 * Gives a point for a frame from one of three sources chosen by the constructor: two independent
 * AnimatableNumber tracks for x and y, a list of point keyframes, or a fixed point.
 * getValueAtFrame checks them in that order. Every path through it returns a newly created
 * Point2D.Double.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.geom.Point2D;
import java.util.List;

final class AnimatablePoint {
    private final Point2D.Double staticValue;
    private final List<Keyframe<Point2D.Double>> keyframes;
    /**
     * Separate x and y tracks, used only when both are non-null.
     */
    private final AnimatableNumber xValue;
    private final AnimatableNumber yValue;

    AnimatablePoint(Point2D.Double staticValue) {
        this.staticValue = staticValue;
        this.keyframes = null;
        this.xValue = null;
        this.yValue = null;
    }

    AnimatablePoint(List<Keyframe<Point2D.Double>> keyframes) {
        this.staticValue = null;
        this.keyframes = keyframes;
        this.xValue = null;
        this.yValue = null;
    }

    AnimatablePoint(AnimatableNumber xValue, AnimatableNumber yValue) {
        this.staticValue = null;
        this.keyframes = null;
        this.xValue = xValue;
        this.yValue = yValue;
    }

    Point2D.Double getValueAtFrame(double frame) {
        // If only one track is set, this branch is skipped. With no keyframes and no fixed point,
        // the result is then the origin.
        if (this.xValue != null && this.yValue != null) {
            return new Point2D.Double(this.xValue.getValueAtFrame(frame), this.yValue.getValueAtFrame(frame));
        }

        if (this.keyframes == null || this.keyframes.isEmpty()) {
            // A clone is returned so that a caller who changes the point cannot alter the stored
            // fixed value.
            return this.staticValue != null ? (Point2D.Double) this.staticValue.clone() : new Point2D.Double();
        }

        Keyframe<Point2D.Double> keyframe = findKeyframe(frame);
        double progress = keyframe.getProgress(frame);
        Point2D.Double start = keyframe.startValue();
        Point2D.Double end = keyframe.endValue();
        return new Point2D.Double(
                lerp(start.getX(), end.getX(), progress),
                lerp(start.getY(), end.getY(), progress)
        );
    }

    private Keyframe<Point2D.Double> findKeyframe(double frame) {
        // 调用前已确保 keyframes 非 null
        assert this.keyframes != null;
        
        // 如果当前帧小于第一个关键帧的起始帧，返回第一个关键帧
        Keyframe<Point2D.Double> first = this.keyframes.getFirst();
        // Before the first span the first keyframe is used. A frame that no span contains gets the
        // last keyframe.
        if (frame < Math.min(first.startFrame(), first.endFrame())) {
            return first;
        }
        
        Keyframe<Point2D.Double> current = first;
        for (Keyframe<Point2D.Double> keyframe : this.keyframes) {
            if (keyframe.containsFrame(frame)) {
                return keyframe;
            }
            current = keyframe;
        }
        return current;
        
    }

    /**
     * Applied to x and y separately; e.g. x from 0 to 100 at progress 0.3 gives 30.
     */
    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
