package io.miviVia.security.password.scoring;

import io.miviVia.security.PasswordValidationResult;

/**
 * Crack time helpers on top of nbvcxz's TimeEstimate.
 */
public final class TimeEstimate {
    /**
     * 365.2425 days × 86,400 s / 12 = 2,629,746 s.
     */
    private static final long MONTH = 2_629_746L; // average Gregorian month
    /**
     * 31,556,952 s, a mean Gregorian year.
     */
    private static final long YEAR = 12 * MONTH;
    /**
     * 315,569,520 s.
     */
    private static final long DECADE = 10 * YEAR;

    private TimeEstimate() {
    }

    public static String getTimeToCrackFormatted(Result result, String guessType) {
        return me.gosimple.nbvcxz.scoring.TimeEstimate.getTimeToCrackFormatted(result.unwrap(), guessType);
    }

    /**
     * Maps the seconds left before a password is expected to be cracked to a passing verdict:
     * decades, years, months, or days for anything shorter than a month.
     */
    public static PasswordValidationResult timeToPasswordValidationResult(long seconds) {
        // Checked from the largest threshold down, so each is inclusive: exactly 31,556,952 s
        // gives years, and zero or negative seconds give days.
        if (seconds >= DECADE) return PasswordValidationResult.decades;
        if (seconds >= YEAR) return PasswordValidationResult.years;
        if (seconds >= MONTH) return PasswordValidationResult.months;
        return PasswordValidationResult.days;
    }
}
