/*
 * Forwards HTTP requests that arrive on loopback ports to cluster endpoints over a conduit, and
 * relays each endpoint's reply back to the waiting HTTP client. Each mapped port has its own
 * HttpServer. Its handler validates the request, encodes it and sends it through the conduit, then
 * blocks on a CompletableFuture stored in the pending map under a random request ID.
 * processHyperSpaceConduitData completes that future when the matching response arrives from the
 * same endpoint. Mappings can be added before or after start. lifecycleLock serialises start,
 * stop, addMapping and removeMapping, and once stopped the instance cannot be started or given new
 * mappings again.
 */
package io.miviVia.cli;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.HyperSpaceConduitBatchData;
import io.miviVia.networking.HyperSpaceConduitListener;
import io.miviVia.utils.MiviViaThreadFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * High-level cluster REST gateway.
 *
 * <p>This proxy exposes one loopback HTTP server for each mapped local port. A
 * mapping routes clients connecting to that local port to a specific attached
 * cluster node, allowing the proxy to bridge many local REST ports to many
 * different cluster REST proxy endpoints.</p>
 */
public final class RemoteRESTProxy implements HyperSpaceConduitListener, AutoCloseable {
    private static final Logger LOG = Logger.getLogger(RemoteRESTProxy.class.getSimpleName());
    /**
     * Used by the convenience constructors and whenever a null timeout is passed in.
     */
    private static final Duration DEFAULT_RESPONSE_TIMEOUT = Duration.ofSeconds(30);
    /**
     * Names are compared in lower case. These headers are dropped in both directions, and
     * Content-Length is set again by sendResponseHeaders from the actual body size.
     */
    private static final Set<String> HOP_BY_HOP_HEADERS = Set.of(
            "connection",
            "content-length",
            "expect",
            "host",
            "keep-alive",
            "proxy-authenticate",
            "proxy-authorization",
            "te",
            "trailer",
            "transfer-encoding",
            "upgrade"
    );

    private final RESTProxyConduit conduit;
    private final String basePath;
    private final RESTShell.SecuritySettings securitySettings;
    private final Duration responseTimeout;
    private final Object lifecycleLock = new Object();
    /**
     * Keyed by the port actually bound, which differs from the requested port when 0 was asked
     * for.
     */
    private final Map<Integer, ServerMapping> mappings = new ConcurrentHashMap<>();
    /**
     * Keyed by request ID. Entries live from just before a request is sent until its reply
     * arrives, it times out, it fails, or its mapping or the proxy is stopped.
     */
    private final Map<String, PendingExchange> pending = new ConcurrentHashMap<>();
    /**
     * One fixed window per remote host address string, created on a client's first request.
     */
    private final Map<String, ClientRateWindow> rateLimitWindows = new ConcurrentHashMap<>();
    /**
     * Shared by every mapping's HttpServer, so all handlers run here. stop() shuts it down with
     * shutdownNow.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new MiviViaThreadFactory("RemoteRESTProxy"));
    /**
     * The first port mapped. getPort() reports it while it is still mapped.
     */
    private volatile Integer primaryPort;
    private volatile boolean started;
    private volatile boolean stopped;

    /**
     * Creates a proxy using the default transporter conduit and default security settings.
     *
     * @param port server-side local port to open for cluster REST calls
     * @param basePath base path to expose to REST clients, such as {@code /api}
     * @param localRESTProxyEndpointID destination REST proxy endpoint
     * @throws IOException if the loopback HTTP server cannot be created
     */
    public RemoteRESTProxy(int port, String basePath, EndpointID localRESTProxyEndpointID) throws IOException {
        this(RESTProxyConduit.transporter(), port, basePath, localRESTProxyEndpointID, null, DEFAULT_RESPONSE_TIMEOUT);
    }

