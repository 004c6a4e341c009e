/*
 * Wraps a single port number as an int in one record.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

public record PortResponse(
        @Field(description = "Port number", example = "13001")
        int port
) {
}
