/*
 * Turns path data into a java.awt.Shape for a frame. A fixed path is converted once and cached. A
 * keyframed path is interpolated through PathData.interpolate at the keyframe's eased progress,
 * then converted anew on every call.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Shape;
import java.util.List;

final class AnimatablePath {
    private final PathData staticValue;
    private final List<Keyframe<PathData>> keyframes;
    /**
     * Filled lazily on the first static request. After that, every static call returns this same
     * Shape instance.
     */
    private Shape cachedStaticShape;

    AnimatablePath(PathData staticValue) {
        this.staticValue = staticValue;
        this.keyframes = null;
    }

    AnimatablePath(List<Keyframe<PathData>> keyframes) {
        this.staticValue = null;
        this.keyframes = keyframes;
    }

    Shape getValueAtFrame(double frame) {
        if (this.keyframes == null || this.keyframes.isEmpty()) {
            if (this.staticValue == null) {
                // The result is null, not an empty shape, when there is neither a fixed path nor
                // keyframes.
                return null;
            }
            if (this.cachedStaticShape == null) {
                this.cachedStaticShape = this.staticValue.toPath();
            }
            return this.cachedStaticShape;
        }

        Keyframe<PathData> keyframe = findKeyframe(frame);
        double progress = keyframe.getProgress(frame);
        PathData pathData = keyframe.startValue().interpolate(keyframe.endValue(), progress);
        return pathData.toPath();
    }

    private Keyframe<PathData> findKeyframe(double frame) {
        // 调用前已确保 keyframes 非 null
        assert this.keyframes != null;
        
        // 如果当前帧小于第一个关键帧的起始帧，返回第一个关键帧
        Keyframe<PathData> first = this.keyframes.getFirst();
        // A frame before the first span uses it. A frame that no span contains uses the last
        // keyframe.
        if (frame < Math.min(first.startFrame(), first.endFrame())) {
            return first;
        }
        
        Keyframe<PathData> current = first;
        for (Keyframe<PathData> keyframe : this.keyframes) {
            if (keyframe.containsFrame(frame)) {
                return keyframe;
            }
            current = keyframe;
        }
        return current;
        
    }
}
