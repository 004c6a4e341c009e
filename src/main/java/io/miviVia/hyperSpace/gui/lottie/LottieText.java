/*
 * Draws one animated text layer character by character onto a Graphics2D. render first resolves
 * the text document for the frame, measures the string for alignment and maps each character to a
 * word and a line index. Then, for each character, buildStyle folds every animator into a
 * TextStyle, weighting each animator by the strongest of its range selectors. Each glyph is drawn
 * through its own graphics copy with the combined transform and alpha.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.List;

final class LottieText {
    private final List<Keyframe<LottieTextDocument>> keyframes;
    private final List<LottieTextAnimator> animators;

    LottieText(List<Keyframe<LottieTextDocument>> keyframes, List<LottieTextAnimator> animators) {
        this.keyframes = keyframes;
        // A null animator list becomes empty so buildStyle can loop without checks.
        this.animators = animators != null ? animators : List.of();
    }

    /**
     * Draws with the alignment anchor at x=0 and the top of the ascent at y=0. alpha is the layer
     * opacity in 0..1 and is multiplied into each glyph's own animator alpha.
     */
    void render(Graphics2D graphics, double frame, float alpha) {
        LottieTextDocument document = getDocumentAtFrame(frame);
        if (document == null || document.text() == null || document.text().isEmpty()) {
            return;
        }
        String text = document.text();
        // Metrics come from a font rounded to a whole size, so a fontSize of 12.6 is measured at
        // 13 while the derived font below draws at 12.6.
        Font baseFont = new Font(
                document.fontFamily() != null ? document.fontFamily() : "SansSerif",
                Font.PLAIN,
                (int) Math.round(document.fontSize())
        );
        FontMetrics fontMetrics = graphics.getFontMetrics(baseFont);
        double baseline = fontMetrics.getAscent();
        double tracking = document.tracking();
        double totalWidth = measureText(fontMetrics, text, tracking);

        // Example: a 90-pixel-wide string starts at x=-90 for RIGHT and at x=-45 for CENTER. The
        // width uses only base advances plus document tracking, not the per-glyph animator
        // tracking added later.
        double alignOffset = switch (document.alignment()) {
            case RIGHT -> -totalWidth;
            case CENTER -> -totalWidth / 2.0;
            default -> 0.0;
        };
        double cursorX = alignOffset;

        UnitMapping words = buildWordMapping(text);
        UnitMapping lines = buildLineMapping(text);

        Composite oldComposite = graphics.getComposite();
        Stroke oldStroke = graphics.getStroke();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String glyph = String.valueOf(c);
            double charWidth = fontMetrics.charWidth(c) + tracking;
            TextStyle style = buildStyle(document, frame, i, text.length(), words, lines);
            // A fully transparent glyph is not drawn but still takes its base advance, so later
            // glyphs keep their places.
            if (style.alpha <= 0f) {
                cursorX += charWidth;
                continue;
            }
            // A fresh copy per glyph keeps this glyph's composite, transform, font and stroke from
            // reaching the next one.
            Graphics2D glyphGraphics = (Graphics2D) graphics.create();
            glyphGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha * style.alpha));

            AffineTransform transform = new AffineTransform();
            // The glyph goes to its pen position on the baseline, is rotated about the middle of
            // its advance cell, and is scaled about the baseline origin. AffineTransform applies
            // the last concatenated step to glyph coordinates first.
            transform.translate(cursorX, baseline);
            transform.rotate(Math.toRadians(style.rotation), charWidth / 2.0, 0.0);
            double scale = style.scale / 100.0;
            transform.scale(scale, scale);
            glyphGraphics.transform(transform);

            // The font keeps the document size; the transform alone applies the style scale.
            Font derivedFont = baseFont.deriveFont((float) document.fontSize());
            glyphGraphics.setFont(derivedFont);
            // Fill is drawn before the stroke, so the outline lies on top of it; a null fill draws
            // the outline alone.
            if (style.fillColor != null) {
                glyphGraphics.setColor(style.fillColor);
                glyphGraphics.drawString(glyph, 0, 0);
            }
            if (style.strokeColor != null && style.strokeWidth > 0) {
                Shape outline = derivedFont.createGlyphVector(glyphGraphics.getFontRenderContext(), glyph)
                        .getOutline(0f, 0f);
                glyphGraphics.setColor(style.strokeColor);
                glyphGraphics.setStroke(new BasicStroke((float) style.strokeWidth));
                glyphGraphics.draw(outline);
            }
            glyphGraphics.dispose();
            cursorX += charWidth + style.trackingOffset;
        }

        graphics.setComposite(oldComposite);
        graphics.setStroke(oldStroke);
    }

    /**
     * Frames before the first keyframe get its start value. Otherwise the first keyframe
     * containing the frame is used, or the last keyframe if none contains it, and its start and
     * end documents are blended by its progress.
     */
    private LottieTextDocument getDocumentAtFrame(double frame) {
        if (keyframes == null || keyframes.isEmpty()) {
            return null;
        }
        Keyframe<LottieTextDocument> first = keyframes.getFirst();
        if (frame < Math.min(first.startFrame(), first.endFrame())) {
            return first.startValue();
        }
        Keyframe<LottieTextDocument> current = first;
        for (Keyframe<LottieTextDocument> keyframe : keyframes) {
            current = keyframe;
            if (keyframe.containsFrame(frame)) {
                break;
            }
        }
        double progress = current.getProgress(frame);
        return LottieTextDocument.blend(current.startValue(), current.endValue(), progress);
    }

    /**
     * Starts from neutral values and lets each animator with positive influence change them in
     * list order. Alpha and scale multiply, rotation and tracking add, and colours and stroke
     * width blend toward the animator's value, so later animators blend from earlier results.
     */
    private TextStyle buildStyle(LottieTextDocument document, double frame, int index, int total,
                                 UnitMapping words, UnitMapping lines) {
        float alpha = 1f;
        double scale = 100.0;
        double rotation = 0.0;
        double trackingOffset = 0.0;
        Color fill = document.fillColor();
        Color stroke = document.strokeColor();
        double strokeWidth = document.strokeWidth();

        for (LottieTextAnimator animator : animators) {
            List<LottieTextRangeSelector> selectors = animator.getSelectors();
            if (selectors.isEmpty()) {
                continue;
            }
            // Among one animator's selectors the strongest influence wins; influences are not
            // summed.
            double influence = 0.0;
            for (LottieTextRangeSelector selector : selectors) {
                UnitMapping mapping = switch (selector.getBasedOn()) {
                    case WORDS -> words;
                    case LINES -> lines;
                    default -> null;
                };
                int unitIndex = mapping != null ? mapping.indices[index] : index;
                int unitTotal = mapping != null ? mapping.total : total;
                influence = Math.max(influence, selectorInfluence(selector, frame, unitIndex, unitTotal));
            }
            if (influence <= 0.0) {
                continue;
            }

            double opacityValue = animator.getOpacityAtFrame(frame) / 100.0;
            double scaleValue = animator.getScaleAtFrame(frame) / 100.0;
            double rotationValue = animator.getRotationAtFrame(frame);
            double trackingValue = animator.getTrackingAtFrame(frame);
            // Example: animator opacity 50 at influence 0.5 gives lerp(1, 0.5, 0.5) = 0.75 of the
            // current alpha, and scale 200 at influence 1 doubles the current scale.
            alpha *= (float) lerp(1.0, opacityValue, influence);
            scale *= lerp(1.0, scaleValue, influence);
            rotation += rotationValue * influence;
            trackingOffset += trackingValue * influence;

            Color fillValue = animator.getFillColorAtFrame(frame, fill);
            Color strokeValue = animator.getStrokeColorAtFrame(frame, stroke);
            fill = LottieTextUtils.blendColor(fill, fillValue, influence);
            stroke = LottieTextUtils.blendColor(stroke, strokeValue, influence);
            strokeWidth = lerp(strokeWidth, animator.getStrokeWidthAtFrame(frame, strokeWidth), influence);
        }

        return new TextStyle(alpha, scale, rotation, trackingOffset, fill, stroke, strokeWidth);
    }

    private double measureText(FontMetrics fontMetrics, String text, double tracking) {
        double width = 0.0;
        for (int i = 0; i < text.length(); i++) {
            width += fontMetrics.charWidth(text.charAt(i)) + tracking;
        }
        return width;
    }

    /**
     * Turns a selector's unit range into a 0..1 weight for one unit, swapping reversed ends.
     * Smoothness, a percentage of the unit count, widens both edges into smoothstep ramps 2*smooth
     * wide. Example: with 10 units, smoothness 20 and range 3..7, smooth is 2. Unit 0 scores 0,
     * unit 5 scores 1 and unit 2 scores smoothstep((2-1)/4) = 0.15625, each before the shape is
     * applied.
     */
    private double selectorInfluence(LottieTextRangeSelector selector, double frame, int unitIndex, int total) {
        double rangeStart = selector.getStartAtFrame(frame, total);
        double rangeEnd = selector.getEndAtFrame(frame, total);
        if (rangeStart > rangeEnd) {
            double swapTemp = rangeStart;
            rangeStart = rangeEnd;
            rangeEnd = swapTemp;
        }
        double smoothness = selector.getSmoothness();
        double smooth = Math.max(0.0, smoothness / 100.0 * total);
        if (smooth <= 0.0) {
            return applyShape(selector, unitIndex, rangeStart, rangeEnd, unitIndex >= rangeStart && unitIndex <= rangeEnd ? 1.0 : 0.0);
        }

        if (unitIndex < rangeStart - smooth || unitIndex > rangeEnd + smooth) {
            return 0.0;
        }
        if (unitIndex >= rangeStart + smooth && unitIndex <= rangeEnd - smooth) {
            return applyShape(selector, unitIndex, rangeStart, rangeEnd, 1.0);
        }

        if (unitIndex < rangeStart + smooth) {
            double t = (unitIndex - (rangeStart - smooth)) / (2 * smooth);
            return applyShape(selector, unitIndex, rangeStart, rangeEnd, smoothstep(t));
        }
        double t = ((rangeEnd + smooth) - unitIndex) / (2 * smooth);
        return applyShape(selector, unitIndex, rangeStart, rangeEnd, smoothstep(t));
    }

    /**
     * Multiplies the base weight by the shape curve at the unit's relative position and by amount
     * as a percentage, then clamps the result to 0..1. The range length is at least 1. Example:
     * for range 0..4, unit 1 has progress 0.25; the ramp up keeps 0.25, the triangle gives 0.5,
     * and amount 50 halves either value.
     */
    private double applyShape(LottieTextRangeSelector selector, int unitIndex, double start, double end, double baseInfluence) {
        if (baseInfluence <= 0.0) {
            return 0.0;
        }
        double range = Math.max(1.0, end - start);
        double progress = (unitIndex - start) / range;
        double shapeValue = switch (selector.getShape()) {
            case 2 -> 1.0 - progress; // Ramp down
            case 3 -> 1.0 - Math.abs(2.0 * progress - 1.0); // Triangle
            case 4 -> 0.5 - 0.5 * Math.cos(Math.PI * progress); // Round
            case 5 -> smoothstep(progress); // Smooth
            default -> progress; // Ramp up
        };
        double amount = selector.getAmount() / 100.0;
        return Math.max(0.0, Math.min(1.0, baseInfluence * shapeValue * amount));
    }

    /**
     * Maps each character to its zero-based word; whitespace takes the index of the next word.
     * Example: " ab cd" gives 0 for the leading space, a and b, and 1 for the middle space, c and
     * d, with a total of 2. Text without words reports a total of 1.
     */
    private UnitMapping buildWordMapping(String text) {
        int[] indices = new int[text.length()];
        int wordIndex = 0;
        boolean inWord = false;
        for (int i = 0; i < text.length(); i++) {
            char currentChar = text.charAt(i);
            if (Character.isWhitespace(currentChar)) {
                inWord = false;
                indices[i] = wordIndex;
            } else {
                if (!inWord) {
                    inWord = true;
                    wordIndex++;
                }
                indices[i] = wordIndex - 1;
            }
        }
        return new UnitMapping(indices, Math.max(1, wordIndex));
    }

    /**
     * A newline belongs to the line it ends: "a", newline, "b" map to 0, 0, 1, with a total of 2.
     */
    private UnitMapping buildLineMapping(String text) {
        int[] indices = new int[text.length()];
        int lineIndex = 0;
        for (int i = 0; i < text.length(); i++) {
            char currentChar = text.charAt(i);
            indices[i] = lineIndex;
            if (currentChar == '\n') {
                lineIndex++;
            }
        }
        return new UnitMapping(indices, Math.max(1, lineIndex + 1));
    }

    private double lerp(double startValue, double endValue, double t) {
        return startValue + (endValue - startValue) * t;
    }

    private double smoothstep(double value) {
        double t = Math.max(0.0, Math.min(1.0, value));
        return t * t * (3 - 2 * t);
    }

    private record TextStyle(float alpha, double scale, double rotation, double trackingOffset,
                             Color fillColor, Color strokeColor, double strokeWidth) {
    }

    private record UnitMapping(int[] indices, int total) {
    }
}
