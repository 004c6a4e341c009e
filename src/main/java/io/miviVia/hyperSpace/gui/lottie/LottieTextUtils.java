package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Color;

/**
 * Colour helpers for animated Lottie text.
 */
final class LottieTextUtils {
    /**
     * Only static helpers live here, so there is no instance.
     */
    private LottieTextUtils() {
    }

    /**
     * Blends from one colour to another by t, with the null handling of {@link AnimatableColor}.
     */
    static Color blendColor(Color from, Color to, double t) {
        return AnimatableColor.lerp(from, to, t);
    }
}
