package io.miviVia.policy;

/**
 * What a WordPolicy does with text that matches. Stored by name(), so constants must not be
 * renamed.
 */
public enum EnforcementAction {
    /**
     * Has no action of its own, unlike allow, substitute and reject.
     */
    unknown,
    /**
     * Let the text through unchanged.
     */
    allow,
    /**
     * Replace the matching words (see WordPolicyEnforcementResult.outputText).
     */
    substitute,
    /**
     * Refuse the text.
     */
    reject
}
