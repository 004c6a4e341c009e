/*
 * Pairs a tag name with its proxy devices as string pairs in a LinkedHashMap, which keeps
 * insertion order.
 */
package io.miviVia.hyperSpace.service.api;

import io.miviVia.cli.Field;

import java.util.LinkedHashMap;

public record ProxyDevicesByTagResponse(
        @Field(description = "Tag name", example = "MyTag")
        String tagName,

        @Field(description = "Proxy devices")
        LinkedHashMap<String,String> proxyDevices
) {
}
