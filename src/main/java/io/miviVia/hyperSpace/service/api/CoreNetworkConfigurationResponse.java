/*
 * Combines a nested core address validation result with four agent state flags and a message, so
 * one response reports both the address checks and the resulting state of the agent.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

public record CoreNetworkConfigurationResponse(
        @Field(description = "Core address validation result")
        CoreAddressValidationResponse validation,

        @Field(description = "Agent is initialized", example = "true")
        boolean initialized,

        @Field(description = "Agent is logged in", example = "true")
        boolean loggedIn,

        @Field(description = "Agent is online", example = "true")
        boolean online,

        @Field(description = "Agent requires identity verification", example = "false")
        boolean identityVerificationRequired,

        @Field(description = "Configuration message", example = "Core network configured and agent is online")
        String message
) {
}
