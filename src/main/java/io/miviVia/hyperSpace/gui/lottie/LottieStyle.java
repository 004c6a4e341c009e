package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Graphics2D;
import java.util.List;

/**
 * Renderable style that paints a stack of path shapes.
 */
interface LottieStyle {
    /**
     * Paints the shapes for the given frame; alpha is the inherited layer alpha that the style
     * multiplies with its own opacity.
     */
    void apply(Graphics2D graphics2D,
               List<LottieShape> shapes,
               double frame,
               float alpha,
               LottieRenderContext context);
}
