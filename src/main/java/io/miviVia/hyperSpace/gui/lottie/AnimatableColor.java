/*
 * Produces a colour for a given frame, either a fixed value or by blending the start and end
 * colours of the keyframe that covers the frame. findKeyframe picks the span, Keyframe.getProgress
 * turns the frame into eased progress, and lerp mixes the four RGBA channels at that progress.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Color;
import java.util.List;

final class AnimatableColor {
    private final Color staticValue;
    private final List<Keyframe<Color>> keyframes;

    AnimatableColor(Color staticValue) {
        this.staticValue = staticValue;
        this.keyframes = null;
    }

    AnimatableColor(List<Keyframe<Color>> keyframes) {
        this.staticValue = null;
        this.keyframes = keyframes;
    }

    Color getValueAtFrame(double frame) {
        if (keyframes == null || keyframes.isEmpty()) {
            // With no keyframes and no fixed colour the result falls back to opaque white, never
            // null.
            return staticValue != null ? staticValue : Color.WHITE;
        }

        Keyframe<Color> keyframe = findKeyframe(frame);
        double progress = keyframe.getProgress(frame);
        return lerp(keyframe.startValue(), keyframe.endValue(), progress);
    }

    private Keyframe<Color> findKeyframe(double frame) {
        // 调用前已确保 keyframes 非 null
        assert keyframes != null;
        
        // 如果当前帧小于第一个关键帧的起始帧，返回第一个关键帧
        Keyframe<Color> first = keyframes.getFirst();
        // Frames before the first span use it. A frame that no span contains gets the last
        // keyframe, because current ends the loop on the final element.
        if (frame < Math.min(first.startFrame(), first.endFrame())) {
            return first;
        }
        
        Keyframe<Color> current = first;
        for (Keyframe<Color> keyframe : keyframes) {
            if (keyframe.containsFrame(frame)) {
                return keyframe;
            }
            current = keyframe;
        }
        return current;
        
    }

    /**
     * Nulls are tolerated: a missing end keeps start, and a missing start takes end or white. Each
     * channel is rounded and clamped, so progress outside 0..1 cannot leave 0..255; e.g. red 0 to
     * 255 at t 0.5 gives 127.5, rounded to 128.
     */
    static Color lerp(Color start, Color end, double t) {
        if (start == null) {
            return end != null ? end : Color.WHITE;
        }
        if (end == null) {
            return start;
        }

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
