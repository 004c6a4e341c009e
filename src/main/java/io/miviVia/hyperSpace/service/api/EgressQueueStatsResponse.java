/*
 * Reports egress queue statistics: a dropped-packet count, a total queued count and the depth of
 * each queue.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

import java.util.List;

public record EgressQueueStatsResponse(
        @Field(description = "Dropped egress packets")
        long droppedEgressPackets,

        @Field(description = "Total queued egress packets")
        int totalQueued,

        @Field(description = "Per-queue depths")
        List<Integer> perQueueDepths
) {
}
