/*
 * Returns a double for a frame. It is either a fixed value or a linear mix of the start and end of
 * the keyframe covering the frame, weighted by that keyframe's eased progress.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.util.List;

final class AnimatableNumber {
    private final Double staticValue;
    private final List<Keyframe<Double>> keyframes;

    AnimatableNumber(double staticValue) {
        this.staticValue = staticValue;
        this.keyframes = null;
    }

    AnimatableNumber(List<Keyframe<Double>> keyframes) {
        this.staticValue = null;
        this.keyframes = keyframes;
    }

    double getValueAtFrame(double frame) {
        if (keyframes == null || keyframes.isEmpty()) {
            // When the object is built from a keyframe list that is empty, staticValue is null, so
            // the result is 0.
            return staticValue != null ? staticValue : 0;
        }

        Keyframe<Double> keyframe = findKeyframe(frame);
        double progress = keyframe.getProgress(frame);
        return lerp(keyframe.startValue(), keyframe.endValue(), progress);
    }

    private Keyframe<Double> findKeyframe(double frame) {
        // 调用前已确保 keyframes 非 null
        assert keyframes != null;
        
        // 如果当前帧小于第一个关键帧的起始帧，返回第一个关键帧
        Keyframe<Double> first = keyframes.getFirst();
        // Frames before the first span take the first keyframe, and a frame that no span contains
        // takes the last one.
        if (frame < Math.min(first.startFrame(), first.endFrame())) {
            return first;
        }
        
        Keyframe<Double> current = first;
        for (Keyframe<Double> keyframe : keyframes) {
            if (keyframe.containsFrame(frame)) {
                return keyframe;
            }
            current = keyframe;
        }
        return current;
        
    }

    /**
     * The result is not clamped; e.g. a = 10, b = 20, t = 0.25 gives 12.5.
     */
    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double clamp(double value) {
        return Math.max(0, Math.min(1, value));
    }
}
