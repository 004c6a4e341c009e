/*
 * Runs a small HTTP server on the loopback addresses that finishes an email validation: a browser
 * opens a link carrying a sessionID, and the server answers with an HTML success or error page.
 * start builds a Netty pipeline that decodes and aggregates each request into a FullHttpRequest
 * and passes it to the inner ActivationHandler, which calls serve and writes the response. serve
 * checks the method and the sessionID, passes the ID to ServerCommand.getSignedEmailAddress and
 * lets the ValidateIdentityPanel check the result. start and stop share the event loop groups, the
 * bootstrap, the bound channels and the running flag under the instance lock, and stop undoes a
 * partial or full start.
 */
package io.miviVia.hyperSpace.gui.serverUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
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
import io.netty.handler.stream.ChunkedWriteHandler;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.hyperSpace.gui.ValidateIdentityPanel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ActivationServer {
    private static final Logger LOG = Logger.getLogger(ActivationServer.class.getSimpleName());
    /**
     * Decoder limits: 64 KiB for the request line and 16 KiB for the headers and for each chunk. A
     * request whose aggregated body exceeds 1 MiB is refused by the aggregator.
     */
    private static final int MAX_INITIAL_LINE_LENGTH = 65536;
    private static final int MAX_HEADER_SIZE = 16384;
    private static final int MAX_CHUNK_SIZE = 16384;
    private static final int MAX_CONTENT_LENGTH = 1048576;
    /**
     * Only loopback addresses are bound, so only this machine can connect. The IPv4 bind is
     * required; the IPv6 bind is best effort.
     */
    private static final String LOCALHOST_IPV4 = "127.0.0.1";
    private static final String LOCALHOST_IPV6 = "::1";

    private final int port;
    /**
     * May be null, and then every request that passes the sessionID checks ends on the "Invalid
     * Email Address" page.
     */
    private final ValidateIdentityPanel panel;

    /**
     * Standalone launcher with no panel. System.in.read blocks the main thread until a byte or the
     * end of input arrives, and then main returns without calling stop.
     */
    static void main(String[] args) throws IOException {
         int port = ServerCommand.getEmailValidationPort();
         LOG.log(Level.INFO, "Starting activation server on port " + port);
         ActivationServer server = new ActivationServer(port, null);
         server.start();
         System.in.read();
    }

    /**
     * Holds every channel bound so far. It is guarded by this object's lock because the IPv6 bind
     * listener adds to it from an event-loop thread.
     */
    private final List<Channel> serverChannels = new ArrayList<>();
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private ServerBootstrap bootstrap;
    /**
     * True only between a successful IPv4 bind and the next stop. A second start while it is true
     * does nothing.
     */
    private boolean running;

    public ActivationServer(int port, ValidateIdentityPanel panel) {
        this.port = port;
        this.panel = panel;
        LOG.log(Level.INFO, "Starting activation server on port " + port);
    }

    public synchronized void start() throws IOException {
        if (running) return;
        // One boss thread accepts connections. A worker count of 0 lets Netty pick its default
        // count. Both groups create virtual threads.
        bossGroup = new MultiThreadIoEventLoopGroup(1, Thread.ofVirtual().factory(), NioIoHandler.newFactory());
        workerGroup = new MultiThreadIoEventLoopGroup(0, Thread.ofVirtual().factory(), NioIoHandler.newFactory());
        try {
            bootstrap = new ServerBootstrap();
            bootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel channel) {
                            ChannelPipeline pipeline = channel.pipeline();
                            pipeline.addLast(new HttpServerCodec(MAX_INITIAL_LINE_LENGTH, MAX_HEADER_SIZE, MAX_CHUNK_SIZE));
                            pipeline.addLast(new HttpObjectAggregator(MAX_CONTENT_LENGTH));
                            pipeline.addLast(new ChunkedWriteHandler());
                            pipeline.addLast(new ActivationHandler());
                        }
                    });
            // sync blocks until the IPv4 bind completes and throws if it fails, which leads to the
            // catch blocks below.
            ChannelFuture future = bootstrap.bind(LOCALHOST_IPV4, port).sync();
            serverChannels.add(future.channel());
            // running is set before the IPv6 bind so that its listener keeps the channel. The
            // listener cannot take the lock until start returns.
            running = true;
            // This bind is asynchronous. If it fails, the failure is only logged and start still
            // succeeds with IPv4 alone.
            bindServerToAdditionalAddress(LOCALHOST_IPV6);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before cleanup. stop then releases the groups and any
            // bound channel, and the failure reaches the caller as an IOException.
            Thread.currentThread().interrupt();
            stop();
            throw new IOException("Interrupted while starting activation server", ex);
        } catch (Exception ex) {
            stop();
            throw new IOException("Failed to start activation server", ex);
        }
    }

    /**
     * The listener runs later on an event-loop thread and checks running under the lock. A bind
     * that completes after stop therefore closes its own channel instead of adding it to a list
     * that nothing will close again.
     */
    private void bindServerToAdditionalAddress(String hostName) {
        bootstrap.bind(hostName, port).addListener(bindFuture -> {
            if (bindFuture.isSuccess()) {
                synchronized (ActivationServer.this) {
                    if (running) {
                        serverChannels.add(((ChannelFuture) bindFuture).channel());
                        LOG.log(Level.INFO, "Activation server also bound to {0}:{1}", new Object[]{hostName, port});
                    } else {
                        ((ChannelFuture) bindFuture).channel().close();
                    }
                }
            } else {
                // Logged only at FINE, for example when the host has no IPv6 loopback.
                LOG.log(Level.FINE, "Activation server could not bind to {0}:{1}: {2}",
                        new Object[]{hostName, port, bindFuture.cause() == null ? "unavailable" : bindFuture.cause().getMessage()});
            }
        });
    }

    /**
     * Also runs on a server that never started or failed midway: null groups are skipped and an
     * empty channel list does nothing. running is cleared first so that a late IPv6 bind closes
     * its channel. Each close and shutdown waits at most 2000 ms, so stop can block for several
     * seconds.
     */
    public synchronized void stop() {
        running = false;
        bootstrap = null;
        // Iterates over a copy of the list.
        for (Channel channel : new ArrayList<>(serverChannels)) {
            channel.close().awaitUninterruptibly(2000);
        }
        serverChannels.clear();
        if (bossGroup != null) {
            bossGroup.shutdownGracefully().awaitUninterruptibly(2000);
            bossGroup = null;
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully().awaitUninterruptibly(2000);
            workerGroup = null;
        }
    }

    /**
     * The checks run in order and the first failure chooses the page: non-GET method, no query
     * parameters, no sessionID, not a version-4 UUID, no panel, and then the lookup. Every answer
     * is an HTML page with status 200, errors included.
     */
    private FullHttpResponse serve(FullHttpRequest request) {
        if (request.method() != HttpMethod.GET) {
            return htmlResponse(renderErrorPage(
                    "Unsupported Request",
                    "Unsupported Request",
                    "Please retry the validation link from your email."
            ));
        }
        // For "/validate?sessionID=x" the map is {sessionID=[x]}. If sessionID is repeated, only
        // its first value is used.
        QueryStringDecoder decoder = new QueryStringDecoder(request.uri(), StandardCharsets.UTF_8);
        Map<String, List<String>> parameters = decoder.parameters();
        if (parameters.isEmpty()) {
            return htmlResponse(renderErrorPage(
                    "Missing Parameters",
                    "No parameters were found in the validation request.",
                    "Please retry the validation link from your email."
            ));
        }
        List<String> values = parameters.get("sessionID");
        if (values == null || values.isEmpty()) {
            return htmlResponse(renderErrorPage(
                    "Missing Validation Session",
                    "No validation session was found in the request.",
                    "Please retry the validation link from your email."
            ));
        }
        String sessionIDString = values.getFirst();
        if (!isVersionFourUUID(sessionIDString)) {
            return htmlResponse(renderErrorPage(
                    "Invalid Validation Session",
                    "The validation session was not recognized.",
                    "Please retry the validation link from your email."
            ));
        }
        if (panel == null) {
            return htmlResponse(renderErrorPage(
                    "Invalid Email Address",
                    "The provided email could not be verified.",
                    "Please ensure you used the latest validation link."
            ));
        }
        try {
            // A null lookup result and a rejection by the panel give the same page. Any exception
            // from the lookup or the check gives a generic page with the exception's message as
            // the detail.
            SignedEmailAddress signedEmailAddress = ServerCommand.getSignedEmailAddress(sessionIDString);
            boolean success = (signedEmailAddress != null) && panel.checkSignedEmailAddress(signedEmailAddress);
            if (success) {
                return htmlResponse(renderSuccessPage());
            }
            return htmlResponse(renderErrorPage(
                    "Invalid Email Address",
                    "The provided email could not be verified.",
                    "Please ensure you used the latest validation link."
            ));
        } catch (Exception ex) {
            return htmlResponse(renderErrorPage(
                    "Validation Error",
                    "An unexpected error occurred while validating your email.",
                    ex.getLocalizedMessage()
            ));
        }
    }

    /**
     * UUID.fromString throws IllegalArgumentException on malformed text, which counts as invalid.
     * "123e4567-e89b-42d3-a456-426614174000" has version 4 and passes, while
     * "123e4567-e89b-12d3-a456-426614174000" has version 1 and fails.
     */
    private static boolean isVersionFourUUID(String value) {
        if (value == null || value.isBlank()) return false;
        try {
            UUID uuid = UUID.fromString(value);
            return uuid.version() == 4;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Content-Length is the UTF-8 byte count, not the character count, so "™" adds 3. no-store
     * keeps the browser from caching the result page.
     */
    private static FullHttpResponse htmlResponse(String html) {
        ByteBuf content = Unpooled.copiedBuffer(html, StandardCharsets.UTF_8);
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, content);
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/html; charset=utf-8");
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes());
        response.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-store");
        return response;
    }

    private static String renderSuccessPage() {
        // loadResource returns "" when a resource is missing, so the page then renders without the
        // icon and renderLottieScript emits no script.
        String appIcon = loadResource("/io/miviVia/gui/icons/FederationAgent.svg");
        String lottieJson = loadResource("/io/miviVia/gui/lottie/success.json");
        // Escapes "</" so that a "</script>" inside the JSON text cannot end the inline script
        // element early.
        String safeLottieJson = lottieJson.replace("</", "<\\/");
        // The trailing script closes the tab when the non-looping animation fires 'complete'. If
        // no animation was created, window.hyperSpaceLottie is undefined and the tab stays open.
        String body = """
                <div class="hero">
                  <div class="lottie" id="lottie-success"></div>
                  <h1>Validation Complete</h1>
                  <p>You're all set. Close this browser tab and finish setting up HyperSpace™.</p>
                </div>
                """ +
                renderLottieScript(safeLottieJson, "lottie-success", false) +
                """
                <script>
                  const anim = window.hyperSpaceLottie;
                  if (anim) {
                    anim.addEventListener('complete', () => { window.close(); });
                  }
                </script>
                """;
        return renderPage("Validation Complete", appIcon, body);
    }

    /**
     * Puts the error illustration, headline and detail in the same hero block layout as the
     * success page and hands it to renderPage. Both icons come from loadResource and may be empty.
     */
    private static String renderErrorPage(String title, String headline, String detail) {
        String appIcon = loadResource("/io/miviVia/gui/icons/FederationAgent.svg");
        String errorIcon = loadResource("/io/miviVia/gui/icons/merlinBarfing.svg");
        String body = "<div class=\"hero\">\n  <div class=\"error-icon\">" + errorIcon + "</div>\n  <h1>" + headline
                + "</h1>\n  <p>" + detail + "</p>\n</div>";
        return renderPage(title, appIcon, body);
    }

    /**
     * Builds the whole document: a fixed head with inline styles, a brand block with the app icon
     * SVG inlined as markup, then the given body content and a footer.
     */
    private static String renderPage(String title, String appIconSvg, String bodyContent) {
        return """
                <!doctype html>
                <html lang="en">
                <head>
                  <meta charset="utf-8" />
                  <meta name="viewport" content="width=device-width, initial-scale=1" />
                  <title>HyperSpace™ Email Validation</title>
                  <style>
                    :root { --bg: #ffffff; --card: #ffffff; --accent: #ff6b5a; --text: #1f2937; --muted: #6b7280; }
                    * { box-sizing: border-box; }
                    body { margin: 0; font-family: "Segoe UI", Tahoma, Arial, sans-serif; background: var(--bg); color: var(--text); }
                    .wrap { min-height: 100vh; display: flex; align-items: center; justify-content: center; padding: 32px; }
                    .card { width: min(720px, 92vw); background: var(--card); border: 1px solid #e5e7eb; border-radius: 20px; padding: 32px; box-shadow: 0 20px 60px rgba(17,24,39,0.08); }
                    .brand { display: flex; flex-direction: column; align-items: center; gap: 8px; margin-bottom: 24px; text-align: center; }
                    .brand svg { width: 56px; height: 56px; }
                    .brand .title { font-size: 18px; letter-spacing: 0.08em; color: var(--muted); }
                    .hero { display: grid; gap: 16px; justify-items: center; text-align: center; }
                    .hero h1 { margin: 0; font-size: 28px; }
                    .hero p { margin: 0; font-size: 16px; color: var(--muted); }
                    .lottie { width: 160px; height: 160px; }
                    .error-icon svg { width: 140px; height: 140px; }
                    .footer { margin-top: 28px; font-size: 13px; color: var(--muted); text-align: center; }
                  </style>
                </head>
                <body>
                  <div class="wrap">
                    <div class="card">
                      <div class="brand">""" + appIconSvg + "<div class=\"title\">HyperSpace\u2122 Validation</div></div>\n"
                + bodyContent + """
                      <div class="footer">You can safely close this page.</div>
                    </div>
                  </div>
                </body>
                </html>
                """;
    }

    /**
     * Returns "" for blank JSON, so the page simply has no animation. The JSON is embedded
     * directly as a JavaScript literal, and the player is stored in window.hyperSpaceLottie for
     * the success page's script. With loop false the animation plays once, which lets the
     * 'complete' listener fire.
     */
    private static String renderLottieScript(String lottieJson, String containerId, boolean loop) {
        if (lottieJson == null || lottieJson.isBlank()) return "";
        return "<script src=\"https://unpkg.com/lottie-web@5.12.2/build/player/lottie.min.js\"></script>\n"
                + "<script>\n"
                + "  const animationData = " + lottieJson + ";\n"
                + "  window.hyperSpaceLottie = lottie.loadAnimation({\n"
                + "    container: document.getElementById('" + containerId + "'),\n"
                + "    renderer: 'svg',\n"
                + "    loop: " + loop + ",\n"
                + "    autoplay: true,\n"
                + "    animationData\n"
                + "  });\n"
                + "</script>\n";
    }

    /**
     * Reads the whole classpath resource as UTF-8. A missing resource or any read error gives "",
     * so a page never fails for lack of an asset.
     */
    private static String loadResource(String resourcePath) {
        try (InputStream stream = ActivationServer.class.getResourceAsStream(resourcePath)) {
            if (stream == null) return "";
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * A non-static inner class so it can call serve. initChannel creates one instance per
     * connection.
     */
    private final class ActivationHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext context, FullHttpRequest request) {
            // SimpleChannelInboundHandler releases the request after this method returns, so serve
            // must not keep a reference to it.
            FullHttpResponse response = serve(request);
            // With keep-alive, the Connection header is echoed and the connection stays open.
            // Otherwise the connection is closed once the write completes.
            if (HttpUtil.isKeepAlive(request)) {
                response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
                context.writeAndFlush(response);
            } else {
                context.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
            // Any pipeline error is logged and the connection is closed without sending an error
            // page.
            LOG.log(Level.WARNING, "Activation server request failed", cause);
            context.close();
        }
    }

}
