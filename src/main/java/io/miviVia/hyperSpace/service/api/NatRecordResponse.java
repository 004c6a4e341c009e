/*
 * Describes one NAT record: an integer reference, the original destination address, an ICMP flag,
 * the conduit DNS name and an expiry time in epoch milliseconds.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

public record NatRecordResponse(
        @Field(description = "NAT reference", example = "443")
        int reference,

        @Field(description = "Original destination IP address", example = "10.0.0.5")
        String ipAddress,

        @Field(description = "ICMP record")
        boolean icmp,

        @Field(description = "Conduit DNS entry name", example = "device.local")
        String conduitName,

        @Field(description = "Expiration epoch millis")
        long expires
) {
}
