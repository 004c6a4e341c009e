package io.miviVia.networking;

import io.miviVia.content.WebHookDescriptor;

/**
 * MCP only: performs the web hook calls that endpoints ask the core to make.
 */
public interface ProcessWebHookListener {
    /**
     * Implementations make the web hook call described by the given descriptor.
     */
    void processWebHook(WebHookDescriptor webHookDescriptor);
}
