/*
 * Paints a list of outlines with one solid stroke. apply samples color, opacity and width at the
 * frame and builds a BasicStroke through buildStroke and resolveDashArray. It then draws each
 * shape with its own combined alpha and optional tint, and restores the graphics stroke and
 * composite afterwards. The static mapping helpers turn numeric cap and join codes into
 * BasicStroke constants.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.List;

/**
 * Stroke style for solid stroke paint.
 */
final class LottieStrokeStyle implements LottieItem, LottieStyle {

    private final AnimatableColor color;
    private final AnimatableNumber opacity;
    private final AnimatableNumber width;
    /**
     * Passed to BasicStroke as is, so it must already be a BasicStroke cap or join constant, such
     * as one returned by mapLineCap or mapLineJoin.
     */
    private final int lineCap;
    private final int lineJoin;
    private final List<AnimatableNumber> dashPattern;
    private final AnimatableNumber dashOffset;

    LottieStrokeStyle(AnimatableColor color,
                      AnimatableNumber opacity,
                      AnimatableNumber width,
                      int lineCap,
                      int lineJoin,
                      List<AnimatableNumber> dashPattern,
                      AnimatableNumber dashOffset) {
        this.color = color;
        this.opacity = opacity;
        this.width = width;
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
        Color strokeColor = color.getValueAtFrame(frame);
        // Opacity is a 0 to 100 percentage scaled by the incoming alpha: alpha 0.5 with opacity 80
        // gives 0.4. A result of zero or less skips all drawing.
        float strokeAlpha = alpha * (float) (opacity.getValueAtFrame(frame) / 100.0);
        if (strokeAlpha <= 0f) {
            return;
        }
        float strokeWidth = (float) width.getValueAtFrame(frame);
        if (strokeWidth <= 0f) {
            return;
        }
        Stroke originalStroke = graphics2D.getStroke();
        Composite originalComposite = graphics2D.getComposite();
        graphics2D.setStroke(buildStroke(frame, strokeWidth));

        for (LottieShape shape : shapes) {
            // Each shape's own alpha is multiplied in and the result is clamped to 0..1, since
            // AlphaComposite rejects values outside that range.
            float combinedAlpha = clamp01(strokeAlpha * shape.alpha());
            if (combinedAlpha <= 0f) {
                continue;
            }
            graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, combinedAlpha));
            // A non-null tint on the shape overrides the animated stroke color.
            Color shapeColor = shape.tint() != null ? shape.tint() : strokeColor;
            graphics2D.setColor(shapeColor);
            Shape path = shape.shape();
            if (path != null) {
                graphics2D.draw(path);
            }
        }

        graphics2D.setComposite(originalComposite);
        graphics2D.setStroke(originalStroke);
    }

    private Stroke buildStroke(double frame, float widthValue) {
        float[] dashArray = resolveDashArray(frame);
        if (dashArray != null) {
            // Without an animated offset the dash starts at 0; 10 is the miter limit.
            float offsetValue = dashOffset != null ? (float) dashOffset.getValueAtFrame(frame) : 0f;
            return new BasicStroke(widthValue, lineCap, lineJoin, 10.0f, dashArray, offsetValue);
        }
        return new BasicStroke(widthValue, lineCap, lineJoin);
    }

    /**
     * Returns null, meaning a solid line, when there is no pattern or every entry resolves to 0 or
     * less. An odd-length pattern is repeated once so dashes and gaps alternate consistently, e.g.
     * [4, 2, 1] becomes [4, 2, 1, 4, 2, 1].
     */
    private float[] resolveDashArray(double frame) {
        if (dashPattern == null || dashPattern.isEmpty()) {
            return null;
        }
        int size = dashPattern.size();
        int patternLength = size % 2 == 0 ? size : size * 2;
        float[] values = new float[patternLength];
        float maxDashLength = 0f;
        for (int i = 0; i < patternLength; i++) {
            AnimatableNumber value = dashPattern.get(i % size);
            float resolved = (float) Math.max(0.0, value.getValueAtFrame(frame));
            values[i] = resolved;
            if (resolved > maxDashLength) {
                maxDashLength = resolved;
            }
        }
        if (maxDashLength <= 0f) {
            return null;
        }
        for (int i = 0; i < values.length; i++) {
            // Remaining zero entries are replaced with 0.01, so every dash and gap has a nonzero
            // length.
            if (values[i] == 0f) {
                values[i] = 0.01f;
            }
        }
        return values;
    }

    private static float clamp01(float value) {
        if (value < 0f) {
            return 0f;
        }
        return Math.min(value, 1f);
    }

    /**
     * Code 2 maps to a round cap, 3 to a square cap, and any other value to a butt cap.
     */
    static int mapLineCap(int cap) {
        return switch (cap) {
            case 2 -> BasicStroke.CAP_ROUND;
            case 3 -> BasicStroke.CAP_SQUARE;
            default -> BasicStroke.CAP_BUTT;
        };
    }

    /**
     * Code 2 maps to a round join, 3 to a bevel join, and any other value to a miter join.
     */
    static int mapLineJoin(int join) {
        return switch (join) {
            case 2 -> BasicStroke.JOIN_ROUND;
            case 3 -> BasicStroke.JOIN_BEVEL;
            default -> BasicStroke.JOIN_MITER;
        };
    }
}
