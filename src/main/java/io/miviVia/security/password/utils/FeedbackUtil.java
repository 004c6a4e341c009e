/*
 * Computes nbvcxz feedback for a wrapped Result by unwrapping it, then wraps the answer as
 * Feedback.
 */
package io.miviVia.security.password.utils;

import io.miviVia.security.password.scoring.Result;

public final class FeedbackUtil {

    private FeedbackUtil() {
    }

    public static Feedback getFeedback(Result result) {
        return new Feedback(me.gosimple.nbvcxz.resources.FeedbackUtil.getFeedback(result.unwrap()));
    }
}
