/*
 * Wraps a list of IP addresses, held as strings, in one record.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

import java.util.List;

public record IPAddressesResponse(
        @Field(description = "IP addresses")
        List<String> addresses
) {
}
