/*
 * Strokes shapes with an animated linear or radial gradient, using the same alpha, tint and paint
 * steps as the gradient fill but drawing outlines. apply first reads opacity and width at the
 * frame and skips all drawing when either is zero or less. It then installs one stroke for all
 * shapes, which buildStroke makes from width, cap, join and an optional animated dash pattern.
 * Stroke, paint and composite are saved beforehand and restored after the loop.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.List;

final class LottieGradientStrokeStyle implements LottieItem, LottieStyle {
    private final LottieGradientFillStyle.GradientType type;
    private final AnimatablePoint startPoint;
    private final AnimatablePoint endPoint;
    private final AnimatableNumber opacity;
    private final AnimatableNumber width;
    private final AnimatableGradient gradient;
    /**
     * Cap and join are passed straight to BasicStroke, so they take its CAP_ and JOIN_ constant
     * values.
     */
    private final int lineCap;
    private final int lineJoin;
    /**
     * Animated dash and gap lengths; null or empty means a solid stroke.
     */
    private final java.util.List<AnimatableNumber> dashPattern;
    private final AnimatableNumber dashOffset;

    LottieGradientStrokeStyle(LottieGradientFillStyle.GradientType type,
                              AnimatablePoint startPoint,
                              AnimatablePoint endPoint,
                              AnimatableNumber opacity,
                              AnimatableNumber width,
                              AnimatableGradient gradient,
                              int lineCap,
                              int lineJoin,
                              java.util.List<AnimatableNumber> dashPattern,
                              AnimatableNumber dashOffset) {
        this.type = type;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.opacity = opacity;
        this.width = width;
        this.gradient = gradient;
        this.lineCap = lineCap;
        this.lineJoin = lineJoin;
        this.dashPattern = dashPattern;
        this.dashOffset = dashOffset;
    }

    @Override
    public void apply(Graphics2D graphics2D, List<LottieShape> shapes, double frame, float alpha, LottieRenderContext context) {
        if (shapes.isEmpty()) {
            return;
        }
        float strokeAlpha = alpha * (float) (opacity.getValueAtFrame(frame) / 100.0);
        if (strokeAlpha <= 0f) {
            return;
        }
        // Width is read once per call, so every shape in the call shares one stroke.
        float strokeWidth = (float) width.getValueAtFrame(frame);
        if (strokeWidth <= 0f) {
            return;
        }
        Stroke originalStroke = graphics2D.getStroke();
        Composite originalComposite = graphics2D.getComposite();
        Paint originalPaint = graphics2D.getPaint();
        // Set once before the loop because the stroke depends only on the frame, not on the shape.
        graphics2D.setStroke(buildStroke(frame, strokeWidth));
        for (LottieShape shape : shapes) {
            float combinedAlpha = Math.min(1f, strokeAlpha * shape.alpha());
            if (combinedAlpha <= 0f) {
                continue;
            }
            graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, combinedAlpha));
            Shape path = shape.shape();
            if (path == null) {
                continue;
            }
            if (shape.tint() != null) {
                graphics2D.setPaint(shape.tint());
                graphics2D.draw(path);
                continue;
            }
            Paint paint = createPaint(frame);
            if (paint == null) {
                continue;
            }
            graphics2D.setPaint(paint);
            graphics2D.draw(path);
        }
        graphics2D.setPaint(originalPaint);
        graphics2D.setComposite(originalComposite);
        graphics2D.setStroke(originalStroke);
    }

    private Paint createPaint(double frame) {
        LottieGradientData data = gradient.getValueAtFrame(frame);
        if (data == null) {
            return null;
        }
        Point2D.Double start = startPoint.getValueAtFrame(frame);
        Point2D.Double end = endPoint.getValueAtFrame(frame);
        if (type == LottieGradientFillStyle.GradientType.RADIAL) {
            float radius = (float) start.distance(end);
            return new RadialGradientPaint(start, radius, data.fractions(), data.colors());
        }
        return new LinearGradientPaint(start, end, data.fractions(), data.colors());
    }

    private Stroke buildStroke(double frame, float widthValue) {
        float[] dashArray = resolveDashArray(frame);
        if (dashArray != null) {
            // Without a dash offset the dashes start at offset 0.
            float offsetValue = dashOffset != null ? (float) dashOffset.getValueAtFrame(frame) : 0f;
            // The miter limit of 10 is the one the three-argument BasicStroke constructor uses, so
            // dashed and solid strokes join alike.
            return new BasicStroke(widthValue, lineCap, lineJoin, 10f, dashArray, offsetValue);
        }
        return new BasicStroke(widthValue, lineCap, lineJoin);
    }

    private float[] resolveDashArray(double frame) {
        // Returns null, which buildStroke turns into a solid stroke, when no pattern is set or
        // when every resolved length is zero or less; negative lengths are clamped to zero.
        if (dashPattern == null || dashPattern.isEmpty()) {
            return null;
        }
        int size = dashPattern.size();
        // An odd-length pattern is repeated once so dashes and gaps keep alternating: [4, 2, 1]
        // becomes [4, 2, 1, 4, 2, 1].
        float[] values = new float[size % 2 == 0 ? size : size * 2];
        float maxDashLength = 0f;
        for (int i = 0; i < values.length; i++) {
            AnimatableNumber value = dashPattern.get(i % size);
            float resolved = (float) Math.max(0.0, value.getValueAtFrame(frame));
            values[i] = resolved;
            if (resolved > maxDashLength) {
                maxDashLength = resolved;
            }
        }
        // BasicStroke rejects a dash array whose lengths are all zero, so this case falls back to
        // a solid line.
        if (maxDashLength <= 0f) {
            return null;
        }
        // Each remaining zero becomes 0.01, so [0, 5] is drawn as [0.01, 5].
        for (int i = 0; i < values.length; i++) {
            if (values[i] == 0f) {
                values[i] = 0.01f;
            }
        }
        return values;
    }
}
