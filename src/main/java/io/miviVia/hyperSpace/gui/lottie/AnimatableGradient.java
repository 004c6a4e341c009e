/*
 * Yields gradient stop data for a frame. It returns either a fixed LottieGradientData, or a new
 * one interpolated between the start and end of the keyframe covering the frame. Stop positions
 * and stop colours are blended separately, index by index, at that keyframe's eased progress.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Color;
import java.util.List;

final class AnimatableGradient {
    private final LottieGradientData staticValue;
    private final List<Keyframe<LottieGradientData>> keyframes;

    AnimatableGradient(LottieGradientData staticValue) {
        this.staticValue = staticValue;
        this.keyframes = null;
    }

    AnimatableGradient(List<Keyframe<LottieGradientData>> keyframes) {
        this.staticValue = null;
        this.keyframes = keyframes;
    }

    LottieGradientData getValueAtFrame(double frame) {
        if (keyframes == null || keyframes.isEmpty()) {
            // Unlike the colour and number variants there is no default here, so this is null when
            // no fixed value was given and the keyframe list is empty.
            return staticValue;
        }
        Keyframe<LottieGradientData> keyframe = findKeyframe(frame);
        double progress = keyframe.getProgress(frame);
        return interpolate(keyframe.startValue(), keyframe.endValue(), progress);
    }

    private Keyframe<LottieGradientData> findKeyframe(double frame) {
        assert keyframes != null;

        Keyframe<LottieGradientData> first = keyframes.getFirst();
        // The span search matches the other animatables. A frame before the first span uses it;
        // otherwise the first span containing the frame is used, and a frame in no span gets the
        // last keyframe.
        if (frame < Math.min(first.startFrame(), first.endFrame())) {
            return first;
        }

        Keyframe<LottieGradientData> current = first;
        for (Keyframe<LottieGradientData> keyframe : keyframes) {
            if (keyframe.containsFrame(frame)) {
                return keyframe;
            }
            current = keyframe;
        }
        return current;
    }

    private static LottieGradientData interpolate(LottieGradientData start, LottieGradientData end, double progress) {
        // If only one side exists, it is returned unchanged rather than blended.
        if (start == null || end == null) {
            return start != null ? start : end;
        }

        float[] startFractions = start.fractions();
        float[] endFractions = end.fractions();
        // Mismatched stop counts are truncated to the shorter array; e.g. 3 start fractions and 2
        // end fractions give 2 fractions. Fractions and colours are sized independently, so the
        // result's two arrays can differ in length.
        int fractionsCount = Math.min(startFractions.length, endFractions.length);
        float[] fractions = new float[fractionsCount];
        for (int i = 0; i < fractionsCount; i++) {
            float startValue = startFractions[i];
            float endValue = endFractions[i];
            fractions[i] = (float) (startValue + (endValue - startValue) * progress);
        }

        Color[] startColors = start.colors();
        Color[] endColors = end.colors();
        int colorCount = Math.min(startColors.length, endColors.length);
        Color[] colors = new Color[colorCount];
        for (int i = 0; i < colorCount; i++) {
            colors[i] = lerpColor(startColors[i], endColors[i], progress);
        }

        return new LottieGradientData(fractions, colors);
    }

    /**
     * Per-channel RGBA mix, rounded and then clamped to 0..255, so eased progress outside 0..1
     * cannot produce a value the Color constructor rejects.
     */
    private static Color lerpColor(Color start, Color end, double t) {
        int r = (int) Math.round(start.getRed() + (end.getRed() - start.getRed()) * t);
        int g = (int) Math.round(start.getGreen() + (end.getGreen() - start.getGreen()) * t);
        int b = (int) Math.round(start.getBlue() + (end.getBlue() - start.getBlue()) * t);
        int a = (int) Math.round(start.getAlpha() + (end.getAlpha() - start.getAlpha()) * t);
        return new Color(clampChannel(r), clampChannel(g), clampChannel(b), clampChannel(a));
    }

    private static int clampChannel(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