    /**
     * Creates a proxy using the default transporter conduit and optional security settings.
     *
     * @param port server-side local port to open for cluster REST calls
     * @param basePath base path to expose to REST clients, such as {@code /api}
     * @param localRESTProxyEndpointID destination REST proxy endpoint
     * @param securitySettings optional security settings; defaults are used when null
     * @throws IOException if the loopback HTTP server cannot be created
     */
    public RemoteRESTProxy(int port, String basePath, EndpointID localRESTProxyEndpointID, RESTShell.SecuritySettings securitySettings) throws IOException {
        this(RESTProxyConduit.transporter(), port, basePath, localRESTProxyEndpointID, securitySettings, DEFAULT_RESPONSE_TIMEOUT);
    }

    /**
     * Creates an unbound proxy using the default transporter conduit. Call {@link #addMapping}
     * before {@link #start()} to expose at least one local port.
     *
     * @param basePath base path to expose to REST clients, such as {@code /api}
     */
    public RemoteRESTProxy(String basePath) {
        this(RESTProxyConduit.transporter(), basePath, null, DEFAULT_RESPONSE_TIMEOUT);
    }

    /**
     * Creates an unbound proxy using the default transporter conduit and optional security settings.
     * Call {@link #addMapping} before {@link #start()} to expose at least one local port.
     *
     * @param basePath base path to expose to REST clients, such as {@code /api}
     * @param securitySettings optional security settings; defaults are used when null
     */
    public RemoteRESTProxy(String basePath, RESTShell.SecuritySettings securitySettings) {
        this(RESTProxyConduit.transporter(), basePath, securitySettings, DEFAULT_RESPONSE_TIMEOUT);
    }

    /**
     * Binds the single mapping immediately, so a port conflict fails here. The server still does
     * not accept requests until start().
     */
    public RemoteRESTProxy(RESTProxyConduit conduit, int port, String basePath, EndpointID localRESTProxyEndpointID,
                           RESTShell.SecuritySettings securitySettings, Duration responseTimeout) throws IOException {
        this(conduit, basePath, securitySettings, responseTimeout);
        addMapping(port, localRESTProxyEndpointID);
    }

    /**
     * A null settings object falls back to defaults. Settings are validated here, before any
     * mapping exists.
     */
    public RemoteRESTProxy(RESTProxyConduit conduit,
                           String basePath,
                           RESTShell.SecuritySettings securitySettings,
                           Duration responseTimeout) {
        this.conduit = Objects.requireNonNull(conduit, "conduit must not be null");
        // The base path is normalised once, so the context registration and the path check in
        // validateRequest both use the same form.
        this.basePath = normalizeBasePath(basePath);
        this.securitySettings = securitySettings != null ? securitySettings.copy() : new RESTShell.SecuritySettings();
        this.securitySettings.validate();
        this.responseTimeout = responseTimeout != null ? responseTimeout : DEFAULT_RESPONSE_TIMEOUT;
    }

    /**
     * The listener is registered before any server starts, so no request can be forwarded before
     * replies can be received. Repeat calls only start mappings that are not already running.
     */
    public void start() {
        synchronized (lifecycleLock) {
            if (stopped) {
                throw new IllegalStateException("RemoteRESTProxy has been stopped");
            }
            conduit.setHyperSpaceConduitListener(this);
            for (ServerMapping mapping : mappings.values()) {
                startMapping(mapping);
            }
            started = true;
        }
    }

    /**
     * Pending futures are failed first, so handler threads blocked in future.get wake with an
     * ExecutionException and answer 500. Then each server stops with the given delay, and the
     * executor is interrupted. Being stopped is final: later calls to start and addMapping throw.
     */
    public void stop(int delaySeconds) {
        synchronized (lifecycleLock) {
            if (stopped) {
                return;
            }
            conduit.setHyperSpaceConduitListener(null);
            pending.values().forEach(p -> p.future.completeExceptionally(new IOException("RemoteRESTProxy stopped")));
            pending.clear();
            mappings.values().forEach(mapping -> mapping.server.stop(delaySeconds));
            mappings.clear();
            started = false;
            stopped = true;
        }
        executor.shutdownNow();
    }

    @Override
    public void close() {
        stop(0);
    }

