/*
 * Combines routing information base entries with a separate list of addresses marked not routable.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

import java.util.List;

public record RoutingInfoResponse(
        @Field(description = "Routing information base entries")
        List<RoutingEntryResponse> routes,

        @Field(description = "Addresses marked not routable")
        List<String> notRoutable
) {
}
