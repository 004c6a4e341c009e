package io.miviVia.policy;

/**
 * How a WordPolicy compares text with its words. Stored by name(), so constants must not be
 * renamed.
 */
public enum WordMatcherType {
    /**
     * Has no comparison of its own, unlike the three constants below.
     */
    unknown,
    exact,
    ignoreCase,
    regularExpression
}