    /**
     * Falls back to any remaining mapped port, in ConcurrentHashMap iteration order, when the
     * primary port was removed. Returns -1 when nothing is mapped.
     */
    public int getPort() {
        Integer port = primaryPort;
        if (port != null && mappings.containsKey(port)) {
            return port;
        }
        return mappings.keySet().stream().findFirst().orElse(-1);
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * A non-zero port that is already mapped only has its endpoint replaced; no new server is
     * made. In-flight requests keep the endpoint recorded in their PendingExchange, so their
     * replies must still come from the old endpoint. Port 0 always creates a new server on a free
     * port. The port actually bound is returned.
     */
    public int addMapping(int port, EndpointID localRESTProxyEndpointID) throws IOException {
        Objects.requireNonNull(localRESTProxyEndpointID, "localRESTProxyEndpointID must not be null");
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port must be between 0 and 65535");
        }

        synchronized (lifecycleLock) {
            if (stopped) {
                throw new IllegalStateException("RemoteRESTProxy has been stopped");
            }

            if (port != 0) {
                ServerMapping existing = mappings.get(port);
                if (existing != null) {
                    existing.endpointID = localRESTProxyEndpointID;
                    if (primaryPort == null) {
                        primaryPort = port;
                    }
                    return port;
                }
            }

            // HttpServer.create binds the socket at once and throws IOException if the port is
            // taken. Backlog 0 selects the system default.
            HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            // HttpServer matches contexts by string prefix, so a path such as /apix also reaches
            // this handler. validateRequest rejects it.
            httpServer.createContext(basePath, new ProxyHandler());
            httpServer.setExecutor(executor);
            // Read back from the server because port 0 is replaced by an ephemeral port when the
            // socket binds.
            int actualPort = httpServer.getAddress().getPort();
            ServerMapping mapping = new ServerMapping(localRESTProxyEndpointID, httpServer);
            mappings.put(actualPort, mapping);
            if (primaryPort == null) {
                primaryPort = actualPort;
            }
            // Before start(), the server stays idle; start() later starts every mapping it finds.
            if (started) {
                startMapping(mapping);
            }
            return actualPort;
        }
    }

    /**
     * Fails the port's pending requests with an IOException before stopping its server, so their
     * handlers reply instead of waiting for the timeout. If the primary port is removed, any
     * remaining port, or null, becomes primary.
     */
    public boolean removeMapping(int port) {
        synchronized (lifecycleLock) {
            ServerMapping mapping = mappings.remove(port);
            if (mapping == null) {
                return false;
            }
            completePendingForPort(port, new IOException("RemoteRESTProxy mapping removed for port " + port));
            mapping.server.stop(0);
            if (Objects.equals(primaryPort, port)) {
                primaryPort = mappings.keySet().stream().findFirst().orElse(null);
            }
            return true;
        }
    }

    public Map<Integer, EndpointID> getMappings() {
        // Copies the port-to-endpoint pairs into an unmodifiable map at the time of the call.
        // Later mapping changes do not show in it.
        Map<Integer, EndpointID> snapshot = new LinkedHashMap<>();
        mappings.forEach((port, mapping) -> snapshot.put(port, mapping.endpointID));
        return Collections.unmodifiableMap(snapshot);
    }

