package io.miviVia.cli;

import java.util.List;
import java.util.Map;

/**
 * The reply to a {@link RESTProxyHttpRequest}, carrying the request's ID.
 */
public record RESTProxyHttpResponse(String requestID, int status, Map<String, List<String>> headers, byte[] body) {
}
