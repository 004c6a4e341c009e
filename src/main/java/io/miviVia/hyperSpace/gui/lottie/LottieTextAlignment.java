/*
 * Horizontal text alignment; LottieText shifts RIGHT text left by its full width and CENTER text
 * by half of it.
 */
package io.miviVia.hyperSpace.gui.lottie;

enum LottieTextAlignment {
    LEFT,
    RIGHT,
    CENTER
}
