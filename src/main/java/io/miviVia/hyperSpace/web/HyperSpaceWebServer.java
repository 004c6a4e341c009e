package io.miviVia.hyperSpace.web;

import inet.ipaddr.IPAddress;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.miviVia.cli.Command;
import io.miviVia.cli.Param;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.hyperSpace.gui.sentinel.SentinelAgent;
import io.miviVia.hyperSpace.gui.sentinel.SentinelEvent;
import io.miviVia.hyperSpace.gui.sentinel.SentinelEventType;
import io.miviVia.hyperSpace.service.AgentConfiguration;
import io.miviVia.hyperSpace.service.AsyncEventServer;
import io.miviVia.hyperSpace.service.HyperSpace;
import io.miviVia.hyperSpace.service.SystemStatusReport;
import io.miviVia.hyperSpace.service.TunnelManager;
import io.miviVia.hyperSpace.service.api.CoreNetworkConfigurationResponse;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves the HyperSpace web interface over Netty, proxies REST requests to the configured local
 * HyperSpace REST server, and pushes system-status updates to browsers over Web Sockets.
 */
public final class HyperSpaceWebServer {

    /**
     * Logged at FINER for expected deferrals and failures that fall back to defaults, and at
     * WARNING for failed binds and request errors.
     */
    private static final Logger LOG = Logger.getLogger(HyperSpaceWebServer.class.getSimpleName());
    /**
     * Upgrade path given to WebSocketServerProtocolHandler; it is also reported to the browser
     * through /web-api/config so the page knows where to connect for status pushes.
     */
    public static final String WEB_SOCKET_PATH = "/ws/system-status";
    /**
     * Absolute classpath locations read with getResourceAsStream; the dispatcher maps "/",
     * "/index.html", "/app.css", "/app.js" and "/vendor/lottie.min.js" to these, and unknown paths
     * fall back to the index page.
     */
    private static final String INDEX_RESOURCE = "/io/miviVia/hyperSpace/web/index.html";
    private static final String CSS_RESOURCE = "/io/miviVia/hyperSpace/web/app.css";
    private static final String JS_RESOURCE = "/io/miviVia/hyperSpace/web/app.js";
    private static final String LOTTIE_VENDOR_RESOURCE = "/io/miviVia/hyperSpace/web/vendor/lottie.min.js";
    /**
     * Content type for locally built JSON answers and for proxied bodies once they have been
     * re-serialized.
     */
    private static final String JSON_RESPONSE_CONTENT_TYPE = "application/json; charset=utf-8";
    /**
     * Both command paths lie under the default REST base path "/api", yet the dispatcher tests
     * them before the proxy prefix, so they are answered here and never forwarded.
     */
    private static final String COMMANDS_PATH = "/api/commands";
    private static final String COMMAND_PATH_PREFIX = "/api/command/";
    /**
     * POST-only path that returns the whole core-network configuration result; like the command
     * paths it is matched before the REST proxy.
     */
    private static final String BOOTSTRAP_CORE_NETWORK_PATH = "/api/bootstrap/core-network";
    /**
     * Sentinel paths live under /web-api, outside the REST base path, and are handled in the
     * dispatcher's switch; delete and record accept only POST.
     */
    private static final String SENTINEL_EVENTS_PATH = "/web-api/sentinel/events";
    private static final String SENTINEL_EVENTS_DELETE_PATH = "/web-api/sentinel/events/delete";
    private static final String SENTINEL_RECORD_EVENT_PATH = "/web-api/sentinel/record-event";

    /**
     * Eagerly created singleton; the private constructor leaves getInstance() as the only way in,
     * and the command registry below is built during this construction.
     */
    private static final HyperSpaceWebServer INSTANCE = new HyperSpaceWebServer();
    /**
     * Staleness window for status pushes: once more than 3000 ms pass since the last report, the
     * scheduled task sends a single "offline" message to connected browsers.
     */
    private static final long WEB_PUSH_STALE_MS = 3000L;
    /**
     * Limits handed to HttpServerCodec: request line up to 64 KiB, headers up to 16 KiB, and
     * content decoded in chunks of up to 16 KiB before the aggregator joins them.
     */
    private static final int MAX_INITIAL_LINE_LENGTH = 65536;
    private static final int MAX_HEADER_SIZE = 16384;
    private static final int MAX_CHUNK_SIZE = 16384;
    /**
     * Upper bound for each wait in shutdown(), so closing the clients, each listening channel and
     * each event loop group blocks the caller for at most 250 ms per step.
     */
    private static final long SHUTDOWN_WAIT_MILLIS = 250L;

