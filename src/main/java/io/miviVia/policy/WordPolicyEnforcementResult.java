package io.miviVia.policy;

/**
 * @param enforcementAction - The action required by this policy
 * @param inputText - The input text originally analyzed by WordPolicy.enforcePolicy()
 * @param outputText - The proposed action is to substitute this text from inputText (if applicable)
 */
public record WordPolicyEnforcementResult(EnforcementAction enforcementAction, String inputText, String outputText) {
}
