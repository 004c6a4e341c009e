/*
 * One animated span between two frames, which turns a frame number into eased progress across that
 * span.
 */
package io.miviVia.hyperSpace.gui.lottie;

record Keyframe<T>(double startFrame, double endFrame, T startValue, T endValue,
                   double inX, double inY, double outX, double outY, boolean hold) {
    Keyframe(double startFrame, double endFrame, T startValue, T endValue) {
        this(startFrame, endFrame, startValue, endValue, 1.0, 1.0, 0.0, 0.0, false);
    }

    /**
     * Hold keyframes and zero-length spans report 0. Otherwise the linear fraction is clamped to
     * 0..1 before easing; e.g. the span 10 to 20 at frame 15 gives t 0.5.
     */
    double getProgress(double frame) {
        if (hold) {
            return 0;
        }

        double range = endFrame - startFrame;
        if (range == 0) {
            return 0;
        }

        // A reversed span is measured down from startFrame, so 20 to 10 at frame 15 also gives
        // 0.5.
        double t = range > 0
                ? clamp01((frame - startFrame) / range)
                : clamp01((startFrame - frame) / (startFrame - endFrame));

        return LottieEasing.ease(t, outX, outY, inX, inY);
    }

    /**
     * The span is half-open, so a frame equal to its larger end is not contained.
     */
    boolean containsFrame(double frame) {
        double min = Math.min(startFrame, endFrame);
        double max = Math.max(startFrame, endFrame);
        return frame >= min && frame < max;
    }

    private static double clamp01(double value) {
        return Math.max(0, Math.min(1, value));
    }
}