    @Override
    public void processHyperSpaceConduitData(EndpointID fromEndpointID, byte[] byteArray) {
        // Conduit data that is not a REST proxy response is ignored.
        if (fromEndpointID == null || byteArray == null || !RESTProxyProtocol.isResponse(byteArray)) {
            return;
        }

        try {
            RESTProxyHttpResponse response = RESTProxyProtocol.decodeResponse(byteArray);
            PendingExchange pendingExchange = pending.get(response.requestID());
            // A reply is accepted only from the endpoint the request was sent to. A reply from
            // another endpoint is logged and leaves the request waiting, so it may end in a
            // timeout. A reply with an unknown ID, for example one arriving after a timeout, is
            // dropped silently.
            if (pendingExchange != null && pendingExchange.endpointID().equals(fromEndpointID)) {
                // The two-argument remove only takes out this exact exchange, so it cannot race
                // with completePendingForPort into completing the same future twice.
                pending.remove(response.requestID(), pendingExchange);
                pendingExchange.future().complete(response);
            } else if (pendingExchange != null) {
                LOG.log(Level.WARNING,
                        "Ignoring REST proxy response for request {0} from unexpected endpoint {1}; expected {2}",
                        new Object[]{response.requestID(), fromEndpointID, pendingExchange.endpointID()});
            }
        } catch (Exception ex) {
            // Decoding errors are logged and not thrown back into the conduit.
            LOG.log(Level.WARNING, "Failed processing REST proxy response from " + fromEndpointID, ex);
        }
    }

    @Override
    public void processHyperSpaceConduitBatchData(EndpointID fromEndpointID, HyperSpaceConduitBatchData batch) {
        // Batches go to the interface's default handling.
        HyperSpaceConduitListener.super.processHyperSpaceConduitBatchData(fromEndpointID, batch);
    }

    @Override
    public void prePeerToPeer(EndpointID toEndpointID) {
    }

    @Override
    public void postPeerToPeer(EndpointID toEndpointID) {
    }

