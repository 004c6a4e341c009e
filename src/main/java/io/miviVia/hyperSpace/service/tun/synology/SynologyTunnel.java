/*
 * Creates a Linux TUN device through Netty, configures it with ip and sysctl commands, and moves
 * packets between the device and HyperSpaceConduitManager. startup stores the address and runs
 * init, which picks an epoll or blocking single-thread event loop, binds the TUN channel, assigns
 * the address, brings the link up, enables IPv4 forwarding and routes the tunnel address before
 * marking the tunnel ready. Inbound IPv4 packets are retained and queued to the conduit manager,
 * and sendPacketToHost writes packets back into the device. The channel, interface name and
 * running flag are static and shared through the single instance; shutdown clears the flag, closes
 * the channel and deletes the device.
 */
package io.miviVia.hyperSpace.service.tun.synology;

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
import io.miviVia.hyperSpace.service.HyperSpaceConduitManager;
import io.miviVia.hyperSpace.service.tun.Exec;
import io.miviVia.hyperSpace.service.tun.Tun4Packet;
import io.miviVia.hyperSpace.service.tun.TunAddress;
import io.miviVia.hyperSpace.service.tun.TunChannel;
import io.miviVia.hyperSpace.service.tun.TunChannelOption;
import io.miviVia.hyperSpace.service.tun.TunPacket;
import io.miviVia.hyperSpace.service.tun.TunTransport;
import io.miviVia.hyperSpace.service.tun.Tunnel;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SynologyTunnel implements Tunnel {
    private final static Logger LOG = Logger.getLogger(SynologyTunnel.class.getSimpleName());
    private IPAddress tunnelIPAddress;
    /**
     * Starts true and is set false only by shutdown; nothing in this class sets it back, so after
     * shutdown inbound packets close the channel and sends are skipped.
     */
    private static boolean keepRunning = true;

    private static Channel channel;
    private static String tunnelInterfaceName;
    private final ScheduledExecutorService executor = new SelectorScheduler("SynologyTunnel-WriteBack", true);
    private EventLoopGroup eventLoopGroup;
    /**
     * Set true only as the last step of init, after the routes are added, so an init that threw or
     * is still running leaves the tunnel reported as not ready.
     */
    private boolean ready = false;
    /**
     * Zero until init completes; afterwards the millisecond time of the latest init, suspend or
     * resume.
     */
    private long tunnelStartTime = 0;

    /**
     * The holder class is initialized on the first getInstance call, so the single instance is
     * created lazily and once without explicit locking.
     */
    private static class SingletonHelper {
        private final static SynologyTunnel INSTANCE = new SynologyTunnel();
    }

    private SynologyTunnel() {
    }

    public static SynologyTunnel getInstance() {
        return SingletonHelper.INSTANCE;
    }

    @Override
    public void startup(IPAddress ipAddress) {
        this.tunnelIPAddress = ipAddress;
        init();
    }

    @Override
    public boolean isTunnelReady() {
        // Needs init to have finished and the shared channel to be open; after shutdown closes the
        // channel this returns false even though ready stays true.
        return ready && channel != null && channel.isActive();
    }

    private void init() {
        LOG.log(Level.INFO, "Initializing Linux Tunnel");

        Exec.exec("/sbin/modprobe", "tun");

        // remove any existing tunnel devices
        deleteTunnel();

        TunTransport transport = TunTransport.configured();
        // Throws IllegalStateException when the configured transport requires epoll and it is
        // unavailable, which aborts init before any event loop exists.
        boolean epoll = shouldUseEpoll(transport);
        // The group and the channel class chosen below must match: EpollTunChannel runs on the
        // epoll I/O handler group, TunChannel on the DefaultEventLoopGroup.
        this.eventLoopGroup = epoll
                ? new MultiThreadIoEventLoopGroup(1, EpollIoHandler.newFactory())
                : new DefaultEventLoopGroup(1);
        LOG.log(Level.INFO, "Using {0} TUN transport", epoll ? "native epoll" : "blocking");

        final Bootstrap bootstrap = new Bootstrap()
                .group(eventLoopGroup)
                .channel(epoll ? EpollTunChannel.class : TunChannel.class)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        channel.setOption(TunChannelOption.TUN_MTU, 1500);
                        channel.pipeline().addLast(new SimpleChannelInboundHandler<TunPacket>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, TunPacket tunPacket) {
                                // A packet that arrives after shutdown closes the channel instead
                                // of being forwarded.
                                if (!keepRunning) {
                                    ctx.close();
                                    LOG.log(Level.WARNING, "Not running when packet was received");
                                    return;
                                }
                                if (tunPacket instanceof Tun4Packet tun4Packet) {
                                    // SimpleChannelInboundHandler releases the message once
                                    // channelRead0 returns, so this retain keeps the packet's
                                    // buffer alive while it sits in the conduit queue.
                                    ReferenceCountUtil.retain(tun4Packet);
                                    HyperSpaceConduitManager.queuePacketToCounterParty(tun4Packet);
                                } else {
                                    // Non-IPv4 packets are not retained, so the handler's
                                    // automatic release frees them and they are only logged at
                                    // FINER.
                                    LOG.log(Level.FINER, "Dropping unsupported IPv{0} tunnel packet until conduit IPv6 support lands", tunPacket.version());
                                }
                            }
                        });
                    }
                });
        try {
            // syncUninterruptibly blocks until the bind finishes and rethrows its failure, which
            // the catch below handles for runtime exceptions.
            channel = bootstrap.bind(new TunAddress(null)).syncUninterruptibly().channel();
        } catch (RuntimeException e) {
            // Falls back only when epoll was tried and the transport allows another choice; a
            // failed blocking bind, or one where epoll is required, is rethrown.
            if (!epoll || transport.requiresEpoll()) {
                throw e;
            }
            LOG.log(Level.WARNING, "Native epoll TUN startup failed; falling back to blocking transport", e);
            // The epoll group is shut down and replaced before blockingBootstrap is called,
            // because that method reads the eventLoopGroup field; reversing the order would put
            // the TunChannel on the epoll group.
            eventLoopGroup.shutdownGracefully();
            eventLoopGroup = new DefaultEventLoopGroup(1);
            channel = blockingBootstrap().bind(new TunAddress(null)).syncUninterruptibly().channel();
        }

        // The name comes from the bound channel's local address and must be stored before
        // addRoutes below, since validateTunInterface makes addRoutes return early while the name
        // is null.
        SynologyTunnel.tunnelInterfaceName = channel.localAddress().toString();
        // The address is assigned before the link is brought up, then forwarding is enabled.
        Exec.exec("/sbin/ip", "address", "add", tunnelIPAddress.toString(), "dev", tunnelInterfaceName);
        Exec.exec("/sbin/ip", "link", "set", "dev", tunnelInterfaceName, "up");

        // enable ipv4 forwarding
        Exec.exec("/usr/sbin/sysctl", "-w", "net.ipv4.ip_forward=1");
        addRoutes(List.of(tunnelIPAddress));
        LOG.log(Level.INFO, "Tunnel device created: {0}", tunnelInterfaceName);
        ready = true;
        tunnelStartTime = System.currentTimeMillis();
    }

    /**
     * With a transport that doesn't try epoll first the result is false. Epoll available gives
     * true. Epoll unavailable throws with Netty's unavailability cause when the transport requires
     * it, and otherwise returns false so the blocking transport is used.
     */
    private static boolean shouldUseEpoll(TunTransport transport) {
        if (!transport.attemptsEpollFirst()) {
            return false;
        }
        if (Epoll.isAvailable()) {
            return true;
        }
        if (transport.requiresEpoll()) {
            throw new IllegalStateException("Epoll TUN transport was requested but Netty epoll is unavailable.",
                    Epoll.unavailabilityCause());
        }
        return false;
    }

    /**
     * Builds a blocking TunChannel bootstrap with the same MTU and inbound handling as init, used
     * only by init's epoll fallback; it binds to whatever group eventLoopGroup holds when called.
     */
    private Bootstrap blockingBootstrap() {
        return new Bootstrap()
                .group(eventLoopGroup)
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
                                } else {
                                    LOG.log(Level.FINER, "Dropping unsupported IPv{0} tunnel packet until conduit IPv6 support lands", tunPacket.version());
                                }
                            }
                        });
                    }
                });
    }

    private void deleteTunnel() {
        // Removes the device by the fixed name tun0 in tun mode; it runs both before the device is
        // created in init and again in shutdown.
        Exec.exec("/sbin/ip", "tuntap", "delete", "dev", "tun0", "mode", "tun");
    }

    @Override
    public String getTunnelInterfaceName() {
        return tunnelInterfaceName;
    }

    /**
     * Logs with the caller's label and returns false while no interface name has been recorded,
     * that is before init has bound the channel.
     */
    private boolean validateTunInterface(final String debugMessage) {
        if (tunnelInterfaceName == null) {
            LOG.log(Level.WARNING, debugMessage + ": No Tun name was found");
            return false;
        }

        return true;
    }

    @Override
    public void addRoutes(List<IPAddress> ipAddresses) {
        // The name check runs before the empty check, so an empty list also logs a warning before
        // init; otherwise each address produces one "ip route add" call in list order.
        if (!validateTunInterface("addRoutes")) {
            return;
        }
        if (ipAddresses.isEmpty()) {
            return;
        }
        ipAddresses.forEach(e -> {
            Exec.exec("/sbin/ip", "route", "add", e.toString(), "dev", tunnelInterfaceName);
        });
    }

    @Override
    public void deleteRoutes(List<IPAddress> ipAddresses) {
        // Mirrors addRoutes with "ip route delete", one call per address.
        if (!validateTunInterface("deleteRoutes")) {
            return;
        }
        if (ipAddresses.isEmpty()) {
            return;
        }
        ipAddresses.forEach(e -> {
            Exec.exec("/sbin/ip", "route", "delete", e.toString(), "dev", tunnelInterfaceName);
        });
    }

    @Override
    public void addDNSServers(List<IPAddress> ipAddresses) {
        // The DNS methods only log; no system setting is changed on this platform.
        LOG.log(Level.INFO, "Adding DNS Servers: {0}, not supported", ipAddresses);
    }

    @Override
    public void deleteDNSServers(List<IPAddress> ipAddresses) {
        LOG.log(Level.INFO, "Deleting DNS Servers: {0}, not supported", ipAddresses);
    }

    @Override
    public void addDNSSearchDomains(List<String> domains) {
        LOG.log(Level.INFO, "Adding DNS Search Domains: {0}, not supported", domains);
    }

    @Override
    public void deleteDNSSearchDomains(List<String> domains) {
        LOG.log(Level.INFO, "Deleting DNS Search Domains: {0}, not supported", domains);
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
            // Each buffer is queued with write and a single flush at the end pushes the whole
            // batch.
            byteBufs.forEach(byteBuf -> channel.write(byteBuf, channel.voidPromise()));
            channel.flush();
        }
    }

    @Override
    public void shutdown() {
        // The static flag makes shutdown run once. It closes the channel, stops the event loop,
        // stops the write-back scheduler and deletes tun0, in that order.
        if (keepRunning) {
            keepRunning = false;
            LOG.log(Level.INFO, "Shutting down Linux Tunnel");
            if (channel != null) {
                channel.close();
            }
            if (eventLoopGroup != null) {
                eventLoopGroup.shutdownGracefully();
            }
            executor.shutdownNow();
            deleteTunnel();
        }
    }

    @Override
    public long getTunnelStartTime() {
        return tunnelStartTime;
    }

    @Override
    public void suspend() {
        // suspend and resume only reset the start time to now, so getTunnelStartTime measures from
        // the latest of init, suspend or resume.
        tunnelStartTime = System.currentTimeMillis();
    }

    @Override
    public void resume() {
        tunnelStartTime = System.currentTimeMillis();
    }
}
