/*
 * Snapshot of packet-processing performance counters for the egress and ingress paths, measured
 * over the elapsed time since the counters were reset. Raw totals are longs, while per-second
 * rates, throughput and average stage timings are doubles.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

/**
 * Egress has route lookup and NAT stages plus an enqueued count, while ingress has a convert stage
 * and no enqueued count; the record computes nothing, so rates and averages are whatever the
 * caller supplied.
 */
public record PerfStatsResponse(
        @Field(description = "Elapsed milliseconds since counters were reset")
        long elapsedMillis,
        @Field(description = "Egress enqueued packets") long egressEnqueuedPackets,
        @Field(description = "Egress processed packets") long egressProcessedPackets,
        @Field(description = "Egress processed bytes") long egressProcessedBytes,
        @Field(description = "Egress packets per second") double egressPacketsPerSecond,
        @Field(description = "Egress throughput in MB/s") double egressMegabytesPerSecond,
        @Field(description = "Egress average processing time in microseconds") double egressAvgProcessMicros,
        @Field(description = "Egress average route lookup time in microseconds") double egressAvgRouteLookupMicros,
        @Field(description = "Egress average NAT/convert time in microseconds") double egressAvgNatMicros,
        @Field(description = "Egress average send time in microseconds") double egressAvgSendMicros,
        @Field(description = "Ingress processed packets") long ingressProcessedPackets,
        @Field(description = "Ingress processed bytes") long ingressProcessedBytes,
        @Field(description = "Ingress packets per second") double ingressPacketsPerSecond,
        @Field(description = "Ingress throughput in MB/s") double ingressMegabytesPerSecond,
        @Field(description = "Ingress average processing time in microseconds") double ingressAvgProcessMicros,
        @Field(description = "Ingress average convert time in microseconds") double ingressAvgConvertMicros,
        @Field(description = "Ingress average send time in microseconds") double ingressAvgSendMicros
) {
}
