/*
 * Applies Lottie blend modes as a Java2D Composite. createContext passes the mode and an extra
 * opacity to a context. That context's compose walks the shared region row by row, blends each
 * source pixel's colour with the destination's, and writes a source-over result. HUE, SATURATION,
 * COLOR and LUMINOSITY go through toHsl, a component swap and toRgb; the other modes go through
 * blend one channel at a time.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

final class BlendComposite implements Composite {
    private final LottieBlendMode mode;
    /**
     * Multiplied into each source pixel's alpha, so 0.5 halves the source coverage.
     */
    private final float alpha;

    BlendComposite(LottieBlendMode mode, float alpha) {
        this.mode = mode;
        this.alpha = alpha;
    }

    @Override
    public CompositeContext createContext(ColorModel srcColorModel,
                                          ColorModel dstColorModel,
                                          RenderingHints hints) {
        // The colour models and hints are ignored; compose reads four samples per pixel as R, G,
        // B, A.
        return new BlendCompositeContext(mode, alpha);
    }

    private record BlendCompositeContext(LottieBlendMode mode, float alpha) implements CompositeContext {

        @Override
        public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
            // Only the area that both source and destination cover is processed, starting at the
            // raster origin; each row buffer holds four samples per pixel.
            int width = Math.min(src.getWidth(), dstIn.getWidth());
            int height = Math.min(src.getHeight(), dstIn.getHeight());
            int[] srcPixels = new int[width * 4];
            int[] dstPixels = new int[width * 4];
            int y = 0;

            while (y < height) {
                src.getPixels(0, y, width, 1, srcPixels);
                dstIn.getPixels(0, y, width, 1, dstPixels);

                for (int x = 0; x < width; x++) {
                    int i = x * 4;
                    // Source alpha is scaled by the composite's opacity; e.g. sample 204 with
                    // opacity 0.5 gives 0.8 × 0.5 = 0.4.
                    float srcAlpha = srcPixels[i + 3] / 255.0F * this.alpha;
                    float dstAlpha = dstPixels[i + 3] / 255.0F;
                    // Transparent source pixels are skipped. The destination samples already in
                    // dstPixels are then written back unchanged.
                    if (srcAlpha <= 0.0F) {
                        continue;
                    }

                    float srcR = srcPixels[i] / 255.0F;
                    float srcG = srcPixels[i + 1] / 255.0F;
                    float srcB = srcPixels[i + 2] / 255.0F;
                    float dstR = dstPixels[i] / 255.0F;
                    float dstG = dstPixels[i + 1] / 255.0F;
                    float dstB = dstPixels[i + 2] / 255.0F;

                    float[] blended = blendColor(srcR, srcG, srcB, dstR, dstG, dstB);
                    float blendR = blended[0];
                    float blendG = blended[1];
                    float blendB = blended[2];

                    // This is Porter-Duff source-over; the blended colour replaces the source
                    // colour in proportion to the destination alpha.
                    float outAlpha = srcAlpha + dstAlpha * (1 - srcAlpha);
                    // The source colour is mixed toward the blended colour by destination alpha.
                    // Over a transparent backdrop the mode therefore has no effect, and over an
                    // opaque one the blended colour fully replaces the source. Example: with
                    // dstAlpha 1 and srcAlpha 0.5, outAlpha is 1 and outR = 0.5·blendR + 0.5·dstR.
                    // The divisor is floored at 0.0001.
                    float outR = (((1 - dstAlpha) * srcR + dstAlpha * blendR) * srcAlpha + dstR * dstAlpha * (1 - srcAlpha)) / Math.max(0.0001F, outAlpha);
                    float outG = (((1 - dstAlpha) * srcG + dstAlpha * blendG) * srcAlpha + dstG * dstAlpha * (1 - srcAlpha)) / Math.max(0.0001F, outAlpha);
                    float outB = (((1 - dstAlpha) * srcB + dstAlpha * blendB) * srcAlpha + dstB * dstAlpha * (1 - srcAlpha)) / Math.max(0.0001F, outAlpha);

                    dstPixels[i] = clamp(outR * 255.0F);
                    dstPixels[i + 1] = clamp(outG * 255.0F);
                    dstPixels[i + 2] = clamp(outB * 255.0F);
                    dstPixels[i + 3] = clamp(outAlpha * 255.0F);
                }

                dstOut.setPixels(0, y, width, 1, dstPixels);
                y++;
            }
        }

        /**
         * Nothing to release; the context holds only the mode and the opacity.
         */
        @Override
        public void dispose() {
        }

        /**
         * Per-channel formulas on values in 0..1; e.g. with src 0.5 and dst 0.5, MULTIPLY gives
         * 0.25 and SCREEN gives 0.75. OVERLAY tests dst and HARD_LIGHT tests src, but the formulas
         * are otherwise the same. NORMAL falls to the default and returns src.
         */
        private float blend(float src, float dst) {
            return switch (mode) {
                case MULTIPLY -> src * dst;
                case SCREEN -> 1.0F - (1.0F - src) * (1.0F - dst);
                case OVERLAY -> dst < 0.5F ? 2.0F * src * dst : 1.0F - 2.0F * (1.0F - src) * (1.0F - dst);
                case HARD_LIGHT -> src < 0.5F ? 2.0F * src * dst : 1.0F - 2.0F * (1.0F - src) * (1.0F - dst);
                case SOFT_LIGHT -> (1.0F - 2.0F * src) * dst * dst + 2.0F * src * dst;
                case DARKEN -> Math.min(src, dst);
                case LIGHTEN -> Math.max(src, dst);
                // The src >= 1 guard here and the src <= 0 guard for COLOR_BURN keep both modes
                // from dividing by zero.
                case COLOR_DODGE -> src >= 1.0F ? 1.0F : Math.min(1.0F, dst / (1.0F - src));
                case COLOR_BURN -> src <= 0.0F ? 0.0F : 1.0F - Math.min(1.0F, (1.0F - dst) / src);
                case DIFFERENCE -> Math.abs(dst - src);
                case EXCLUSION -> dst + src - 2.0F * dst * src;
                default -> src;
            };
        }

        private float[] blendColor(float srcR, float srcG, float srcB, float dstR, float dstG, float dstB) {
            // The four non-separable modes take the HSL path, and every other mode blends each
            // channel on its own.
            if (mode != LottieBlendMode.HUE && mode != LottieBlendMode.SATURATION && mode != LottieBlendMode.COLOR
                    && mode != LottieBlendMode.LUMINOSITY) {
                return new float[]{blend(srcR, dstR), blend(srcG, dstG), blend(srcB, dstB)};
            }

            float[] srcHsl = toHsl(srcR, srcG, srcB);
            float[] dstHsl = toHsl(dstR, dstG, dstB);
            float[] targetHsl;
            switch (mode) {
                // Each HSL mode takes some components from the source and the rest from the
                // backdrop; e.g. HUE keeps the backdrop's saturation and lightness.
                case HUE -> targetHsl = new float[]{srcHsl[0], dstHsl[1], dstHsl[2]};
                case SATURATION -> targetHsl = new float[]{dstHsl[0], srcHsl[1], dstHsl[2]};
                case COLOR -> targetHsl = new float[]{srcHsl[0], srcHsl[1], dstHsl[2]};
                case LUMINOSITY -> targetHsl = new float[]{dstHsl[0], dstHsl[1], srcHsl[2]};
                default -> targetHsl = dstHsl;
            }

            return toRgb(targetHsl[0], targetHsl[1], targetHsl[2]);
        }

        /**
         * Converts RGB in 0..1 to hue, saturation and lightness, each in 0..1; hue is first found
         * in sixths and then divided by 6. Grey input gives hue 0 and saturation 0. Example: pure
         * green (0, 1, 0) gives lightness 0.5, saturation 1, and hue (0 − 0)/1 + 2 = 2, which
         * becomes 1/3.
         */
        private float[] toHsl(float redComponent, float greenComponent, float blueComponent) {
            float maxChannel = Math.max(redComponent, Math.max(greenComponent, blueComponent));
            float minChannel = Math.min(redComponent, Math.min(greenComponent, blueComponent));
            float lightness = (maxChannel + minChannel) / 2.0f;
            if (maxChannel == minChannel) {
                return new float[]{0.0f, 0.0f, lightness};
            }
            float delta = maxChannel - minChannel;
            float saturation = lightness > 0.5f
                    ? delta / (2.0f - maxChannel - minChannel)
                    : delta / (maxChannel + minChannel);
            float hue;
            if (maxChannel == redComponent) {
                // Adding 6 when green is below blue keeps hues of red-dominant colours from going
                // negative.
                hue = (greenComponent - blueComponent) / delta + (greenComponent < blueComponent ? 6.0f : 0.0f);
            } else if (maxChannel == greenComponent) {
                hue = (blueComponent - redComponent) / delta + 2.0f;
            } else {
                hue = (redComponent - greenComponent) / delta + 4.0f;
            }
            hue /= 6.0f;
            return new float[]{hue, saturation, lightness};
        }

        private float[] toRgb(float hue, float saturation, float lightness) {
            // Zero saturation means grey, so all three channels equal the lightness.
            if (saturation == 0.0f) {
                return new float[]{lightness, lightness, lightness};
            }
            // upperBound and lowerBound are the largest and smallest channel values of the result,
            // and hueToRgb chooses between them. Example: hue 0, saturation 1 and lightness 0.5
            // give bounds 1 and 0 and channels (1, 0, 0).
            float upperBound = lightness < 0.5f
                    ? lightness * (1.0f + saturation)
                    : lightness + saturation - lightness * saturation;
            float lowerBound = 2.0f * lightness - upperBound;

            float redChannel = hueToRgb(lowerBound, upperBound, hue + 1.0f / 3.0f);
            float greenChannel = hueToRgb(lowerBound, upperBound, hue);
            float blueChannel = hueToRgb(lowerBound, upperBound, hue - 1.0f / 3.0f);
            return new float[]{redChannel, greenChannel, blueChannel};
        }

        /**
         * Wraps the shifted hue back into 0..1, then reads a trapezoid: a rise over the first
         * sixth, a flat top at upperBound up to one half, a fall up to two thirds, and lowerBound
         * after that.
         */
        private float hueToRgb(float lowerBound, float upperBound, float hueFraction) {
            float temp = hueFraction;
            if (temp < 0.0f) {
                temp += 1.0f;
            }
            if (temp > 1.0f) {
                temp -= 1.0f;
            }
            if (temp < 1.0f / 6.0f) {
                return lowerBound + (upperBound - lowerBound) * 6.0f * temp;
            }
            if (temp < 0.5f) {
                return upperBound;
            }
            if (temp < 2.0f / 3.0f) {
                return lowerBound + (upperBound - lowerBound) * (2.0f / 3.0f - temp) * 6.0f;
            }
            return lowerBound;
        }

        /**
         * Rounds a 0..255 float and clamps it, so a small float overshoot cannot produce an
         * out-of-range sample.
         */
        private int clamp(float v) {
            return Math.max(0, Math.min(255, Math.round(v)));
        }
    }
}
