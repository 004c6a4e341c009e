/*
 * Bundles the range selectors and the optional animated properties of one text animator. Each
 * getter evaluates its property at a frame and returns a neutral value when the property is
 * absent. The neutral value is 100 for the percentage properties opacity and scale, 0 for rotation
 * and tracking, and the caller's fallback for colours and stroke width. LottieText's blending then
 * leaves that property unchanged whatever the influence.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Color;
import java.util.List;

final class LottieTextAnimator {
    private final List<LottieTextRangeSelector> selectors;
    private final AnimatableNumber opacity;
    private final AnimatableNumber scale;
    private final AnimatableNumber rotation;
    private final AnimatableNumber tracking;
    private final AnimatableColor fillColor;
    private final AnimatableColor strokeColor;
    private final AnimatableNumber strokeWidth;

    LottieTextAnimator(List<LottieTextRangeSelector> selectors,
                       AnimatableNumber opacity,
                       AnimatableNumber scale,
                       AnimatableNumber rotation,
                       AnimatableNumber tracking,
                       AnimatableColor fillColor,
                       AnimatableColor strokeColor,
                       AnimatableNumber strokeWidth) {
        // A null selector list becomes empty, and LottieText skips animators that have no
        // selectors.
        this.selectors = selectors != null ? selectors : List.of();
        this.opacity = opacity;
        this.scale = scale;
        this.rotation = rotation;
        this.tracking = tracking;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
    }

    List<LottieTextRangeSelector> getSelectors() {
        return selectors;
    }

    double getOpacityAtFrame(double frame) {
        return opacity != null ? opacity.getValueAtFrame(frame) : 100.0;
    }

    double getScaleAtFrame(double frame) {
        return scale != null ? scale.getValueAtFrame(frame) : 100.0;
    }

    double getRotationAtFrame(double frame) {
        return rotation != null ? rotation.getValueAtFrame(frame) : 0.0;
    }

    double getTrackingAtFrame(double frame) {
        return tracking != null ? tracking.getValueAtFrame(frame) : 0.0;
    }

    /**
     * Returning the caller's current colour instead of null makes the influence blend leave the
     * colour as it is for animators without a fill.
     */
    Color getFillColorAtFrame(double frame, Color fallback) {
        return fillColor != null ? fillColor.getValueAtFrame(frame) : fallback;
    }

    Color getStrokeColorAtFrame(double frame, Color fallback) {
        return strokeColor != null ? strokeColor.getValueAtFrame(frame) : fallback;
    }

    double getStrokeWidthAtFrame(double frame, double fallback) {
        return strokeWidth != null ? strokeWidth.getValueAtFrame(frame) : fallback;
    }
}
