/*
 * Wraps a single SystemStatusReport object as a one-component response record.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;
import io.miviVia.hyperSpace.service.SystemStatusReport;

public record SystemStatusReportResponse(
        @Field(description = "System status report")
        SystemStatusReport report
) {
}
