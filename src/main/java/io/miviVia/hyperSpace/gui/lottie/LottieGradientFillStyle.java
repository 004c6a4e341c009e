/*
 * Fills shapes with an animated linear or radial gradient. apply reads the opacity at the frame
 * and combines it with the inherited alpha and with each shape's own alpha. It then fills each
 * shape with either its tint colour or a gradient paint that createPaint builds from the gradient
 * stops and the two animated points at that frame. The caller's paint and composite are put back
 * after the loop, so those two settings on the Graphics2D passed in come back unchanged.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.List;

final class LottieGradientFillStyle implements LottieItem, LottieStyle {
    enum GradientType {
        LINEAR,
        RADIAL
    }

    private final GradientType type;
    private final AnimatablePoint startPoint;
    private final AnimatablePoint endPoint;
    private final AnimatableNumber opacity;
    private final AnimatableGradient gradient;

    LottieGradientFillStyle(GradientType type,
                            AnimatablePoint startPoint,
                            AnimatablePoint endPoint,
                            AnimatableNumber opacity,
                            AnimatableGradient gradient) {
        this.type = type;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.opacity = opacity;
        this.gradient = gradient;
    }

    @Override
    public void apply(Graphics2D graphics2D, List<LottieShape> shapes, double frame, float alpha, LottieRenderContext context) {
        if (shapes.isEmpty()) {
            return;
        }
        // Opacity is stored on a 0 to 100 scale: an opacity of 50 with an inherited alpha of 0.8
        // gives 0.8 * 0.5 = 0.4.
        float fillAlpha = alpha * (float) (opacity.getValueAtFrame(frame) / 100.0);
        if (fillAlpha <= 0f) {
            return;
        }
        Composite original = graphics2D.getComposite();
        Paint originalPaint = graphics2D.getPaint();
        for (LottieShape shape : shapes) {
            // Capped at 1 because AlphaComposite.getInstance rejects alpha values outside 0 to 1.
            float combinedAlpha = Math.min(1f, fillAlpha * shape.alpha());
            if (combinedAlpha <= 0f) {
                continue;
            }
            graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, combinedAlpha));
            Shape path = shape.shape();
            if (path == null) {
                continue;
            }
            // A tinted shape is filled with the tint colour instead of the gradient, still under
            // the combined alpha.
            if (shape.tint() != null) {
                graphics2D.setPaint(shape.tint());
                graphics2D.fill(path);
                continue;
            }
            // The paint is built again for each shape, always from the same frame.
            Paint paint = createPaint(frame);
            if (paint == null) {
                continue;
            }
            graphics2D.setPaint(paint);
            graphics2D.fill(path);
        }
        graphics2D.setPaint(originalPaint);
        graphics2D.setComposite(original);
    }

    private Paint createPaint(double frame) {
        LottieGradientData data = gradient.getValueAtFrame(frame);
        if (data == null) {
            return null;
        }
        Point2D.Double start = startPoint.getValueAtFrame(frame);
        Point2D.Double end = endPoint.getValueAtFrame(frame);
        if (type == GradientType.RADIAL) {
            // For a radial gradient the start point is the centre and its distance to the end
            // point is the radius, so start (0,0) and end (3,4) give a radius of 5.
            float radius = (float) start.distance(end);
            return new RadialGradientPaint(start, radius, data.fractions(), data.colors());
        }
        return new LinearGradientPaint(start, end, data.fractions(), data.colors());
    }
}