    private final class ProxyHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // Created before the try block so that every catch branch can remove the pending entry
            // under this ID.
            String requestId = UUID.randomUUID().toString();
            try {
                int localPort = exchange.getLocalAddress().getPort();
                // The endpoint is looked up per request by the port the connection arrived on, so
                // an endpoint changed by addMapping applies from the next request.
                EndpointID destinationEndpointID = endpointIDForPort(localPort);
                if (destinationEndpointID == null) {
                    // Reached when the mapping was removed after the connection was accepted.
                    respondError(exchange, 503, "No REST proxy mapping for local port " + localPort);
                    return;
                }

                // Validation and body reading happen before the pending entry is added, so a
                // RequestRejectedException leaves nothing to clean up.
                validateRequest(exchange);
                byte[] body = readBody(exchange);
                RESTProxyHttpRequest request = new RESTProxyHttpRequest(
                        requestId,
                        exchange.getRequestMethod(),
                        exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getRawQuery(),
                        copyRequestHeaders(exchange.getRequestHeaders()),
                        body
                );

                CompletableFuture<RESTProxyHttpResponse> future = new CompletableFuture<>();
                // Registered before sending, so a reply that arrives very quickly still finds its
                // entry.
                pending.put(requestId, new PendingExchange(future, localPort, destinationEndpointID));
                boolean sent = conduit.sendHyperSpaceConduitData(destinationEndpointID, RESTProxyProtocol.encodeRequest(request));
                if (!sent) {
                    pending.remove(requestId);
                    respondError(exchange, 502, "Failed sending REST proxy request");
                    return;
                }

                // Blocks this executor thread for up to responseTimeout. A future failed by stop
                // or removeMapping surfaces here as an ExecutionException and ends in the generic
                // 500 branch.
                RESTProxyHttpResponse response = future.get(responseTimeout.toMillis(), TimeUnit.MILLISECONDS);
                writeResponse(exchange, response);
            } catch (RequestRejectedException ex) {
                respondError(exchange, ex.status(), ex.getMessage());
            } catch (TimeoutException ex) {
                // Removing the entry makes a late reply fall into the unknown-ID case and be
                // ignored.
                pending.remove(requestId);
                respondError(exchange, 504, "Timed out waiting for REST proxy response");
            } catch (Exception ex) {
                pending.remove(requestId);
                LOG.log(Level.WARNING, "Remote REST proxy request failed", ex);
                respondError(exchange, 500, ex.getMessage() != null ? ex.getMessage() : ex.toString());
            }
        }
    }

    /**
     * Checks run in order, and the first failure decides the status. Rate limiting comes last, so
     * a request rejected for its method, path, length or headers does not count against its
     * client's window.
     */
    private void validateRequest(HttpExchange exchange) throws RequestRejectedException {
        String method = exchange.getRequestMethod();
        if (!"GET".equalsIgnoreCase(method) && !"POST".equalsIgnoreCase(method)) {
            throw new RequestRejectedException(405, "Method not allowed");
        }

        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        // This check enforces a segment boundary. With basePath /api, the paths /api and /api/x
        // pass, while /apix gets a 404.
        if (path == null || !(path.equals(basePath) || path.startsWith(basePath + "/"))) {
            throw new RequestRejectedException(404, "Unknown endpoint");
        }
        if (path.length() > securitySettings.maxPathLength()) {
            throw new RequestRejectedException(400, "Request path too long");
        }
        if (rawQuery != null && rawQuery.length() > securitySettings.maxQueryLength()) {
            throw new RequestRejectedException(400, "Query string too long");
        }

        Headers headers = exchange.getRequestHeaders();
        // Headers.size() counts distinct header names, not individual values.
        if (headers.size() > securitySettings.maxHeaderCount()) {
            throw new RequestRejectedException(400, "Too many HTTP headers");
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // Header names are limited by the maxParamNameLength setting.
            if (entry.getKey() != null && entry.getKey().length() > securitySettings.maxParamNameLength()) {
                throw new RequestRejectedException(400, "HTTP header name too long");
            }
            for (String value : entry.getValue()) {
                if (value != null && value.length() > securitySettings.maxHeaderValueLength()) {
                    throw new RequestRejectedException(400, "HTTP header value too long");
                }
            }
        }
        validateRateLimit(exchange);
    }

    /**
     * Uses a fixed window per client, and is turned off when the limit is zero or less. Example
     * with a limit of 3 and a 1000 ms window: requests at t=0, 10 and 20 are counted, and a fourth
     * at t=500 gets a 429. At t=1001, the check 1001-0 > 1000 resets the window, and counting
     * starts again. Rejected requests do not increase the count.
     */
    private void validateRateLimit(HttpExchange exchange) throws RequestRejectedException {
        if (securitySettings.rateLimitRequestsPerWindow() <= 0) {
            return;
        }
        // All requests without a remote address share the single "unknown" window.
        String remoteHost = exchange.getRemoteAddress() != null ? exchange.getRemoteAddress().getAddress().getHostAddress() : "unknown";
        long now = System.currentTimeMillis();
        // computeIfAbsent creates one window per host. The count is then updated while holding
        // that window's monitor, so concurrent requests from one client cannot both take the last
        // slot.
        ClientRateWindow window = rateLimitWindows.computeIfAbsent(remoteHost, key -> new ClientRateWindow(now, 0));
        synchronized (window) {
            if (now - window.windowStartMs > securitySettings.rateLimitWindowMillis()) {
                window.windowStartMs = now;
                window.requestCount = 0;
            }
            if (window.requestCount >= securitySettings.rateLimitRequestsPerWindow()) {
                throw new RequestRejectedException(429, "Too many requests");
            }
            window.requestCount++;
        }
    }

    /**
     * Reads in 4096-byte chunks and rejects as soon as the running total would pass maxBodyBytes.
     * Example with a limit of 10000: two full chunks give 8192, and the next chunk would bring it
     * to 12288 > 10000, so the result is 413. A body of exactly the limit is accepted.
     */
    private byte[] readBody(HttpExchange exchange) throws IOException, RequestRejectedException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int n;
            while ((n = in.read(data)) > 0) {
                if (buffer.size() + n > securitySettings.maxBodyBytes()) {
                    throw new RequestRejectedException(413, "Request body too large");
                }
                buffer.write(data, 0, n);
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Copies each value list into a new list, turns a null list into an empty one, and keeps the
     * headers' iteration order.
     */
    private static Map<String, List<String>> copyRequestHeaders(Headers headers) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        headers.forEach((name, values) -> {
            if (name != null && !HOP_BY_HOP_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                result.put(name, values != null ? new ArrayList<>(values) : List.of());
            }
        });
        return result;
    }

    /**
     * The status and the filtered headers come from the remote reply. The body length is passed up
     * front, which fixes the Content-Length before the body is written.
     */
    private static void writeResponse(HttpExchange exchange, RESTProxyHttpResponse response) throws IOException {
        Headers responseHeaders = exchange.getResponseHeaders();
        response.headers().forEach((name, values) -> {
            if (name != null && !HOP_BY_HOP_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                responseHeaders.put(name, new ArrayList<>(values));
            }
        });
        byte[] body = response.body() != null ? response.body() : new byte[0];
        exchange.sendResponseHeaders(response.status(), body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Every locally generated error gets the same JSON shape, {"ok": false, "error": message},
     * indented by 2, with a fixed set of response headers.
     */
    private static void respondError(HttpExchange exchange, int status, String message) throws IOException {
        JSONObject error = new JSONObject();
        error.put("ok", false);
        error.put("error", message);
        byte[] body = error.toString(2).getBytes(StandardCharsets.UTF_8);
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "application/json; charset=utf-8");
        headers.set("X-Content-Type-Options", "nosniff");
        headers.set("X-Frame-Options", "DENY");
        headers.set("Referrer-Policy", "no-referrer");
        headers.set("Cache-Control", "no-store");
        headers.set("Pragma", "no-cache");
        headers.set("Access-Control-Allow-Origin", "*");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private EndpointID endpointIDForPort(int localPort) {
        ServerMapping mapping = mappings.get(localPort);
        return mapping != null ? mapping.endpointID : null;
    }

    /**
     * Every caller holds lifecycleLock, which guards the non-volatile started flag and keeps a
     * server from being started twice.
     */
    private void startMapping(ServerMapping mapping) {
        if (!mapping.started) {
            mapping.server.start();
            mapping.started = true;
        }
    }

    private void completePendingForPort(int localPort, Exception exception) {
        // Iterates over a copy so entries can be removed during the loop. The two-argument remove
        // makes sure only the thread that removes an entry fails its future.
        for (Map.Entry<String, PendingExchange> entry : new ArrayList<>(pending.entrySet())) {
            PendingExchange pendingExchange = entry.getValue();
            if (pendingExchange.localPort() == localPort && pending.remove(entry.getKey(), pendingExchange)) {
                pendingExchange.future().completeExceptionally(exception);
            }
        }
    }

    /**
     * Examples: null or blank gives /api, " v1/ " gives /v1, and "/" stays "/". Only one trailing
     * slash is stripped, so "/a//" becomes "/a/".
     */
    private static String normalizeBasePath(String path) {
        String normalized = path == null || path.isBlank() ? "/api" : path.trim();
        String result = normalized.startsWith("/") ? normalized : "/" + normalized;
        if (result.endsWith("/") && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * localPort lets removeMapping find a port's requests, and endpointID is the only source whose
     * reply is accepted.
     */
    private record PendingExchange(CompletableFuture<RESTProxyHttpResponse> future, int localPort, EndpointID endpointID) {
    }

    private static final class ServerMapping {
        /**
         * Volatile because handler threads read it while addMapping may replace it under the lock.
         */
        private volatile EndpointID endpointID;
        private final HttpServer server;
        private boolean started;

        private ServerMapping(EndpointID endpointID, HttpServer server) {
            this.endpointID = endpointID;
            this.server = server;
        }
    }

    /**
     * Carries the HTTP status that handle() sends back with the exception's message.
     */
    private static final class RequestRejectedException extends Exception {
        private final int status;

        private RequestRejectedException(int status, String message) {
            super(message);
            this.status = status;
        }

        private int status() {
            return status;
        }
    }

    /**
     * Both fields are read and written only while synchronized on the window instance.
     */
    private static final class ClientRateWindow {
        private long windowStartMs;
        private int requestCount;

        private ClientRateWindow(long windowStartMs, int requestCount) {
            this.windowStartMs = windowStartMs;
            this.requestCount = requestCount;
        }
    }

}
