/*
 * Wraps a list of Endpoint objects as a one-component response record.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.Endpoint;

import java.util.List;

public record EndpointsResponse(
        @Field(description = "Endpoints")
        List<Endpoint> endpoints
) {
}
