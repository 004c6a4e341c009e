/*
 * Wraps the identity of the endpoint, held as a JSONObject, in one record.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

public record WhoAmIResponse(
        @Field(description = "Endpoint identity")
        JSONObject identity
) {
}
