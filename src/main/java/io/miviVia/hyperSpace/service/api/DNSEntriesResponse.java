/*
 * Wraps a list of DNS entry strings as a single response value.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

import java.util.List;

public record DNSEntriesResponse(
        @Field(description = "DNS entries")
        List<String> entries
) {
}
