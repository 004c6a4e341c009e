/*
 * One routing entry pairing a destination address with the conduit DNS entry name, both as
 * strings.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

public record RoutingEntryResponse(
        @Field(description = "Destination address", example = "10.0.0.5")
        String destination,

        @Field(description = "Conduit DNS entry name", example = "device.local")
        String conduitName
) {
}
