/*
 * Wraps a list of NetworkStatisticsEntryResponse records as a single response value.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

import java.util.List;

public record NetworkStatisticsResponse(
        @Field(description = "Network statistics entries")
        List<NetworkStatisticsEntryResponse> entries
) {
}
