/*
 * Holds four separate boolean results of connectivity checks; unlike the core address validation
 * response it carries no address, message or overall success flag.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

public record FirewallTestResultsResponse(
        @Field(description = "Core DNS resolution passed", example = "true")
        boolean dnsResolutionPassed,

        @Field(description = "Load balancer port is reachable", example = "true")
        boolean loadBalancerPortIsReachable,

        @Field(description = "Email validation port is reachable", example = "true")
        boolean emailValidationPortIsReachable,

        @Field(description = "Endpoint has IP addresses", example = "true")
        boolean hasIPAddresses
) {
}
