/*
 * Wraps a single string of text output in one response record.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

public record TextResponse(
        @Field(description = "Text output")
        String text
) {
}
