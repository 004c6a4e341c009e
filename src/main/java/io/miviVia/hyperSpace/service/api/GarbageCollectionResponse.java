/*
 * Reports memory figures around a garbage collection, each given twice: as a raw byte count in a
 * long and as a formatted string.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

/**
 * The record does not derive the strings from the numbers, so callers supply both forms.
 */
public record GarbageCollectionResponse(
        @Field(description = "Total memory bytes")
        long totalMemoryBytes,

        @Field(description = "Free memory bytes before GC")
        long freeMemoryBeforeBytes,

        @Field(description = "Free memory bytes after GC")
        long freeMemoryAfterBytes,

        @Field(description = "Total memory formatted")
        String totalMemory,

        @Field(description = "Free memory before GC formatted")
        String freeMemoryBefore,

        @Field(description = "Free memory after GC formatted")
        String freeMemoryAfter
) {
}
