/*
 * Holds one animated mask (its path, opacity, combine mode and inversion flag), which the layer
 * reads frame by frame when it builds its mask image.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Shape;

final class LottieMask {
    enum Mode {
        ADD,
        SUBTRACT,
        INTERSECT
    }

    private final AnimatablePath path;
    private final AnimatableNumber opacity;
    private final Mode mode;
    private final boolean inverted;

    LottieMask(AnimatablePath path, AnimatableNumber opacity, Mode mode, boolean inverted) {
        this.path = path;
        this.opacity = opacity;
        this.mode = mode;
        this.inverted = inverted;
    }

    Shape getShape(double frame, LottieRenderContext context) {
        return path.getValueAtFrame(frame);
    }

    /**
     * Opacity is stored as a percentage, so 50 becomes 0.5.
     */
    float getOpacityAtFrame(double frame) {
        return (float) (opacity.getValueAtFrame(frame) / 100.0);
    }

    Mode getMode() {
        return mode;
    }

    boolean isInverted() {
        return inverted;
    }
}
