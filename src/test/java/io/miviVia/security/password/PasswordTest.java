/*
 * Checks password strength estimation: the crack time and the verdict drawn from it, and how an
 * added dictionary changes the score. verdict turns an estimate into seconds at the online
 * unthrottled guess rate and maps those seconds to a PasswordValidationResult.
 */
package io.miviVia.security.password;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.security.PasswordValidationResult;
import io.miviVia.security.password.scoring.Result;
import io.miviVia.security.password.scoring.TimeEstimate;
import io.miviVia.security.password.utils.Configuration;
import io.miviVia.security.password.utils.ConfigurationBuilder;
import io.miviVia.security.password.utils.Dictionary;
import io.miviVia.security.password.utils.FeedbackUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PasswordTest {

    /** Same computation as SecurityManager: guesses over the online unthrottled rate. */
    private static PasswordValidationResult verdict(Result result) {
        // The map value is a guess rate, so guesses divided by it is seconds; the cast to long
        // drops the fraction.
        double seconds = result.getGuesses() / result.getConfiguration().getGuessTypes().get("ONLINE_UNTHROTTLED");
        return TimeEstimate.timeToPasswordValidationResult((long) seconds);
    }

    @Test
    void commonPasswordFallsInstantlyAndLongRandomOneLastsDecades() {
        Password estimator = new Password(new ConfigurationBuilder().createConfiguration());
        Result weak = estimator.estimate("password");
        assertEquals("instant", TimeEstimate.getTimeToCrackFormatted(weak, "ONLINE_UNTHROTTLED"));
        // An instant crack still yields days, the lowest verdict these tests reach.
        assertEquals(PasswordValidationResult.days, verdict(weak));
        assertNotNull(FeedbackUtil.getFeedback(weak).getWarning());
        // Sixteen characters mixing all four character classes take long enough at that rate to
        // reach decades.
        assertEquals(PasswordValidationResult.decades, verdict(estimator.estimate("q8#Lm2!vZx9@Rt4$")));
    }

    @Test
    void oldPasswordIsExcludedOnlyWhereItsDictionaryWasAdded() {
        Configuration configuration = new ConfigurationBuilder().createConfiguration();
        // Only this configuration gets the dictionary, and the estimator built on it scores the
        // listed word 0.
        configuration.addDictionary(new Dictionary("old passwords", Map.of("zebracornflakes", 1), true));
        assertEquals(0, new Password(configuration).estimate("zebracornflakes").getBasicScore());
        // A fresh configuration without the dictionary scores the same word above 0, so the added
        // dictionary alone made the difference.
        assertTrue(new Password(new ConfigurationBuilder().createConfiguration()).estimate("zebracornflakes").getBasicScore() > 0);
    }
}
