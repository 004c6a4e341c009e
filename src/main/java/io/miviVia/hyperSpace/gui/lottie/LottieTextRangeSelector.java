/*
 * Describes which units of a text an animator affects, and how strongly. start, end and offset are
 * evaluated per frame, and offset is added to both ends to slide the window. In percentage mode
 * the sum becomes a unit count. Example: start 25, end 75, offset 10 over 8 units give a range of
 * 2.8 to 6.8. LottieText picks the units from basedOn and weights them with shape, smoothness and
 * amount.
 */
package io.miviVia.hyperSpace.gui.lottie;

final class LottieTextRangeSelector {
    enum BasedOn {
        CHARACTERS,
        WORDS,
        LINES
    }

    private final AnimatableNumber start;
    private final AnimatableNumber end;
    private final AnimatableNumber offset;
    private final boolean percentage;
    private final double smoothness;
    private final BasedOn basedOn;
    /**
     * Read by LottieText.applyShape, which treats 2 to 5 as named curves and any other value as a
     * ramp up.
     */
    private final int shape;
    private final double amount;

    LottieTextRangeSelector(AnimatableNumber start,
                            AnimatableNumber end,
                            AnimatableNumber offset,
                            boolean percentage,
                            double smoothness,
                            BasedOn basedOn,
                            int shape,
                            double amount) {
        this.start = start;
        this.end = end;
        this.offset = offset;
        this.percentage = percentage;
        this.smoothness = smoothness;
        this.basedOn = basedOn;
        this.shape = shape;
        this.amount = amount;
    }

    double getStartAtFrame(double frame, int totalChars) {
        double base = start != null ? start.getValueAtFrame(frame) : 0.0;
        double value = base + (offset != null ? offset.getValueAtFrame(frame) : 0.0);
        return percentage ? (value / 100.0) * totalChars : value;
    }

    double getEndAtFrame(double frame, int totalChars) {
        // With no end value, the range reaches the unit count, which in percentage mode means 100
        // percent of the units, or totalChars units.
        double base = end != null ? end.getValueAtFrame(frame) : (percentage ? 100.0 : totalChars);
        double value = base + (offset != null ? offset.getValueAtFrame(frame) : 0.0);
        return percentage ? (value / 100.0) * totalChars : value;
    }

    double getSmoothness() {
        return smoothness;
    }

    BasedOn getBasedOn() {
        return basedOn;
    }

    int getShape() {
        return shape;
    }

    double getAmount() {
        return amount;
    }
}
