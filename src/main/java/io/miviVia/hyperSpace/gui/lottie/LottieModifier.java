/*
 * Turns a frame's list of shapes into a new list of shapes.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.util.List;

interface LottieModifier {
    List<LottieShape> apply(List<LottieShape> shapes, double frame, LottieRenderContext context);
}
