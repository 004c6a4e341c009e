/*
 * One outline to paint, with its own alpha and a tint that may be null.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Color;
import java.awt.Shape;

record LottieShape(Shape shape, float alpha, Color tint) {
}
