package io.miviVia.cli;

import java.util.List;
import java.util.Map;

/**
 * An HTTP request carried over a {@link RESTProxyConduit} to a remote RESTShell.
 *
 * @param requestID matches the response to this request
 * @param rawQuery the undecoded query string, or null
 */
public record RESTProxyHttpRequest(String requestID, String method, String path, String rawQuery,
                                   Map<String, List<String>> headers, byte[] body) {
}
