/*
 * Gradient stop positions paired by index with their colours.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Color;

record LottieGradientData(float[] fractions, Color[] colors) {
}
