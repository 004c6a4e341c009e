/*
 * Lists connected replicator IDs alongside a separate total count that the record does not
 * compute.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

import java.util.List;

public record ReplicatorsResponse(
        @Field(description = "Connected replicator IDs")
        List<String> replicatorIds,

        @Field(description = "Total replicator count")
        int total
) {
}
