package io.miviVia.hyperSpace.gui.lottie;

import java.awt.image.BufferedImage;

/**
 * Function for providing external images for Lottie assets.
 */
@FunctionalInterface
public interface LottieImageLoader {
    /**
     * Returning null lets the asset fall back to its own data URI or file.
     */
    BufferedImage load(LottieImageAsset asset);
}
