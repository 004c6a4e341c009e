/*
 * Read-only view of nbvcxz feedback with its warning and suggestions; the package-private
 * constructor limits creation to this package, as FeedbackUtil does.
 */
package io.miviVia.security.password.utils;

import java.util.List;

public final class Feedback {
    private final me.gosimple.nbvcxz.resources.Feedback feedback;

    Feedback(me.gosimple.nbvcxz.resources.Feedback feedback) {
        this.feedback = feedback;
    }

    public String getWarning() {
        return feedback.getWarning();
    }

    public List<String> getSuggestion() {
        return feedback.getSuggestion();
    }
}
