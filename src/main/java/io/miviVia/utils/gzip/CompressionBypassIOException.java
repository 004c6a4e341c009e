/*
 * Declares an IOException subtype with no message or cause, matched by type alone.
 */
package io.miviVia.utils.gzip;

import java.io.IOException;

public final class CompressionBypassIOException extends IOException {
    public CompressionBypassIOException() {
    }
}
