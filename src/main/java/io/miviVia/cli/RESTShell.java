/*
 * Serves the shell's command table over HTTP or HTTPS on the loopback interface. Each exposed
 * command becomes an endpoint under a base path, next to a command listing, an OpenAPI 3.0
 * document and a single-page HTML UI. Each API route first runs size and header checks plus a
 * per-client fixed-window rate limit. Query parameters and an optional JSON body are then
 * converted by reflection into the command method's argument types, the command is invoked, and
 * its result is mapped to JSON. The same routing and conversion also run without a server through
 * processProxyRequest, which takes a relayed request object and returns a response object, sharing
 * the rate-limit map with the HTTP listeners.
 */
package io.miviVia.cli;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONException;
import io.miviVia.json.JSONObject;
import io.miviVia.json.JSONTokener;
import io.miviVia.security.tls.RESTServerTLSManager;
import io.miviVia.utils.MiviViaThreadFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * REST-based shell that exposes commands as HTTP endpoints and serves a browser UI.
 * Includes request hardening and abuse-protection controls for public/exposed endpoints.
 */
public final class RESTShell extends Shell implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(RESTShell.class.getSimpleName());

    /**
     * Defaults copied into every new SecuritySettings. Lengths are in characters and the body
     * limit is in bytes (1 MiB = 1,048,576). The rate limit allows 300 requests per 60,000 ms
     * window for each client key.
     */
    private static final String DEFAULT_BASE_PATH = "/api";
    private static final int DEFAULT_MAX_PATH_LENGTH = 2048;
    private static final int DEFAULT_MAX_QUERY_LENGTH = 8192;
    private static final int DEFAULT_MAX_QUERY_PARAMS = 64;
    private static final int DEFAULT_MAX_PARAM_NAME_LENGTH = 256;
    private static final int DEFAULT_MAX_PARAM_VALUE_LENGTH = 4096;
    private static final int DEFAULT_MAX_COMMAND_ID_LENGTH = 256;
    private static final int DEFAULT_MAX_BODY_BYTES = 1 * 1024 * 1024;
    private static final int DEFAULT_MAX_HEADERS = 64;
    private static final int DEFAULT_MAX_HEADER_VALUE_LENGTH = 8192;
    private static final int DEFAULT_RATE_LIMIT_REQUESTS = 300;
    private static final long DEFAULT_RATE_LIMIT_WINDOW_MILLIS = Duration.ofMinutes(1).toMillis();

    /**
     * Primary listener, bound to the loopback address. It is null only in the dispatcher-only
     * instance, which is how start, stop and getPort tell the two modes apart.
     */
    private final HttpServer server;
    /**
     * Plain-HTTP listener that answers every request with a 308 to the HTTPS server; non-null only
     * when HTTPS and auto redirect are both on.
     */
    private final HttpServer redirectServer;
    /**
     * Cached thread pool shared by the primary, redirect and every extra listener, so the
     * shutdownNow in stop ends handler threads of all of them at once.
     */
    private final ExecutorService serverExecutor;
    private final String basePath;
    /**
     * Private copy taken at construction, so changes the caller makes to its settings object
     * afterwards have no effect on this shell.
     */
    private final SecuritySettings securitySettings;
    private final boolean secure;
    private final RESTServerTLSManager tlsManager;
    private final boolean autoRedirect;
    private final int redirectPort;

    /**
     * Extra listeners added by addBindAddress, such as the IPv6 loopback. They reuse the primary's
     * port and routes; start only starts those present when it runs.
     */
    private final List<HttpServer> additionalServers = new ArrayList<>();
    private final List<HttpServer> additionalRedirectServers = new ArrayList<>();

    /**
     * One counter per client key: the remote IP text for direct HTTP, or the caller's key (or
     * "unknown") for proxied requests. Entries are created on a client's first request and kept
     * afterwards.
     */
    private final Map<String, ClientRateWindow> rateLimitWindows = new ConcurrentHashMap<>();

    /**
     * Set once by stop; start refuses to run once it is set, so a stopped instance cannot be
     * restarted.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Mutable builder for the self-signed TLS setup. The RESTShell constructor copies and
     * validates it, so later changes to the builder do not reach a running shell.
     */
    public static final class HTTPSSettings {
        /**
         * Used when no groups are set; each instance clones it, so no two settings objects share
         * the array.
         */
        private static final String[] DEFAULT_POST_QUANTUM_NAMED_GROUPS = { "x25519mlkem768" };

        private boolean enabled;
        private String subjectCommonName = "localhost";
        private int selfSignedValidityDays = 120;
        private String selfSignedKeyAlgorithm = "RSA";
        private int selfSignedRSABits = 3072;
        private String selfSignedSignatureAlgorithm = "SHA384withRSA";
        private String[] postQuantumNamedGroups = DEFAULT_POST_QUANTUM_NAMED_GROUPS.clone();
        /**
         * Off by default; when on, a plain-HTTP listener on httpRedirectPort forwards every
         * request to the HTTPS port.
         */
        private boolean autoCreateHTTPRedirect = false;
        private int httpRedirectPort = 80;

        /**
         * A new settings object starts enabled, so passing one to the RESTShell constructor turns
         * on HTTPS unless withEnabled(false) is called.
         */
        public HTTPSSettings() {
            this.enabled = true;
        }

        /**
         * Field-by-field copy; the group array is cloned so the copy and the original can be
         * changed independently.
         */
        public HTTPSSettings copy() {
            HTTPSSettings copy = new HTTPSSettings();
            copy.enabled = enabled;
            copy.subjectCommonName = subjectCommonName;
            copy.selfSignedValidityDays = selfSignedValidityDays;
            copy.selfSignedKeyAlgorithm = selfSignedKeyAlgorithm;
            copy.selfSignedRSABits = selfSignedRSABits;
            copy.selfSignedSignatureAlgorithm = selfSignedSignatureAlgorithm;
            copy.postQuantumNamedGroups = postQuantumNamedGroups.clone();
            copy.autoCreateHTTPRedirect = autoCreateHTTPRedirect;
            copy.httpRedirectPort = httpRedirectPort;
            return copy;
        }

        public HTTPSSettings withEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public HTTPSSettings withSubjectCommonName(String subjectCommonName) {
            this.subjectCommonName = subjectCommonName;
            return this;
        }

        public HTTPSSettings withSelfSignedValidityDays(int selfSignedValidityDays) {
            this.selfSignedValidityDays = selfSignedValidityDays;
            return this;
        }

        /**
         * Null or blank input keeps the current value instead of clearing it; validate later
         * accepts only RSA, ignoring case.
         */
        public HTTPSSettings withSelfSignedKeyAlgorithm(String selfSignedKeyAlgorithm) {
            if (selfSignedKeyAlgorithm != null && !selfSignedKeyAlgorithm.isBlank()) {
                this.selfSignedKeyAlgorithm = selfSignedKeyAlgorithm;
            }
            return this;
        }

        /**
         * Zero or negative values are ignored, but positive values below 2048 are stored here and
         * rejected by validate. For example, 1024 passes this setter and fails at construction.
         */
        public HTTPSSettings withSelfSignedRSABits(int selfSignedRSABits) {
            if (selfSignedRSABits > 0) {
                this.selfSignedRSABits = selfSignedRSABits;
            }
            return this;
        }

        public HTTPSSettings withSelfSignedSignatureAlgorithm(String selfSignedSignatureAlgorithm) {
            if (selfSignedSignatureAlgorithm != null && !selfSignedSignatureAlgorithm.isBlank()) {
                this.selfSignedSignatureAlgorithm = selfSignedSignatureAlgorithm;
            }
            return this;
        }

        /**
         * Trims entries and drops null and empty ones, so (" g1 ", null, "") keeps only "g1". If
         * nothing survives, including when the array is null, the previous list stays, so this
         * method never leaves the list empty.
         */
        public HTTPSSettings withPostQuantumNamedGroups(String... postQuantumNamedGroups) {
            List<String> sanitized = new ArrayList<>();
            if (postQuantumNamedGroups != null) {
                for (String group : postQuantumNamedGroups) {
                    if (group == null) {
                        continue;
                    }
                    String trimmed = group.trim();
                    if (!trimmed.isEmpty()) {
                        sanitized.add(trimmed);
                    }
                }
            }
            if (!sanitized.isEmpty()) {
                this.postQuantumNamedGroups = sanitized.toArray(String[]::new);
            }
            return this;
        }

        public HTTPSSettings withAutoCreateHTTPRedirect(boolean autoCreateHTTPRedirect) {
            this.autoCreateHTTPRedirect = autoCreateHTTPRedirect;
            return this;
        }

        public HTTPSSettings withHTTPRedirectPort(int httpRedirectPort) {
            this.httpRedirectPort = httpRedirectPort;
            return this;
        }

        public boolean enabled() {
            return enabled;
        }

        String subjectCommonName() {
            return subjectCommonName;
        }

        int selfSignedValidityDays() {
            return selfSignedValidityDays;
        }

        String selfSignedKeyAlgorithm() {
            return selfSignedKeyAlgorithm;
        }

        int selfSignedRsaBits() {
            return selfSignedRSABits;
        }

        String selfSignedSignatureAlgorithm() {
            return selfSignedSignatureAlgorithm;
        }

        /**
         * Returns a clone, so callers such as the TLS settings built in the constructor cannot
         * alter this object's list.
         */
        String[] postQuantumNamedGroups() {
            return postQuantumNamedGroups.clone();
        }

        boolean autoCreateHTTPRedirect() {
            return autoCreateHTTPRedirect;
        }

        int httpRedirectPort() {
            return httpRedirectPort;
        }

        /**
         * Called only for enabled settings during RESTShell construction, where any failure is
         * wrapped in an IOException. Port 0 passes the range check and makes the redirect listener
         * bind an ephemeral port.
         */
        void validate() {
            if (subjectCommonName == null || subjectCommonName.isBlank()) {
                throw new IllegalArgumentException("Subject common name is required");
            }
            if (selfSignedValidityDays < 1) {
                throw new IllegalArgumentException("selfSignedValidityDays must be >= 1");
            }
            if (!"RSA".equalsIgnoreCase(selfSignedKeyAlgorithm)) {
                throw new IllegalArgumentException("RESTShell HTTPS currently supports only RSA self-signed certificates");
            }
            if (selfSignedRSABits < 2048) {
                throw new IllegalArgumentException("selfSignedRSABits must be >= 2048");
            }
            if (selfSignedSignatureAlgorithm == null || selfSignedSignatureAlgorithm.isBlank()) {
                throw new IllegalArgumentException("selfSignedSignatureAlgorithm is required");
            }
            if (postQuantumNamedGroups == null || postQuantumNamedGroups.length == 0) {
                throw new IllegalArgumentException("At least one post-quantum named group is required");
            }
            if (httpRedirectPort < 0 || httpRedirectPort > 65535) {
                throw new IllegalArgumentException("Invalid HTTP redirect port");
            }
        }
    }

    /**
     * Limits applied to every API request. The with-methods store values unchecked and leave range
     * checks to validate, which the RESTShell constructors call on their own copy.
     */
    public static final class SecuritySettings {
        private int maxPathLength = DEFAULT_MAX_PATH_LENGTH;
        private int maxQueryLength = DEFAULT_MAX_QUERY_LENGTH;
        private int maxQueryParameterCount = DEFAULT_MAX_QUERY_PARAMS;
        private int maxParamNameLength = DEFAULT_MAX_PARAM_NAME_LENGTH;
        private int maxParamValueLength = DEFAULT_MAX_PARAM_VALUE_LENGTH;
        private int maxCommandIdLength = DEFAULT_MAX_COMMAND_ID_LENGTH;
        private int maxBodyBytes = DEFAULT_MAX_BODY_BYTES;
        private int maxHeaderCount = DEFAULT_MAX_HEADERS;
        private int maxHeaderValueLength = DEFAULT_MAX_HEADER_VALUE_LENGTH;
        private int rateLimitRequestsPerWindow = DEFAULT_RATE_LIMIT_REQUESTS;
        private long rateLimitWindowMillis = DEFAULT_RATE_LIMIT_WINDOW_MILLIS;

        /**
         * Used by the constructors so the running shell's limits cannot change after it is built.
         */
        public SecuritySettings copy() {
            SecuritySettings copy = new SecuritySettings();
            copy.maxPathLength = this.maxPathLength;
            copy.maxQueryLength = this.maxQueryLength;
            copy.maxQueryParameterCount = this.maxQueryParameterCount;
            copy.maxParamNameLength = this.maxParamNameLength;
            copy.maxParamValueLength = this.maxParamValueLength;
            copy.maxCommandIdLength = this.maxCommandIdLength;
            copy.maxBodyBytes = this.maxBodyBytes;
            copy.maxHeaderCount = this.maxHeaderCount;
            copy.maxHeaderValueLength = this.maxHeaderValueLength;
            copy.rateLimitRequestsPerWindow = this.rateLimitRequestsPerWindow;
            copy.rateLimitWindowMillis = this.rateLimitWindowMillis;
            return copy;
        }

        /**
         * Every limit must be positive except rateLimitRequestsPerWindow, which may be zero or
         * negative to switch rate limiting off (see validateRateLimit).
         */
        public void validate() {
            if (maxPathLength <= 0 || maxQueryLength <= 0 || maxQueryParameterCount <= 0
                    || maxParamNameLength <= 0 || maxParamValueLength <= 0 || maxCommandIdLength <= 0
                    || maxBodyBytes <= 0 || maxHeaderCount <= 0 || maxHeaderValueLength <= 0
                    || rateLimitWindowMillis <= 0) {
                throw new IllegalArgumentException("Invalid RESTShell security settings");
            }
        }

        public SecuritySettings withMaxPathLength(int maxPathLength) {
            this.maxPathLength = maxPathLength;
            return this;
        }

        public SecuritySettings withMaxQueryLength(int maxQueryLength) {
            this.maxQueryLength = maxQueryLength;
            return this;
        }

        public SecuritySettings withMaxQueryParameterCount(int maxQueryParameterCount) {
            this.maxQueryParameterCount = maxQueryParameterCount;
            return this;
        }

        public SecuritySettings withMaxParamNameLength(int maxParamNameLength) {
            this.maxParamNameLength = maxParamNameLength;
            return this;
        }

        public SecuritySettings withMaxParamValueLength(int maxParamValueLength) {
            this.maxParamValueLength = maxParamValueLength;
            return this;
        }

        public SecuritySettings withMaxCommandIdLength(int maxCommandIdLength) {
            this.maxCommandIdLength = maxCommandIdLength;
            return this;
        }

        public SecuritySettings withMaxBodyBytes(int maxBodyBytes) {
            this.maxBodyBytes = maxBodyBytes;
            return this;
        }

        public SecuritySettings withMaxHeaderCount(int maxHeaderCount) {
            this.maxHeaderCount = maxHeaderCount;
            return this;
        }

        public SecuritySettings withMaxHeaderValueLength(int maxHeaderValueLength) {
            this.maxHeaderValueLength = maxHeaderValueLength;
            return this;
        }

        /**
         * Stores the window in milliseconds, so Duration.ofSeconds(30) becomes 30000; a null
         * window throws NullPointerException.
         */
        public SecuritySettings withRateLimit(int requestsPerWindow, Duration window) {
            this.rateLimitRequestsPerWindow = requestsPerWindow;
            this.rateLimitWindowMillis = window.toMillis();
            return this;
        }

        public int maxPathLength() {
            return maxPathLength;
        }

        public int maxQueryLength() {
            return maxQueryLength;
        }

        public int maxQueryParameterCount() {
            return maxQueryParameterCount;
        }

        public int maxParamNameLength() {
            return maxParamNameLength;
        }

        public int maxParamValueLength() {
            return maxParamValueLength;
        }

        public int maxCommandIdLength() {
            return maxCommandIdLength;
        }

        public int maxBodyBytes() {
            return maxBodyBytes;
        }

        public int maxHeaderCount() {
            return maxHeaderCount;
        }

        public int maxHeaderValueLength() {
            return maxHeaderValueLength;
        }

        public int rateLimitRequestsPerWindow() {
            return rateLimitRequestsPerWindow;
        }

        public long rateLimitWindowMillis() {
            return rateLimitWindowMillis;
        }
    }

    /**
     * Fixed-window counter for one client key; both fields are read and written only while holding
     * this object's own monitor.
     */
    private static final class ClientRateWindow {
        private long windowStartMs;
        private int requestCount;

        private ClientRateWindow(long windowStartMs, int requestCount) {
            this.windowStartMs = windowStartMs;
            this.requestCount = requestCount;
        }
    }

    /**
     * Separate subclasses let the catch blocks map failures to 413 and 429. They must be caught
     * before CLIException, which would otherwise turn them into 400.
     */
    private static final class RequestTooLargeException extends CLIException {
        private RequestTooLargeException(String message) {
            super(message);
        }
    }

    private static final class RateLimitExceededException extends CLIException {
        private RateLimitExceededException(String message) {
            super(message);
        }
    }

    /**
     * Create a REST shell server on the given port using the default base path.
     *
     * @param commandTable command registry
     * @param path shell path passed to the base shell
     * @param port TCP port to listen on
     * @throws IOException if the server cannot be created
     */
    public RESTShell(CommandTable commandTable, List<String> path, int port) throws IOException {
        this(commandTable, path, port, DEFAULT_BASE_PATH);
    }

    /**
     * Create a REST shell server on the given port using a custom base path.
     *
     * @param commandTable command registry
     * @param path shell path passed to the base shell
     * @param port TCP port to listen on
     * @param basePath base path for REST endpoints (e.g. {@code /api})
     * @throws IOException if the server cannot be created
     */
    public RESTShell(CommandTable commandTable, List<String> path, int port, String basePath) throws IOException {
        this(commandTable, path, port, basePath, (HTTPSSettings) null, (SecuritySettings) null);
    }

    /**
     * Builds an HTTPS listener when httpsSettings is non-null and enabled, and plain HTTP
     * otherwise. Either way only the loopback address is bound; the routes are then registered and
     * an IPv6 loopback listener is attempted on the same port.
     */
    public RESTShell(CommandTable commandTable,
                     List<String> path,
                     int port,
                     String basePath,
                     HTTPSSettings httpsSettings,
                     SecuritySettings securitySettings) throws IOException {
        super(commandTable, path);
        this.basePath = normalizeBasePath(basePath);
        // Null settings mean defaults. The copy is validated before any socket or thread is
        // created, so bad limits fail early with IllegalArgumentException.
        this.securitySettings = securitySettings != null ? securitySettings.copy() : new SecuritySettings();
        this.securitySettings.validate();

        this.serverExecutor = Executors.newCachedThreadPool(new MiviViaThreadFactory("RESTShell"));
        try {
            if (httpsSettings != null && httpsSettings.enabled()) {
                HTTPSSettings effectiveHTTPSSettings = httpsSettings.copy();
                effectiveHTTPSSettings.validate();

                RESTServerTLSManager.Settings tlsSettings = new RESTServerTLSManager.Settings(
                        effectiveHTTPSSettings.subjectCommonName(),
                        effectiveHTTPSSettings.selfSignedValidityDays(),
                        effectiveHTTPSSettings.selfSignedKeyAlgorithm(),
                        effectiveHTTPSSettings.selfSignedRsaBits(),
                        effectiveHTTPSSettings.selfSignedSignatureAlgorithm(),
                        effectiveHTTPSSettings.postQuantumNamedGroups());
                this.tlsManager = RESTServerTLSManager.createWithDefaultHybridProvider(tlsSettings, this.securitySettings.maxBodyBytes());

                // Backlog 0 asks for the system default; port 0 binds an ephemeral port, which
                // getPort reports afterwards.
                HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                httpsServer.setHttpsConfigurator(this.tlsManager.createConfigurator());
                this.server = httpsServer;
                this.server.setExecutor(serverExecutor);
                this.secure = true;
                this.autoRedirect = effectiveHTTPSSettings.autoCreateHTTPRedirect();
                this.redirectPort = effectiveHTTPSSettings.httpRedirectPort();
                // The redirect listener also binds loopback only, on the configured port.
                this.redirectServer = createRedirectServerIfNeeded(this.autoRedirect, InetAddress.getLoopbackAddress(), this.redirectPort);
            } else {
                this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                this.server.setExecutor(serverExecutor);
                this.secure = false;
                this.redirectServer = null;
                this.tlsManager = null;
                this.autoRedirect = false;
                this.redirectPort = -1;
            }
        } catch (Exception ex) {
            // Any failure, including settings validation, shuts down the pool created above so no
            // idle threads remain, and is rethrown as IOException.
            serverExecutor.shutdownNow();
            throw new IOException("Failed creating REST server", ex);
        }
        // Routes are registered before start can be called. The IPv6 attempt comes last because it
        // reuses getPort(), the port the primary actually bound.
        registerContexts();
        tryAddLoopbackIPv6();
    }

    /**
     * Dispatcher-only variant with no sockets or threads, reached only through
     * processProxyRequest. In this variant start throws, stop does nothing and getPort returns -1.
     */
    RESTShell(CommandTable commandTable, List<String> path, String basePath, SecuritySettings securitySettings) {
        super(commandTable, path);
        this.basePath = normalizeBasePath(basePath);
        this.securitySettings = securitySettings != null ? securitySettings.copy() : new SecuritySettings();
        this.securitySettings.validate();
        this.server = null;
        this.redirectServer = null;
        this.serverExecutor = null;
        this.secure = false;
        this.tlsManager = null;
        this.autoRedirect = false;
        this.redirectPort = -1;
    }

    /**
     * Start the HTTP server.
     */
    public void start() {
        if (server == null) {
            throw new IllegalStateException("Dispatcher-only RESTShell has no HTTP server");
        }
        // A stopped instance has a shut-down executor, so starting again is refused rather than
        // attempted.
        if (stopped.get()) {
            throw new IllegalStateException("RESTShell has been stopped");
        }
        // Listeners start in order: primary, redirect, then extras. Extras added by addBindAddress
        // after this call are not started by it.
        server.start();
        if (redirectServer != null) {
            redirectServer.start();
        }
        for (HttpServer s : additionalServers) s.start();
        for (HttpServer s : additionalRedirectServers) s.start();
        String protocol = secure ? "https" : "http";
        LOG.info(() -> String.format("RESTShell started on %s://localhost:%d%s", protocol, getPort(), basePath));
        if (redirectServer != null) {
            LOG.info(() -> String.format("RESTShell HTTP redirect started on http://localhost:%d -> https://localhost:%d", getRedirectPort(), getPort()));
        }
    }

    /**
     * Stop the HTTP server.
     *
     * @param delaySeconds seconds to wait for in-flight requests
     */
    public void stop(int delaySeconds) {
        // Dispatcher-only instances have nothing to stop.
        if (server == null) {
            return;
        }
        // compareAndSet lets only the first call do the work; later calls, including close after
        // stop, return at once.
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        if (redirectServer != null) {
            redirectServer.stop(delaySeconds);
        }
        server.stop(delaySeconds);

        for (HttpServer s : additionalRedirectServers) s.stop(delaySeconds);
        for (HttpServer s : additionalServers) s.stop(delaySeconds);

        // Interrupts any handler still running once the listeners' delay has passed. The pool is
        // shared, so this also ends work started by the extra and redirect listeners.
        serverExecutor.shutdownNow();
    }

    /**
     * Stops immediately with no grace period, so try-with-resources shuts everything down.
     */
    @Override
    public void close() {
        stop(0);
    }

    /**
     * Return the actual bound port.
     *
     * @return the bound port
     */
    public int getPort() {
        // Reads the bound address, so a requested port of 0 yields the ephemeral port the system
        // chose.
        if (server == null) {
            return -1;
        }
        return server.getAddress().getPort();
    }

    public int getRedirectPort() {
        return redirectServer != null ? redirectServer.getAddress().getPort() : -1;
    }

    public String getBasePath() {
        return basePath;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getProtocol() {
        return secure ? "https" : "http";
    }

    /**
     * Adds a listener on another address with the same port, protocol, TLS configurator and routes
     * as the primary. If auto redirect is on, a matching redirect listener is added on the
     * configured redirectPort, not on the port the first redirect server actually bound.
     */
    public void addBindAddress(InetAddress address) throws IOException {
        Objects.requireNonNull(address, "address must not be null");
        HttpServer extra;
        if (secure) {
            HttpsServer httpsExtra = HttpsServer.create(new InetSocketAddress(address, getPort()), 0);
            httpsExtra.setHttpsConfigurator(tlsManager.createConfigurator());
            extra = httpsExtra;
        } else {
            extra = HttpServer.create(new InetSocketAddress(address, getPort()), 0);
        }
        extra.setExecutor(serverExecutor);
        registerContextsOn(extra);
        additionalServers.add(extra);
        if (autoRedirect) {
            HttpServer redirectExtra = HttpServer.create(new InetSocketAddress(address, redirectPort), 0);
            redirectExtra.setExecutor(serverExecutor);
            redirectExtra.createContext("/", new HttpToHttpsRedirectHandler());
            additionalRedirectServers.add(redirectExtra);
        }
    }

    /**
     * Binding ::1 fails on hosts without IPv6; that failure is logged at FINE and the shell runs
     * on IPv4 loopback only.
     */
    private void tryAddLoopbackIPv6() {
        try {
            addBindAddress(InetAddress.getByName("::1"));
        } catch (IOException e) {
            LOG.fine(() -> "IPv6 loopback not available, skipping: " + e.getMessage());
        }
    }

    private void registerContexts() {
        registerContextsOn(server);
    }

    /**
     * HttpServer picks the context with the longest matching path prefix. So basePath catches
     * anything under it not claimed by a longer context: /api/other goes to RootHandler,
     * /api/commands to CommandsHandler and /api/command/x to CommandInvokeHandler.
     */
    private void registerContextsOn(HttpServer s) {
        s.createContext(basePath, new RootHandler());
        s.createContext(basePath + "/commands", new CommandsHandler());
        s.createContext(basePath + "/command", new CommandInvokeHandler());
        s.createContext(basePath + "/ui", new UiHandler());
        s.createContext(basePath + "/openapi.json", new OpenApiHandler());
    }

    /**
     * Returns null when disabled, so the field stays null and start, stop and getRedirectPort skip
     * it.
     */
    private HttpServer createRedirectServerIfNeeded(boolean enabled, InetAddress address, int httpPort) throws IOException {
        if (!enabled) {
            return null;
        }
        HttpServer redirect = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
        redirect.setExecutor(serverExecutor);
        redirect.createContext("/", new HttpToHttpsRedirectHandler());
        return redirect;
    }

    /**
     * Null or blank input becomes /api. Otherwise the value is trimmed, given a leading slash and
     * stripped of one trailing slash, so " api/ " gives /api. A lone "/" stays "/" because a
     * single character is never stripped.
     */
    private static String normalizeBasePath(String path) {
        String normalized = (path == null || path.isBlank()) ? DEFAULT_BASE_PATH : path.trim();
        String result = normalized.startsWith("/") ? normalized : "/" + normalized;
        if (result.endsWith("/") && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * URLEncoder encodes spaces as '+' in form style; replacing '+' gives %20 for use in path
     * segments. A literal '+' is already encoded as %2B, so it is not affected, and "a b" becomes
     * "a%20b".
     */
    private static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Form-style decoding: '+' becomes a space and %XX sequences are read as UTF-8.
     */
    private static String urlDecode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * Prefers the client's Host header, then the local address, then localhost. An IPv6 literal is
     * put back in brackets so the redirect URL stays parseable: Host "[::1]:8080" gives "::1" and
     * then "[::1]".
     */
    private static String redirectHost(HttpExchange exchange) {
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        String host = extractHostName(hostHeader);
        if (host == null || host.isBlank()) {
            host = extractHostName(exchange.getLocalAddress().getHostString());
        }
        if (host == null || host.isBlank()) {
            host = "localhost";
        }
        if (host.contains(":") && !(host.startsWith("[") && host.endsWith("]"))) {
            return "[" + host + "]";
        }
        return host;
    }

    /**
     * Strips a port: "name:8080" gives "name" and "[::1]:8443" gives "::1". A bracket with nothing
     * inside or no closing bracket returns the trimmed text unchanged.
     */
    private static String extractHostName(String hostValue) {
        if (hostValue == null || hostValue.isBlank()) {
            return null;
        }
        String trimmed = hostValue.trim();
        if (trimmed.startsWith("[")) {
            int endBracket = trimmed.indexOf(']');
            if (endBracket > 1) {
                return trimmed.substring(1, endBracket);
            }
            return trimmed;
        }
        int colonIndex = trimmed.indexOf(':');
        if (colonIndex > 0) {
            return trimmed.substring(0, colonIndex);
        }
        return trimmed;
    }

    /**
     * Runs validateRequest and, on failure, writes the error response itself and returns false, so
     * each handler just returns. The catch order maps RequestTooLargeException to 413,
     * RateLimitExceededException to 429 and any other CLIException to 400.
     */
    private boolean applyRequestProtection(HttpExchange exchange) throws IOException {
        try {
            validateRequest(exchange);
            return true;
        } catch (RequestTooLargeException ex) {
            respondPayloadTooLarge(exchange, ex.getMessage());
            return false;
        } catch (RateLimitExceededException ex) {
            respondTooManyRequests(exchange, ex.getMessage());
            return false;
        } catch (CLIException ex) {
            respondBadRequest(exchange, ex.getMessage());
            return false;
        }
    }

    /**
     * Checks run from cheapest to most stateful, with the rate limit last, so a request rejected
     * for size or headers does not use a slot in the client's window.
     */
    private void validateRequest(HttpExchange exchange) throws CLIException {
        URI requestUri = exchange.getRequestURI();
        String path = requestUri.getPath();
        String rawQuery = requestUri.getRawQuery();

        // Length is measured on the decoded path but on the raw, still-encoded query.
        if (path != null && path.length() > securitySettings.maxPathLength()) {
            throw new CLIException("Request path too long");
        }

        if (rawQuery != null && rawQuery.length() > securitySettings.maxQueryLength()) {
            throw new CLIException("Query string too long");
        }

        validateHeaders(exchange.getRequestHeaders());
        validateRateLimit(exchange);
    }

    /**
     * Headers.size() counts distinct header names, not values. Header names share the
     * query-parameter name limit.
     */
    private void validateHeaders(Headers headers) throws CLIException {
        if (headers == null) {
            return;
        }
        if (headers.size() > securitySettings.maxHeaderCount()) {
            throw new CLIException("Too many HTTP headers");
        }

        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String headerName = entry.getKey();
            if (headerName != null && headerName.length() > securitySettings.maxParamNameLength()) {
                throw new CLIException("HTTP header name too long");
            }
            List<String> values = entry.getValue();
            if (values == null) {
                continue;
            }
            for (String value : values) {
                if (value != null && value.length() > securitySettings.maxHeaderValueLength()) {
                    throw new CLIException("HTTP header value too long");
                }
            }
        }
    }

    /**
     * Fixed window per remote IP. With 300 per 60,000 ms and a window starting at t=0, 300
     * requests are accepted and the 301st gets 429 until more than 60,000 ms have passed. The
     * first request after that resets the count to zero, and rejected requests are never counted.
     */
    private void validateRateLimit(HttpExchange exchange) throws RateLimitExceededException {
        if (securitySettings.rateLimitRequestsPerWindow() <= 0) {
            return;
        }

        // Keyed by the IP text without the port, so all connections from one host share a window.
        String remoteHost = exchange.getRemoteAddress() != null ? exchange.getRemoteAddress().getAddress().getHostAddress() : "unknown";
        long now = System.currentTimeMillis();
        // computeIfAbsent makes creation atomic, so concurrent first requests from one IP get the
        // same window object.
        ClientRateWindow window = rateLimitWindows.computeIfAbsent(remoteHost, _k -> new ClientRateWindow(now, 0));

        // Locking the window itself serializes only requests from the same client, so different
        // clients never contend.
        synchronized (window) {
            if (now - window.windowStartMs > securitySettings.rateLimitWindowMillis()) {
                window.windowStartMs = now;
                window.requestCount = 0;
            }

            if (window.requestCount >= securitySettings.rateLimitRequestsPerWindow()) {
                throw new RateLimitExceededException("Too many requests");
            }

            window.requestCount++;
        }
    }

    /**
     * Same header set as proxyHeaders, with set replacing any earlier value. The
     * Content-Security-Policy is added only for HTML, and its inline allowances are what let the
     * UI page's embedded style and script blocks run.
     */
    private static void addStandardSecurityHeaders(Headers headers, boolean isHtml) {
        headers.set("X-Content-Type-Options", "nosniff");
        headers.set("X-Frame-Options", "DENY");
        headers.set("Referrer-Policy", "no-referrer");
        headers.set("Cache-Control", "no-store");
        headers.set("Pragma", "no-cache");
        if (isHtml) {
            headers.set("Content-Security-Policy", "default-src 'self'; style-src 'self' 'unsafe-inline'; script-src 'self' 'unsafe-inline'");
        }
    }

    /**
     * Commands whose prefix starts with '?' or '!' are hidden from every REST route, the listing
     * and the OpenAPI document; a null prefix counts as exposed.
     */
    private static boolean isRestExposed(ShellCommand command) {
        String prefix = command.getPrefix();
        if (prefix == null) {
            return true;
        }
        return !(prefix.startsWith("?") || prefix.startsWith("!"));
    }

    /**
     * The identifier is prefix + name, with a null prefix treated as empty, so prefix "net:" and
     * name "ping" give "net:ping".
     */
    private String commandId(ShellCommand command) {
        String prefix = command.getPrefix() == null ? "" : command.getPrefix();
        return prefix + command.getName();
    }

    /**
     * The id is URL-encoded as one path segment, so "net:ping" appears as /api/command/net%3Aping.
     */
    private String commandPath(ShellCommand command) {
        return basePath + "/command/" + urlEncode(commandId(command));
    }

    /**
     * Linear scan in table order; the first exposed command with an equal id wins. Hidden commands
     * can never be reached, even by their exact id.
     */
    private ShellCommand getCommandById(String commandId) {
        for (ShellCommand command : commandTable.getCommandTable()) {
            if (!isRestExposed(command)) {
                continue;
            }
            if (Objects.equals(commandId(command), commandId)) {
                return command;
            }
        }
        return null;
    }

    /**
     * Serves the base path itself: /api and /api/ redirect to the UI with 302, and any other path
     * that falls through to this context gets 404.
     */
    private final class RootHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!applyRequestProtection(exchange)) {
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals(basePath) || path.equals(basePath + "/")) {
                respondRedirect(exchange, basePath + "/ui");
            } else {
                respondNotFound(exchange, "Unknown endpoint");
            }
        }
    }

    /**
     * Lists exposed commands as JSON, with the same payload as buildCommandsResponse; only GET is
     * accepted.
     */
    private final class CommandsHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!applyRequestProtection(exchange)) {
                return;
            }
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                respondMethodNotAllowed(exchange);
                return;
            }
            JSONArray commandsJson = new JSONArray();
            for (ShellCommand command : commandTable.getCommandTable()) {
                if (!isRestExposed(command)) {
                    continue;
                }
                commandsJson.put(commandToJson(command));
            }
            JSONObject response = new JSONObject();
            response.put("basePath", basePath);
            response.put("generatedAt", Instant.now().toString());
            response.put("commands", commandsJson);
            respondJson(exchange, 200, response);
        }
    }

    /**
     * Runs one command. It checks the method, extracts and decodes the id, parses the query and
     * JSON body, converts arguments, invokes, then wraps the result. Input problems give 400,
     * unknown ids 404, oversized bodies 413, and failures during invocation 500.
     */
    private final class CommandInvokeHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!applyRequestProtection(exchange)) {
                return;
            }
            String method = exchange.getRequestMethod();
            if (!"GET".equalsIgnoreCase(method) && !"POST".equalsIgnoreCase(method)) {
                respondMethodNotAllowed(exchange);
                return;
            }

            // getPath() returns the already decoded path; the id taken from it is still passed
            // through urlDecode below.
            String path = exchange.getRequestURI().getPath();
            String prefix = basePath + "/command/";
            // /api/command alone, or /api/command/ with nothing after the slash, has no id and
            // gets 400.
            if (!path.startsWith(prefix) || path.length() <= prefix.length()) {
                respondBadRequest(exchange, "Command id is required");
                return;
            }
            String rawId = path.substring(prefix.length());
            // Length is checked before decoding, so the limit counts characters as received in the
            // path.
            if (rawId.length() > securitySettings.maxCommandIdLength()) {
                respondBadRequest(exchange, "Command id too long");
                return;
            }
            String commandId = urlDecode(rawId);
            ShellCommand command = getCommandById(commandId);
            if (command == null) {
                respondNotFound(exchange, "Unknown command: " + commandId);
                return;
            }

            Map<String, List<String>> queryParams;
            Object jsonBody;
            try {
                queryParams = parseQueryParams(exchange.getRequestURI());
            } catch (CLIException ex) {
                respondBadRequest(exchange, ex.getMessage());
                return;
            }

            // GET ignores any body; POST reads it only when Content-Type names application/json.
            try {
                jsonBody = "POST".equalsIgnoreCase(method) ? parseJsonBody(exchange, securitySettings.maxBodyBytes()) : null;
            } catch (RequestTooLargeException ex) {
                respondPayloadTooLarge(exchange, ex.getMessage());
                return;
            } catch (CLIException ex) {
                respondBadRequest(exchange, ex.getMessage());
                return;
            }

            // Conversion failures other than CLIException, such as an unknown enum constant or a
            // failing constructor, are also answered with 400 and the exception message.
            Object[] parameters;
            try {
                parameters = buildParameters(command, queryParams, jsonBody);
            } catch (CLIException ex) {
                respondBadRequest(exchange, ex.getMessage());
                return;
            } catch (Exception ex) {
                respondBadRequest(exchange, "Invalid parameters: " + ex.getMessage());
                return;
            }

            JSONObject response = new JSONObject();
            response.put("command", commandId);
            response.put("ok", true);
            response.put("timestamp", Instant.now().toString());
            try {
                // The header is formatted before invoke, using the converted arguments.
                outputHeaderToJson(response, command.getHeader(), parameters);
                Object result = command.invoke(parameters);
                // A command may report failure by returning a Throwable; that is answered with 500
                // just like a thrown exception.
                if (result instanceof Throwable) {
                    respondServerError(exchange, (Throwable) result);
                    return;
                }
                // Output passes through the shell's outputConverter before JSON mapping; a null
                // result is sent as JSON null.
                if (result != null) {
                    result = outputConverter.convertOutput(result);
                    response.put("result", JsonOutputMapper.toJsonValue(result));
                } else {
                    response.put("result", JSONObject.NULL);
                }
            } catch (Exception ex) {
                respondServerError(exchange, ex);
                return;
            }

            respondJson(exchange, 200, response);
        }
    }

    /**
     * Registered at /ui, so by prefix matching it also serves /ui/<category>; the page script
     * reads the category from the path.
     */
    private final class UiHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!applyRequestProtection(exchange)) {
                return;
            }
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                respondMethodNotAllowed(exchange);
                return;
            }
            String html = buildUiHtml();
            respondHtml(exchange, 200, html);
        }
    }

    /**
     * Builds the OpenAPI document afresh on each GET, so it reflects the command table at request
     * time.
     */
    private final class OpenApiHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!applyRequestProtection(exchange)) {
                return;
            }
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                respondMethodNotAllowed(exchange);
                return;
            }
            JSONObject doc = buildOpenApi();
            respondJson(exchange, 200, doc);
        }
    }

    private final class HttpToHttpsRedirectHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath() != null ? uri.getRawPath() : "/";
            String rawQuery = uri.getRawQuery();
            String host = redirectHost(exchange);
            int httpsPort = getPort();
            StringBuilder target = new StringBuilder("https://")
                    .append(host);
            if (httpsPort != 443) {
                target.append(":").append(httpsPort);
            }
            target.append(path);
            if (rawQuery != null && !rawQuery.isBlank()) {
                target.append("?").append(rawQuery);
            }
            respondRedirect(exchange, target.toString(), 308);
        }
    }

    /**
     * Describes one command for the listing and the UI. Missing abbreviation and header become
     * JSON null, a missing prefix becomes an empty string, and types are given by simple class
     * name.
     */
    private JSONObject commandToJson(ShellCommand command) {
        JSONObject json = new JSONObject();
        json.put("id", commandId(command));
        json.put("path", commandPath(command));
        json.put("name", command.getName());
        json.put("prefix", command.getPrefix() != null ? command.getPrefix() : "");
        json.put("abbreviation", command.getAbbreviation() != null ? command.getAbbreviation() : JSONObject.NULL);
        json.put("description", command.getDescription());
        json.put("header", command.getHeader() != null ? command.getHeader() : JSONObject.NULL);
        json.put("returnType", command.getMethod().getReturnType().getSimpleName());
        json.put("varArgs", command.getMethod().isVarArgs());
        json.put("category", command.getCategory());

        JSONArray params = new JSONArray();
        for (ShellCommandParamSpec spec : command.getParamSpecs()) {
            JSONObject p = new JSONObject();
            p.put("name", spec.name());
            p.put("type", spec.valueClass().getSimpleName());
            p.put("description", spec.description());
            p.put("position", spec.position());
            params.put(p);
        }
        json.put("params", params);
        return json;
    }

    /**
     * Treats the header as a format string over the arguments, so "Hits for %s" with ("cat") gives
     * "Hits for cat". If formatting throws, for example %d given a String, the raw header is kept.
     */
    private void outputHeaderToJson(JSONObject response, String header, Object[] parameters) {
        if (header == null || header.isEmpty()) {
            response.put("header", JSONObject.NULL);
            return;
        }
        try {
            response.put("header", String.format(header, parameters));
        } catch (Exception ex) {
            response.put("header", header);
        }
    }

    /**
     * Splits the raw query on '&' and each pair on its first '=', decodes both parts, and keeps
     * every value in order under its name. For example, a=1&a=2&b gives {a:[1,2], b:[""]}, and
     * x=y=z gives {x:["y=z"]}; empty pairs from "&&" are skipped. Limits apply after decoding, and
     * the count limit counts distinct names, so repeated values of one name do not add to it.
     */
    private Map<String, List<String>> parseQueryParams(URI uri) throws CLIException {
        String query = uri.getRawQuery();
        if (query == null || query.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> params = new LinkedHashMap<>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            if (pair.isEmpty()) {
                continue;
            }
            int idx = pair.indexOf('=');
            String key = idx >= 0 ? pair.substring(0, idx) : pair;
            String rawValue = idx >= 0 ? pair.substring(idx + 1) : "";

            String decodedKey = urlDecode(key);
            String decodedValue = urlDecode(rawValue);

            if (decodedKey.length() > securitySettings.maxParamNameLength()) {
                throw new CLIException("Query parameter name too long");
            }
            if (decodedValue.length() > securitySettings.maxParamValueLength()) {
                throw new CLIException("Query parameter value too long");
            }
            if (!params.containsKey(decodedKey) && params.size() >= securitySettings.maxQueryParameterCount()) {
                throw new CLIException("Too many query parameters");
            }
            params.computeIfAbsent(decodedKey, _k -> new ArrayList<>()).add(decodedValue);
        }
        return params;
    }

    /**
     * Returns null without reading when Content-Type does not contain application/json (checked
     * case-insensitively), or when the body is empty or blank. In those cases parameters must come
     * from the query. Malformed JSON becomes a 400 through CLIException.
     */
    private static Object parseJsonBody(HttpExchange exchange, int maxBodyBytes) throws IOException, CLIException {
        Headers headers = exchange.getRequestHeaders();
        String contentType = headers.getFirst("Content-Type");
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).contains("application/json")) {
            return null;
        }
        String body = readBody(exchange.getRequestBody(), maxBodyBytes);
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            return new JSONTokener(body).nextValue();
        } catch (JSONException ex) {
            throw new CLIException("Malformed JSON body");
        }
    }

    /**
     * Fills one slot per method parameter. Names come from the param spec, or fall back to p1, p2
     * and so on. A trailing varargs parameter collects all its values; every other parameter must
     * be found in the query or body, or the call fails with "Missing required parameter".
     * singleParam lets a one-argument command take the whole JSON body.
     */
    private Object[] buildParameters(ShellCommand command, Map<String, List<String>> queryParams, Object jsonBody) throws Exception {
        ShellCommandParamSpec[] paramSpecs = command.getParamSpecs();
        Class<?>[] paramTypes = command.getMethod().getParameterTypes();
        Type[] genericTypes = command.getMethod().getGenericParameterTypes();
        boolean isVarArgs = command.getMethod().isVarArgs();
        Object[] parameters = new Object[paramTypes.length];

        int lastIndex = paramTypes.length - 1;
        boolean singleParam = paramTypes.length == 1;

        for (int i = 0; i < paramTypes.length; i++) {
            ShellCommandParamSpec spec = paramSpecs[i];
            String paramName = spec != null ? spec.name() : String.format("p%d", i + 1);

            if (isVarArgs && i == lastIndex) {
                parameters[i] = buildVarArgs(paramName, paramTypes[i], genericTypes[i], queryParams, jsonBody, singleParam);
            } else {
                Object rawValue = findParamRawValue(paramName, queryParams, jsonBody, singleParam);
                // Only a truly absent value counts as missing. An explicit JSON null arrives as
                // JSONObject.NULL and converts to null or a primitive zero, so {"count":null} for
                // an int parameter gives 0.
                if (rawValue == null) {
                    throw new CLIException("Missing required parameter: " + paramName);
                }
                parameters[i] = convertParamValue(rawValue, paramTypes[i], genericTypes[i]);
            }
        }
        return parameters;
    }

    /**
     * Gathers values from repeated query parameters first, then from the body: an array under the
     * name is spread and a single value is appended. For a one-parameter method, a bare JSON array
     * body is spread and any other body becomes one element. ?n=1&n=2 with body {"n":[3]} gives
     * [1,2,3]; when nothing is found, an empty array is returned.
     */
    private Object buildVarArgs(String paramName,
                                Class<?> varArgClass,
                                Type varArgType,
                                Map<String, List<String>> queryParams,
                                Object jsonBody,
                                boolean singleParam) throws Exception {
        if (!varArgClass.isArray()) {
            throw new CLIException("Invalid varargs parameter for " + paramName);
        }
        Type elementType = elementType(varArgType, varArgClass);
        // When the element type is generic, such as List<String> from List<String>[], the erased
        // component class is used to create the array.
        Class<?> elementClass = (elementType instanceof Class<?> clazz) ? clazz : varArgClass.getComponentType();
        List<Object> values = new ArrayList<>();

        List<String> fromQuery = queryParams.get(paramName);
        if (fromQuery != null) {
            values.addAll(fromQuery);
        }

        if (jsonBody != null) {
            if (jsonBody instanceof JSONObject obj && obj.has(paramName)) {
                Object raw = obj.get(paramName);
                if (raw instanceof JSONArray arr) {
                    for (int i = 0; i < arr.length(); i++) {
                        values.add(arr.get(i));
                    }
                } else {
                    values.add(raw);
                }
            } else if (singleParam && jsonBody instanceof JSONArray arr) {
                for (int i = 0; i < arr.length(); i++) {
                    values.add(arr.get(i));
                }
            } else if (singleParam) {
                values.add(jsonBody);
            }
        }

        if (values.isEmpty()) {
            return Array.newInstance(elementClass, 0);
        }

        Object array = Array.newInstance(elementClass, values.size());
        for (int i = 0; i < values.size(); i++) {
            Array.set(array, i, convertParamValue(values.get(i), elementClass, elementType));
        }
        return array;
    }

    /**
     * Precedence is the first query value, then the body's property of that name, then, for a
     * one-parameter method, the whole body whether object or not. Returns null when none of these
     * apply, which buildParameters treats as missing.
     */
    private static Object findParamRawValue(String paramName, Map<String, List<String>> queryParams, Object jsonBody, boolean singleParam) {
        List<String> values = queryParams.get(paramName);
        if (values != null && !values.isEmpty()) {
            return values.getFirst();
        }
        if (jsonBody instanceof JSONObject obj) {
            if (obj.has(paramName)) {
                return obj.get(paramName);
            }
            if (singleParam) {
                return obj;
            }
        } else if (singleParam && jsonBody != null) {
            return jsonBody;
        }
        return null;
    }

    /**
     * Entry point for every conversion. Strings normally go to inputConverter, but when the target
     * is not a simple type, a string that looks like a JSON object or array is parsed first. That
     * way ?ids=[1,2] can fill an int[], while a String target keeps "[1,2]" as text. If parsing
     * fails, the untrimmed string goes to inputConverter.
     */
    private Object convertParamValue(Object rawValue, Class<?> targetClass, Type targetType) throws Exception {
        if (rawValue == null || rawValue == JSONObject.NULL) {
            if (targetClass.isPrimitive()) {
                return primitiveDefault(targetClass);
            }
            return null;
        }
        if (rawValue instanceof String stringValue) {
            String trimmed = stringValue.trim();
            if (!isSimpleType(targetClass) && looksLikeJson(trimmed)) {
                try {
                    Object parsed = parseJsonLiteral(trimmed);
                    return convertJsonValue(parsed, targetClass, targetType);
                } catch (JSONException ignored) {
                    // fall through to inputConverter
                }
            }
            return inputConverter.convertInput(stringValue, targetClass);
        }
        // Already-parsed JSON values (numbers, booleans, objects, arrays) go straight to
        // convertJsonValue.
        return convertJsonValue(rawValue, targetClass, targetType);
    }

    /**
     * Tries targets in a fixed order: String, enum, boolean, numbers and other primitives, arrays,
     * maps, iterables, single-field wrappers, then annotated objects and records. inputConverter
     * is the last resort.
     */
    private Object convertJsonValue(Object rawValue, Class<?> targetClass, Type targetType) throws Exception {
        if (rawValue == null || rawValue == JSONObject.NULL) {
            if (targetClass.isPrimitive()) {
                return primitiveDefault(targetClass);
            }
            return null;
        }

        if (String.class.equals(targetClass)) {
            return Objects.toString(rawValue, null);
        }
        // Enum.valueOf needs the exact constant name; an unknown name throws
        // IllegalArgumentException, which callers answer with 400.
        if (targetClass.isEnum()) {
            @SuppressWarnings({"rawtypes", "unchecked"})
            Enum value = Enum.valueOf((Class) targetClass, Objects.toString(rawValue, ""));
            return value;
        }
        if (Boolean.class.equals(targetClass) || Boolean.TYPE.equals(targetClass)) {
            if (rawValue instanceof Boolean b) return b;
            // Non-boolean input is parsed with Boolean.parseBoolean, so only "true" in any letter
            // case gives true; "yes" or 1 gives false.
            return Boolean.parseBoolean(Objects.toString(rawValue, ""));
        }
        // Primitives other than boolean also land here, including char. JSON numbers are narrowed
        // by coerceNumber, and other values are parsed as text.
        if (Number.class.isAssignableFrom(targetClass) || targetClass.isPrimitive()) {
            if (rawValue instanceof Number number) {
                return coerceNumber(number, targetClass);
            }
            String text = Objects.toString(rawValue, "");
            return inputConverter.convertInput(text, targetClass);
        }

        if (targetClass.isArray()) {
            if (rawValue instanceof JSONArray array) {
                Type elementType = elementType(targetType, targetClass);
                Class<?> elementClass = (elementType instanceof Class<?> clazz) ? clazz : targetClass.getComponentType();
                Object result = Array.newInstance(elementClass, array.length());
                for (int i = 0; i < array.length(); i++) {
                    Object elementRaw = array.get(i);
                    Object converted = convertParamValue(elementRaw, elementClass, elementType);
                    Array.set(result, i, converted);
                }
                return result;
            }
            // A plain string for an array target is left to inputConverter; other non-array raw
            // values fall through to the later branches.
            if (rawValue instanceof String stringValue) {
                return inputConverter.convertInput(stringValue, targetClass);
            }
        }

        if (Map.class.isAssignableFrom(targetClass) && rawValue instanceof JSONObject object) {
            return mapFromJson(object, targetClass, targetType);
        }
        if (Iterable.class.isAssignableFrom(targetClass) && rawValue instanceof JSONArray array) {
            return iterableFromJson(array, targetClass, targetType);
        }

        // Scalars such as strings, numbers and booleans may still fill a class with exactly one
        // annotated field, for example a wrapper around a String built from "abc".
        if (!(rawValue instanceof JSONObject)) {
            Object singleField = objectFromSingleField(rawValue, targetClass);
            if (singleField != null) {
                return singleField;
            }
        }

        // Objects try the single-field wrapper first, then full field-by-field or record mapping.
        if (rawValue instanceof JSONObject object) {
            Object singleField = objectFromSingleField(object, targetClass);
            if (singleField != null) {
                return singleField;
            }
            return objectFromJson(object, targetClass);
        }

        // A JSON array reaching an Object parameter becomes an ArrayList of converted items.
        if (rawValue instanceof JSONArray array && Object.class.equals(targetClass)) {
            return iterableFromJson(array, ArrayList.class, targetType);
        }
        if (rawValue instanceof JSONObject object && Object.class.equals(targetClass)) {
            return mapFromJson(object, LinkedHashMap.class, targetType);
        }

        return inputConverter.convertInput(Objects.toString(rawValue, ""), targetClass);
    }

    private static Object parseJsonLiteral(String json) {
        JSONTokener tokener = new JSONTokener(json);
        return tokener.nextValue();
    }

    /**
     * Only the first and last characters are checked, so "[a" or "{x]" are not treated as JSON.
     */
    private static boolean looksLikeJson(String value) {
        return (value.startsWith("{") && value.endsWith("}"))
                || (value.startsWith("[") && value.endsWith("]"));
    }

    /**
     * Simple targets keep bracketed strings as plain text instead of parsing them as JSON.
     */
    private static boolean isSimpleType(Class<?> type) {
        return type.isPrimitive()
                || String.class.equals(type)
                || Number.class.isAssignableFrom(type)
                || Boolean.class.equals(type)
                || Character.class.equals(type)
                || type.isEnum()
                || byte[].class.equals(type);
    }

    /**
     * Values used when a primitive receives null or JSON null, since a primitive slot cannot hold
     * null.
     */
    private static Object primitiveDefault(Class<?> type) {
        if (Boolean.TYPE.equals(type)) return false;
        if (Character.TYPE.equals(type)) return '\0';
        if (Byte.TYPE.equals(type)) return (byte) 0;
        if (Short.TYPE.equals(type)) return (short) 0;
        if (Integer.TYPE.equals(type)) return 0;
        if (Long.TYPE.equals(type)) return 0L;
        if (Float.TYPE.equals(type)) return 0f;
        if (Double.TYPE.equals(type)) return 0d;
        return null;
    }

    /**
     * Narrowing uses the Number xxxValue methods, so 3.9 to int gives 3 and 300 to byte gives 44.
     * Other Number targets get the original object.
     */
    private static Object coerceNumber(Number number, Class<?> targetClass) {
        if (Integer.class.equals(targetClass) || Integer.TYPE.equals(targetClass)) return number.intValue();
        if (Long.class.equals(targetClass) || Long.TYPE.equals(targetClass)) return number.longValue();
        if (Float.class.equals(targetClass) || Float.TYPE.equals(targetClass)) return number.floatValue();
        if (Double.class.equals(targetClass) || Double.TYPE.equals(targetClass)) return number.doubleValue();
        if (Short.class.equals(targetClass) || Short.TYPE.equals(targetClass)) return number.shortValue();
        if (Byte.class.equals(targetClass) || Byte.TYPE.equals(targetClass)) return number.byteValue();
        return number;
    }

    /**
     * Element type for array conversion: the generic component for a GenericArrayType, otherwise
     * the class's component type.
     */
    private static Type elementType(Type arrayType, Class<?> arrayClass) {
        if (arrayType instanceof GenericArrayType genericArrayType) {
            return genericArrayType.getGenericComponentType();
        }
        if (arrayType instanceof Class<?> clazz && clazz.isArray()) {
            return clazz.getComponentType();
        }
        return arrayClass.getComponentType();
    }

    /**
     * Interface targets get a LinkedHashMap, which keeps JSON key order; concrete maps need a
     * no-argument constructor. Keys and values are converted with the declared type arguments when
     * these are plain classes, and as String and Object otherwise. For Map<Integer,Boolean> with
     * {"5":true}, the key "5" goes through inputConverter as Integer and the value stays true.
     */
    private Object mapFromJson(JSONObject object, Class<?> targetClass, Type targetType) throws Exception {
        Map<Object, Object> map;
        if (targetClass.isInterface()) {
            map = new LinkedHashMap<>();
        } else {
            map = (Map<Object, Object>) targetClass.getDeclaredConstructor().newInstance();
        }

        Type keyType = String.class;
        Type valueType = Object.class;
        if (targetType instanceof ParameterizedType parameterizedType) {
            Type[] args = parameterizedType.getActualTypeArguments();
            if (args.length > 0) {
                keyType = args[0];
            }
            if (args.length > 1) {
                valueType = args[1];
            }
        }

        Class<?> keyClass = (keyType instanceof Class<?> clazz) ? clazz : String.class;
        Class<?> valueClass = (valueType instanceof Class<?> clazz) ? clazz : Object.class;

        for (String key : object.keySet()) {
            Object rawValue = object.get(key);
            Object coercedKey = convertParamValue(key, keyClass, keyType);
            Object coercedValue = convertParamValue(rawValue, valueClass, valueType);
            map.put(coercedKey, coercedValue);
        }
        return map;
    }

    /**
     * Items are converted with the first type argument when it is a plain class. Interface and
     * List targets get the ArrayList directly. Other collections, such as a HashSet, are created
     * with their no-argument constructor and filled.
     */
    private Object iterableFromJson(JSONArray array, Class<?> targetClass, Type targetType) throws Exception {
        List<Object> list = new ArrayList<>();
        Type itemType = Object.class;
        if (targetType instanceof ParameterizedType parameterizedType) {
            Type[] args = parameterizedType.getActualTypeArguments();
            if (args.length > 0) {
                itemType = args[0];
            }
        }

        Class<?> itemClass = (itemType instanceof Class<?> clazz) ? clazz : Object.class;
        for (int i = 0; i < array.length(); i++) {
            list.add(convertParamValue(array.get(i), itemClass, itemType));
        }

        if (targetClass.isInterface() || List.class.isAssignableFrom(targetClass)) {
            return list;
        }
        Object collection = targetClass.getDeclaredConstructor().newInstance();
        if (collection instanceof Collection<?>) {
            @SuppressWarnings("unchecked")
            Collection<Object> resultCollection = (Collection<Object>) collection;
            resultCollection.addAll(list);
            return resultCollection;
        }
        return list;
    }

    /**
     * Non-record classes need a no-argument constructor. Only non-static fields carrying the Field
     * annotation are filled, walking up the superclasses but excluding Object. A field whose key
     * is absent keeps whatever the constructor set, and keys default to the field name when the
     * annotation's key is blank.
     */
    private Object objectFromJson(JSONObject object, Class<?> targetClass) throws Exception {
        if (targetClass.isRecord()) {
            return recordFromJson(object, targetClass);
        }

        Object instance = targetClass.getDeclaredConstructor().newInstance();
        for (Class<?> current = targetClass; current != null && !Object.class.equals(current); current = current.getSuperclass()) {
            for (java.lang.reflect.Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Field fieldInfo = field.getAnnotation(Field.class);
                if (fieldInfo == null) {
                    continue;
                }
                String key = fieldInfo.key() != null && !fieldInfo.key().isBlank() ? fieldInfo.key() : field.getName();
                if (!object.has(key)) {
                    continue;
                }
                Object rawValue = object.get(key);
                field.setAccessible(true);
                field.set(instance, convertParamValue(rawValue, field.getType(), field.getGenericType()));
            }
        }
        return instance;
    }

    /**
     * Builds the canonical constructor's arguments in component order. Unannotated components get
     * null or a primitive zero, and annotated ones missing from the JSON are converted from null
     * the same way.
     */
    private Object recordFromJson(JSONObject object, Class<?> targetClass) throws Exception {
        RecordComponent[] components = targetClass.getRecordComponents();
        Object[] args = new Object[components.length];
        Class<?>[] ctorTypes = new Class<?>[components.length];
        for (int i = 0; i < components.length; i++) {
            RecordComponent component = components[i];
            Field fieldInfo = component.getAnnotation(Field.class);
            if (fieldInfo == null) {
                args[i] = component.getType().isPrimitive() ? primitiveDefault(component.getType()) : null;
            } else {
                String key = fieldInfo.key() != null && !fieldInfo.key().isBlank() ? fieldInfo.key() : component.getName();
                Object rawValue = object.has(key) ? object.get(key) : null;
                args[i] = convertParamValue(rawValue, component.getType(), component.getGenericType());
            }
            ctorTypes[i] = component.getType();
        }
        Constructor<?> ctor = targetClass.getDeclaredConstructor(ctorTypes);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    /**
     * Treats a class with exactly one annotated field as a wrapper. The value is the JSON property
     * of that key if present, otherwise the whole raw value. It first uses a no-argument
     * constructor and sets the field; without one, it looks for a one-argument constructor.
     * Returns null when the shape does not fit, so callers try other conversions.
     */
    private Object objectFromSingleField(Object rawValue, Class<?> targetClass) throws Exception {
        if (targetClass.isRecord()) {
            return recordFromSingleField(rawValue, targetClass);
        }

        List<AnnotatedFieldInfo> fields = annotatedFields(targetClass);
        if (fields.size() != 1) {
            return null;
        }

        AnnotatedFieldInfo info = fields.getFirst();
        Object value = extractSingleFieldValue(rawValue, info.key());
        Object converted = convertParamValue(value, info.type(), info.genericType());

        try {
            Object instance = targetClass.getDeclaredConstructor().newInstance();
            info.field().setAccessible(true);
            info.field().set(instance, converted);
            return instance;
        } catch (NoSuchMethodException e) {
            Constructor<?> ctor = singleArgConstructor(targetClass, info.type());
            if (ctor == null) {
                return null;
            }
            ctor.setAccessible(true);
            return ctor.newInstance(converted);
        }
    }

    /**
     * Same wrapper rule for records: exactly one component, which must be annotated, passed to the
     * one-argument canonical constructor.
     */
    private Object recordFromSingleField(Object rawValue, Class<?> targetClass) throws Exception {
        RecordComponent[] components = targetClass.getRecordComponents();
        if (components == null || components.length != 1) {
            return null;
        }
        RecordComponent component = components[0];
        Field fieldInfo = component.getAnnotation(Field.class);
        if (fieldInfo == null) {
            return null;
        }
        String key = fieldInfo.key() != null && !fieldInfo.key().isBlank() ? fieldInfo.key() : component.getName();
        Object value = extractSingleFieldValue(rawValue, key);
        Object converted = convertParamValue(value, component.getType(), component.getGenericType());
        Constructor<?> ctor = targetClass.getDeclaredConstructor(component.getType());
        ctor.setAccessible(true);
        return ctor.newInstance(converted);
    }

    private static Object extractSingleFieldValue(Object rawValue, String key) {
        if (rawValue instanceof JSONObject obj) {
            if (obj.has(key)) {
                return obj.get(key);
            }
        }
        return rawValue;
    }

    /**
     * Returns the first declared one-argument constructor whose parameter type accepts the field
     * type, for example a CharSequence parameter for a String field. Among several matches,
     * getDeclaredConstructors order decides.
     */
    private static Constructor<?> singleArgConstructor(Class<?> targetClass, Class<?> fieldType) {
        for (Constructor<?> ctor : targetClass.getDeclaredConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            if (params.length == 1 && params[0].isAssignableFrom(fieldType)) {
                return ctor;
            }
        }
        return null;
    }

    /**
     * Shared by conversion and schema building, so both agree on which fields count; fields are
     * returned subclass first.
     */
    static List<AnnotatedFieldInfo> annotatedFields(Class<?> targetClass) {
        List<AnnotatedFieldInfo> fields = new ArrayList<>();
        for (Class<?> current = targetClass; current != null && !Object.class.equals(current); current = current.getSuperclass()) {
            for (java.lang.reflect.Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Field fieldInfo = field.getAnnotation(Field.class);
                if (fieldInfo == null) {
                    continue;
                }
                String key = fieldInfo.key() != null && !fieldInfo.key().isBlank() ? fieldInfo.key() : field.getName();
                fields.add(new AnnotatedFieldInfo(field, key, field.getType(), field.getGenericType()));
            }
        }
        return fields;
    }

    /**
     * Reflective field plus its resolved JSON key and declared types.
     */
    record AnnotatedFieldInfo(java.lang.reflect.Field field, String key, Class<?> type, Type genericType) {}

    /**
     * Returns the schema of the inner value for single-field wrappers, used as an extra oneOf
     * alternative for POST bodies, and null for other types. Records are checked first, then
     * annotated fields.
     */
    private JSONObject unwrapSingleFieldSchema(Type type, JSONObject schemas) {
        if (type instanceof Class<?> clazz) {
            if (clazz.isRecord()) {
                RecordComponent[] components = clazz.getRecordComponents();
                if (components != null && components.length == 1) {
                    Field fieldInfo = components[0].getAnnotation(Field.class);
                    if (fieldInfo != null) {
                        return schemaForType(components[0].getGenericType(), schemas, new LinkedHashMap<>());
                    }
                }
            }
            List<AnnotatedFieldInfo> fields = annotatedFields(clazz);
            if (fields.size() == 1) {
                AnnotatedFieldInfo info = fields.getFirst();
                return schemaForType(info.genericType(), schemas, new LinkedHashMap<>());
            }
        }
        return null;
    }

    /**
     * Reads in 4 KiB chunks and throws as soon as the total would pass maxBytes, so at most
     * maxBytes are buffered. A body of exactly the limit is accepted; with the 1 MiB default,
     * 1,048,577 bytes fail on the last chunk. The stream is closed by try-with-resources in every
     * case.
     */
    private static String readBody(InputStream in, int maxBytes) throws IOException, RequestTooLargeException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int n;
            while ((n = in.read(data)) > 0) {
                if (buffer.size() + n > maxBytes) {
                    throw new RequestTooLargeException("Request body too large");
                }
                buffer.write(data, 0, n);
            }
            return buffer.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Renders the UI page with the command listing and OpenAPI document embedded as script data,
     * so the page can draw itself without further requests.
     */
    private String buildUiHtml() {
        String title = (appName != null && !appName.isBlank())
                ? appName + " REST API"
                : "RESTShell";
        JSONObject bootstrapCommands = new JSONObject();
        JSONArray commandsJson = new JSONArray();
        for (ShellCommand command : commandTable.getCommandTable()) {
            if (!isRestExposed(command)) {
                continue;
            }
            commandsJson.put(commandToJson(command));
        }
        bootstrapCommands.put("basePath", basePath);
        bootstrapCommands.put("generatedAt", Instant.now().toString());
        bootstrapCommands.put("commands", commandsJson);
        JSONObject bootstrapOpenApi = null;
        // OpenAPI building reflects over every command. If it throws, the failure is logged at
        // FINER and the page is sent without schemas, so cards show only raw parameter types.
        try {
            bootstrapOpenApi = buildOpenApi();
        } catch (Throwable failure) {
            // Keep UI server-rendered even if OpenAPI build fails unexpectedly.
            LOG.log(Level.FINER, "Failed to prebuild OpenAPI bootstrap data for REST UI", failure);
        }

        // The script groups commands by category and reads the chosen one from ?category= or from
        // the path after /ui/. With no choice it shows category cards, and "all" shows every
        // command. Each card's Run button sends a GET with query parameters, or a JSON POST when
        // any parameter's schema is an object or array. The script fetches /commands and
        // /openapi.json with retries only when the embedded data lacks a commands array.
        String template = """
<!doctype html>
<html lang="en">
  <head>
    <meta charset="utf-8">
    <meta name="viewport" content="width=device-width, initial-scale=1">
    <title>__TITLE__</title>
    <style>
      :root { color-scheme: light; }
      body { font-family: "Georgia", "Times New Roman", serif; margin: 0; background: #f2efe9; color: #241f1c; }
      header { background: linear-gradient(120deg, #f6d9b0, #f0bfa2); padding: 32px 24px; }
      h1 { margin: 0 0 8px; font-size: 28px; letter-spacing: 0.5px; }
      p { margin: 0; opacity: 0.8; }
      main { padding: 24px; max-width: 1100px; margin: 0 auto; }
      .card { background: #fffdf8; border: 1px solid #e5dbcf; border-radius: 14px; padding: 18px; margin-bottom: 18px; box-shadow: 0 6px 16px rgba(60,46,38,0.08); }
      .meta { display: flex; gap: 12px; flex-wrap: wrap; font-size: 12px; }
      .chip { background: #efe3d5; padding: 2px 8px; border-radius: 999px; }
      .nav { margin-bottom: 16px; }
      .nav a { color: #3e3026; text-decoration: none; font-weight: 600; }
      .nav a:hover { text-decoration: underline; }
      .category-grid { display: grid; grid-template-columns: repeat(auto-fit, minmax(220px, 1fr)); gap: 12px; }
      .category-card { background: #fffdf8; border: 1px solid #e5dbcf; border-radius: 12px; padding: 14px; text-decoration: none; color: inherit; box-shadow: 0 4px 12px rgba(60,46,38,0.08); }
      .category-card strong { display: block; margin-bottom: 6px; }
      .param { display: grid; grid-template-columns: 180px 1fr; gap: 8px; margin-top: 8px; align-items: center; }
      .param input, .param textarea { width: 100%; padding: 6px 8px; border: 1px solid #ccb9a7; border-radius: 8px; font-family: "Courier New", monospace; }
      button { background: #3e3026; color: #fef7ee; border: none; padding: 8px 12px; border-radius: 8px; cursor: pointer; }
      button:hover { background: #2f231b; }
      pre { background: #1f1a16; color: #f2e8dc; padding: 12px; border-radius: 10px; overflow-x: auto; }
      .row { display: flex; align-items: center; justify-content: space-between; gap: 12px; flex-wrap: wrap; }
      .path { font-family: "Courier New", monospace; font-size: 13px; }
    </style>
  </head>
  <body>
    <header>
      <h1>__TITLE__</h1>
      <p>Explore command endpoints and issue test calls right here.</p>
    </header>
    <main>
      <div id="nav" class="nav"></div>
      <div id="commands"></div>
    </main>
    <script>
      const basePath = "__BASEPATH__";
      const bootstrapCommands = __BOOTSTRAP_COMMANDS__;
      const bootstrapOpenApi = __BOOTSTRAP_OPENAPI__;
      const navEl = document.getElementById("nav");
      const commandsEl = document.getElementById("commands");
      let openApi = null;
      const defaultCategory = "default";
      const allCategory = "all";

      function normalizeCategory(value) {
        if (!value) return defaultCategory;
        const trimmed = value.trim();
        return trimmed ? trimmed : defaultCategory;
      }

      function getSelectedCategory() {
        const url = new URL(window.location.href);
        const queryCategory = url.searchParams.get("category");
        if (queryCategory) {
          return queryCategory;
        }
        const uiBase = basePath + "/ui";
        const path = url.pathname;
        if (path.startsWith(uiBase + "/")) {
          return decodeURIComponent(path.slice(uiBase.length + 1));
        }
        return "";
      }

      function sanitizeId(value) {
        return value.replace(/[^A-Za-z0-9_]/g, "_");
      }

      function resolveRef(ref) {
        if (!ref || !openApi) return null;
        let path = ref;
        if (path.startsWith("#/")) {
          path = path.slice(2);
        }
        const parts = path.split("/").filter(Boolean);
        let cur = openApi;
        for (const part of parts) {
          cur = cur ? cur[part] : null;
        }
        return cur || null;
      }

      function resolveSchema(schema) {
        if (!schema) return null;
        if (schema.$ref) {
          return resolveSchema(resolveRef(schema.$ref));
        }
        if (schema.allOf && schema.allOf.length) {
          const merged = {};
          schema.allOf.forEach((entry) => {
            const resolved = resolveSchema(entry);
            if (resolved && resolved.properties) {
              merged.properties = Object.assign(merged.properties || {}, resolved.properties);
            }
            if (resolved && resolved.type) {
              merged.type = resolved.type;
            }
            if (resolved && resolved.items) {
              merged.items = resolved.items;
            }
            if (resolved && resolved.additionalProperties) {
              merged.additionalProperties = resolved.additionalProperties;
            }
          });
          return Object.assign({}, schema, merged);
        }
        return schema;
      }

      function schemaSummary(schema) {
        const resolved = resolveSchema(schema) || {};
        if (resolved.type === "array") {
          return "array";
        }
        if (resolved.type === "object") {
          return "object";
        }
        if (resolved.type) {
          return resolved.type;
        }
        return "value";
      }

      function parseInputValue(value, schema) {
        const resolved = resolveSchema(schema) || {};
        if (resolved.type === "object" || resolved.type === "array") {
          return JSON.parse(value);
        }
        if (resolved.type === "integer" || resolved.type === "number") {
          const num = Number(value);
          if (Number.isNaN(num)) {
            throw new Error(`Invalid number: ${value}`);
          }
          return num;
        }
        if (resolved.type === "boolean") {
          return value.toLowerCase() === "true";
        }
        return value;
      }

      function renderSchemaFields(schema, depth = 0, seen = new Set()) {
        const resolved = resolveSchema(schema);
        if (!resolved) return "";
        if (seen.has(resolved)) {
          return `<div style="margin-left:${depth * 16}px;">(cycle)</div>`;
        }
        seen.add(resolved);
        if (resolved.type === "array") {
          const result = `<div style="margin-left:${depth * 16}px;">Array of ${schemaSummary(resolved.items)}</div>` +
            renderSchemaFields(resolved.items, depth + 1, seen);
          seen.delete(resolved);
          return result;
        }
        if (resolved.type === "object") {
          const props = resolved.properties || {};
          const entries = Object.entries(props);
          if (!entries.length && resolved.additionalProperties) {
            const result = `<div style="margin-left:${depth * 16}px;">Map of ${schemaSummary(resolved.additionalProperties)}</div>` +
              renderSchemaFields(resolved.additionalProperties, depth + 1, seen);
            seen.delete(resolved);
            return result;
          }
          const result = entries.map(([name, propSchema]) => {
            const desc = propSchema.description ? ` — ${propSchema.description}` : "";
            const example = propSchema.example ? ` (e.g. ${propSchema.example})` : "";
            return `<div style="margin-left:${depth * 16}px;"><strong>${name}</strong>: ${schemaSummary(propSchema)}${desc}${example}</div>` +
              renderSchemaFields(propSchema, depth + 1, seen);
          }).join("");
          seen.delete(resolved);
          return result;
        }
        seen.delete(resolved);
        return "";
      }

      function renderCommand(cmd) {
        const card = document.createElement("div");
        card.className = "card";
        const desc = cmd.description || "No description";
        const params = cmd.params || [];
        const safeId = sanitizeId(cmd.id);
        const requestSchema = openApi && openApi.components && openApi.components.schemas
          ? openApi.components.schemas["CommandRequest_" + safeId]
          : null;
        const requestProps = requestSchema && requestSchema.properties ? requestSchema.properties : {};
        let fieldsHtml = "";
        if (openApi && openApi.components && openApi.components.schemas) {
          const responseSchema = openApi.components.schemas["CommandResponse_" + safeId];
          const resultSchema = responseSchema && responseSchema.properties ? responseSchema.properties.result : null;
          const resolvedResult = resolveSchema(resultSchema);
          if (resolvedResult) {
            fieldsHtml = renderSchemaFields(resolvedResult, 0);
          }
        }
        const paramInputs = params.map((p) => {
          const paramSchema = requestProps[p.name];
          const resolved = resolveSchema(paramSchema) || {};
          const typeLabel = paramSchema ? schemaSummary(paramSchema) : p.type;
          const description = (paramSchema && paramSchema.description) ? paramSchema.description : (p.description || "");
          const extraFields = paramSchema ? renderSchemaFields(paramSchema, 1) : "";
          const inputTag = (resolved.type === "object" || resolved.type === "array")
            ? `<textarea data-param="${p.name}" rows="4" placeholder="JSON ${typeLabel}"></textarea>`
            : `<input data-param="${p.name}" placeholder="${description}">`;
          return `<div class="param">
            <label>${p.name} <span class="chip">${typeLabel}</span></label>
            ${inputTag}
            ${description ? `<div style="grid-column: 1 / -1; font-size: 12px; opacity: 0.75;">${description}</div>` : ""}
            ${extraFields ? `<div style="grid-column: 1 / -1; font-size: 12px;">${extraFields}</div>` : ""}
          </div>`;
        }).join("");
        card.innerHTML = `
          <div class="row">
            <div>
              <h2>${cmd.name}</h2>
              <div class="meta">
                <span class="chip">${cmd.returnType}</span>
                <span class="chip">${cmd.varArgs ? "varargs" : params.length + " params"}</span>
              </div>
            </div>
            <div class="path">${cmd.path}</div>
          </div>
          <p>${desc}</p>
          ${fieldsHtml ? `<div style="margin-top: 10px;"><strong>Returns:</strong>${fieldsHtml}</div>` : ""}
          ${paramInputs}
          <div style="margin-top: 12px;">
            <button data-command="${cmd.id}">Run</button>
          </div>
          <pre id="out-${cmd.id.replace(/[^a-z0-9]+/gi, "_")}">Response will appear here...</pre>
        `;
        card.querySelector("button").addEventListener("click", async () => {
          const inputValues = {};
          let requiresBody = false;
          const inputs = card.querySelectorAll("[data-param]");
          inputs.forEach((input) => {
            const schema = requestProps[input.dataset.param];
            const summary = schemaSummary(schema);
            if (summary === "object" || summary === "array") {
              requiresBody = true;
            }
          });
          try {
            inputs.forEach((input) => {
              if (input.value === "") {
                return;
              }
              const schema = requestProps[input.dataset.param];
              if (requiresBody) {
                inputValues[input.dataset.param] = parseInputValue(input.value, schema);
              } else {
                inputValues[input.dataset.param] = input.value;
              }
            });
          } catch (err) {
            card.querySelector("pre").textContent = err.toString();
            return;
          }
          try {
            const target = card.querySelector("pre");
            if (requiresBody) {
              const res = await fetch(cmd.path, {
                method: "POST",
                headers: { "Content-Type": "application/json" },
                body: JSON.stringify(inputValues)
              });
              const text = await res.text();
              target.textContent = text;
            } else {
              const url = cmd.path + "?" + new URLSearchParams(inputValues).toString();
              const res = await fetch(url);
              const text = await res.text();
              target.textContent = text;
            }
          } catch (err) {
            card.querySelector("pre").textContent = err.toString();
          }
        });
        return card;
      }

      function renderCategoryList(categoryMap, allCommands) {
        const categories = Array.from(categoryMap.keys())
          .sort((a, b) => a.localeCompare(b, undefined, { sensitivity: "base" }));
        if (!categories.length) {
          commandsEl.innerHTML = `<div class="card"><p>No commands available.</p></div>`;
          return;
        }
        const grid = document.createElement("div");
        grid.className = "category-grid";
        const allLink = document.createElement("a");
        allLink.className = "category-card";
        allLink.href = basePath + "/ui/" + encodeURIComponent(allCategory);
        allLink.innerHTML = `<strong>All commands</strong><span>${allCommands.length} commands</span>`;
        grid.appendChild(allLink);
        categories.forEach((category) => {
          const link = document.createElement("a");
          link.className = "category-card";
          link.href = basePath + "/ui/" + encodeURIComponent(category);
          link.innerHTML = `<strong>${category}</strong><span>${categoryMap.get(category).length} commands</span>`;
          grid.appendChild(link);
        });
        commandsEl.appendChild(grid);
      }

      function renderCategoryCommands(category, commands) {
        navEl.innerHTML = `<a href="${basePath}/ui">&larr; Back to categories</a>`;
        const heading = document.createElement("div");
        heading.className = "card";
        const headingLabel = document.createElement("strong");
        headingLabel.textContent = category === allCategory ? "All commands" : "Category:";
        heading.appendChild(headingLabel);
        heading.appendChild(document.createTextNode(" " + (category === allCategory ? "" : category)));
        commandsEl.appendChild(heading);
        const sorted = commands.slice().sort((a, b) =>
          a.name.localeCompare(b.name, undefined, { sensitivity: "base" })
        );
        sorted.forEach((cmd) => commandsEl.appendChild(renderCommand(cmd)));
      }

      async function fetchJsonWithRetry(url, attempts = 2, baseDelayMs = 200) {
        let lastError = null;
        for (let attempt = 0; attempt < attempts; attempt++) {
          try {
            const response = await fetch(url, { cache: "no-store" });
            if (!response.ok) {
              throw new Error(`HTTP ${response.status} for ${url}`);
            }
            return await response.json();
          } catch (err) {
            lastError = err;
            if (attempt + 1 < attempts) {
              const delay = baseDelayMs * (attempt + 1);
              await new Promise((resolve) => setTimeout(resolve, delay));
            }
          }
        }
        throw lastError || new Error(`Failed to fetch ${url}`);
      }

      const initialLoad = (bootstrapCommands && Array.isArray(bootstrapCommands.commands))
        ? Promise.resolve([bootstrapCommands, bootstrapOpenApi || null])
        : Promise.all([
            fetchJsonWithRetry(basePath + "/commands", 3, 250),
            fetchJsonWithRetry(basePath + "/openapi.json", 2, 250).catch(() => null)
          ]);

      initialLoad
        .then(([commandsData, openApiDoc]) => {
          openApi = openApiDoc;
          const list = commandsData.commands || [];
          const categoryMap = new Map();
          list.forEach((cmd) => {
            const category = normalizeCategory(cmd.category);
            if (!categoryMap.has(category)) {
              categoryMap.set(category, []);
            }
            categoryMap.get(category).push(cmd);
          });
          const selectedCategory = getSelectedCategory();
          if (selectedCategory) {
            const category = normalizeCategory(selectedCategory);
            if (category === allCategory) {
              renderCategoryCommands(allCategory, list);
            } else {
              const commands = categoryMap.get(category) || [];
              renderCategoryCommands(category, commands);
            }
          } else {
            renderCategoryList(categoryMap, list);
          }
        })
        .catch((err) => {
          commandsEl.innerHTML = `<div class="card"><p>Failed to load commands: ${err}</p></div>`;
        });
    </script>
  </body>
</html>
""";

        // String.replace substitutes every occurrence, so both __TITLE__ places are filled; JSON
        // values pass through toInlineJson before insertion.
        return template
                .replace("__TITLE__", title)
                .replace("__BASEPATH__", basePath)
                .replace("__BOOTSTRAP_COMMANDS__", toInlineJson(bootstrapCommands))
                .replace("__BOOTSTRAP_OPENAPI__", bootstrapOpenApi == null ? "null" : toInlineJson(bootstrapOpenApi));
    }

    private static String toInlineJson(Object value) {
        if (value == null) {
            return "null";
        }
        String json = value instanceof JSONObject obj
                ? obj.toString(0)
                : (value instanceof JSONArray array ? array.toString(0) : String.valueOf(value));
        return json
                .replace("<", "\\u003c")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * Builds an OpenAPI 3.0 document from scratch on every call. It has one path per exposed
     * command with GET and POST operations, one tag per category, and per-command request and
     * response schemas next to shared type schemas. The server url "/" makes the paths, which
     * already include basePath, resolve against the host root.
     */
    private JSONObject buildOpenApi() {
        JSONObject doc = new JSONObject();
        doc.put("openapi", "3.0.0");

        JSONObject info = new JSONObject();
        info.put("title", (appName != null && !appName.isBlank()) ? (appName + " REST") : "RESTShell");
        info.put("version", "1.0.0");
        doc.put("info", info);

        JSONArray servers = new JSONArray();
        JSONObject serverObj = new JSONObject();
        serverObj.put("url", "/");
        servers.put(serverObj);
        doc.put("servers", servers);

        JSONObject paths = new JSONObject();
        JSONArray tags = new JSONArray();
        Map<String, Boolean> tagNames = new LinkedHashMap<>();

        JSONObject components = new JSONObject();
        JSONObject schemas = new JSONObject();
        // Added first so every operation's error responses can reference it.
        schemas.put("ErrorResponse", buildErrorResponseSchema());

        for (ShellCommand command : commandTable.getCommandTable()) {
            if (!isRestExposed(command)) {
                continue;
            }
            String path = commandPath(command);
            JSONObject pathItem = new JSONObject();
            pathItem.put("get", buildOpenApiOperation(command, "get", schemas));
            pathItem.put("post", buildOpenApiOperation(command, "post", schemas));
            paths.put(path, pathItem);

            // Tags are deduplicated through tagNames and kept in first-seen order.
            String tagName = tagNameForCommand(command);
            if (!tagNames.containsKey(tagName)) {
                tagNames.put(tagName, true);
                JSONObject tag = new JSONObject();
                tag.put("name", tagName);
                tag.put("description", "Commands with prefix '" + tagName + "'");
                tags.put(tag);
            }

            // Non-alphanumeric characters become underscores, so "net:ping" gives
            // CommandResponse_net_ping; the UI script builds the same names with its sanitizeId.
            String safeId = sanitizeSchemaName(commandId(command));
            String responseSchemaName = "CommandResponse_" + safeId;
            String requestSchemaName = "CommandRequest_" + safeId;

            JSONObject resultSchema = buildResultSchema(command, schemas);
            schemas.put(responseSchemaName, buildCommandResponseSchema(resultSchema));
            schemas.put(requestSchemaName, buildRequestSchema(command, schemas));
        }

        doc.put("paths", paths);
        if (tags.length() > 0) {
            doc.put("tags", tags);
        }
        components.put("schemas", schemas);
        doc.put("components", components);
        return doc;
    }

    /**
     * GET documents each parameter as a query parameter, required except for a trailing varargs
     * one. POST documents a JSON body. For one-parameter commands it offers oneOf: the wrapped
     * request object, the parameter's own schema and, for single-field wrappers, the inner value's
     * schema. These match the shapes findParamRawValue and objectFromSingleField accept.
     */
    private JSONObject buildOpenApiOperation(ShellCommand command, String method, JSONObject schemas) {
        JSONObject op = new JSONObject();
        // For example, "net:ping" with "get" gives net_ping_get.
        op.put("operationId", commandId(command).replaceAll("[^A-Za-z0-9_]", "_") + "_" + method);
        op.put("summary", command.getDescription());
        op.put("tags", new JSONArray().put(tagNameForCommand(command)));

        String safeId = sanitizeSchemaName(commandId(command));
        String responseSchemaRef = "#/components/schemas/CommandResponse_" + safeId;
        String requestSchemaRef = "#/components/schemas/CommandRequest_" + safeId;

        if ("get".equalsIgnoreCase(method)) {
            JSONArray parameters = new JSONArray();
            ShellCommandParamSpec[] specs = command.getParamSpecs();
            Type[] genericTypes = command.getMethod().getGenericParameterTypes();
            boolean isVarArgs = command.getMethod().isVarArgs();
            int lastIndex = specs.length - 1;
            for (int i = 0; i < specs.length; i++) {
                ShellCommandParamSpec spec = specs[i];
                JSONObject param = new JSONObject();
                param.put("name", spec.name());
                param.put("in", "query");
                param.put("required", !(isVarArgs && i == lastIndex));
                JSONObject paramSchema = schemaForType(genericTypes[i], schemas, new LinkedHashMap<>());
                param.put("schema", paramSchema);
                if (spec.description() != null && !spec.description().isBlank()) {
                    param.put("description", spec.description());
                }
                parameters.put(param);
            }
            op.put("parameters", parameters);
        } else if ("post".equalsIgnoreCase(method)) {
            JSONObject requestBody = new JSONObject();
            requestBody.put("required", command.getParamSpecs().length > 0);
            JSONObject content = new JSONObject();
            JSONObject appJson = new JSONObject();
            JSONObject schema = new JSONObject();
            // The oneOf form applies only when exactly one param spec exists; otherwise the body
            // must be the named request object.
            if (command.getParamSpecs().length == 1) {
                JSONArray oneOf = new JSONArray();
                oneOf.put(new JSONObject().put("$ref", requestSchemaRef));
                Type[] genericTypes = command.getMethod().getGenericParameterTypes();
                if (genericTypes.length > 0) {
                    JSONObject directSchema = schemaForType(genericTypes[0], schemas, new LinkedHashMap<>());
                    oneOf.put(directSchema);
                    JSONObject unwrapped = unwrapSingleFieldSchema(genericTypes[0], schemas);
                    if (unwrapped != null) {
                        oneOf.put(unwrapped);
                    }
                }
                schema.put("oneOf", oneOf);
            } else {
                schema.put("$ref", requestSchemaRef);
            }
            appJson.put("schema", schema);
            content.put("application/json", appJson);
            requestBody.put("content", content);
            op.put("requestBody", requestBody);
        }

        JSONObject responses = new JSONObject();
        responses.put("200", buildResponseEntry(responseSchemaRef));
        responses.put("400", buildResponseEntry("#/components/schemas/ErrorResponse"));
        responses.put("404", buildResponseEntry("#/components/schemas/ErrorResponse"));
        responses.put("413", buildResponseEntry("#/components/schemas/ErrorResponse"));
        responses.put("429", buildResponseEntry("#/components/schemas/ErrorResponse"));
        responses.put("500", buildResponseEntry("#/components/schemas/ErrorResponse"));
        op.put("responses", responses);
        return op;
    }

    /**
     * Every response entry refers to a named schema through $ref.
     */
    private JSONObject buildResponseEntry(String schemaRef) {
        JSONObject response = new JSONObject();
        response.put("description", "Response");
        JSONObject content = new JSONObject();
        JSONObject appJson = new JSONObject();
        JSONObject schema = new JSONObject();
        schema.put("$ref", schemaRef);
        appJson.put("schema", schema);
        content.put("application/json", appJson);
        response.put("content", content);
        return response;
    }

    /**
     * Object schema with one property per parameter name. All but a trailing varargs parameter are
     * listed as required, and the required array is left out when empty.
     */
    private JSONObject buildRequestSchema(ShellCommand command, JSONObject schemas) {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        JSONObject properties = new JSONObject();
        JSONArray required = new JSONArray();

        ShellCommandParamSpec[] specs = command.getParamSpecs();
        Class<?>[] paramTypes = command.getMethod().getParameterTypes();
        Type[] genericTypes = command.getMethod().getGenericParameterTypes();
        boolean isVarArgs = command.getMethod().isVarArgs();

        for (int i = 0; i < specs.length; i++) {
            ShellCommandParamSpec spec = specs[i];
            String name = spec.name();
            if (!(isVarArgs && i == paramTypes.length - 1)) {
                required.put(name);
            }
            JSONObject propertySchema = schemaForType(genericTypes[i], schemas, new LinkedHashMap<>());
            if (spec.description() != null && !spec.description().isBlank()) {
                propertySchema.put("description", spec.description());
            }
            properties.put(name, propertySchema);
        }

        schema.put("properties", properties);
        if (required.length() > 0) {
            schema.put("required", required);
        }
        return schema;
    }

    /**
     * The result schema is deep-copied so the response schema does not share a JSONObject instance
     * with anything else.
     */
    private JSONObject buildCommandResponseSchema(JSONObject resultSchema) {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        JSONObject props = new JSONObject();
        props.put("ok", new JSONObject().put("type", "boolean"));
        props.put("command", new JSONObject().put("type", "string"));
        props.put("timestamp", new JSONObject().put("type", "string"));
        props.put("header", new JSONObject().put("type", "string").put("nullable", true));
        props.put("result", deepCopy(resultSchema));
        schema.put("properties", props);
        return schema;
    }

    /**
     * Matches the error bodies the handlers and proxy paths send; the type property appears only
     * on 500 responses.
     */
    private JSONObject buildErrorResponseSchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        JSONObject props = new JSONObject();
        props.put("ok", new JSONObject().put("type", "boolean"));
        props.put("error", new JSONObject().put("type", "string"));
        props.put("type", new JSONObject().put("type", "string"));
        schema.put("properties", props);
        return schema;
    }

    /**
     * void and Void results are documented as nullable with no type; every other result gets
     * nullable added.
     */
    private JSONObject buildResultSchema(ShellCommand command, JSONObject schemas) {
        Type returnType = command.getMethod().getGenericReturnType();
        if (returnType instanceof Class<?> returnClass && (Void.TYPE.equals(returnClass) || Void.class.equals(returnClass))) {
            return new JSONObject().put("nullable", true);
        }
        return withNullable(schemaForType(returnType, schemas, new LinkedHashMap<>()));
    }

    /**
     * Maps basic Java types to JSON Schema type and format pairs; any unlisted class falls through
     * to a plain string schema here.
     */
    private JSONObject schemaForType(Class<?> type) {
        if (type.isArray()) {
            JSONObject schema = new JSONObject();
            schema.put("type", "array");
            schema.put("items", schemaForType(type.getComponentType()));
            return schema;
        }
        if (String.class.equals(type)) {
            return new JSONObject().put("type", "string");
        }
        if (Integer.class.equals(type) || Integer.TYPE.equals(type)) {
            return new JSONObject().put("type", "integer").put("format", "int32");
        }
        if (Long.class.equals(type) || Long.TYPE.equals(type)) {
            return new JSONObject().put("type", "integer").put("format", "int64");
        }
        if (Double.class.equals(type) || Double.TYPE.equals(type)) {
            return new JSONObject().put("type", "number").put("format", "double");
        }
        if (Float.class.equals(type) || Float.TYPE.equals(type)) {
            return new JSONObject().put("type", "number").put("format", "float");
        }
        if (Boolean.class.equals(type) || Boolean.TYPE.equals(type)) {
            return new JSONObject().put("type", "boolean");
        }
        if (byte[].class.equals(type)) {
            return new JSONObject().put("type", "string").put("format", "byte");
        }
        return new JSONObject().put("type", "string");
    }

    /**
     * Dispatches on the kind of reflective type: plain classes, parameterized maps and iterables,
     * generic arrays, and wildcards. A wildcard uses its first upper bound, so ? super X becomes
     * Object. Type variables and anything else fall back to string. visiting tracks classes being
     * expanded on the current path.
     */
    private JSONObject schemaForType(Type type, JSONObject schemas, Map<String, Boolean> visiting) {
        if (type instanceof Class<?> clazz) {
            return schemaForClass(clazz, schemas, visiting);
        }
        if (type instanceof ParameterizedType parameterizedType) {
            Type rawType = parameterizedType.getRawType();
            if (rawType instanceof Class<?> rawClass) {
                if (Map.class.isAssignableFrom(rawClass)) {
                    return schemaForMap(parameterizedType, schemas, visiting);
                }
                if (Iterable.class.isAssignableFrom(rawClass)) {
                    return schemaForIterable(parameterizedType, schemas, visiting);
                }
                return schemaForClass(rawClass, schemas, visiting);
            }
        }
        if (type instanceof GenericArrayType arrayType) {
            JSONObject schema = new JSONObject();
            schema.put("type", "array");
            schema.put("items", schemaForType(arrayType.getGenericComponentType(), schemas, visiting));
            return schema;
        }
        if (type instanceof WildcardType wildcardType) {
            Type[] upperBounds = wildcardType.getUpperBounds();
            if (upperBounds.length > 0) {
                return schemaForType(upperBounds[0], schemas, visiting);
            }
        }
        return new JSONObject().put("type", "string");
    }

    private JSONObject schemaForIterable(ParameterizedType parameterizedType, JSONObject schemas, Map<String, Boolean> visiting) {
        Type[] args = parameterizedType.getActualTypeArguments();
        Type itemType = args.length > 0 ? args[0] : Object.class;
        JSONObject schema = new JSONObject();
        schema.put("type", "array");
        schema.put("items", schemaForType(itemType, schemas, visiting));
        return schema;
    }

    /**
     * Values go to additionalProperties. Keys other than String are noted in the x-key-type
     * extension, so Map<Integer,String> gets x-key-type "Integer".
     */
    private JSONObject schemaForMap(ParameterizedType parameterizedType, JSONObject schemas, Map<String, Boolean> visiting) {
        Type[] args = parameterizedType.getActualTypeArguments();
        Type keyType = args.length > 0 ? args[0] : String.class;
        Type valueType = args.length > 1 ? args[1] : Object.class;
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        schema.put("additionalProperties", schemaForType(valueType, schemas, visiting));
        if (!(keyType instanceof Class<?> keyClass && String.class.equals(keyClass))) {
            schema.put("x-key-type", typeName(keyType));
        }
        return schema;
    }

    /**
     * Arrays, enums, basic types and raw maps or iterables are inlined. Any other class becomes a
     * named component schema built from its annotated fields or record components, and callers
     * always get a $ref to it.
     */
    private JSONObject schemaForClass(Class<?> type, JSONObject schemas, Map<String, Boolean> visiting) {
        if (type.isArray()) {
            JSONObject schema = new JSONObject();
            schema.put("type", "array");
            schema.put("items", schemaForType(type.getComponentType(), schemas, visiting));
            return schema;
        }
        if (type.isEnum()) {
            JSONObject schema = new JSONObject().put("type", "string");
            JSONArray values = new JSONArray();
            Object[] constants = type.getEnumConstants();
            if (constants != null) {
                for (Object constant : constants) {
                    values.put(constant.toString());
                }
            }
            schema.put("enum", values);
            return schema;
        }
        if (String.class.equals(type)
                || Integer.class.equals(type) || Integer.TYPE.equals(type)
                || Long.class.equals(type) || Long.TYPE.equals(type)
                || Double.class.equals(type) || Double.TYPE.equals(type)
                || Float.class.equals(type) || Float.TYPE.equals(type)
                || Boolean.class.equals(type) || Boolean.TYPE.equals(type)
                || byte[].class.equals(type)) {
            return schemaForType(type);
        }
        if (Map.class.isAssignableFrom(type)) {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            schema.put("additionalProperties", schemaForType(Object.class, schemas, visiting));
            return schema;
        }
        if (Iterable.class.isAssignableFrom(type)) {
            JSONObject schema = new JSONObject();
            schema.put("type", "array");
            schema.put("items", schemaForType(Object.class, schemas, visiting));
            return schema;
        }
        if (Object.class.equals(type)) {
            return new JSONObject().put("type", "object");
        }

        // Names come from the full class name, so a nested class a.b.Outer$Inner becomes
        // a_b_Outer_Inner.
        String schemaName = sanitizeSchemaName(type.getName());
        // An already-registered schema is referenced instead of rebuilt.
        if (schemas.has(schemaName)) {
            return new JSONObject().put("$ref", "#/components/schemas/" + schemaName);
        }
        if (visiting.containsKey(schemaName)) {
            return new JSONObject().put("$ref", "#/components/schemas/" + schemaName);
        }

        // The schema is registered before its fields are walked. That way a self-referencing
        // class, such as a node with a next field of its own type, resolves to a $ref instead of
        // recursing forever.
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        schemas.put(schemaName, schema);
        visiting.put(schemaName, true);

        JSONObject properties = new JSONObject();
        if (type.isRecord()) {
            RecordComponent[] components = type.getRecordComponents();
            for (RecordComponent component : components) {
                Field fieldInfo = component.getAnnotation(Field.class);
                if (fieldInfo == null) {
                    continue;
                }
                JSONObject fieldSchema = schemaForType(component.getGenericType(), schemas, visiting);
                if (fieldInfo.description() != null && !fieldInfo.description().isBlank()) {
                    fieldSchema.put("description", fieldInfo.description());
                }
                if (fieldInfo.example() != null && !fieldInfo.example().isBlank()) {
                    fieldSchema.put("example", fieldInfo.example());
                }
                String key = fieldInfo.key() != null && !fieldInfo.key().isBlank() ? fieldInfo.key() : component.getName();
                properties.put(key, fieldSchema);
            }
        } else {
            for (Class<?> current = type; current != null && !Object.class.equals(current); current = current.getSuperclass()) {
                for (java.lang.reflect.Field field : current.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    Field fieldInfo = field.getAnnotation(Field.class);
                    if (fieldInfo == null) {
                        continue;
                    }
                    JSONObject fieldSchema = schemaForType(field.getGenericType(), schemas, visiting);
                    if (fieldInfo.description() != null && !fieldInfo.description().isBlank()) {
                        fieldSchema.put("description", fieldInfo.description());
                    }
                    if (fieldInfo.example() != null && !fieldInfo.example().isBlank()) {
                        fieldSchema.put("example", fieldInfo.example());
                    }
                    String key = fieldInfo.key() != null && !fieldInfo.key().isBlank() ? fieldInfo.key() : field.getName();
                    properties.put(key, fieldSchema);
                }
            }
        }

        // properties is filled after registration; the JSONObject in schemas is the same instance,
        // so the registered entry sees it.
        schema.put("properties", properties);
        visiting.remove(schemaName);
        return new JSONObject().put("$ref", "#/components/schemas/" + schemaName);
    }

    private static String typeName(Type type) {
        if (type instanceof Class<?> clazz) {
            return clazz.getSimpleName();
        }
        return type.getTypeName();
    }

    /**
     * In OpenAPI 3.0, keywords beside $ref are ignored, so a reference is wrapped in allOf to
     * carry nullable; inline schemas get nullable directly.
     */
    private JSONObject withNullable(JSONObject schema) {
        if (schema.has("$ref")) {
            JSONArray allOf = new JSONArray().put(new JSONObject().put("$ref", schema.get("$ref")));
            JSONObject wrapped = new JSONObject();
            wrapped.put("allOf", allOf);
            wrapped.put("nullable", true);
            return wrapped;
        }
        schema.put("nullable", true);
        return schema;
    }

    /**
     * Deep copy made by serializing and reparsing.
     */
    private JSONObject deepCopy(JSONObject schema) {
        return new JSONObject(schema.toString());
    }

    /**
     * Tags use the command's category.
     */
    private String tagNameForCommand(ShellCommand command) {
        return command.getCategory();
    }

    private static String sanitizeSchemaName(String value) {
        return value.replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * Routes a relayed request without an HttpServer, using exact paths where the HTTP server uses
     * prefix contexts; /ui and anything under /ui/ serve the page. Validation runs first and
     * covers path, query, headers, rate limit and body size. Failures map to 413, 429 or 400, and
     * any other exception is logged and returned as 500 with its message and class name.
     */
    RESTProxyHttpResponse processProxyRequest(RESTProxyHttpRequest request, String remoteClientKey) {
        try {
            validateProxyRequest(request, remoteClientKey);
            String path = request.path();
            if (path.equals(basePath) || path.equals(basePath + "/")) {
                // Same 302 to the UI as RootHandler.
                return proxyRedirect(request.requestID(), basePath + "/ui", 302);
            }
            if (path.equals(basePath + "/commands")) {
                if (!"GET".equalsIgnoreCase(request.method())) {
                    return proxyMethodNotAllowed(request.requestID());
                }
                return proxyJson(request.requestID(), 200, buildCommandsResponse());
            }
            if (path.equals(basePath + "/openapi.json")) {
                if (!"GET".equalsIgnoreCase(request.method())) {
                    return proxyMethodNotAllowed(request.requestID());
                }
                return proxyJson(request.requestID(), 200, buildOpenApi());
            }
            if (path.equals(basePath + "/ui") || path.startsWith(basePath + "/ui/")) {
                if (!"GET".equalsIgnoreCase(request.method())) {
                    return proxyMethodNotAllowed(request.requestID());
                }
                return proxyHtml(request.requestID(), 200, buildUiHtml());
            }
            if (path.startsWith(basePath + "/command/")) {
                return processProxyCommand(request);
            }
            return proxyError(request.requestID(), 404, "Unknown endpoint");
        } catch (RequestTooLargeException ex) {
            return proxyError(request.requestID(), 413, ex.getMessage());
        } catch (RateLimitExceededException ex) {
            return proxyError(request.requestID(), 429, ex.getMessage());
        } catch (CLIException ex) {
            return proxyError(request.requestID(), 400, ex.getMessage());
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "REST proxy request failed", ex);
            JSONObject error = new JSONObject();
            error.put("ok", false);
            error.put("error", ex.getMessage() != null ? ex.getMessage() : ex.toString());
            error.put("type", ex.getClass().getName());
            return proxyJson(request.requestID(), 500, error);
        }
    }

    /**
     * Mirrors CommandInvokeHandler step for step, but builds response objects instead of writing
     * to an exchange, and logs failed invocations before returning 500.
     */
    private RESTProxyHttpResponse processProxyCommand(RESTProxyHttpRequest request) {
        String method = request.method();
        if (!"GET".equalsIgnoreCase(method) && !"POST".equalsIgnoreCase(method)) {
            return proxyMethodNotAllowed(request.requestID());
        }

        String path = request.path();
        String prefix = basePath + "/command/";
        if (!path.startsWith(prefix) || path.length() <= prefix.length()) {
            return proxyError(request.requestID(), 400, "Command id is required");
        }
        String rawId = path.substring(prefix.length());
        if (rawId.length() > securitySettings.maxCommandIdLength()) {
            return proxyError(request.requestID(), 400, "Command id too long");
        }
        String commandId = urlDecode(rawId);
        ShellCommand command = getCommandById(commandId);
        if (command == null) {
            return proxyError(request.requestID(), 404, "Unknown command: " + commandId);
        }

        Map<String, List<String>> queryParams;
        Object jsonBody;
        try {
            // The query is re-parsed through a URI rebuilt from path and raw query, so
            // parseQueryParams is shared with the HTTP path.
            queryParams = parseQueryParams(proxyUri(request));
        } catch (CLIException ex) {
            return proxyError(request.requestID(), 400, ex.getMessage());
        }

        try {
            // Content-Type is looked up case-insensitively because the proxy headers are a plain
            // map.
            jsonBody = "POST".equalsIgnoreCase(method)
                    ? parseJsonBody(firstHeader(request.headers(), "Content-Type"), request.body(), securitySettings.maxBodyBytes())
                    : null;
        } catch (RequestTooLargeException ex) {
            return proxyError(request.requestID(), 413, ex.getMessage());
        } catch (CLIException ex) {
            return proxyError(request.requestID(), 400, ex.getMessage());
        }

        Object[] parameters;
        try {
            parameters = buildParameters(command, queryParams, jsonBody);
        } catch (CLIException ex) {
            return proxyError(request.requestID(), 400, ex.getMessage());
        } catch (Exception ex) {
            return proxyError(request.requestID(), 400, "Invalid parameters: " + ex.getMessage());
        }

        JSONObject response = new JSONObject();
        response.put("command", commandId);
        response.put("ok", true);
        response.put("timestamp", Instant.now().toString());
        try {
            outputHeaderToJson(response, command.getHeader(), parameters);
            Object result = command.invoke(parameters);
            if (result instanceof Throwable throwable) {
                LOG.log(Level.WARNING, "REST command failed", throwable);
                JSONObject error = new JSONObject();
                error.put("ok", false);
                error.put("error", throwable.getMessage() != null ? throwable.getMessage() : throwable.toString());
                error.put("type", throwable.getClass().getName());
                return proxyJson(request.requestID(), 500, error);
            }
            if (result != null) {
                result = outputConverter.convertOutput(result);
                response.put("result", JsonOutputMapper.toJsonValue(result));
            } else {
                response.put("result", JSONObject.NULL);
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "REST command failed", ex);
            JSONObject error = new JSONObject();
            error.put("ok", false);
            error.put("error", ex.getMessage() != null ? ex.getMessage() : ex.toString());
            error.put("type", ex.getClass().getName());
            return proxyJson(request.requestID(), 500, error);
        }

        return proxyJson(request.requestID(), 200, response);
    }

    private JSONObject buildCommandsResponse() {
        JSONArray commandsJson = new JSONArray();
        for (ShellCommand command : commandTable.getCommandTable()) {
            if (!isRestExposed(command)) {
                continue;
            }
            commandsJson.put(commandToJson(command));
        }
        JSONObject response = new JSONObject();
        response.put("basePath", basePath);
        response.put("generatedAt", Instant.now().toString());
        response.put("commands", commandsJson);
        return response;
    }

    /**
     * A null path is rejected here with the too-long message, so later code can use the path
     * freely. Unlike the HTTP path, the body size is checked up front because the body arrives as
     * a complete array. The rate limit is charged before that check, so an oversized body still
     * uses a slot.
     */
    private void validateProxyRequest(RESTProxyHttpRequest request, String remoteClientKey) throws CLIException {
        String path = request.path();
        String rawQuery = request.rawQuery();
        if (path == null || path.length() > securitySettings.maxPathLength()) {
            throw new CLIException("Request path too long");
        }
        if (rawQuery != null && rawQuery.length() > securitySettings.maxQueryLength()) {
            throw new CLIException("Query string too long");
        }
        validateProxyHeaders(request.headers());
        // Requests without a client key all share the "unknown" window.
        validateProxyRateLimit(remoteClientKey != null ? remoteClientKey : "unknown");
        if (request.body() != null && request.body().length > securitySettings.maxBodyBytes()) {
            throw new RequestTooLargeException("Request body too large");
        }
    }

    private void validateProxyHeaders(Map<String, List<String>> headers) throws CLIException {
        if (headers == null) {
            return;
        }
        if (headers.size() > securitySettings.maxHeaderCount()) {
            throw new CLIException("Too many HTTP headers");
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String headerName = entry.getKey();
            if (headerName != null && headerName.length() > securitySettings.maxParamNameLength()) {
                throw new CLIException("HTTP header name too long");
            }
            List<String> values = entry.getValue();
            if (values == null) {
                continue;
            }
            for (String value : values) {
                if (value != null && value.length() > securitySettings.maxHeaderValueLength()) {
                    throw new CLIException("HTTP header value too long");
                }
            }
        }
    }

    /**
     * Same fixed-window logic as validateRateLimit over the same map, so a proxied key equal to an
     * IP string shares that IP's counter.
     */
    private void validateProxyRateLimit(String clientKey) throws RateLimitExceededException {
        if (securitySettings.rateLimitRequestsPerWindow() <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        ClientRateWindow window = rateLimitWindows.computeIfAbsent(clientKey, _k -> new ClientRateWindow(now, 0));
        synchronized (window) {
            if (now - window.windowStartMs > securitySettings.rateLimitWindowMillis()) {
                window.windowStartMs = now;
                window.requestCount = 0;
            }
            if (window.requestCount >= securitySettings.rateLimitRequestsPerWindow()) {
                throw new RateLimitExceededException("Too many requests");
            }
            window.requestCount++;
        }
    }

    /**
     * Rebuilds path?query so that URI.create can parse it and parseQueryParams can read
     * getRawQuery from the result.
     */
    private static URI proxyUri(RESTProxyHttpRequest request) {
        StringBuilder value = new StringBuilder(request.path() != null ? request.path() : "/");
        if (request.rawQuery() != null && !request.rawQuery().isBlank()) {
            value.append('?').append(request.rawQuery());
        }
        return URI.create(value.toString());
    }

    /**
     * Byte-array variant with the same content-type and blank-body rules. The size is checked on
     * the array length before decoding as UTF-8.
     */
    private static Object parseJsonBody(String contentType, byte[] body, int maxBodyBytes) throws CLIException {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).contains("application/json")) {
            return null;
        }
        if (body == null || body.length == 0) {
            return null;
        }
        if (body.length > maxBodyBytes) {
            throw new RequestTooLargeException("Request body too large");
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if (text.isBlank()) {
            return null;
        }
        try {
            return new JSONTokener(text).nextValue();
        } catch (JSONException ex) {
            throw new CLIException("Malformed JSON body");
        }
    }

    /**
     * Linear search with equalsIgnoreCase, returning the first value of the first matching name.
     * Returns null when the name is absent or its value list is empty.
     */
    private static String firstHeader(Map<String, List<String>> headers, String name) {
        if (headers == null || name == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() == null || !entry.getKey().equalsIgnoreCase(name)) {
                continue;
            }
            List<String> values = entry.getValue();
            return values != null && !values.isEmpty() ? values.getFirst() : null;
        }
        return null;
    }

    /**
     * Proxy counterpart of respondJson: same content type and security headers, with the body as
     * UTF-8 bytes.
     */
    private static RESTProxyHttpResponse proxyJson(String requestId, int status, JSONObject body) {
        byte[] data = body.toString(2).getBytes(StandardCharsets.UTF_8);
        return new RESTProxyHttpResponse(requestId, status, proxyHeaders("application/json; charset=utf-8", false), data);
    }

    private static RESTProxyHttpResponse proxyHtml(String requestId, int status, String body) {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        return new RESTProxyHttpResponse(requestId, status, proxyHeaders("text/html; charset=utf-8", true), data);
    }

    private static RESTProxyHttpResponse proxyError(String requestId, int status, String message) {
        JSONObject error = new JSONObject();
        error.put("ok", false);
        error.put("error", message);
        return proxyJson(requestId, status, error);
    }

    private static RESTProxyHttpResponse proxyMethodNotAllowed(String requestId) {
        return proxyError(requestId, 405, "Method not allowed");
    }

    /**
     * Sends Location plus the standard headers and an empty body; no Content-Type is set.
     */
    private static RESTProxyHttpResponse proxyRedirect(String requestId, String location, int status) {
        Map<String, List<String>> headers = proxyHeaders(null, false);
        headers.put("Location", List.of(location));
        return new RESTProxyHttpResponse(requestId, status, headers, new byte[0]);
    }

    /**
     * Insertion-ordered copy of the headers addStandardSecurityHeaders sets, with the optional
     * Content-Type first.
     */
    private static Map<String, List<String>> proxyHeaders(String contentType, boolean isHtml) {
        Map<String, List<String>> headers = new LinkedHashMap<>();
        if (contentType != null) {
            headers.put("Content-Type", List.of(contentType));
        }
        headers.put("X-Content-Type-Options", List.of("nosniff"));
        headers.put("X-Frame-Options", List.of("DENY"));
        headers.put("Referrer-Policy", List.of("no-referrer"));
        headers.put("Cache-Control", List.of("no-store"));
        headers.put("Pragma", List.of("no-cache"));
        if (isHtml) {
            headers.put("Content-Security-Policy", List.of("default-src 'self'; style-src 'self' 'unsafe-inline'; script-src 'self' 'unsafe-inline'"));
        }
        return headers;
    }

    /**
     * Sends the exact byte length as Content-Length before writing, then closes the exchange,
     * which completes the response. No second response can be written after this.
     */
    private static void respondJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] data = body.toString(2).getBytes(StandardCharsets.UTF_8);
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "application/json; charset=utf-8");
        addStandardSecurityHeaders(headers, false);
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    private static void respondHtml(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "text/html; charset=utf-8");
        addStandardSecurityHeaders(headers, true);
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    private static void respondBadRequest(HttpExchange exchange, String message) throws IOException {
        JSONObject error = new JSONObject();
        error.put("ok", false);
        error.put("error", message);
        respondJson(exchange, 400, error);
    }

    private static void respondNotFound(HttpExchange exchange, String message) throws IOException {
        JSONObject error = new JSONObject();
        error.put("ok", false);
        error.put("error", message);
        respondJson(exchange, 404, error);
    }

    private static void respondMethodNotAllowed(HttpExchange exchange) throws IOException {
        JSONObject error = new JSONObject();
        error.put("ok", false);
        error.put("error", "Method not allowed");
        respondJson(exchange, 405, error);
    }

    private static void respondPayloadTooLarge(HttpExchange exchange, String message) throws IOException {
        JSONObject error = new JSONObject();
        error.put("ok", false);
        error.put("error", message);
        respondJson(exchange, 413, error);
    }

    private static void respondTooManyRequests(HttpExchange exchange, String message) throws IOException {
        JSONObject error = new JSONObject();
        error.put("ok", false);
        error.put("error", message);
        respondJson(exchange, 429, error);
    }

    /**
     * Logs at WARNING and returns the exception message, or its toString when the message is null,
     * together with the class name.
     */
    private static void respondServerError(HttpExchange exchange, Throwable ex) throws IOException {
        LOG.log(Level.WARNING, "REST command failed", ex);
        JSONObject error = new JSONObject();
        error.put("ok", false);
        error.put("error", ex.getMessage() != null ? ex.getMessage() : ex.toString());
        error.put("type", ex.getClass().getName());
        respondJson(exchange, 500, error);
    }

    private static void respondRedirect(HttpExchange exchange, String location) throws IOException {
        respondRedirect(exchange, location, 302);
    }

    /**
     * Length -1 tells HttpExchange there is no body, so the redirect is sent with headers only.
     */
    private static void respondRedirect(HttpExchange exchange, String location, int status) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Location", location);
        addStandardSecurityHeaders(headers, false);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
