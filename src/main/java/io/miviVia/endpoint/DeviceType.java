package io.miviVia.endpoint;

/**
 * The kind of device an endpoint runs on. Stored by name(), so constants must not be renamed.
 */
public enum DeviceType {
    /**
     * The Endpoint field default, and also what an unrecognized name reads back as.
     */
    unknown,
    desktop,
    server
}
