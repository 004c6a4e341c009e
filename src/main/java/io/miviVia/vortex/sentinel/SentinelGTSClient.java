package io.miviVia.vortex.sentinel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Posts GTS points to the backend's update endpoint ({@code <url>/update}) with a write token.
 * The token and the data are taken when sendAsync is called, so the client can be set up again
 * for the next token while a post is still in flight.
 */
public final class SentinelGTSClient {
    private static final Logger LOG = Logger.getLogger(SentinelGTSClient.class.getSimpleName());
    private static final String TOKEN_HEADER = "X-Warp10-Token";

    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final URI updateURI;
    private String writeToken;
    /**
     * setData keeps the caller's list itself, not a copy.
     */
    private List<GTSInput> data = new ArrayList<>();

    private SentinelGTSClient(String url) {
        // The url is used as given; a trailing slash yields //update.
        updateURI = URI.create(url + "/update");
    }

    public static SentinelGTSClient builder(String url) {
        return new SentinelGTSClient(url);
    }

    public SentinelGTSClient setWriteToken(String writeToken) {
        this.writeToken = writeToken;
        return this;
    }

    public SentinelGTSClient setData(List<GTSInput> data) {
        this.data = data;
        return this;
    }

    /**
     * An empty data list or a missing token sends nothing. Failures are only logged: the points
     * are not kept for a retry.
     */
    public void sendAsync() {
        // A list set to null would throw here rather than being skipped.
        if (writeToken == null || data.isEmpty()) {
            return;
        }
        StringBuilder body = new StringBuilder();
        // The body is built before the asynchronous send, so the caller may clear or replace the
        // list as soon as sendAsync returns.
        data.forEach(gtsInput -> body.append(gtsInput.toInputFormat()).append('\n'));
        // Captured now, so the log lines report what was sent even if the list changes later.
        int count = data.size();
        HttpRequest request = HttpRequest.newBuilder(updateURI)
                .header(TOKEN_HEADER, writeToken)
                .header("Content-Type", "text/plain; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, throwable) -> {
            if (throwable != null) {
                LOG.log(Level.WARNING, "Failed to send {0} GTS inputs to {1}: {2}", new Object[]{count, updateURI, throwable.toString()});
            } else if (response.statusCode() != 200) {
                LOG.log(Level.WARNING, "GTS backend {0} answered {1}: {2}", new Object[]{updateURI, response.statusCode(), response.body()});
            } else {
                LOG.log(Level.FINE, "Sent {0} GTS inputs to {1}", new Object[]{count, updateURI});
            }
        });
    }
}
