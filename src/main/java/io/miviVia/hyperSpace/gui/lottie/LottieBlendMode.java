/*
 * Blend modes read by BlendComposite; HUE through LUMINOSITY use its HSL path.
 */
package io.miviVia.hyperSpace.gui.lottie;

/**
 * 混合模式。
 */
enum LottieBlendMode {
    NORMAL, MULTIPLY, SCREEN, OVERLAY, COLOR_DODGE, COLOR_BURN,
    HARD_LIGHT, SOFT_LIGHT, DARKEN, LIGHTEN, DIFFERENCE, EXCLUSION,
    HUE, SATURATION, COLOR, LUMINOSITY
}
