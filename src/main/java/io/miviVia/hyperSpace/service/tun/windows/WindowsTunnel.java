/*
 * Binds a Netty TUN channel on Windows and configures the interface named "tun" with netsh and
 * PowerShell commands. It sets a static single-host address, the lowest interface metric, inbound
 * firewall rules, weak host send and receive, a private network category, and IPv4 forwarding when
 * the endpoint type is thing. startup stores the address and runs init, which binds the channel,
 * applies this setup and adds the tunnel route, then marks the tunnel ready from a virtual thread
 * after two seconds. Inbound IPv4 packets are retained and queued to HyperSpaceConduitManager, and
 * sendPacketToHost writes packets back. Routes, DNS servers and one connection-specific DNS suffix
 * can be changed later; shutdown closes the channel and event loop once.
 */
package io.miviVia.hyperSpace.service.tun.windows;

import inet.ipaddr.IPAddress;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.ReferenceCountUtil;
import io.miviVia.MiviVia;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.hyperSpace.service.HyperSpaceConduitManager;
import io.miviVia.hyperSpace.service.tun.Exec;
import io.miviVia.hyperSpace.service.tun.Tun4Packet;
import io.miviVia.hyperSpace.service.tun.TunAddress;
import io.miviVia.hyperSpace.service.tun.TunChannel;
import io.miviVia.hyperSpace.service.tun.Tunnel;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WindowsTunnel implements Tunnel {
    private final static Logger LOG = Logger.getLogger(WindowsTunnel.class.getSimpleName());
    private IPAddress tunnelIPAddress;
    /**
     * Shared by the single instance and set false only by shutdown; once false, inbound packets
     * close the channel and sends are skipped.
     */
    private static boolean keepRunning = true;
    /**
     * One thread serves the blocking TunChannel; it is created with the instance and stopped in
     * shutdown.
     */
    private final EventLoopGroup loopGroup = new DefaultEventLoopGroup(1);
    private static Channel channel;
    /**
     * The alias used in the PowerShell commands; the netsh calls spell "tun" directly.
     */
    private final static String tunnelInterfaceName = "tun";
    /**
     * Holds the suffix last applied by addDNSSearchDomains, or null, so repeating the same first
     * domain issues no command.
     */
    private String searchDomain = null;
    private boolean ready = false;
    private long tunnelStartTime = 0;

    private static class SingletonHelper {
        private final static Tunnel INSTANCE = new WindowsTunnel();
    }

    private WindowsTunnel() {
    }

    public static Tunnel getInstance() {
        return SingletonHelper.INSTANCE;
    }

    @Override
    public void startup(IPAddress ipAddress) {
        this.tunnelIPAddress = ipAddress;
        init();
    }

    @Override
    public boolean isTunnelReady() {
        // Stays false for about two seconds after startup, until the virtual thread in init sets
        // ready.
        return ready && channel != null && channel.isActive();
    }

    private void init() {
        LOG.log(Level.INFO, "Initializing Windows Tunnel");
        final Bootstrap bootstrap = new Bootstrap()
                .group(loopGroup)
                .channel(TunChannel.class)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        // Typed on Tun4Packet, so other packet types don't match this handler and
                        // are passed on down the pipeline instead of being queued.
                        channel.pipeline().addLast(new SimpleChannelInboundHandler<Tun4Packet>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, Tun4Packet tunPacket) {
                                if (!keepRunning) {
                                    ctx.close();
                                    LOG.log(Level.WARNING, "Not running when packet was received");
                                    return;
                                }
                                // SimpleChannelInboundHandler releases the packet after
                                // channelRead0 returns, so the retain keeps it alive while queued.
                                ReferenceCountUtil.retain(tunPacket);
                                HyperSpaceConduitManager.queuePacketToCounterParty(tunPacket);
                            }
                        });
                    }
                });
        channel = bootstrap.bind(new TunAddress(null)).syncUninterruptibly().channel();
        LOG.log(Level.INFO, "Tunnel interface name on windows is always {0}", tunnelInterfaceName);

        // Interface metric 1 makes Windows prefer this interface over higher-metric ones.
        Exec.exec("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", String.format("Set-NetIPInterface -InterfaceAlias '%s' -InterfaceMetric 1", tunnelInterfaceName));
        Exec.exec("cmd.exe", "/c", "netsh", "interface", "ipv4", "set", "address", "name=tun", "source=static", "address=" + tunnelIPAddress.withoutPrefixLength(), "mask=255.255.255.255", "store=active");
        // Enable IP forwarding for things
        if (EndpointType.thing.equals(MiviVia.getEndpointType())) {
            Exec.exec("cmd.exe", "/c", "netsh", "interface", "ipv4", "set", "interface", "interface=tun", "forwarding=enabled", "store=active");
        }

        // Allows inbound ICMPv4 echo requests (type 8), creating the rule only when no rule of
        // that name exists, so repeated startups don't add duplicates.
        Exec.exec("powershell.exe", "-NoProfile", "-Command", """
                if (-not (Get-NetFirewallRule -Name 'MiviVia-ICMP' -ErrorAction SilentlyContinue)) {New-NetFirewallRule -Name 'MiviVia-ICMP' -DisplayName 'MiviVia-ICMPv4' -Protocol ICMPv4 -IcmpType 8 -Direction Inbound -Action Allow}""");
        // Allows all inbound traffic on the tun alias, again created only when missing.
        Exec.exec("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", String.format("if (-not (Get-NetFirewallRule -Name 'HyperSpaceWebUI' -ErrorAction SilentlyContinue)) {New-NetFirewallRule -Name 'HyperSpaceWebUI' -DisplayName 'HyperSpace Web UI' -Direction Inbound -InterfaceAlias '%s' -Action Allow}", tunnelInterfaceName));
        // Weak host send and receive let the interface handle packets for addresses not assigned
        // to it.
        Exec.exec("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", String.format("Set-NetIPInterface -InterfaceAlias '%s' -WeakHostReceive Enabled -WeakHostSend Enabled", tunnelInterfaceName));
        Exec.exec("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", String.format("Set-NetConnectionProfile -InterfaceAlias '%s' -NetworkCategory Private", tunnelInterfaceName));

        this.addRoutes(List.of(tunnelIPAddress));
        // Readiness follows a fixed two-second wait, not a check of the interface; if the thread
        // is interrupted, ready stays false and the start time stays 0.
        Thread.ofVirtual().name("Windows Tunnel").start(() -> {
            LOG.log(Level.INFO, "Waiting for Windows tunnel to be ready");
            try {
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            LOG.log(Level.INFO, "Windows tunnel ready");
            ready = true;
            tunnelStartTime = System.currentTimeMillis();
        });

    }

    @Override
    public String getTunnelInterfaceName() {
        return tunnelInterfaceName;
    }

    @Override
    public void addRoutes(List<IPAddress> ipAddresses) {
        // One netsh route per address at metric 0 on tun; an empty list issues nothing, and no
        // name check is needed because the name is constant.
        ipAddresses.forEach(e -> Exec.exec("cmd.exe", "/c", "netsh", "interface", "ipv4", "add", "route", e.toString(), "interface=tun", "store=active", "metric=0"));
    }

    @Override
    public void deleteRoutes(List<IPAddress> ipAddresses) {
        ipAddresses.forEach(e -> Exec.exec("cmd.exe", "/c", "netsh", "interface", "ipv4", "delete", "route", e.toString(), "interface=tun"));
    }

    @Override
    public void addDNSServers(List<IPAddress> ipAddresses) {
        // validate=no makes netsh skip checking the server before adding it; the prefix is dropped
        // so only the bare address is passed.
        ipAddresses.forEach(e -> Exec.exec("cmd.exe", "/c", "netsh", "interface", "ipv4", "add", "dns", "name=tun", "address=" + e.withoutPrefixLength(), "validate=no"));
    }

    @Override
    public void deleteDNSServers(List<IPAddress> ipAddresses) {
        ipAddresses.forEach(e -> Exec.exec("cmd.exe", "/c", "netsh", "interface", "ipv4", "delete", "dns", "name=tun", "address=" + e.withoutPrefixLength()));
    }

    @Override
    public void addDNSSearchDomains(List<String> domains) {
        // Only the first domain is used, and getFirst throws on an empty list.
        final String domain = domains.getFirst();
        if (!Objects.equals(searchDomain, domain)) {
            this.deleteDNSSearchDomains(domains);
            this.searchDomain = domain;
            // The suffix goes through quotePowerShellLiteral so PowerShell reads it as a single
            // literal inside the -Command string.
            Exec.exec("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", String.format("Set-DnsClient -InterfaceAlias '%s' -ConnectionSpecificSuffix %s", tunnelInterfaceName, quotePowerShellLiteral(domain)));
        }
    }

    /**
     * Wraps the value in single quotes and doubles every single-quote character, including the
     * curly and low variants listed, which PowerShell also treats as quotes; for example a'b
     * becomes 'a''b'.
     */
    private static String quotePowerShellLiteral(String value) {
        final StringBuilder sb = new StringBuilder("'");
        for (char c : value.toCharArray()) {
            if (c == '\'' || c == '\u2018' || c == '\u2019' || c == '\u201A' || c == '\u201B') {
                sb.append(c);
            }
            sb.append(c);
        }
        return sb.append('\'').toString();
    }

    @Override
    public void deleteDNSSearchDomains(List<String> domains) {
        final String domain = domains.getFirst();
        // Resets the suffix only when the first domain matches the recorded one, then clears the
        // record; any other domain leaves the suffix as it is.
        if (Objects.equals(searchDomain, domain)) {
            this.searchDomain = null;
            Exec.exec("cmd.exe", "/c", "powershell", "Set-DnsClient", "-interfaceAlias " + "\"" + tunnelInterfaceName + "\"", "-ResetConnectionSpecificSuffix");
        }
    }

    @Override
    public synchronized void sendPacketToHost(ByteBuf byteBuf) {
        // Synchronized so writes from different threads don't interleave; voidPromise reports no
        // write failure, and an inactive channel leaves the buffer unwritten and unreleased here.
        if (keepRunning && channel != null && channel.isActive()) {
            channel.writeAndFlush(byteBuf, channel.voidPromise());
        }
    }

    @Override
    public synchronized void sendPacketToHost(List<ByteBuf> byteBufs) {
        if (keepRunning && channel != null && channel.isActive()) {
            // Queues every buffer and flushes once for the whole batch.
            byteBufs.forEach(byteBuf -> channel.write(byteBuf, channel.voidPromise()));
            channel.flush();
        }
    }

    @Override
    public void shutdown() {
        // Runs once because of the static flag. It closes the channel and stops the event loop,
        // leaving the interface address, routes and firewall rules as they are.
        if (keepRunning) {
            keepRunning = false;
            LOG.log(Level.INFO, "Windows Tunnel shutdown");
            if (channel != null) {
                channel.close();
            }
            loopGroup.shutdownGracefully();
        }
    }

    @Override
    public long getTunnelStartTime() {
        return tunnelStartTime;
    }

    @Override
    public void suspend() {
        // suspend and resume only reset the start time to now, so getTunnelStartTime measures from
        // the latest of readiness, suspend or resume.
        tunnelStartTime = System.currentTimeMillis();
    }

    @Override
    public void resume() {
        tunnelStartTime = System.currentTimeMillis();
    }
}
