/*
 * Reports a tunnel UUID with a flag for whether it applies to the current OS and a message for the
 * not-applicable case.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

public record TunnelUUIDResponse(
        @Field(description = "Whether this command applies to the current OS")
        boolean applicable,

        @Field(description = "Tunnel UUID", example = "uuid")
        String tunnelUUID,

        @Field(description = "Message when not applicable")
        String message
) {
}
