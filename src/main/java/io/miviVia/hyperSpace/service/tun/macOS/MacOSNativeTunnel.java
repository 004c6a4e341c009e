/*
 * Runs one macOS TUN device on a single-thread kqueue Netty event loop and connects it to the rest
 * of the service. startup binds the device, gives it the tunnel address point-to-point, routes
 * that address into the interface and starts reading. IPv4 packets read from the device go to
 * HyperSpaceConduitManager's counterparty queue, and sendPacketToHost writes host-bound buffers
 * back into the device. Routes added here are remembered in trackedRoutes so shutdown can delete
 * them. DNS calls are delegated to a MacOSResolverManager, whose files shutdown also cleans up,
 * and the keepRunning flag gates reads, writes and repeated shutdowns.
 */
package io.miviVia.hyperSpace.service.tun.macOS;

import inet.ipaddr.IPAddress;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.kqueue.KQueueIoHandler;
import io.netty.channel.kqueue.KQueueTunChannel;
import io.netty.util.ReferenceCountUtil;
import io.miviVia.hyperSpace.service.HyperSpaceConduitManager;
import io.miviVia.hyperSpace.service.tun.Exec;
import io.miviVia.hyperSpace.service.tun.Tun4Packet;
import io.miviVia.hyperSpace.service.tun.TunAddress;
import io.miviVia.hyperSpace.service.tun.TunChannelOption;
import io.miviVia.hyperSpace.service.tun.TunPacket;
import io.miviVia.hyperSpace.service.tun.Tunnel;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MacOSNativeTunnel implements Tunnel {
    private static final Logger LOG = Logger.getLogger(MacOSNativeTunnel.class.getSimpleName());
    private static final int MTU = 1500;
    private IPAddress tunnelIPAddress;
    /**
     * Holder class: the JVM creates INSTANCE when getInstance first touches it, which gives lazy,
     * one-time construction without explicit locking.
     */
    private static class SingletonHelper {
        private static final MacOSNativeTunnel INSTANCE = new MacOSNativeTunnel();
    }
    /**
     * Starts true; shutdown sets it false and startup sets it back. While it is false, the read
     * handler closes the channel and both sendPacketToHost overloads drop their buffers.
     */
    private boolean keepRunning = true;
    /**
     * Set only at the end of init, after the interface is configured and routed, and cleared by
     * shutdown; isTunnelReady also requires a live channel.
     */
    private boolean ready;
    private long tunnelStartTime;
    private Channel channel;
    private EventLoopGroup eventLoopGroup;
    /**
     * Taken from the bound channel's address. While it is null, route changes are refused and
     * getTunnelInterfaceName reports a placeholder.
     */
    private String tunnelInterfaceName;
    /**
     * Every address passed to addRoutes and not yet deleted. addRoutes and deleteRoutes are not
     * synchronized, so a concurrent set is used.
     */
    private final Set<IPAddress> trackedRoutes = ConcurrentHashMap.newKeySet();
    private final MacOSResolverManager resolverManager = new MacOSResolverManager();

    private MacOSNativeTunnel() {
    }

    public static MacOSNativeTunnel getInstance() {
        return SingletonHelper.INSTANCE;
    }

    @Override
    public synchronized void startup(IPAddress ipAddress) {
        tunnelIPAddress = ipAddress;
        keepRunning = true;
        try {
            init();
        } catch (RuntimeException e) {
            shutdown();
            throw e;
        }
    }

    @Override
    public boolean isTunnelReady() {
        return ready && channel != null && channel.isActive();
    }

    private void init() {
        LOG.log(Level.INFO, "Initializing native macOS Tunnel");
        // One kqueue thread serves the single TUN channel, and writes from sendPacketToHost are
        // carried out on it.
        eventLoopGroup = new MultiThreadIoEventLoopGroup(1, KQueueIoHandler.newFactory());
        Bootstrap b = new Bootstrap()
                .group(eventLoopGroup)
                .channel(KQueueTunChannel.class)
                .option(TunChannelOption.TUN_MTU, MTU)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        ch.pipeline().addLast(new SimpleChannelInboundHandler<TunPacket>() {
                            @Override
                            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                                LOG.log(Level.INFO, "Native macOS tunnel channel active on {0}", tunnelInterfaceName);
                                // Requests the first read from the device, so packets start
                                // flowing once the channel is active.
                                ctx.read();
                                super.channelActive(ctx);
                            }

                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, TunPacket tunPacket) {
                                // A packet that arrives after shutdown closes the channel instead
                                // of being forwarded.
                                if (!keepRunning) {
                                    ctx.close();
                                    LOG.log(Level.WARNING, "Not running when packet was received");
                                    return;
                                }
                                // Only IPv4 packets reach the conduit; other versions are logged
                                // and then released by the handler.
                                if (tunPacket instanceof Tun4Packet tun4Packet) {
                                    LOG.log(Level.FINEST, "Native macOS tunnel received {0}", tun4Packet);
                                    // The handler releases the packet after this method returns, so keep it alive for the queue
                                    ReferenceCountUtil.retain(tun4Packet);
                                    HyperSpaceConduitManager.queuePacketToCounterParty(tun4Packet);
                                } else {
                                    LOG.log(Level.FINER, "Dropping unsupported IPv{0} tunnel packet until conduit IPv6 support lands", tunPacket.version());
                                }
                            }

                            @Override
                            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                                LOG.log(Level.SEVERE, "Native macOS tunnel channel exception", cause);
                                ctx.close();
                            }
                        });
                    }
                });
        // Binding creates the device. syncUninterruptibly blocks until the bind finishes and
        // rethrows a bind failure, which startup turns into a shutdown.
        channel = b.bind(new TunAddress()).syncUninterruptibly().channel();
        // The interface name must be known before configureInterface and addRoutes, because both
        // pass it to system commands and addRoutes does nothing while it is null.
        tunnelInterfaceName = ((TunAddress) channel.localAddress()).ifName();
        configureInterface();
        addRoutes(List.of(tunnelIPAddress));
        channel.read();
        // ready and the start time are set only after every step above has succeeded.
        ready = true;
        tunnelStartTime = System.currentTimeMillis();
        LOG.log(Level.INFO, "Native macOS tunnel device created: {0}", tunnelInterfaceName);
    }

    private void configureInterface() {
        String tunnelAddress = tunnelIPAddress.withoutPrefixLength().toString();
        Exec.exec("/sbin/ifconfig", tunnelInterfaceName, "inet", tunnelAddress, tunnelAddress, "netmask", "255.255.255.255", "up");
        // Turns on IPv4 forwarding for the whole system.
        Exec.exec("/usr/sbin/sysctl", "-w", "net.inet.ip.forwarding=1");
    }

    @Override
    public String getTunnelInterfaceName() {
        return tunnelInterfaceName == null ? "not ready" : tunnelInterfaceName;
    }

    @Override
    public void addRoutes(List<IPAddress> ipAddresses) {
        // Nothing runs before the device exists or for an empty list. After that, each address
        // gets one route command and is recorded for shutdown.
        if (!validateTunInterface("addRoutes") || ipAddresses.isEmpty()) {
            return;
        }
        ipAddresses.forEach(ipAddress -> {
            if (ipAddress.isIPv4()) {
                execIPv4Route("add", ipAddress);
            } else {
                execIPv6Route("add", ipAddress);
            }
            trackedRoutes.add(ipAddress);
        });
    }

    @Override
    public void deleteRoutes(List<IPAddress> ipAddresses) {
        if (!validateTunInterface("deleteRoutes") || ipAddresses.isEmpty()) {
            return;
        }
        ipAddresses.forEach(ipAddress -> {
            if (ipAddress.isIPv4()) {
                execIPv4Route("delete", ipAddress);
            } else {
                execIPv6Route("delete", ipAddress);
            }
            trackedRoutes.remove(ipAddress);
        });
    }

    private void execIPv4Route(String action, IPAddress ipAddress) {
        Integer prefixLength = ipAddress.getNetworkPrefixLength();
        if (prefixLength == null || prefixLength < 0 || prefixLength == 32) {
            Exec.exec("/sbin/route", "-n", action, "-host", ipAddress.withoutPrefixLength().toString(), "-interface", tunnelInterfaceName);
        } else {
            Exec.exec("/sbin/route", "-n", action, "-net", ipAddress.toString(), "-interface", tunnelInterfaceName);
        }
    }

    private void execIPv6Route(String action, IPAddress ipAddress) {
        Integer prefixLength = ipAddress.getNetworkPrefixLength();
        // Makes the same choice for IPv6, with /128 as the host case and -inet6 selecting the
        // address family.
        if (prefixLength == null || prefixLength < 0 || prefixLength == 128) {
            Exec.exec("/sbin/route", "-n", action, "-inet6", "-host", ipAddress.withoutPrefixLength().toString(), "-interface", tunnelInterfaceName);
        } else {
            Exec.exec("/sbin/route", "-n", action, "-inet6", "-net", ipAddress.toString(), "-interface", tunnelInterfaceName);
        }
    }

    private boolean validateTunInterface(String message) {
        if (tunnelInterfaceName == null) {
            LOG.log(Level.WARNING, message + ": No native macOS TUN name was found");
            return false;
        }
        return true;
    }

    @Override
    public void addDNSServers(List<IPAddress> ipAddresses) {
        resolverManager.addDNSServers(ipAddresses);
    }

    @Override
    public void deleteDNSServers(List<IPAddress> ipAddresses) {
        resolverManager.deleteDNSServers(ipAddresses);
    }

    @Override
    public void addDNSSearchDomains(List<String> domains) {
        resolverManager.addDNSSearchDomains(domains);
    }

    @Override
    public void deleteDNSSearchDomains(List<String> domains) {
        resolverManager.deleteDNSSearchDomains(domains);
    }

    @Override
    public synchronized void sendPacketToHost(ByteBuf byteBuf) {
        // Writes are dropped silently before startup, after shutdown or while the channel is down.
        if (!keepRunning || channel == null || !channel.isActive()) {
            return;
        }
        // The void promise avoids a future per packet, so any write failure is reported to
        // exceptionCaught, which closes the channel.
        channel.writeAndFlush(byteBuf, channel.voidPromise());
    }

    @Override
    public synchronized void sendPacketToHost(List<ByteBuf> byteBufs) {
        if (!keepRunning || channel == null || !channel.isActive()) {
            return;
        }
        // Queues every buffer and then flushes once, so a batch reaches the device with a single
        // flush.
        byteBufs.forEach(byteBuf -> channel.write(byteBuf, channel.voidPromise()));
        channel.flush();
    }

    @Override
    public synchronized void shutdown() {
        // Makes repeated calls do nothing until the next startup.
        if (!keepRunning) {
            return;
        }
        keepRunning = false;
        ready = false;
        LOG.log(Level.INFO, "Shutting down native macOS Tunnel");
        resolverManager.cleanup();
        // Routes are removed before the channel closes, while the interface name is still set. The
        // copy is needed because deleteRoutes removes each address from trackedRoutes as it goes.
        deleteRoutes(List.copyOf(trackedRoutes));
        if (channel != null) {
            channel.close();
        }
        if (eventLoopGroup != null) {
            eventLoopGroup.shutdownGracefully();
        }
    }

    @Override
    public long getTunnelStartTime() {
        return tunnelStartTime;
    }

    @Override
    public void suspend() {
        // Both suspend and resume only reset the start time that getTunnelStartTime reports.
        tunnelStartTime = System.currentTimeMillis();
    }

    @Override
    public void resume() {
        tunnelStartTime = System.currentTimeMillis();
    }
}
