package io.miviVia.utils;

import java.util.Locale;

/**
 * Formats a quantity with the largest prefix that keeps it below the base: "1023 B",
 * "1.5 KiB", "2.0 MiB". Values below the base are printed whole, larger ones with one decimal.
 */
public final class UnitFormatter {
    private UnitFormatter() {
    }

    public static String formatAsUnit(long value, UnitSystem unitSystem, String unit) {
        if (Math.abs((double) value) < unitSystem.base) {
            return value + " " + unit;
        }
        // Example: 1048525 / 1024 is 1023.95, which would print as "1024.0 Ki", so the loop
        // divides once more and prints "1.0 Mi". The loop stops at the last prefix.
        double scaled = (double) value / unitSystem.base;
        int exponent = 1;
        // From 0.05 below the base, one decimal would round up to the base, so use the next prefix.
        while (exponent < unitSystem.prefixes.length && Math.abs(scaled) >= unitSystem.base - 0.05) {
            scaled /= unitSystem.base;
            exponent++;
        }
        return String.format(Locale.ROOT, "%.1f %s%s", scaled, unitSystem.prefixes[exponent - 1], unit);
    }
}
