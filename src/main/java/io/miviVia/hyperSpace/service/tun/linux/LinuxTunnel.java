/*
 * Runs a singleton Linux TUN device through Netty. Startup binds a TUN channel, preferring epoll
 * with a blocking fallback, then sets the address, link, IPv4 forwarding and a route with ip and
 * sysctl, and reloads firewalld. IPv4 packets read from the device are queued to
 * HyperSpaceConduitManager, and sendPacketToHost writes packets into the device. Routes are
 * applied at once with ip and remembered, while DNS edits go through nmcli on the connection found
 * by UUID and are committed by a WriteBack task that restores those routes. Static fields hold the
 * running flag, channel, interface name and UUID, and startup must come before any route or DNS
 * call.
 */
package io.miviVia.hyperSpace.service.tun.linux;

import inet.ipaddr.IPAddress;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollIoHandler;
import io.netty.channel.epoll.EpollTunChannel;
import io.netty.util.ReferenceCountUtil;
import io.miviVia.common.SelectorScheduler;
import io.miviVia.common.WriteBack;
import io.miviVia.hyperSpace.service.HyperSpaceConduitManager;
import io.miviVia.hyperSpace.service.tun.Exec;
import io.miviVia.hyperSpace.service.tun.Tun4Packet;
import io.miviVia.hyperSpace.service.tun.TunAddress;
import io.miviVia.hyperSpace.service.tun.TunChannel;
import io.miviVia.hyperSpace.service.tun.TunChannelOption;
import io.miviVia.hyperSpace.service.tun.TunPacket;
import io.miviVia.hyperSpace.service.tun.TunTransport;
import io.miviVia.hyperSpace.service.tun.Tunnel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LinuxTunnel implements Tunnel {

    private static final Logger LOG = Logger.getLogger(LinuxTunnel.class.getSimpleName());
    private IPAddress tunnelIPAddress;
    /**
     * Only shutdown changes it, setting it to false, and nothing sets it back. The packet
     * handlers, the send methods and the write-back task all check it.
     */
    private static boolean keepRunning = true;
    private static Channel channel;
    private static String tunnelInterfaceName;
    /**
     * Found lazily from nmcli output because NetworkManager may not know the connection yet when
     * the device comes up.
     */
    private static String tunnelUUID;
    private final ScheduledExecutorService executor = new SelectorScheduler("LinuxTunnel-WriteBack", true);
    private EventLoopGroup loopGroup;
    /**
     * Routes added through addRoutes, kept so they can be restored after nmcli brings the
     * connection up again; the set stores a repeated address only once.
     */
    private final Set<IPAddress> trackedRoutes = ConcurrentHashMap.newKeySet();
    /**
     * Commit task for nmcli DNS edits; TimeUnit.MILLISECONDS.toMillis(100L) is just 100. The task
     * does nothing after shutdown or while no UUID can be found.
     */
    private final WriteBack writeBack = new WriteBack(executor, 5L, TimeUnit.MILLISECONDS.toMillis(100L), TimeUnit.MILLISECONDS, () -> {
        if (keepRunning && validateTunInterface("writeBack")) {
            LOG.log(Level.INFO, "Committing changes to tun interface {0}", tunnelInterfaceName);
            Exec.exec("/usr/bin/nmcli", "connection", "up", tunnelUUID);
            // "connection up" drops the routes added with ip, so they are put back.
            trackedRoutes.forEach(ipAddress -> Exec.exec("/sbin/ip", "route", "replace", ipAddress.toString(), "dev", tunnelInterfaceName));
        }
    });
    /**
     * Set only at the end of init and never cleared; isTunnelReady still turns false after
     * shutdown because the channel is no longer active.
     */
    private boolean ready = false;

    /**
     * Holder idiom: the JVM creates INSTANCE once, lazily, on the first getInstance call.
     */
    private static class SingletonHelper {
        private static final LinuxTunnel INSTANCE = new LinuxTunnel();
    }

    private LinuxTunnel() {
    }

    public static LinuxTunnel getInstance() {
        return SingletonHelper.INSTANCE;
    }

    @Override
    public void startup(IPAddress ipAddress) {
        this.tunnelIPAddress = ipAddress;
        init();
    }

    @Override
    public boolean isTunnelReady() {
        return ready && channel != null && channel.isActive();
    }

    private void init() {
        LOG.log(Level.INFO, "Initializing Linux Tunnel");
        Exec.exec("/sbin/modprobe", "tun");
        // Removes leftover NetworkManager connections whose names start with tun0 before a new
        // device is made.
        deleteTunnel();

        TunTransport transport = TunTransport.configured();
        boolean useEpoll = shouldUseEpoll(transport);
        loopGroup = useEpoll ? new MultiThreadIoEventLoopGroup(1, EpollIoHandler.newFactory())
            : new DefaultEventLoopGroup(1);
        LOG.log(Level.INFO, "Using {0} TUN transport", useEpoll ? "native epoll" : "blocking");
        Bootstrap bootstrap = new Bootstrap()
                .group(loopGroup)
            .channel(useEpoll ? EpollTunChannel.class : TunChannel.class)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        channel.setOption(TunChannelOption.TUN_MTU, 1500);
                        channel.pipeline().addLast(new SimpleChannelInboundHandler<TunPacket>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, TunPacket tunPacket) {
                                if (!keepRunning) {
                                    ctx.close();
                                    LOG.log(Level.WARNING, "Not running when packet was received");
                                    return;
                                }

                                if (tunPacket instanceof Tun4Packet tun4Packet) {
                                    // SimpleChannelInboundHandler releases the message once
                                    // channelRead0 returns, so this retain keeps the queued packet
                                    // alive and leaves its release to the code that takes it from
                                    // the queue.
                                    ReferenceCountUtil.retain(tun4Packet);
                                    HyperSpaceConduitManager.queuePacketToCounterParty(tun4Packet);
                                    return;
                                }

                                // Non-IPv4 packets are only logged and are then freed by the
                                // automatic release.
                                LOG.log(Level.FINER,
                                        "Dropping unsupported IPv{0} tunnel packet until conduit IPv6 support lands",
                                        tunPacket.version());
                            }
                        });
                    }
                });
        try {
            channel = bootstrap.bind(new TunAddress(null)).syncUninterruptibly().channel();
        } catch (RuntimeException e) {
            // Rethrows when the blocking transport was already in use or epoll is mandatory; only
            // an optional epoll attempt falls back.
            if (!useEpoll || transport.requiresEpoll()) {
                throw e;
            }
            LOG.log(Level.WARNING, "Native epoll TUN startup failed; falling back to blocking transport", e);
            // The loop group is replaced first because blockingBootstrap reads the loopGroup
            // field.
            loopGroup.shutdownGracefully();
            loopGroup = new DefaultEventLoopGroup(1);
            channel = blockingBootstrap().bind(new TunAddress(null)).syncUninterruptibly().channel();
        }
        // The interface name is only known after binding, and every ip command below needs it.
        tunnelInterfaceName = channel.localAddress().toString();

        Exec.exec("/sbin/ip", "address", "add", tunnelIPAddress.toString(), "dev", tunnelInterfaceName);
        Exec.exec("/sbin/ip", "link", "set", "dev", tunnelInterfaceName, "up");
        Exec.exec("/usr/sbin/sysctl", "-w", "net.ipv4.ip_forward=1");
        // Goes through addRoutes, so the tunnel's own address is tracked and restored after every
        // write-back.
        addRoutes(List.of(tunnelIPAddress));

        // Reload firewalld when this change is done
        Exec.exec("/usr/bin/firewall-cmd", "--reload");
        LOG.log(Level.INFO, "Reloaded firewalld daemon");

        LOG.log(Level.INFO, "Tunnel device created: {0}", tunnelInterfaceName);
        ready = true;
        tunnelStartTime = System.currentTimeMillis();
    }

    /**
     * Returns false when the transport does not try epoll first, and true when it does and Netty
     * reports epoll available. Otherwise it throws only if epoll is required. Example: try-first
     * set, epoll unavailable and not required gives false, so the blocking TunChannel is used.
     */
    private static boolean shouldUseEpoll(TunTransport transport) {
        if (!transport.attemptsEpollFirst()) {
            return false;
        }
        if (Epoll.isAvailable()) {
            return true;
        }
        if (transport.requiresEpoll()) {
            throw new IllegalStateException(
                "Epoll TUN transport was requested but Netty epoll is unavailable.",
                Epoll.unavailabilityCause());
        }
        return false;
    }

    /**
     * Repeats the pipeline from init, but on TunChannel with the current loopGroup; any change to
     * packet handling must be made in both places.
     */
    private Bootstrap blockingBootstrap() {
        return new Bootstrap()
            .group(loopGroup)
            .channel(TunChannel.class)
            .handler(new ChannelInitializer<Channel>() {
                @Override
                protected void initChannel(Channel channel) {
                    channel.setOption(TunChannelOption.TUN_MTU, 1500);
                    channel.pipeline().addLast(new SimpleChannelInboundHandler<TunPacket>() {
                        @Override
                        protected void channelRead0(ChannelHandlerContext ctx, TunPacket tunPacket) {
                            if (!keepRunning) {
                                ctx.close();
                                LOG.log(Level.WARNING, "Not running when packet was received");
                                return;
                            }

                            if (tunPacket instanceof Tun4Packet tun4Packet) {
                                ReferenceCountUtil.retain(tun4Packet);
                                HyperSpaceConduitManager.queuePacketToCounterParty(tun4Packet);
                                return;
                            }

                            LOG.log(Level.FINER,
                                "Dropping unsupported IPv{0} tunnel packet until conduit IPv6 support lands",
                                tunPacket.version());
                        }
                    });
                }
            });
    }

    /**
     * Each line reads device:uuid, so for interface tun0 the line tun0:abcd yields abcd. The first
     * matching line wins; with no match, the previously stored UUID, possibly null, is returned.
     */
    public String discoverTunUUID() {
        ArrayList<String> result = Exec.execAndGetResponse("/usr/bin/nmcli", "-g", "device,uuid", "connection", "show", "--active");
        for (String line : result) {
            if (line.startsWith(tunnelInterfaceName)) {
                String[] split = line.split(":");
                LOG.log(Level.INFO, "Found interface {0} using uuid: {1}", new Object[]{tunnelInterfaceName, split[1]});
                tunnelUUID = split[1];
                break;
            }
        }
        return tunnelUUID;
    }

    private void deleteTunnel() {
        // Deletes every connection whose name:uuid line starts with tun0, so several stale ones
        // are all removed; used by both init and shutdown.
        ArrayList<String> lines = Exec.execAndGetResponse("/usr/bin/nmcli", "-g", "name,uuid", "connection", "show");
        for (String line : lines) {
            if (line.startsWith("tun0")) {
                String[] split = line.split(":");
                LOG.log(Level.INFO, "Delete interface with uuid: {0}", split[1]);
                Exec.exec("/usr/bin/nmcli", "connection", "delete", split[1]);
            }
        }
    }

    /**
     * Triggers the WriteBack task, which brings the connection up and restores the tracked routes.
     */
    private void commitChanges() {
        writeBack.writeBack();
    }

    @Override
    public String getTunnelInterfaceName() {
        return tunnelInterfaceName;
    }

    /**
     * Retries discovery on each call while the UUID is unknown; the message only labels the
     * warning logged when none is found.
     */
    private boolean validateTunInterface(String message) {
        if (tunnelUUID == null) {
            discoverTunUUID();
            if (tunnelUUID == null) {
                LOG.log(Level.WARNING, message + ": No Tun UUID was found");
                return false;
            }
        }

        return true;
    }

    @Override
    public void addRoutes(List<IPAddress> ipAddresses) {
        // Routes go through ip directly and need neither the NetworkManager UUID (not yet known
        // at startup when NetworkManager is slow) nor a write-back, unlike the DNS settings.
        trackedRoutes.addAll(ipAddresses);
        // Addresses are tracked before ip runs, so a write-back restores them with ip route
        // replace, which tolerates routes already present; an empty list changes nothing.
        if (!ipAddresses.isEmpty()) {
            ipAddresses.forEach(ipAddress -> Exec.exec("/sbin/ip", "route", "add", ipAddress.toString(), "dev", tunnelInterfaceName));
        }
    }

    @Override
    public void deleteRoutes(List<IPAddress> ipAddresses) {
        // Untracked first so a later write-back does not put the route back.
        trackedRoutes.removeAll(ipAddresses);
        if (!ipAddresses.isEmpty()) {
            ipAddresses.forEach(ipAddress -> Exec.exec("/sbin/ip", "route", "delete", ipAddress.toString(), "dev", tunnelInterfaceName));
        }
    }

    @Override
    public void addDNSServers(List<IPAddress> ipAddresses) {
        if (validateTunInterface("addDNSServers")) {
            ipAddresses.forEach(ipAddress -> {
                Exec.exec("/usr/bin/nmcli", "connection", "modify", tunnelUUID, "+ipv4.dns", ipAddress.withoutPrefixLength().toString(), "ipv4.dns-priority", "1");
            });
            commitChanges();
        }
    }

    @Override
    public void deleteDNSServers(List<IPAddress> ipAddresses) {
        // Same UUID check and prefix stripping as addDNSServers; the leading minus removes the
        // entry.
        if (validateTunInterface("deleteDNSServers")) {
            ipAddresses.forEach(ipAddress -> {
                Exec.exec("/usr/bin/nmcli", "connection", "modify", tunnelUUID, "-ipv4.dns", ipAddress.withoutPrefixLength().toString());
            });
            commitChanges();
        }
    }

    @Override
    public void addDNSSearchDomains(List<String> domains) {
        // Appends each domain to ipv4.dns-search and commits once; skipped when no UUID is known.
        if (validateTunInterface("addDNSSearchDomains")) {
            domains.forEach(domain -> {
                Exec.exec("/usr/bin/nmcli", "connection", "modify", tunnelUUID, "+ipv4.dns-search", domain);
            });
            commitChanges();
        }
    }

    @Override
    public void deleteDNSSearchDomains(List<String> domains) {
        if (validateTunInterface("deleteDNSSearchDomains")) {
            domains.forEach(domain -> {
                Exec.exec("/usr/bin/nmcli", "connection", "modify", tunnelUUID, "-ipv4.dns-search", domain);
            });
            commitChanges();
        }
    }

    @Override
    public synchronized void sendPacketToHost(ByteBuf byteBuf) {
        if (keepRunning && channel != null && channel.isActive()) {
            channel.writeAndFlush(byteBuf, channel.voidPromise());
        }
    }

    @Override
    public synchronized void sendPacketToHost(List<ByteBuf> byteBufs) {
        if (keepRunning && channel != null && channel.isActive()) {
            byteBufs.forEach(byteBuf -> channel.write(byteBuf, channel.voidPromise()));
            channel.flush();
        }
    }

    @Override
    public void shutdown() {
        if (keepRunning) {
            keepRunning = false;
            LOG.log(Level.INFO, "Shutting down Linux Tunnel");
            if (channel != null) {
                channel.close();
            }
            if (loopGroup != null) {
                loopGroup.shutdownGracefully();
            }
            executor.shutdownNow();
            deleteTunnel();
        }
    }

    /**
     * Epoch milliseconds of the last start, suspend or resume; 0 until init finishes.
     */
    private long tunnelStartTime = 0L;

    @Override
    public long getTunnelStartTime() {
        return tunnelStartTime;
    }

    @Override
    public void suspend() {
        tunnelStartTime = System.currentTimeMillis();
    }

    @Override
    public void resume() {
        tunnelStartTime = System.currentTimeMillis();
    }
}
