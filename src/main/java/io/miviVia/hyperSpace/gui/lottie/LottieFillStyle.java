/*
 * Fills each given shape with one animated colour and opacity; a shape's own tint, when set,
 * replaces that colour.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.List;

final class LottieFillStyle implements LottieItem, LottieStyle {
    private final AnimatableColor color;
    private final AnimatableNumber opacity;

    LottieFillStyle(AnimatableColor color, AnimatableNumber opacity) {
        this.color = color;
        this.opacity = opacity;
    }

    @Override
    public void apply(Graphics2D graphics2D, List<LottieShape> shapes, double frame, float alpha, LottieRenderContext context) {
        if (shapes.isEmpty()) {
            return;
        }
        Color fillColor = color.getValueAtFrame(frame);
        // Opacity is a percentage: alpha 0.8 with opacity 50 gives 0.4, and a shape alpha of 0.5
        // then yields 0.2 below.
        float fillAlpha = alpha * (float) (opacity.getValueAtFrame(frame) / 100.0);
        if (fillAlpha <= 0f) {
            return;
        }
        Composite original = graphics2D.getComposite();
        for (LottieShape shape : shapes) {
            float combinedAlpha = Math.min(1f, fillAlpha * shape.alpha());
            if (combinedAlpha <= 0f) {
                continue;
            }
            graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, combinedAlpha));
            Color shapeColor = shape.tint() != null ? shape.tint() : fillColor;
            graphics2D.setColor(shapeColor);
            Shape path = shape.shape();
            if (path != null) {
                graphics2D.fill(path);
            }
        }
        // Restores the caller's composite so later drawing is not left at the last shape's alpha.
        graphics2D.setComposite(original);
    }
}
