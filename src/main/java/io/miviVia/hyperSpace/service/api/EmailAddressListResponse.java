/*
 * Wraps previously used email addresses as a list of strings in one response.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

import java.util.List;

public record EmailAddressListResponse(
        @Field(description = "Previously used email addresses", example = "user@example.com")
        List<String> emailAddresses
) {
}
