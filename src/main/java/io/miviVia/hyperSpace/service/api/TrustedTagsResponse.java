/*
 * Holds trusted tag IDs as plain strings, not Tag objects.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

import java.util.List;

public record TrustedTagsResponse(
        @Field(description = "Trusted tag IDs")
        List<String> tagIds
) {
}
