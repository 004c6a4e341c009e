/*
 * Supplies a shape for a given frame, with an optional name that defaults to null.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Shape;

interface LottiePathProvider {
    Shape getShape(double frame, LottieRenderContext context);

    default String getName() {
        return null;
    }
}
