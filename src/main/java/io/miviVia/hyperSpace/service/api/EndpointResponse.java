/*
 * Wraps a single Endpoint object as a one-component response record.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.Endpoint;

public record EndpointResponse(
        @Field(description = "Endpoint details")
        Endpoint endpoint
) {
}
