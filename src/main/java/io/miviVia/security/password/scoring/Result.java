package io.miviVia.security.password.scoring;

import me.gosimple.nbvcxz.resources.Configuration;

/**
 * Estimate of one password. Unlike nbvcxz, the guess count is a plain number so it can be divided
 * by a guess rate.
 */
public final class Result {
    private final me.gosimple.nbvcxz.scoring.Result result;

    public Result(me.gosimple.nbvcxz.scoring.Result result) {
        this.result = result;
    }

    /**
     * @return estimated guesses to find the password (Infinity beyond the double range)
     */
    public double getGuesses() {
        // Converts nbvcxz's guess count to double, so values that large lose precision.
        return result.getGuesses().doubleValue();
    }

    public int getBasicScore() {
        return result.getBasicScore();
    }

    /**
     * Typed as nbvcxz's Configuration, not this package's subclass.
     */
    public Configuration getConfiguration() {
        return result.getConfiguration();
    }

    /**
     * Gives the nbvcxz result to the nbvcxz calls in TimeEstimate and FeedbackUtil.
     */
    public me.gosimple.nbvcxz.scoring.Result unwrap() {
        return result;
    }
}
