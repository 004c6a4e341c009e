/*
 * Groups proxy devices by tag as a list of ProxyDevicesByTagResponse records.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

import java.util.List;

public record ProxyDevicesResponse(
        @Field(description = "Proxy devices grouped by tag")
        List<ProxyDevicesByTagResponse> tags
) {
}
