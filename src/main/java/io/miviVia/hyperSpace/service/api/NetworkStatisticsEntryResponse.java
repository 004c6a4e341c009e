/*
 * One statistics entry keyed by destination endpoint ID and application type, with the statistics
 * themselves carried as a single preformatted string.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

public record NetworkStatisticsEntryResponse(
        @Field(description = "Destination endpoint ID", example = "endpoint-id")
        String destinationEndpointId,

        @Field(description = "Application type", example = "hyperSpace")
        String applicationType,

        @Field(description = "Network statistics string")
        String stats
) {
}
