/*
 * Something that can be drawn at a given frame with an opacity and a shared render context.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Graphics2D;

interface LottieRenderable {
    void render(Graphics2D graphics, double frame, float opacity, LottieRenderContext context);
}
