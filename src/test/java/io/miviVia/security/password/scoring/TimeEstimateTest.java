/*
 * Checks where timeToPasswordValidationResult switches verdicts, for inputs given in seconds.
 */
package io.miviVia.security.password.scoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.miviVia.security.PasswordValidationResult;

import org.junit.jupiter.api.Test;

class TimeEstimateTest {
    private static final long DAY = 86_400L;

    @Test
    void secondsLeftMapToVerdicts() {
        // 29 and 31 days sit either side of a month; 366 days is just past a year and 3653 just
        // past ten years counting leap days.
        assertEquals(PasswordValidationResult.days, TimeEstimate.timeToPasswordValidationResult(29 * DAY));
        assertEquals(PasswordValidationResult.months, TimeEstimate.timeToPasswordValidationResult(31 * DAY));
        assertEquals(PasswordValidationResult.years, TimeEstimate.timeToPasswordValidationResult(366 * DAY));
        assertEquals(PasswordValidationResult.decades, TimeEstimate.timeToPasswordValidationResult(3653 * DAY));
    }
}
