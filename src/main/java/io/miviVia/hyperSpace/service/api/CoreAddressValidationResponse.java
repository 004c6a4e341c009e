/*
 * Carries the outcome of checking a core address: the address itself, three separate check flags,
 * whether it was saved, an overall success flag and a message.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

/**
 * The record does not derive success from the other flags; whoever builds it sets each boolean
 * separately, so they can disagree.
 */
public record CoreAddressValidationResponse(
        @Field(description = "Core DNS name or IP address", example = "gateway.example")
        String coreAddress,

        @Field(description = "Core DNS resolution passed", example = "true")
        boolean dnsResolutionPassed,

        @Field(description = "Load balancer port is reachable", example = "true")
        boolean loadBalancerPortIsReachable,

        @Field(description = "Email validation port is reachable", example = "true")
        boolean emailValidationPortIsReachable,

        @Field(description = "Core address was saved", example = "true")
        boolean saved,

        @Field(description = "All validation checks passed", example = "true")
        boolean success,

        @Field(description = "Validation or save message", example = "Core address verified")
        String message
) {
}
