/*
 * Holds a text layer's state at one keyframe: string, font, size, colours, stroke width, tracking
 * and alignment. blend builds the document between two keyframes. Numbers are interpolated
 * linearly and colours are mixed by LottieTextUtils.blendColor. Text, font family and alignment
 * keep the start value until t reaches 1.0; for example, "Hi" blended toward "Bye" at t 0.99 still
 * gives "Hi".
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Color;

record LottieTextDocument(String text, String fontFamily, double fontSize, Color fillColor, Color strokeColor,
                           double strokeWidth, double tracking, LottieTextAlignment alignment) {
    static LottieTextDocument blend(LottieTextDocument start, LottieTextDocument end, double t) {
        // A null side returns the other document as it is, with no interpolation.
        if (start == null) {
            return end;
        }
        if (end == null) {
            return start;
        }
        String textValue = start.text.equals(end.text) ? start.text : (t < 1.0 ? start.text : end.text);
        String fontValue = start.fontFamily.equals(end.fontFamily) ? start.fontFamily : (t < 1.0 ? start.fontFamily : end.fontFamily);
        double sizeValue = lerp(start.fontSize, end.fontSize, t);
        Color fill = LottieTextUtils.blendColor(start.fillColor, end.fillColor, t);
        Color stroke = LottieTextUtils.blendColor(start.strokeColor, end.strokeColor, t);
        double strokeWidth = lerp(start.strokeWidth, end.strokeWidth, t);
        double tracking = lerp(start.tracking, end.tracking, t);
        LottieTextAlignment alignment = start.alignment == end.alignment
                ? start.alignment
                : (t < 1.0 ? start.alignment : end.alignment);
        return new LottieTextDocument(textValue, fontValue, sizeValue, fill, stroke, strokeWidth, tracking, alignment);
    }

    private static double lerp(double startValue, double endValue, double t) {
        return startValue + (endValue - startValue) * t;
    }
}
