/*
 * Wraps a list of NatRecordResponse entries as one response value.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

import java.util.List;

public record NatRecordsResponse(
        @Field(description = "NAT records")
        List<NatRecordResponse> records
) {
}
