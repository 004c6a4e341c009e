/*
 * Wraps a password analysis report, held as a JSONObject, in one record.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

public record PasswordAnalysisResponse(
        @Field(description = "Password analysis report")
        JSONObject analysis
) {
}
