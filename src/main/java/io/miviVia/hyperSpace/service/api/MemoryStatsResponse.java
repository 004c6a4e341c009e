/*
 * Reports total and free memory, each as a raw byte count and as a separately supplied formatted
 * string.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

public record MemoryStatsResponse(
        @Field(description = "Total memory bytes")
        long totalMemoryBytes,

        @Field(description = "Free memory bytes")
        long freeMemoryBytes,

        @Field(description = "Total memory formatted")
        String totalMemory,

        @Field(description = "Free memory formatted")
        String freeMemory
) {
}