    /**
     * True only between a successful primary bind and shutdown(); it makes start() return early
     * while running, tells late bind callbacks to close their channel, and stops status pushes.
     */
    private final AtomicBoolean keepRunning = new AtomicBoolean(false);
    /**
     * Latch that limits the "offline" message to one send per stale period; each incoming report
     * and shutdown() reset it to false.
     */
    private final AtomicBoolean offlineBroadcast = new AtomicBoolean(false);
    /**
     * Channels that finished the WebSocket handshake; a DefaultChannelGroup drops members when
     * they close, and a broadcast writes to all members at once.
     */
    private final ChannelGroup webSocketClients = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    /**
     * Single scheduler on a virtual thread that runs the one-second task; shutdown() cancels only
     * the task, so a later start() schedules a new one on the same executor.
     */
    private final ScheduledExecutorService statusBroadcastExecutor = Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().factory());
    /**
     * Built by reflection once, while the singleton is constructed and before start(); maps each
     * command id, in sorted key order, to its overloads sorted by parameter count.
     */
    private final Map<String, List<CommandDescriptor>> commandRegistry = discoverCommands();

    /**
     * Time of the last status report in epoch milliseconds, written by the listener thread and
     * read by the scheduler; 0 means no report since start, which suppresses the offline message.
     */
    private volatile long lastWebSocketPushAt = 0L;
    private ScheduledFuture<?> statusBroadcastTask;
    private AsyncEventServer.SystemStatusListener webStatusListener;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private ServerBootstrap bootstrap;
    /**
     * Every listening channel, primary first; guarded by the instance monitor, so bind callbacks
     * and shutdown() never change it at the same time.
     */
    private final List<Channel> serverChannels = new ArrayList<>();
    /**
     * Progress of the single tunnel-address bind that the scheduled task attempts.
     */
    enum BindingState {
        notBound, attemptingToBind, bound
    }

    /**
     * Only notBound lets the task start a tunnel bind; attemptingToBind blocks further tries while
     * one is in flight, and a failed or discarded bind goes back to notBound so the next tick
     * retries.
     */
    private BindingState tunnelBindingState = BindingState.notBound;

    /**
     * -1 until start(); afterwards the port actually bound, which is reused for the ::1 and tunnel
     * binds, the config payload and the fallback public URL. shutdown() leaves it unchanged.
     */
    private int port = -1;
    /**
     * REST target port, -1 until start(); every proxied request goes to this port on 127.0.0.1.
     */
    private int restPort = -1;
    /**
     * Replaced in start() by the normalized path, which the dispatcher uses for prefix matching.
     */
    private String restBasePath = "/api";

    private HyperSpaceWebServer() {
    }

    public static HyperSpaceWebServer getInstance() {
        return INSTANCE;
    }

    private record CommandParamDescriptor(String name, String description, Class<?> type) {
        private Map<String, Object> toMetadataMap() {
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("name", name);
            metadata.put("description", description);
            return metadata;
        }
    }

    private record CommandDescriptor(
            String id,
            String description,
            String header,
            String category,
            Method method,
            List<CommandParamDescriptor> params,
            boolean varArgs
    ) {
        /**
         * For a varargs method the trailing array may be empty, so a (String, String...) method
         * needs at least 1 value; Math.max keeps the result at 0 for a lone varargs parameter.
         */
        private int minimumParameterCount() {
            return varArgs ? Math.max(0, params.size() - 1) : params.size();
        }

        private int declaredParameterCount() {
            return params.size();
        }

        /**
         * Worked cases: a (String, String...) descriptor accepts 1, 2 or more supplied values,
         * while a (String, int) descriptor accepts exactly 2.
         */
        private boolean matchesSuppliedArgumentCount(int suppliedArgumentCount) {
            return varArgs ? suppliedArgumentCount >= minimumParameterCount() : suppliedArgumentCount == params.size();
        }

        /**
         * Builds one entry of the /api/commands catalog; LinkedHashMap keeps the keys in this
         * order in the serialized JSON, and the reflected Method is not exposed.
         */
        private Map<String, Object> toMetadataMap() {
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("id", id);
            metadata.put("category", category);
            metadata.put("header", header);
            metadata.put("description", description);
            List<Map<String, Object>> parameterMetadata = new ArrayList<>();
            for (CommandParamDescriptor param : params) {
                parameterMetadata.add(param.toMetadataMap());
            }
            metadata.put("params", parameterMetadata);
            metadata.put("varArgs", varArgs);
            return metadata;
        }
    }

    /**
     * Starts the server once; while it runs, a second call returns at once. Synchronized with
     * shutdown() and the bind callbacks so serverChannels and keepRunning change as one step. Any
     * failure after the groups exist runs shutdown() and rethrows as IllegalStateException,
     * leaving the instance ready for another start().
     */
    public synchronized void start(int localRestPort, String localRestBasePath) {
        if (keepRunning.get()) {
            return;
        }
        restPort = localRestPort;
        restBasePath = normalizeBasePath(localRestBasePath);
        // The fallback passed for "webPort" is the REST port plus 2, so a REST port of 8080 gives
        // 8082.
        port = AgentConfiguration.getIntegerConfigurationValue("webPort", localRestPort + 2);
        // The fallback bind address is IPv4 loopback, which also triggers the extra ::1 bind
        // below.
        String webBindAddress = AgentConfiguration.getConfigurationValue("webBindAddress", "127.0.0.1");
        // One boss thread accepts connections; a worker count of 0 lets Netty pick its default
        // thread count. Both groups run their event loops on virtual threads.
        bossGroup = new MultiThreadIoEventLoopGroup(1, Thread.ofVirtual().factory(), NioIoHandler.newFactory());
        workerGroup = new MultiThreadIoEventLoopGroup(0, Thread.ofVirtual().factory(), NioIoHandler.newFactory());
        try {
            this.bootstrap = new ServerBootstrap();
            // Backlog of 128 pending accepts and TCP keep-alive on each accepted connection.
            bootstrap
                    .group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel channel) {
                            ChannelPipeline pipeline = channel.pipeline();
                            // Order matters: the codec turns bytes into HTTP parts, the aggregator
                            // joins them into one FullHttpRequest of at most 10 MiB, the WebSocket
                            // handler takes over connections that upgrade on WEB_SOCKET_PATH and
                            // then passes on frames, and the dispatcher at the end sees both full
                            // requests and frames.
                            pipeline.addLast(new HttpServerCodec(MAX_INITIAL_LINE_LENGTH, MAX_HEADER_SIZE, MAX_CHUNK_SIZE));
                            pipeline.addLast(new HttpObjectAggregator(10 * 1024 * 1024));
                            pipeline.addLast(new ChunkedWriteHandler());
                            // No subprotocols are offered, and the final true allows WebSocket
                            // extensions.
                            pipeline.addLast(new WebSocketServerProtocolHandler(WEB_SOCKET_PATH, null, true));
                            pipeline.addLast(new HyperSpaceWebHandler());
                        }
                    });
            // sync() blocks until the primary bind finishes and throws if it fails, which lands in
            // the catch blocks below.
            ChannelFuture future = bootstrap.bind(webBindAddress, port).sync();
            Channel primaryChannel = future.channel();
            serverChannels.add(primaryChannel);
            InetSocketAddress localAddress = (InetSocketAddress) primaryChannel.localAddress();
            // Reads the port back from the bound socket so a configured port of 0 yields the real
            // ephemeral port for the later binds and URLs.
            port = localAddress.getPort();
            // Must be set before the extra bind below, because its asynchronous callback closes
            // the new channel while keepRunning is still false.
            keepRunning.set(true);
            // Only an IPv4 loopback primary also gets ::1 on the same port, so browsers that
            // resolve localhost to IPv6 reach the server; that bind is asynchronous and its
            // failure is only logged.
            if ("127.0.0.1".equals(webBindAddress) || "localhost".equalsIgnoreCase(webBindAddress)) {
                bindServerToAdditionalAddress("::1", port);
            }
            startStatusBroadcast();
            startStatusListener();
            LOG.log(Level.INFO, "HyperSpace web interface running on http://{0}:{1}; REST proxy target http://127.0.0.1:{2}{3}",
                    new Object[]{webBindAddress, port, restPort, restBasePath});
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, which was cleared when InterruptedException was thrown,
            // before cleaning up.
            Thread.currentThread().interrupt();
            // shutdown() still proceeds here even though keepRunning may be false, because the
            // event loop groups are already non-null.
            shutdown();
            throw new IllegalStateException("Interrupted while starting HyperSpace web server", ex);
        } catch (Exception ex) {
            shutdown();
            throw new IllegalStateException("Failed to start HyperSpace web server", ex);
        }
    }

    /**
     * Registers processSystemStatusReport with the AsyncEventServer. Any exception, including one
     * from SentinelAgent.getInstance(), is logged and start() continues. Browsers then get only
     * the snapshot sent after handshake, and lastWebSocketPushAt stays 0, so no offline message is
     * sent.
     */
    private void startStatusListener() {
        try {
            SentinelAgent.getInstance();
            // Kept in a field so shutdown() can remove the same listener instance it registered.
            webStatusListener = this::processSystemStatusReport;
            AsyncEventServer.getInstance().addSystemStatusListener(webStatusListener);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "HyperSpace web interface started without status listener support", ex);
        }
    }

    /**
     * Returns -1 before the first start(), and the last bound port after shutdown(), because
     * shutdown() does not reset it.
     */
    public int getPort() {
        return port;
    }

    /**
     * Tears down in this order: flags, listener, WebSocket clients, listening channels, event loop
     * groups, then the scheduled task. The early return fires only when nothing runs and both
     * groups are gone, so it also cleans up after a start() that failed halfway. Each wait is
     * capped by SHUTDOWN_WAIT_MILLIS.
     */
    public synchronized void shutdown() {
        if (!keepRunning.get() && bossGroup == null && workerGroup == null) {
            return;
        }
        // Flags drop first so bind callbacks and the scheduled task that run during teardown see
        // the server as stopped; clearing bootstrap keeps the task from starting a tunnel bind.
        keepRunning.set(false);
        offlineBroadcast.set(false);
        lastWebSocketPushAt = 0;
        bootstrap = null;
        if (webStatusListener != null) {
            AsyncEventServer.getInstance().removeSystemStatusListener(webStatusListener);
            webStatusListener = null;
        }
        try {
            // Errors while closing clients are swallowed so the listening channels and groups are
            // still released.
            webSocketClients.close().awaitUninterruptibly(SHUTDOWN_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
        // Closes a copy and then clears the list, so the next start() begins with no stale
        // channels.
        for (Channel ch : new ArrayList<>(serverChannels)) {
            ch.close().awaitUninterruptibly(SHUTDOWN_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        }
        serverChannels.clear();
        if (bossGroup != null) {
            // Quiet period 0 and timeout 250 ms; the caller then waits at most another 250 ms for
            // termination.
            bossGroup.shutdownGracefully(0, SHUTDOWN_WAIT_MILLIS, TimeUnit.MILLISECONDS).awaitUninterruptibly(SHUTDOWN_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            bossGroup = null;
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully(0, SHUTDOWN_WAIT_MILLIS, TimeUnit.MILLISECONDS).awaitUninterruptibly(SHUTDOWN_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            workerGroup = null;
        }
        if (statusBroadcastTask != null) {
            // cancel(false) lets a tick that is already running finish; that tick sees keepRunning
            // false and returns.
            statusBroadcastTask.cancel(false);
            statusBroadcastTask = null;
        }
    }

    /**
     * Binds the listening bootstrap to the tunnel's IPv4 address on the web port. A null address,
     * or one not yet present on a local interface, returns without touching tunnelBindingState, so
     * the scheduled task tries again on its next tick. The bind is asynchronous and completes in
     * the listener below.
     */
    private void bindServerToTunnelAddress(IPAddress ipAddress, int portNumber){
        if (ipAddress == null) {
            LOG.log(Level.FINER, "Tunnel address is not available yet; web bind deferred");
            return;
        }
        InetAddress inetAddress = ipAddress.toInetAddress();
        if (!isAssignedToLocalInterface(inetAddress)) {
            LOG.log(Level.FINER, "Tunnel address {0} is not assigned to a local interface yet; web bind deferred", inetAddress);
            return;
        }
        LOG.log(Level.INFO, "Attempting to bind tunnel address {0}:{1}", new Object[]{inetAddress, portNumber});
        // Set before bind() so ticks that fire while the bind is pending skip this method.
        tunnelBindingState = BindingState.attemptingToBind;
        bootstrap.bind(inetAddress, portNumber).addListener(future -> {
            if (future.isSuccess()) {
                Channel channel = ((ChannelFuture) future).channel();
                // The callback runs on an event loop thread; taking the monitor orders it with
                // shutdown(), so a channel bound after shutdown() began is closed instead of
                // joining a list that has already been cleared.
                synchronized (HyperSpaceWebServer.this) {
                    if (keepRunning.get()) {
                        serverChannels.add(channel);
                        tunnelBindingState = BindingState.bound;
                        LOG.log(Level.INFO, "HyperSpace web interface also bound to {0}:{1}", new Object[]{inetAddress, portNumber});
                    }else{
                        LOG.log(Level.WARNING, "Ignored attempt to bind to {0}:{1}: started was false", new Object[]{inetAddress, portNumber});
                        tunnelBindingState = BindingState.notBound;
                        channel.close();
                    }
                }
            } else {
                LOG.log(Level.WARNING, "HyperSpace web interface could not bind to {0}:{1}: {2}",
                        new Object[]{inetAddress, portNumber, future.cause() == null ? "unavailable" : future.cause().getMessage()});
                tunnelBindingState = BindingState.notBound;
            }
        });
    }

    /**
     * One-shot asynchronous bind to an extra host name on the same bootstrap, with the same
     * keepRunning check as the tunnel bind but no retry and no state.
     */
    private void bindServerToAdditionalAddress(String hostName, int portNumber) {
        bootstrap.bind(hostName, portNumber).addListener(future -> {
            if (future.isSuccess()) {
                Channel channel = ((ChannelFuture) future).channel();
                synchronized (HyperSpaceWebServer.this) {
                    if (keepRunning.get()) {
                        serverChannels.add(channel);
                        LOG.log(Level.INFO, "HyperSpace web interface also bound to {0}:{1}", new Object[]{hostName, portNumber});
                    } else {
                        LOG.log(Level.WARNING, "Ignored attempt to bind to {0}:{1}: started was false", new Object[]{hostName, portNumber});
                        channel.close();
                    }
                }
            } else {
                LOG.log(Level.WARNING, "HyperSpace web interface could not bind to {0}:{1}: {2}",
                        new Object[]{hostName, portNumber, future.cause() == null ? "unavailable" : future.cause().getMessage()});
            }
        });
    }

    /**
     * Scans every address of every network interface for an exact InetAddress match. If the
     * interfaces cannot be read, returns true so the bind is attempted and its own failure
     * handling decides.
     */
    private boolean isAssignedToLocalInterface(InetAddress inetAddress) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    if (addresses.nextElement().equals(inetAddress)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            LOG.log(Level.FINER, "Unable to inspect local network interfaces before web tunnel bind", ex);
            return true;
        }
    }

    /**
     * Status listener callback. It refreshes the timestamp and clears the offline latch even when
     * no browser is connected, so staleness is measured from the last report received, not the
     * last message sent. Browsers get {"type":"systemStatusReport","report":...} built from the
     * report's toJSON().
     */
    private void processSystemStatusReport(SystemStatusReport systemStatusReport) {
        if (!keepRunning.get()) {
            return;
        }
        offlineBroadcast.set(false);
        lastWebSocketPushAt = System.currentTimeMillis();
        if (webSocketClients.isEmpty()) {
            return;
        }
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("type", "systemStatusReport");
        envelope.put("report", systemStatusReport.toJSON());
        broadcastWebSocketMessage(toBrowserJSONString(envelope));
    }

    /**
     * Schedules a task every second, first run at once, with two duties: start the tunnel bind
     * when running, logged in, tunnel ready and tunnelBindingState is notBound; and, while clients
     * are connected, send one offline message once reports stop.
     */
    private void startStatusBroadcast() {
        statusBroadcastTask = statusBroadcastExecutor.scheduleWithFixedDelay(() -> {
            if (keepRunning.get() && bootstrap != null && HyperSpace.getInstance().isLoggedIn()){
                if(BindingState.notBound.equals(tunnelBindingState) && TunnelManager.getInstance().isReady()){
                    bindServerToTunnelAddress(TunnelManager.getInstance().getIPv4Address(), port);
                }
            }
            if (!keepRunning.get() || webSocketClients.isEmpty()) {
                return;
            }
            long lastPush = lastWebSocketPushAt;
            // Worked case: with the last report at t=10,000 ms, a tick at t=13,001 finds 3,001 >
            // 3,000 and sends "offline"; getAndSet(true) makes later ticks skip until the next
            // report resets the latch. A lastPush of 0 means no report yet, so nothing is sent.
            if (lastPush > 0 && System.currentTimeMillis() - lastPush > WEB_PUSH_STALE_MS
                    && !offlineBroadcast.getAndSet(true)) {
                JSONObject offline = new JSONObject();
                offline.put("type", "offline");
                broadcastWebSocketMessage(toBrowserJSONString(offline));
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Blank payloads are skipped; otherwise one frame is written to every channel in the group.
     */
    private void broadcastWebSocketMessage(String payload) {
        if (payload.isBlank()) {
            return;
        }
        webSocketClients.writeAndFlush(new TextWebSocketFrame(payload));
    }

    /**
     * Builds the snapshot for a client that just connected by running the "getSystemStatusReport"
     * command through the same reflective path as /api/command. Only a Map result with a non-null
     * "report" value yields an envelope; any other result or any exception gives null, and the
     * caller then sends nothing.
     */
    private String fetchSystemStatusEnvelopePayload() {
        try {
            Map<String, Object> response = executeCommandLocally("getSystemStatusReport", Map.of(), new JSONObject());
            Object result = response.get("result");
            if (!(result instanceof Map<?, ?> resultMap)) {
                return null;
            }
            Object report = resultMap.get("report");
            if (report == null) {
                return null;
            }
            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("type", "systemStatusReport");
            envelope.put("report", report);
            return toBrowserJSONString(envelope);
        } catch (Exception ex) {
            LOG.log(Level.FINER, "Failed to fetch system status for web socket broadcast", ex);
            return null;
        }
    }

    /**
     * Payload for /web-api/config: agent identity and role flags, OS name, the WebSocket path, the
     * normalized REST base path, the bound web port, and the core-address settings the page needs
     * when it loads.
     */
    private JSONObject getWebConfig() {
        JSONObject result = new JSONObject();
        result.put("agentName", AgentConfiguration.getAgentName());
        result.put("applicationType", AgentConfiguration.getApplicationTypeAsString());
        result.put("federationAgent", AgentConfiguration.FEDERATION_AGENT);
        result.put("connectionAgent", AgentConfiguration.CONNECTION_AGENT);
        result.put("proxyAgent", AgentConfiguration.PROXY_AGENT);
        result.put("serviceAgent", AgentConfiguration.SERVICE_AGENT);
        result.put("osName", System.getProperty("os.name", "unknown"));
        result.put("webSocketPath", WEB_SOCKET_PATH);
        result.put("restBasePath", restBasePath);
        result.put("webPort", port);
        result.put("applicationVersion", AgentConfiguration.getApplicationVersion());
        result.put("developmentMode", AgentConfiguration.isDevelopmentMode());
        result.put("coreAddress", HyperSpace.getInstance().getCoreAddress().text());
        result.put("coreAddressConfigured", HyperSpace.getInstance().isCoreAddressConfigured());
        return result;
    }

    /**
     * POST /web-api/core-address/save. A missing or unparsable body yields an empty object, so
     * coreAddress becomes "" and still reaches configureCoreNetwork. Only the validation() part of
     * the result is returned, wrapped as {"result":...}, with status 200 whenever the call
     * returns.
     */
    private FullHttpResponse handleCoreAddressSaveRequest(FullHttpRequest request) {
        JSONObject body = parseRequestBodyAsJson(request);
        String coreAddress = body.optString("coreAddress", "").trim();
        CoreNetworkConfigurationResponse configuration = HyperSpace.getInstance().configureCoreNetwork(coreAddress);
        Object result = configuration.validation();
        String payload = toBrowserJSONString(Map.of("result", result));
        return jsonResponse(HttpResponseStatus.OK, payload);
    }

    /**
     * Same input handling as the save endpoint, but returns the whole configuration response
     * object; toBrowserJSONString turns it into JSON through its toJSON() method or, for a record,
     * its components.
     */
    private FullHttpResponse handleBootstrapCoreNetworkRequest(FullHttpRequest request) {
        JSONObject body = parseRequestBodyAsJson(request);
        String coreAddress = body.optString("coreAddress", "").trim();
        Object result = HyperSpace.getInstance().configureCoreNetwork(coreAddress);
        String payload = toBrowserJSONString(Map.of("result", result));
        return jsonResponse(HttpResponseStatus.OK, payload);
    }

    private boolean handleEmailValidationRequest(FullHttpRequest request) {
        JSONObject body = parseRequestBodyAsJson(request);
        String emailAddress = body.optString("emailAddress", "").trim();
        if (emailAddress.isBlank()) {
            return false;
        }
        String callbackUrl = resolvePublicBaseUrl(request) + "/activate/email";
        return HyperSpace.getInstance().sendEmailValidationRequestForWeb(emailAddress, callbackUrl);
    }

    /**
     * Handles the link from the validation email. It returns 400 when sessionID is missing, is not
     * a version-4 UUID, or resolves to no signed address, and 409 when initialize() returns false.
     * Success gives 200 with the success page, and anything thrown gives 500 with the exception
     * message. Every error page counts down and then returns to "/".
     */
    private FullHttpResponse handleEmailActivation(FullHttpRequest request) {
        QueryStringDecoder decoder = new QueryStringDecoder(request.uri(), StandardCharsets.UTF_8);
        List<String> sessionIDs = decoder.parameters().get("sessionID");
        if (sessionIDs == null || sessionIDs.isEmpty()) {
            return htmlResponse(HttpResponseStatus.BAD_REQUEST, renderValidationPage(
                    "Validation Error", "Missing Validation Session", "The email validation link was missing the validation session.",
                            loadResourceText("/io/miviVia/gui/icons/merlinBarfing.svg"), "/"));
        }
        // When sessionID is repeated, only the first value is checked.
        String sessionID = sessionIDs.getFirst();
        // The format check runs before any lookup, so malformed ids never reach HyperSpace.
        if (!isVersionFourUUID(sessionID)) {
            return htmlResponse(HttpResponseStatus.BAD_REQUEST, renderValidationPage(
                    "Validation Error", "Invalid Validation Session", "The email validation session was not recognized.",
                    loadResourceText("/io/miviVia/gui/icons/merlinBarfing.svg"), "/"));
        }
        try {
            SignedEmailAddress signedEmailAddress = HyperSpace.getInstance().getSignedEmailAddress(sessionID);
            if (signedEmailAddress == null) {
                return htmlResponse(HttpResponseStatus.BAD_REQUEST, renderValidationPage(
                        "Validation Error", "Invalid Email Address", "The validation session could not be verified.",
                        loadResourceText("/io/miviVia/gui/icons/merlinBarfing.svg"), "/"));
            }
            // The signed address is handed over as compact JSON text with indent 0.
            boolean initialized = HyperSpace.getInstance().initialize(signedEmailAddress.toJSON().toString(0));
            if (!initialized) {
                return htmlResponse(HttpResponseStatus.CONFLICT, renderValidationPage(
                        "Validation Error", "Initialization Failed",
                        "The agent did not accept the validated email payload. It may already be initialized.",
                        loadResourceText("/io/miviVia/gui/icons/merlinBarfing.svg"), "/"));
            }
            return htmlResponse(HttpResponseStatus.OK, renderValidationSuccessPage());
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to complete email validation", ex);
            return htmlResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR, renderValidationPage(
                    "Validation Error", "Validation Error", ex.getMessage() == null
                            ? "An unexpected error occurred while validating the email address."
                            : ex.getMessage(), loadResourceText("/io/miviVia/gui/icons/merlinBarfing.svg"), "/"));
        }
    }

    /**
     * Null and blank fail before parsing. Malformed text makes UUID.fromString throw
     * IllegalArgumentException, which gives false. A well-formed UUID of another version, such as
     * version 1, parses but fails the version check.
     */
    private static boolean isVersionFourUUID(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            return UUID.fromString(value).version() == 4;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private String resolvePublicBaseUrl(FullHttpRequest request) {
        String proto = firstHeader(request, "X-Forwarded-Proto", "http");
        String forwardedHost = request.headers().get("X-Forwarded-Host");
        String host = forwardedHost == null || forwardedHost.isBlank()
                ? firstHeader(request, HttpHeaderNames.HOST.toString(), "localhost:" + port)
                : forwardedHost;
        return proto + "://" + host;
    }

    /**
     * Blank header values count as missing, so an empty header still yields the fallback.
     */
    private String firstHeader(FullHttpRequest request, String headerName, String fallback) {
        String value = request.headers().get(headerName);
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Never returns null: an unreadable, blank or unparsable body gives an empty object, so
     * callers read missing fields through their opt defaults. Reading via toString() does not move
     * the buffer's reader index.
     */
    private JSONObject parseRequestBodyAsJson(FullHttpRequest request) {
        if (!request.content().isReadable()) {
            return new JSONObject();
        }
        String content = request.content().toString(StandardCharsets.UTF_8);
        if (content.isBlank()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(content);
        } catch (Exception ex) {
            return new JSONObject();
        }
    }

    /**
     * Renders an error or status page. Title, headline and detail are HTML-escaped; the
     * illustration is inserted as raw SVG markup. Because the template goes through formatted(),
     * every literal percent sign in the CSS is written as %%, and any new one must be doubled too.
     */
    private static String renderValidationPage(String title, String headline, String detail, String illustrationSvg,
                                               String redirectUrl) {
        String safeIllustration = illustrationSvg == null ? "" : illustrationSvg;
        // A blank detail leaves out the paragraph entirely.
        String detailHtml = detail == null || detail.isBlank() ? "" : "<p>" + escapeHtml(detail) + "</p>";
        // With a redirect URL, a five-second countdown updates the span each second and then calls
        // location.replace, which swaps the current history entry so the back button skips this
        // page.
        String redirectScript = redirectUrl == null || redirectUrl.isBlank() ? "" :
                ("  <p class=\"countdown\">Continuing in <span id=\"cd\">5</span>s\u2026</p>\n"
                        + "  <script>\n"
                        + "    var s = 5;\n"
                        + "    var el = document.getElementById('cd');\n"
                        + "    var iv = setInterval(function() {\n"
                        + "      s--;\n"
                        + "      if (el) el.textContent = s;\n"
                        + "      if (s <= 0) { clearInterval(iv); location.replace('%s'); }\n"
                        + "    }, 1000);\n"
                        + "  </script>\n").formatted(redirectUrl);
        // The five %s slots are filled in order: escaped title, illustration, escaped headline,
        // detail paragraph, countdown script.
        return """
                <!doctype html>
                <html lang="en">
                <head>
                  <meta charset="utf-8" />
                  <meta name="viewport" content="width=device-width, initial-scale=1" />
                  <title>%s</title>
                  <style>
                    :root {
                      --bg: #f4f7ff;
                      --card: #ffffff;
                      --text: #1f2937;
                      --muted: #64748b;
                      --border: #d8d8d8;
                      --accent: #466ff4;
                    }
                    * { box-sizing: border-box; }
                    body {
                      margin: 0;
                      font-family: Arial, sans-serif;
                      background: radial-gradient(circle at top, #ffffff 0%%, #eef3ff 45%%, #f4f7ff 100%%);
                      color: var(--text);
                    }
                    .wrap {
                      min-height: 100vh;
                      display: grid;
                      place-items: center;
                      padding: 24px;
                    }
                    .card {
                      width: min(720px, 100%%);
                      background: var(--card);
                      border: 3px solid var(--border);
                      border-radius: 24px;
                      padding: 32px;
                      box-shadow: 0 22px 60px rgba(70, 111, 244, 0.12);
                    }
                    .brand {
                      display: flex;
                      align-items: center;
                      gap: 14px;
                      justify-content: center;
                      margin-bottom: 28px;
                    }
                    .brand h1 {
                      margin: 0;
                      font-size: 18px;
                      letter-spacing: 0.08em;
                      text-transform: uppercase;
                      color: var(--accent);
                    }
                    .hero {
                      display: grid;
                      justify-items: center;
                      gap: 16px;
                      text-align: center;
                    }
                    .hero svg {
                      width: 132px;
                      height: 132px;
                    }
                    .hero h2 {
                      margin: 0;
                      font-size: 30px;
                    }
                    .hero p {
                      margin: 0;
                      max-width: 52ch;
                      color: var(--muted);
                      font-size: 16px;
                      line-height: 1.5;
                    }
                    .countdown {
                      margin-top: 8px;
                      font-size: 13px;
                      color: var(--muted);
                    }
                  </style>
                </head>
                <body>
                  <div class="wrap">
                    <div class="card">
                      <div class="brand"><h1>HyperSpace Validation</h1></div>
                      <div class="hero">
                        <div>%s</div>
                        <h2>%s</h2>
                        %s
                        %s
                      </div>
                    </div>
                  </div>
                </body>
                </html>
                """.formatted(escapeHtml(title), safeIllustration, escapeHtml(headline), detailHtml, redirectScript);
    }

    /**
     * Success page shown after validation. The animation JSON is inlined into a script, and
     * replacing "</" with "<\/" keeps a "</script>" inside the data from ending the script element
     * early while the JavaScript value stays the same. If the JSON resource is missing, no script
     * is emitted and the static page still renders; when the animation completes, the page calls
     * window.close().
     */
    private static String renderValidationSuccessPage() {
        String appIcon = loadResourceText("/io/miviVia/gui/icons/FederationAgent.svg");
        String lottieJson = loadResourceText("/io/miviVia/gui/lottie/success.json")
                .replace("</", "<\\/");
        String lottieScript = lottieJson.isBlank() ? "" : """
                  <script src="/vendor/lottie.min.js"></script>
                  <script>
                    const animationData = %s;
                    const anim = lottie.loadAnimation({
                      container: document.getElementById('lottie-success'),
                      renderer: 'svg',
                      loop: false,
                      autoplay: true,
                      animationData
                    });
                    if (anim) {
                      anim.addEventListener('complete', () => { window.close(); });
                    }
                  </script>
                """.formatted(lottieJson);
        // Five slots: product name in the title, the raw app icon SVG, product name twice in the
        // body, then the animation script.
        return """
                <!doctype html>
                <html lang="en">
                <head>
                  <meta charset="utf-8" />
                  <meta name="viewport" content="width=device-width, initial-scale=1" />
                  <title>%s Email Validation</title>
                  <style>
                    :root {
                      --bg: #ffffff;
                      --card: #ffffff;
                      --text: #1f2937;
                      --muted: #6b7280;
                    }
                    * { box-sizing: border-box; }
                    body {
                      margin: 0;
                      font-family: "Segoe UI", Tahoma, Arial, sans-serif;
                      background: var(--bg);
                      color: var(--text);
                    }
                    .wrap {
                      min-height: 100vh;
                      display: flex;
                      align-items: center;
                      justify-content: center;
                      padding: 32px;
                    }
                    .card {
                      width: min(720px, 92vw);
                      background: var(--card);
                      border: 1px solid #e5e7eb;
                      border-radius: 20px;
                      padding: 32px;
                      box-shadow: 0 20px 60px rgba(17,24,39,0.08);
                    }
                    .brand {
                      display: flex;
                      flex-direction: column;
                      align-items: center;
                      gap: 8px;
                      margin-bottom: 24px;
                      text-align: center;
                    }
                    .brand .title {
                      font-size: 18px;
                      letter-spacing: 0.08em;
                      color: var(--muted);
                    }
                    .brand svg {
                      width: 56px;
                      height: 56px;
                    }
                    .hero {
                      display: grid;
                      gap: 16px;
                      justify-items: center;
                      text-align: center;
                    }
                    .hero h1 {
                      margin: 0;
                      font-size: 28px;
                    }
                    .hero p {
                      margin: 0;
                      font-size: 16px;
                      color: var(--muted);
                    }
                    .lottie {
                      width: 160px;
                      height: 160px;
                    }
                    .footer {
                      margin-top: 28px;
                      font-size: 13px;
                      color: var(--muted);
                      text-align: center;
                    }
                  </style>
                </head>
                <body>
                  <div class="wrap">
                    <div class="card">
                      <div class="brand">%s<div class="title">%s Validation</div></div>
                      <div class="hero">
                        <div class="lottie" id="lottie-success"></div>
                        <h1>Validation Complete</h1>
                        <p>You're all set. Close this browser tab and finish setting up %s.</p>
                      </div>
                      <div class="footer">You can safely close this page.</div>
                    </div>
                  </div>
                  %s
                </body>
                </html>
                """.formatted("HyperSpace™", appIcon, "HyperSpace™", "HyperSpace™", lottieScript);
    }

    /**
     * "&" is replaced first so the entities added afterwards are not escaped again; for example
     * "<a & b>" becomes "&lt;a &amp; b&gt;". Null gives "".
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * A missing resource or a read error gives "", so callers render without that icon or
     * animation instead of failing.
     */
    private static String loadResourceText(String resourcePath) {
        try (InputStream stream = HyperSpaceWebServer.class.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                return "";
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return "";
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Examples: " api/ " becomes "/api", "/rest" stays "/rest", "/" stays "/" thanks to the length
     * check, and null or blank gives the default "/api".
     */
    private String normalizeBasePath(String value) {
        if (value == null || value.isBlank()) {
            return "/api";
        }
        String trimmed = value.trim();
        String withSlash = trimmed.startsWith("/") ? trimmed : "/" + trimmed;
        if (withSlash.endsWith("/") && withSlash.length() > 1) {
            return withSlash.substring(0, withSlash.length() - 1);
        }
        return withSlash;
    }

    private Map<String, List<CommandDescriptor>> discoverCommands() {
        Map<String, List<CommandDescriptor>> commands = new TreeMap<>();
        for (Method method : HyperSpace.class.getMethods()) {
            Command command = method.getAnnotation(Command.class);
            if (command == null) {
                continue;
            }
            List<CommandParamDescriptor> params = new ArrayList<>();
            Annotation[][] parameterAnnotations = method.getParameterAnnotations();
            Class<?>[] parameterTypes = method.getParameterTypes();
            for (int i = 0; i < parameterTypes.length; i++) {
                Param paramAnnotation = null;
                for (Annotation annotation : parameterAnnotations[i]) {
                    if (annotation instanceof Param param) {
                        paramAnnotation = param;
                        break;
                    }
                }
                // A parameter without a usable @Param name is called "p1", "p2" and so on, the
                // same keys that parameterValues tries as positional fallbacks.
                String paramName = paramAnnotation != null && !paramAnnotation.name().isBlank()
                        ? paramAnnotation.name() : "p" + (i + 1);
                String paramDescription = paramAnnotation == null ? "" : paramAnnotation.description();
                params.add(new CommandParamDescriptor(paramName, paramDescription, parameterTypes[i]));
            }
            // Null annotation values become "", so the catalog and the blank checks in
            // selectPreferredDescriptor never see null.
            CommandDescriptor descriptor = new CommandDescriptor(
                    resolveCommandId(method, command),
                    command.description() == null ? "" : command.description(),
                    command.header() == null ? "" : command.header(),
                    command.category() == null ? "" : command.category(),
                    method,
                    params,
                    method.isVarArgs()
            );
            // Overloads that resolve to the same id share one list.
            commands.computeIfAbsent(descriptor.id(), ignored -> new ArrayList<>()).add(descriptor);
        }
        commands.values().forEach(descriptors -> descriptors.sort(
                Comparator.comparingInt(CommandDescriptor::minimumParameterCount)
                        .thenComparingInt(CommandDescriptor::declaredParameterCount)));
        return commands;
    }

    /**
     * The abbreviation takes priority over the name, and the Java method name is the last resort,
     * so a command that has an abbreviation is reachable only under that abbreviation.
     */
    private String resolveCommandId(Method method, Command command) {
        if (command.abbreviation() != null && !command.abbreviation().isBlank()) {
            return command.abbreviation();
        }
        if (command.name() != null && !command.name().isBlank()) {
            return command.name();
        }
        return method.getName();
    }

    /**
     * Picks one overload to describe in the catalog: the most declared parameters first, then one
     * with a description, then one with a header. Lists in the registry always hold at least one
     * descriptor, so orElseThrow does not fire.
     */
    private CommandDescriptor selectPreferredDescriptor(List<CommandDescriptor> descriptors) {
        return descriptors.stream()
                .max(Comparator.comparingInt(CommandDescriptor::declaredParameterCount)
                        .thenComparing(descriptor -> descriptor.description().isBlank() ? 0 : 1)
                        .thenComparing(descriptor -> descriptor.header().isBlank() ? 0 : 1))
                .orElseThrow();
    }

    /**
     * Answers /api/commands with one entry per command id, in the registry's sorted id order.
     */
    private FullHttpResponse handleCommandCatalogRequest() {
        List<Map<String, Object>> commands = new ArrayList<>();
        for (List<CommandDescriptor> descriptors : commandRegistry.values()) {
            commands.add(selectPreferredDescriptor(descriptors).toMetadataMap());
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("commands", commands);
        return jsonResponse(HttpResponseStatus.OK, toBrowserJSONString(payload));
    }

    /**
     * Runs the command named by the rest of the path, URL-decoded, so "/api/command/get%20x" runs
     * "get x". IllegalArgumentException, which covers NumberFormatException from argument parsing
     * and the count mismatch, gives 400, and an unknown id gives 404. An exception thrown by the
     * command itself is unwrapped and gives 500 with its message, as does anything else.
     */
    private FullHttpResponse handleCommandExecutionRequest(FullHttpRequest request, QueryStringDecoder decoder) {
        String path = decoder.path();
        if (!path.startsWith(COMMAND_PATH_PREFIX)) {
            return jsonResponse(HttpResponseStatus.NOT_FOUND, new JSONObject().put("message", "Unknown command path").toString(0));
        }
        String rawCommandId = path.substring(COMMAND_PATH_PREFIX.length());
        // URLDecoder also turns "+" into a space.
        String commandId = URLDecoder.decode(rawCommandId, StandardCharsets.UTF_8);
        if (commandId.isBlank()) {
            return jsonResponse(HttpResponseStatus.BAD_REQUEST, new JSONObject().put("message", "Missing command identifier").toString(0));
        }
        try {
            Map<String, Object> response = executeCommandLocally(commandId, decoder.parameters(), parseRequestBodyAsJson(request));
            return jsonResponse(HttpResponseStatus.OK, toBrowserJSONString(response));
        } catch (IllegalArgumentException ex) {
            JSONObject error = new JSONObject();
            error.put("message", ex.getMessage() == null ? "Invalid command parameters" : ex.getMessage());
            return jsonResponse(HttpResponseStatus.BAD_REQUEST, error.toString(0));
        } catch (NoSuchMethodException ex) {
            JSONObject error = new JSONObject();
            error.put("message", "Unknown command: " + commandId);
            return jsonResponse(HttpResponseStatus.NOT_FOUND, error.toString(0));
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause() == null ? ex : ex.getCause();
            LOG.log(Level.WARNING, "Failed to execute local web command " + commandId, cause);
            JSONObject error = new JSONObject();
            error.put("message", cause.getMessage() == null ? "Command execution failed" : cause.getMessage());
            return jsonResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR, error.toString(0));
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to execute local web command " + commandId, ex);
            JSONObject error = new JSONObject();
            error.put("message", ex.getMessage() == null ? "Command execution failed" : ex.getMessage());
            return jsonResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR, error.toString(0));
        }
    }

    /**
     * Counts every query value plus every top-level body key as supplied arguments, picks the
     * overload, converts the arguments and invokes the method on the HyperSpace singleton. For
     * example, "?p1=a&p1=b" with body {"x":1} counts 3. A void method answers {"result":true};
     * otherwise the return value goes under "result" as it is.
     */
    private Map<String, Object> executeCommandLocally(String commandId, Map<String, List<String>> queryParameters, JSONObject requestBody)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        List<CommandDescriptor> descriptors = commandRegistry.get(commandId);
        if (descriptors == null || descriptors.isEmpty()) {
            throw new NoSuchMethodException(commandId);
        }
        CommandDescriptor descriptor = resolveCommandDescriptor(descriptors, countSuppliedArguments(queryParameters) + requestBody.length());
        Object[] invocationArguments = buildInvocationArguments(descriptor, queryParameters, requestBody);
        Object invocationResult = descriptor.method().invoke(HyperSpace.getInstance(), invocationArguments);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("result", descriptor.method().getReturnType() == void.class ? Boolean.TRUE : invocationResult);
        return response;
    }

    /**
     * Returns the first descriptor, in the registry's sorted order, that accepts the count.
     * Otherwise the message lists the accepted counts, for example "Expected 1, 2+ parameter(s)."
     * for overloads (a) and (a, b, c...).
     */
    private CommandDescriptor resolveCommandDescriptor(List<CommandDescriptor> descriptors, int suppliedArgumentCount) {
        for (CommandDescriptor descriptor : descriptors) {
            if (descriptor.matchesSuppliedArgumentCount(suppliedArgumentCount)) {
                return descriptor;
            }
        }
        String expected = descriptors.stream()
                .map(descriptor -> descriptor.varArgs()
                        ? descriptor.minimumParameterCount() + "+"
                        : String.valueOf(descriptor.declaredParameterCount()))
                .distinct()
                .reduce((left, right) -> left + ", " + right)
                .orElse("0");
        throw new IllegalArgumentException("Incorrect parameter count. Expected " + expected + " parameter(s).");
    }

    /**
     * Repeated keys count once per value, so "?p1=a&p1=b" counts 2; null lists are skipped.
     */
    private int countSuppliedArguments(Map<String, List<String>> parameters) {
        int count = 0;
        for (List<String> parameterValues : parameters.values()) {
            if (parameterValues != null) {
                count += parameterValues.size();
            }
        }
        return count;
    }

    /**
     * Fills each fixed parameter from the query by name, then by "p" plus position, then from a
     * top-level body field of that name when the query value is blank. Body values pass through
     * String.valueOf, so a nested value arrives as its text form. The varargs array takes every
     * query value for its name or position and never reads the body: run(String target, int...
     * ports) with "?target=x&p2=1&p2=2" gets "x" and {1, 2}.
     */
    private Object[] buildInvocationArguments(CommandDescriptor descriptor, Map<String, List<String>> queryParameters, JSONObject requestBody) {
        Object[] invocationArguments = new Object[descriptor.declaredParameterCount()];
        int fixedArgumentCount = descriptor.varArgs() ? descriptor.declaredParameterCount() - 1 : descriptor.declaredParameterCount();
        for (int i = 0; i < fixedArgumentCount; i++) {
            CommandParamDescriptor param = descriptor.params().get(i);
            String rawValue = firstParameterValue(queryParameters, param.name(), i + 1);
            if ((rawValue == null || rawValue.isBlank()) && requestBody.has(param.name())) {
                rawValue = String.valueOf(requestBody.opt(param.name()));
            }
            invocationArguments[i] = convertParameterValue(rawValue, param.type());
        }
        if (descriptor.varArgs()) {
            CommandParamDescriptor varArgParam = descriptor.params().get(fixedArgumentCount);
            Class<?> componentType = varArgParam.type().getComponentType();
            List<String> varArgValues = parameterValues(queryParameters, varArgParam.name(), fixedArgumentCount + 1);
            int varArgCount = varArgValues.size();
            // Array.newInstance builds an array of the component type, including primitive types
            // such as int, and Array.set unboxes each converted value into it.
            Object array = Array.newInstance(componentType, varArgCount);
            for (int i = 0; i < varArgCount; i++) {
                Array.set(array, i, convertParameterValue(varArgValues.get(i), componentType));
            }
            invocationArguments[fixedArgumentCount] = array;
        }
        return invocationArguments;
    }

    private String firstParameterValue(Map<String, List<String>> queryParameters, String name, int index) {
        List<String> values = parameterValues(queryParameters, name, index);
        return values.isEmpty() ? null : values.getFirst();
    }

    /**
     * A named key beats the positional one; when neither has values the result is an empty list,
     * which becomes a null raw value for fixed parameters and an empty array for varargs.
     */
    private List<String> parameterValues(Map<String, List<String>> queryParameters, String name, int index) {
        List<String> namedValues = queryParameters.get(name);
        if (namedValues != null && !namedValues.isEmpty()) {
            return namedValues;
        }
        List<String> positionalValues = queryParameters.get("p" + index);
        if (positionalValues != null && !positionalValues.isEmpty()) {
            return positionalValues;
        }
        return List.of();
    }

    /**
     * Converts one raw text value to the parameter type. Null becomes "" for String, false for
     * boolean and '\0' for char, and int, long, short and byte parsing throws
     * NumberFormatException on null or malformed text, which the caller reports as 400. Other
     * types try a public valueOf(String), then a String constructor: BigDecimal, for example, has
     * no valueOf(String) and is built with new BigDecimal("1.5"), while a type with neither is
     * rejected as unsupported.
     */
    private Object convertParameterValue(String rawValue, Class<?> targetType) {
        if (targetType == String.class) {
            return rawValue == null ? "" : rawValue;
        }
        if (targetType == boolean.class || targetType == Boolean.class) {
            return Boolean.parseBoolean(rawValue);
        }
        if (targetType == int.class || targetType == Integer.class) {
            return Integer.parseInt(rawValue);
        }
        if (targetType == long.class || targetType == Long.class) {
            return Long.parseLong(rawValue);
        }
        if (targetType == double.class || targetType == Double.class) {
            return Double.parseDouble(rawValue);
        }
        if (targetType == float.class || targetType == Float.class) {
            return Float.parseFloat(rawValue);
        }
        if (targetType == short.class || targetType == Short.class) {
            return Short.parseShort(rawValue);
        }
        if (targetType == byte.class || targetType == Byte.class) {
            return Byte.parseByte(rawValue);
        }
        if (targetType == char.class || targetType == Character.class) {
            // Only the first character is used, so "yes" becomes 'y'.
            return rawValue == null || rawValue.isEmpty() ? '\0' : rawValue.charAt(0);
        }
        if (targetType.isEnum()) {
            // Enum values must match a constant name exactly, case included.
            return Enum.valueOf(targetType.asSubclass(Enum.class), rawValue);
        }
        if (JSONObject.class.isAssignableFrom(targetType)) {
            // Blank text gives an empty JSON object or array rather than a parse error.
            return rawValue == null || rawValue.isBlank() ? new JSONObject() : new JSONObject(rawValue);
        }
        if (JSONArray.class.isAssignableFrom(targetType)) {
            return rawValue == null || rawValue.isBlank() ? new JSONArray() : new JSONArray(rawValue);
        }
        try {
            Method valueOf = targetType.getMethod("valueOf", String.class);
            return valueOf.invoke(null, rawValue);
        } catch (NoSuchMethodException ex) {
            try {
                return targetType.getConstructor(String.class).newInstance(rawValue);
            } catch (ReflectiveOperationException reflectionFailure) {
                throw new IllegalArgumentException("Unsupported parameter type: " + targetType.getName());
            }
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw new IllegalArgumentException("Unable to parse parameter value '" + rawValue + "'", ex);
        }
    }

    private JSONObject executeRestRequest(HttpMethod method, String uriPath, byte[] requestBody, String contentType) throws IOException {
        URI uri = URI.create("http://127.0.0.1:" + restPort + uriPath);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setRequestMethod(method.name());
        connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(3));
        connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(45));
        connection.setRequestProperty(HttpHeaderNames.ACCEPT.toString(), "application/json");
        connection.setRequestProperty(HttpHeaderNames.USER_AGENT.toString(), "HyperSpaceWeb");
        if (requestBody != null && requestBody.length > 0) {
            connection.setDoOutput(true);
            connection.setRequestProperty(HttpHeaderNames.CONTENT_TYPE.toString(),
                    contentType == null || contentType.isBlank() ? "application/json; charset=utf-8" : contentType);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(requestBody);
            }
        }
        try (InputStream inputStream = getInputStream(connection)) {
            if (inputStream == null) {
                return null;
            }
            String content = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            if (content.isBlank()) {
                return null;
            }
            return new JSONObject(content);
        }
    }

    /**
     * Parses any JSON value, whether object, array or scalar, and writes it again with the browser
     * serializer; blank input gives "". Malformed input throws, and the proxy then catches it and
     * sends the original bytes.
     */
    static String normalizeJsonPayload(String content) {
        if (content == null || content.isBlank()) {
            return "";
        }
        Object parsed = new JSONTokener(content).nextValue();
        return toBrowserJSONString(parsed);
    }

    /**
     * Serializes any value to JSON text with the rules in appendBrowserJson, which also covers
     * values such as maps, iterables, records and byte arrays.
     */
    static String toBrowserJSONString(Object value) {
        StringBuilder builder = new StringBuilder();
        appendBrowserJson(builder, value);
        return builder.toString();
    }

    /**
     * Recursive writer. coerceStructuredValue first turns objects with toJSON() and records into
     * structures, and when it returns a different object, that object is written instead. The
     * pattern cases are tested top to bottom, so byte[] is caught before the generic array branch
     * and becomes a Base64 string: {1, 2, 3} becomes "AQID".
     */
    private static void appendBrowserJson(StringBuilder builder, Object value) {
        if (value == null || value == JSONObject.NULL) {
            builder.append("null");
            return;
        }
        Object structuredValue = coerceStructuredValue(value);
        if (structuredValue != value) {
            appendBrowserJson(builder, structuredValue);
            return;
        }
        switch (value) {
            case JSONObject object -> {
                builder.append('{');
                Iterator<String> keys = object.keys();
                boolean first = true;
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!first) builder.append(',');
                    first = false;
                    appendJSONString(builder, key);
                    builder.append(':');
                    appendBrowserJson(builder, object.opt(key));
                }
                builder.append('}');
            }
            case JSONArray array -> {
                builder.append('[');
                for (int i = 0; i < array.length(); i++) {
                    if (i > 0) builder.append(',');
                    appendBrowserJson(builder, array.opt(i));
                }
                builder.append(']');
            }
            case byte[] bytes -> appendJSONString(builder, Base64.getEncoder().encodeToString(bytes));
            case String string -> appendJSONString(builder, string);
            case Character character -> appendJSONString(builder, character.toString());
            case Boolean bool -> builder.append(bool.booleanValue());
            case Number number -> appendJSONNumber(builder, number);
            case Map<?, ?> map -> {
                builder.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    // Entries with a null key are skipped; other keys become text through
                    // String.valueOf, so an Integer key 7 is written as "7".
                    if (entry.getKey() == null) continue;
                    if (!first) builder.append(',');
                    first = false;
                    appendJSONString(builder, String.valueOf(entry.getKey()));
                    builder.append(':');
                    appendBrowserJson(builder, entry.getValue());
                }
                builder.append('}');
            }
            case Iterable<?> iterable -> {
                builder.append('[');
                boolean first = true;
                for (Object item : iterable) {
                    if (!first) builder.append(',');
                    first = false;
                    appendBrowserJson(builder, item);
                }
                builder.append(']');
            }
            default -> {
                // Arrays of other types, including primitive ones, are walked through
                // java.lang.reflect.Array; anything else is written as its quoted String.valueOf
                // text.
                if (value.getClass().isArray()) {
                    builder.append('[');
                    int length = Array.getLength(value);
                    for (int i = 0; i < length; i++) {
                        if (i > 0) builder.append(',');
                        appendBrowserJson(builder, Array.get(value, i));
                    }
                    builder.append(']');
                } else {
                    appendJSONString(builder, String.valueOf(value));
                }
            }
        }
    }

    /**
     * Returns the very same reference for types the writer handles natively, which is what ends
     * the recursion in appendBrowserJson. Otherwise a non-null toJSON() result replaces the value;
     * failing that, a record becomes a map of its components in declaration order, leaving out any
     * accessor that throws, and anything else is returned unchanged.
     */
    private static Object coerceStructuredValue(Object value) {
        if (value == null || value == JSONObject.NULL || value instanceof JSONObject || value instanceof JSONArray
                || value instanceof Map || value instanceof Iterable || value instanceof byte[] || value instanceof String
                || value instanceof Character || value instanceof Boolean || value instanceof Number
                || value.getClass().isArray()) {
            return value;
        }
        Object jsonValue = invokeZeroArgMethod(value, "toJSON");
        if (jsonValue != null) {
            return jsonValue;
        }
        if (value.getClass().isRecord()) {
            Map<String, Object> recordValues = new LinkedHashMap<>();
            for (RecordComponent component : value.getClass().getRecordComponents()) {
                try {
                    recordValues.put(component.getName(), component.getAccessor().invoke(value));
                } catch (IllegalAccessException | InvocationTargetException ignored) {
                }
            }
            return recordValues;
        }
        return value;
    }

    /**
     * getMethod with no parameter types finds only a public zero-argument method, inherited ones
     * included. If it is absent or the call fails, the result is null, and the caller moves on to
     * the record and toString fallbacks.
     */
    private static Object invokeZeroArgMethod(Object value, String methodName) {
        try {
            Method method = value.getClass().getMethod(methodName);
            if (method.getParameterCount() != 0) {
                return null;
            }
            return method.invoke(value);
        } catch (NoSuchMethodException ex) {
            return null;
        } catch (IllegalAccessException | InvocationTargetException ex) {
            LOG.log(Level.FINER, "Failed to invoke " + methodName + " on " + value.getClass().getName(), ex);
            return null;
        }
    }

    /**
     * JSON has no NaN or Infinity, so non-finite doubles and floats are written as null:
     * Double.NaN gives null while 1.5 gives 1.5. Other Number types use their toString().
     */
    private static void appendJSONNumber(StringBuilder builder, Number number) {
        if (number instanceof Double value) {
            builder.append(Double.isFinite(value) ? value.toString() : "null");
        } else if (number instanceof Float floatValue) {
            builder.append(Float.isFinite(floatValue) ? floatValue.toString() : "null");
        } else {
            builder.append(number.toString());
        }
    }

    private static void appendJSONString(StringBuilder builder, String value) {
        builder.append('"');
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            switch (current) {
                case '"' -> builder.append("\\\"");
                case '\\' -> builder.append("\\\\");
                case '\b' -> builder.append("\\b");
                case '\f' -> builder.append("\\f");
                case '\n' -> builder.append("\\n");
                case '\r' -> builder.append("\\r");
                case '\t' -> builder.append("\\t");
                default -> {
                    if (current < 0x20) {
                        builder.append(String.format("\\u%04x", (int) current));
                    } else {
                        builder.append(current);
                    }
                }
            }
        }
        builder.append('"');
    }

    /**
     * Case-insensitive substring test, so "application/problem+json" also counts as JSON.
     */
    private static boolean isJSONContentType(String contentType) {
        return contentType != null && contentType.toLowerCase(Locale.ROOT).contains("json");
    }

    /**
     * Fallback sniff for responses whose content type is missing or not JSON: only a leading "{"
     * or "[" after trimming counts.
     */
    private static boolean looksLikeJSONPayload(String content) {
        if (content == null) {
            return false;
        }
        String trimmed = content.trim();
        return trimmed.startsWith("{") || trimmed.startsWith("[");
    }

    /**
     * Each event becomes {id, type, description, timestamp}, with a null type reported as
     * "information" and a null description as "". The list is sorted newest first and sent with
     * four status flags. The id encodes the event's own fields, so deletion needs no server-side
     * index.
     */
    private FullHttpResponse handleSentinelEventsRequest() {
        SentinelAgent sentinelAgent = SentinelAgent.getInstance();
        List<Map<String, Object>> events = new ArrayList<>();
        for (SentinelEvent event : sentinelAgent.getSentinelEvents()) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("id", encodeSentinelEventId(event));
            record.put("type", event.sentinelEventType == null ? "information" : event.sentinelEventType.name());
            record.put("description", event.eventDescription == null ? "" : event.eventDescription);
            record.put("timestamp", event.eventTimestamp);
            events.add(record);
        }
        // Comparing right against left gives descending timestamps.
        events.sort((left, right) -> Long.compare(
                ((Number) right.getOrDefault("timestamp", 0L)).longValue(),
                ((Number) left.getOrDefault("timestamp", 0L)).longValue()));
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("events", events);
        payload.put("emailValidationBlocked", sentinelAgent.isEmailValidationBlocked());
        payload.put("loadBalancerBlocked", sentinelAgent.isLoadBalancerBlocked());
        payload.put("noIpAddresses", !sentinelAgent.isHasIPAddresses());
        payload.put("firewallDetected", sentinelAgent.isFirewallDetected());
        return jsonResponse(HttpResponseStatus.OK, toBrowserJSONString(payload));
    }

    /**
     * Expects {"ids":[...]}; an empty or missing array gets 400. Each id is decoded back into an
     * event value and passed to deleteSentinelEvent, and ids that fail to decode are skipped.
     * "deleted" counts ids that decoded, not events the agent confirmed removing.
     */
    private FullHttpResponse handleSentinelDeleteRequest(FullHttpRequest request) {
        JSONObject body = parseRequestBodyAsJson(request);
        JSONArray ids = body.optJSONArray("ids");
        if (ids == null || ids.length() == 0) {
            return jsonResponse(HttpResponseStatus.BAD_REQUEST, new JSONObject()
                    .put("success", false)
                    .put("message", "No sentinel event ids supplied")
                    .toString(0));
        }
        SentinelAgent sentinelAgent = SentinelAgent.getInstance();
        int deleted = 0;
        for (int i = 0; i < ids.length(); i++) {
            SentinelEvent event = decodeSentinelEventId(ids.optString(i, null));
            if (event != null) {
                sentinelAgent.deleteSentinelEvent(event);
                deleted++;
            }
        }
        JSONObject response = new JSONObject();
        response.put("success", true);
        response.put("deleted", deleted);
        return jsonResponse(HttpResponseStatus.OK, response.toString(0));
    }

    /**
     * Expects {"description": ...}: the text is trimmed, a blank one gets 400, and any other is
     * recorded as an information event.
     */
    private FullHttpResponse handleSentinelRecordEventRequest(FullHttpRequest request) {
        JSONObject body = parseRequestBodyAsJson(request);
        String description = body.optString("description", "").trim();
        if (description.isEmpty()) {
            return jsonResponse(HttpResponseStatus.BAD_REQUEST, new JSONObject()
                    .put("success", false)
                    .put("message", "No description supplied")
                    .toString(0));
        }
        SentinelAgent.getInstance().recordEvent(new SentinelEvent(SentinelEventType.information, description));
        return jsonResponse(HttpResponseStatus.OK, new JSONObject().put("success", true).toString(0));
    }

    /**
     * Joins timestamp, type name and description with newlines, encodes them as UTF-8 and then as
     * URL-safe Base64 without padding, so the id fits in URLs and JSON. A timestamp of 1000, type
     * information and description "x" give the raw text "1000\ninformation\nx".
     */
    private String encodeSentinelEventId(SentinelEvent event) {
        String raw = event.eventTimestamp + "\n"
                + (event.sentinelEventType == null ? "" : event.sentinelEventType.name()) + "\n"
                + (event.eventDescription == null ? "" : event.eventDescription);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reverses encodeSentinelEventId. Splitting with limit 3 keeps any newlines inside the
     * description in the last part. A blank type becomes null, a type that is not a constant name
     * throws, and any error returns null. The timestamp is set after construction so it matches
     * the encoded one.
     */
    private SentinelEvent decodeSentinelEventId(String encodedId) {
        if (encodedId == null || encodedId.isBlank()) {
            return null;
        }
        try {
            String raw = new String(Base64.getUrlDecoder().decode(encodedId), StandardCharsets.UTF_8);
            String[] parts = raw.split("\n", 3);
            if (parts.length != 3) {
                return null;
            }
            SentinelEventType type = parts[1].isBlank() ? null : SentinelEventType.valueOf(parts[1]);
            SentinelEvent event = new SentinelEvent(type, parts[2]);
            event.eventTimestamp = Long.parseLong(parts[0]);
            return event;
        } catch (Exception ex) {
            LOG.log(Level.FINER, "Failed to decode sentinel event id", ex);
            return null;
        }
    }

    private FullHttpResponse proxyRestRequest(FullHttpRequest request) {
        HttpURLConnection connection = null;
        try {
            URI uri = URI.create("http://127.0.0.1:" + restPort + request.uri());
            connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setRequestMethod(request.method().name());
            connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(3));
            connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(45));
            connection.setRequestProperty(HttpHeaderNames.ACCEPT.toString(), request.headers().get(HttpHeaderNames.ACCEPT, "application/json"));
            connection.setRequestProperty(HttpHeaderNames.USER_AGENT.toString(), "HyperSpaceWeb");
            String requestContentType = request.headers().get(HttpHeaderNames.CONTENT_TYPE);
            if (requestContentType != null && !requestContentType.isBlank()) {
                connection.setRequestProperty(HttpHeaderNames.CONTENT_TYPE.toString(), requestContentType);
            }
            if (request.content().isReadable()) {
                connection.setDoOutput(true);
                try (OutputStream outputStream = connection.getOutputStream()) {
                    byte[] bytes = new byte[request.content().readableBytes()];
                    // getBytes at readerIndex copies the body without consuming the buffer.
                    request.content().getBytes(request.content().readerIndex(), bytes);
                    outputStream.write(bytes);
                }
            }
            // getResponseCode sends the request and reads the status before the body is fetched.
            int responseCode = connection.getResponseCode();
            byte[] responseBytes = readAllBytes(getInputStream(connection));
            String downstreamContentType = connection.getHeaderField(HttpHeaderNames.CONTENT_TYPE.toString());
            // A response without a Content-Type header is labeled as JSON.
            String responseContentType = downstreamContentType == null ? JSON_RESPONSE_CONTENT_TYPE : downstreamContentType;
            String responseText = new String(responseBytes, StandardCharsets.UTF_8);
            // If normalization throws, the original bytes and content type are kept and only a
            // FINER log records it.
            if (responseBytes.length > 0 && (isJSONContentType(downstreamContentType) || looksLikeJSONPayload(responseText))) {
                try {
                    String normalizedPayload = normalizeJsonPayload(responseText);
                    responseBytes = normalizedPayload.getBytes(StandardCharsets.UTF_8);
                    responseContentType = JSON_RESPONSE_CONTENT_TYPE;
                } catch (Exception ex) {
                    LOG.log(Level.FINER, "Unable to normalize proxied JSON payload for " + request.uri(), ex);
                }
            }
            FullHttpResponse response = new DefaultFullHttpResponse(
                    HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(responseCode),
                    Unpooled.wrappedBuffer(responseBytes)
            );
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, responseContentType);
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            return response;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to proxy REST request " + request.uri(), ex);
            JSONObject error = new JSONObject();
            error.put("error", "REST proxy failure");
            error.put("message", ex.getMessage() == null ? "Unknown error" : ex.getMessage());
            return jsonResponse(HttpResponseStatus.BAD_GATEWAY, error.toString(0));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * For 4xx and 5xx responses getInputStream throws, so the error stream is returned instead; it
     * may be null when the server sent no body, and callers treat that as empty.
     */
    private static InputStream getInputStream(HttpURLConnection connection) {
        try {
            return connection.getInputStream();
        } catch (IOException ex) {
            return connection.getErrorStream();
        }
    }

    /**
     * Null input yields an empty array, so a response without a body still builds a valid reply.
     */
    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return new byte[0];
        }
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            inputStream.transferTo(buffer);
            return buffer.toByteArray();
        }
    }

    /**
     * Serves a classpath resource with a five-minute public cache; a missing resource gives a
     * plain-text 404 and a read error gives 500.
     */
    private FullHttpResponse serveResource(String resourcePath, String contentType) {
        try (InputStream stream = HyperSpaceWebServer.class.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                return textResponse(HttpResponseStatus.NOT_FOUND, "text/plain; charset=utf-8", "Not Found");
            }
            byte[] bytes = stream.readAllBytes();
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(bytes));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
            response.headers().set(HttpHeaderNames.CACHE_CONTROL, "public, max-age=300");
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, bytes.length);
            return response;
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Failed to serve resource " + resourcePath, ex);
            return textResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR, "text/plain; charset=utf-8", "Internal Server Error");
        }
    }

    private static FullHttpResponse jsonResponse(HttpResponseStatus status, String payload) {
        return textResponse(status, JSON_RESPONSE_CONTENT_TYPE, payload);
    }

    private static FullHttpResponse htmlResponse(HttpResponseStatus status, String payload) {
        return textResponse(status, "text/html; charset=utf-8", payload);
    }

    /**
     * A null payload becomes an empty body. Content-Length is the UTF-8 byte count, not the
     * character count: "é" gives 2.
     */
    private static FullHttpResponse textResponse(HttpResponseStatus status, String contentType, String payload) {
        ByteBuf content = Unpooled.copiedBuffer(payload == null ? "" : payload, CharsetUtil.UTF_8);
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, content);
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        return response;
    }

    private static boolean isForeignOrigin(FullHttpRequest request) {
        String origin = request.headers().get(HttpHeaderNames.ORIGIN);
        if (origin == null || origin.isBlank()) {
            return false;
        }
        try {
            String authority = URI.create(origin.trim()).getRawAuthority();
            if (authority == null) {
                return true;
            }
            return !authority.equalsIgnoreCase(request.headers().get(HttpHeaderNames.HOST))
                    && !authority.equalsIgnoreCase(request.headers().get("X-Forwarded-Host"));
        } catch (IllegalArgumentException ex) {
            return true;
        }
    }

    /**
     * Maps a file suffix to a content type, ignoring case; any suffix not listed, such as ".png",
     * is served as application/octet-stream.
     */
    private static String resolveContentType(String path) {
        String normalized = path.toLowerCase(Locale.ROOT);
        if (normalized.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        if (normalized.endsWith(".css")) {
            return "text/css; charset=utf-8";
        }
        if (normalized.endsWith(".js")) {
            return "application/javascript; charset=utf-8";
        }
        if (normalized.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (normalized.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (normalized.endsWith(".ttf")) {
            return "font/ttf";
        }
        return "application/octet-stream";
    }

    /**
     * Adds the same CORS headers to each response before writing. HttpUtil.isKeepAlive weighs the
     * HTTP version and the Connection header; a keep-alive connection stays open for the next
     * request, and otherwise the channel closes once the write completes.
     */
    private void writeResponse(ChannelHandlerContext context, FullHttpRequest request, FullHttpResponse response) {
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, "*");
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS, "GET,POST,OPTIONS");
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS, "Content-Type, Accept, User-Agent");
        boolean keepAlive = HttpUtil.isKeepAlive(request);
        if (keepAlive) {
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
            context.writeAndFlush(response);
        } else {
            context.writeAndFlush(response).addListener(future -> context.close());
        }
    }

    /**
     * Last handler in each child pipeline. As an inner class it reads the server's fields
     * directly. SimpleChannelInboundHandler releases each message after channelRead0 returns, so
     * each response is built before returning and any buffer reused in a reply needs its own
     * retain.
     */
    private final class HyperSpaceWebHandler extends SimpleChannelInboundHandler<Object> {
        @Override
        protected void channelRead0(ChannelHandlerContext context, Object message) {
            if (message instanceof FullHttpRequest request) {
                handleHTTPRequest(context, request);
            } else if (message instanceof WebSocketFrame frame) {
                handleWebSocketFrame(context, frame);
            }
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext context, Object event) throws Exception {
            // After a successful upgrade the channel joins the broadcast group and gets one
            // snapshot right away, computed on this event loop thread, so a new browser does not
            // wait for the next report. Other events go to the next handler.
            if (event instanceof WebSocketServerProtocolHandler.HandshakeComplete handshake) {
                webSocketClients.add(context.channel());
                String envelopePayload = fetchSystemStatusEnvelopePayload();
                if (envelopePayload != null) {
                    context.channel().writeAndFlush(new TextWebSocketFrame(envelopePayload));
                }
                LOG.log(Level.FINE, "Web socket client connected: {0}", handshake.requestUri());
                return;
            }
            super.userEventTriggered(context, event);
        }

        @Override
        public void channelInactive(ChannelHandlerContext context) throws Exception {
            // Removes the channel from the broadcast group when the connection ends.
            webSocketClients.remove(context.channel());
            super.channelInactive(context);
        }

        /**
         * Routes in this order: foreign origins get 403 and OPTIONS preflight gets 204. Next come
         * the command catalog, command execution, core-network bootstrap and the REST proxy
         * prefix, then the fixed /web-api paths, the activation link, static files and finally the
         * index page. Moving the proxy check higher would send /api/commands and /api/command/...
         * to the REST server under the default base path. The command paths do not check the HTTP
         * method.
         */
        private void handleHTTPRequest(ChannelHandlerContext context, FullHttpRequest request) {
            if (isForeignOrigin(request)) {
                writeResponse(context, request, jsonResponse(HttpResponseStatus.FORBIDDEN, new JSONObject().put("success", false).put("message", "Origin not allowed").toString(0)));
                return;
            }
            if (request.method() == HttpMethod.OPTIONS) {
                writeResponse(context, request, textResponse(HttpResponseStatus.NO_CONTENT, "text/plain; charset=utf-8", ""));
                return;
            }
            QueryStringDecoder decoder = new QueryStringDecoder(request.uri(), StandardCharsets.UTF_8);
            String path = decoder.path();
            if (COMMANDS_PATH.equals(path)) {
                writeResponse(context, request, handleCommandCatalogRequest());
                return;
            }
            if (path.startsWith(COMMAND_PATH_PREFIX)) {
                writeResponse(context, request, handleCommandExecutionRequest(request, decoder));
                return;
            }
            if (BOOTSTRAP_CORE_NETWORK_PATH.equals(path)) {
                if (request.method() != HttpMethod.POST) {
                    writeResponse(context, request, jsonResponse(HttpResponseStatus.METHOD_NOT_ALLOWED, new JSONObject().put("success", false).put("message", "POST required").toString(0)));
                } else {
                    writeResponse(context, request, handleBootstrapCoreNetworkRequest(request));
                }
                return;
            }
            // Matching the base path itself or the base plus "/" keeps "/api" from claiming
            // "/apiary".
            if (restBasePath.equals(path) || path.startsWith(restBasePath + "/")) {
                writeResponse(context, request, proxyRestRequest(request));
                return;
            }
            switch (path) {
                case "/web-api/config" ->
                        writeResponse(context, request, jsonResponse(HttpResponseStatus.OK, getWebConfig().toString(0)));
                case SENTINEL_EVENTS_PATH ->
                        writeResponse(context, request, handleSentinelEventsRequest());
                case SENTINEL_EVENTS_DELETE_PATH -> {
                    if (request.method() != HttpMethod.POST) {
                        writeResponse(context, request, jsonResponse(HttpResponseStatus.METHOD_NOT_ALLOWED, new JSONObject().put("success", false).put("message", "POST required").toString(0)));
                    } else {
                        writeResponse(context, request, handleSentinelDeleteRequest(request));
                    }
                }
                case SENTINEL_RECORD_EVENT_PATH -> {
                    if (request.method() != HttpMethod.POST) {
                        writeResponse(context, request, jsonResponse(HttpResponseStatus.METHOD_NOT_ALLOWED, new JSONObject().put("success", false).put("message", "POST required").toString(0)));
                    } else {
                        writeResponse(context, request, handleSentinelRecordEventRequest(request));
                    }
                }
                case "/web-api/core-address/save" -> {
                    if (request.method() != HttpMethod.POST) {
                        writeResponse(context, request, jsonResponse(HttpResponseStatus.METHOD_NOT_ALLOWED, new JSONObject().put("success", false).put("message", "POST required").toString(0)));
                    } else {
                        writeResponse(context, request, handleCoreAddressSaveRequest(request));
                    }
                }
                case "/web-api/email-validation/request" -> {
                    if (request.method() != HttpMethod.POST) {
                        writeResponse(context, request, jsonResponse(HttpResponseStatus.METHOD_NOT_ALLOWED, new JSONObject().put("success", false).put("message", "POST required").toString(0)));
                    } else {
                        // The callback URL is echoed back so the page can show where the email
                        // link leads; a false result gives 400.
                        boolean success = handleEmailValidationRequest(request);
                        JSONObject response = new JSONObject();
                        response.put("success", success);
                        response.put("callbackUrl", resolvePublicBaseUrl(request) + "/activate/email");
                        response.put("message", success ? "Validation email requested" : "Unable to request validation email");
                        writeResponse(context, request, jsonResponse(success ? HttpResponseStatus.OK : HttpResponseStatus.BAD_REQUEST, response.toString(0)));
                    }
                }
                default -> {
                    // Prefix match; the session id travels in the query string, which the decoded
                    // path does not include.
                    if (path.startsWith("/activate/email")) {
                        writeResponse(context, request, handleEmailActivation(request));
                    } else {
                        switch (path) {
                            case "/", "/index.html" ->
                                    writeResponse(context, request, serveResource(INDEX_RESOURCE, resolveContentType(INDEX_RESOURCE)));
                            case "/app.css" ->
                                    writeResponse(context, request, serveResource(CSS_RESOURCE, resolveContentType(CSS_RESOURCE)));
                            case "/app.js" ->
                                    writeResponse(context, request, serveResource(JS_RESOURCE, resolveContentType(JS_RESOURCE)));
                            case "/vendor/lottie.min.js" ->
                                    writeResponse(context, request, serveResource(LOTTIE_VENDOR_RESOURCE, resolveContentType(LOTTIE_VENDOR_RESOURCE)));
                            default -> {
                                // "/assets/gui/icons/a.svg" maps to the classpath resource
                                // "/io/miviVia/gui/icons/a.svg".
                                if (path.startsWith("/assets/gui/")) {
                                    String resourcePath = "/io/miviVia/gui/" + path.substring("/assets/gui/".length());
                                    writeResponse(context, request, serveResource(resourcePath, resolveContentType(resourcePath)));
                                } else {
                                    // Unknown paths get the index page with status 200, so routes
                                    // handled inside the page still load the app.
                                    writeResponse(context, request, serveResource(INDEX_RESOURCE, resolveContentType(INDEX_RESOURCE)));
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Answers a ping frame with a pong carrying the same data, closes the channel on a close
         * frame, and replies "pong" to a text "ping" in any letter case; other frames are ignored.
         */
        private void handleWebSocketFrame(ChannelHandlerContext context, WebSocketFrame frame) {
            if (frame instanceof PingWebSocketFrame pingFrame) {
                // retain() keeps the payload alive for the pong, because the ping frame is
                // released after channelRead0 returns.
                context.writeAndFlush(new PongWebSocketFrame(pingFrame.content().retain()));
                return;
            }
            if (frame instanceof CloseWebSocketFrame) {
                context.close();
                return;
            }
            if (frame instanceof TextWebSocketFrame textFrame) {
                String text = textFrame.text();
                if ("ping".equalsIgnoreCase(text)) {
                    context.writeAndFlush(new TextWebSocketFrame("pong"));
                }
            }
        }
    }
}
