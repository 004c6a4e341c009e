/*
 * Wraps a list of HyperSpace Tag objects in one response record.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;
import io.miviVia.tag.Tag;

import java.util.List;

public record TagsResponse(
        @Field(description = "HyperSpace tags")
        List<Tag> tags
) {
}
