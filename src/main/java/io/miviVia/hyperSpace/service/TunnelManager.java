/*
 * Owns the single platform tunnel and the IPv4 address this node uses on it. The first getInstance
 * call starts a virtual thread that takes the address from the ipv4Address system property, or
 * else derives it from the endpoint ID, then picks a Synology, macOS, Windows or Linux tunnel and
 * starts it. Because that work runs asynchronously, the address and the tunnel can still be unset
 * right after getInstance returns. The static route, DNS and packet methods forward straight to
 * the shared tunnel.
 */
package io.miviVia.hyperSpace.service;

import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import io.netty.buffer.ByteBuf;
import io.netty.util.internal.PlatformDependent;
import io.miviVia.MiviVia;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.hyperSpace.service.tun.TunTransport;
import io.miviVia.hyperSpace.service.tun.Tunnel;
import io.miviVia.hyperSpace.service.tun.linux.LinuxTunnel;
import io.miviVia.hyperSpace.service.tun.macOS.MacOSNativeTunnel;
import io.miviVia.hyperSpace.service.tun.synology.SynologyTunnel;
import io.miviVia.hyperSpace.service.tun.windows.WindowsTunnel;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TunnelManager {
    private static final Logger LOG = Logger.getLogger(TunnelManager.class.getSimpleName());
    private static final String IPV4_ADDRESS_KEY = "ipv4Address";
    /**
     * Static, so shutdown takes effect once per process and later calls do nothing.
     */
    private static boolean keepRunning = true;
    /**
     * Volatile, so other threads see the tunnel once the creation thread assigns it.
     */
    private static volatile Tunnel tunnel;
    private IPAddress ipv4Address;
    public String ipv4AddressString;

    /**
     * Holder class: the JVM creates INSTANCE, and with it starts tunnel creation, only on the
     * first getInstance call and only once.
     */
    private static class SingletonHelper {
        private static final TunnelManager INSTANCE = new TunnelManager();
    }

    public static TunnelManager getInstance() {
        return TunnelManager.SingletonHelper.INSTANCE;
    }

    private TunnelManager() {
        init();
    }

    private void init() {
        LOG.log(Level.INFO, "Initializing TunnelManager");
        createTunnel();
    }

    private void createTunnel() {

        // Returns at once. An exception inside, such as an epoll transport requested on macOS or
        // an override address that does not parse, ends this thread, and the field being assigned
        // stays unset.
        Thread.ofVirtual().name("create tunnel").start(() -> {
            EndpointID myEndpointID = MiviVia.getInstance().getMyEndpointID();
            String ipv4String = System.getProperty(IPV4_ADDRESS_KEY);
            if (ipv4String != null) {
                ipv4Address = new IPAddressString(ipv4String).getAddress();
                LOG.log(Level.INFO, "Override tunnel ipv4 address to {0}", ipv4String);
            } else {
                ipv4Address = AddressConverter.endpointIDToIPV4Address(myEndpointID);
                LOG.log(Level.FINER, "Using endpointID to derive ipv4 address");
            }
            ipv4AddressString = ipv4Address.withoutPrefixLength().toString();
            LOG.log(Level.INFO, "Using ipv4 {0}", ipv4Address);
            TunTransport transport = TunTransport.configured();

            if (AgentConfiguration.SYNOLOGY_ENABLED) {
                LOG.log(Level.INFO, "Starting Synology tunnel");
                tunnel = SynologyTunnel.getInstance();
            } else {
                if (PlatformDependent.isOsx()) {
                    // The macOS branch starts its tunnel and returns, so the shared startup call
                    // below runs only for the other platforms.
                    if (transport.requiresEpoll()) {
                        throw new IllegalArgumentException("Epoll TUN transport is only supported on Linux/Synology.");
                    }
                    LOG.log(Level.INFO, "Starting native macOS kqueue tunnel");
                    tunnel = MacOSNativeTunnel.getInstance();
                    tunnel.startup(ipv4Address);
                    return;
                } else if (PlatformDependent.isWindows()) {
                    LOG.log(Level.INFO, "Starting Windows tunnel");
                    tunnel = WindowsTunnel.getInstance();
                } else {
                    LOG.log(Level.INFO, "Starting Linux tunnel");
                    tunnel = LinuxTunnel.getInstance();
                }
            }
            tunnel.startup(ipv4Address);
        });
    }

    /**
     * Returns null until the creation thread has chosen an address.
     */
    public IPAddress getIPv4Address() {
        return ipv4Address;
    }

    /**
     * Returns the text "not ready" instead of null while the tunnel is absent or not ready.
     */
    public String getTunnelInterfaceName() {
        if (tunnel != null && tunnel.isTunnelReady()) {
            return tunnel.getTunnelInterfaceName();
        }
        return "not ready";
    }

    public long getTunnelStartTime() {
        if (tunnel != null) {
            return tunnel.getTunnelStartTime();
        }
        return 0;
    }

    public boolean isReady() {
        return tunnel != null && tunnel.isTunnelReady();
    }

    /**
     * These static methods use tunnel without a null check, so callers must wait until it is
     * assigned; isReady reports when it is ready. After adding routes, the same list is passed to
     * the conduit manager's purgeNotRoutable.
     */
    public static void addRoutes(List<IPAddress> ipAddresses) {
        tunnel.addRoutes(ipAddresses);
        HyperSpaceConduitManager.getInstance().purgeNotRoutable(ipAddresses);
    }

    public static void deleteRoutes(List<IPAddress> ipAddresses) {
        tunnel.deleteRoutes(ipAddresses);
    }

    public static void addDNSSearchDomains(List<String> searchDomains) {
        LOG.log(Level.FINER, "Add DNS search domains {0}", searchDomains);
        tunnel.addDNSSearchDomains(searchDomains);
    }

    public static void deleteDNSSearchDomains(List<String> searchDomains) {
        LOG.log(Level.FINER, "Delete DNS search domains {0}", searchDomains);
        tunnel.deleteDNSSearchDomains(searchDomains);
    }

    public static void addDNSServers(List<IPAddress> ipAddresses) {
        LOG.log(Level.FINER, "Add DNS servers {0}", ipAddresses);
        tunnel.addDNSServers(ipAddresses);
    }

    public static void deleteDNSServers(List<IPAddress> ipAddresses) {
        LOG.log(Level.FINER, "Delete DNS servers {0}", ipAddresses);
        tunnel.deleteDNSServers(ipAddresses);
    }

    public static void sendPacketToHost(ByteBuf byteBuf) {
        tunnel.sendPacketToHost(byteBuf);
    }

    public static void sendPacketsToHost(List<ByteBuf> byteBufs) {
        tunnel.sendPacketToHost(byteBufs);
    }

    /**
     * Synchronized and guarded by the static flag, so concurrent calls shut the tunnel down at
     * most once; if no tunnel exists yet, the flag is still cleared.
     */
    public synchronized void shutdown() {
        if (keepRunning) {
            keepRunning = false;
            System.out.println("Tunnel Manager shutting down");
            if (tunnel != null) {
                tunnel.shutdown();
            }
        }
    }

    /**
     * Does nothing while no tunnel exists; resumeTunnel behaves the same way.
     */
    public void suspendTunnel() {
        if (tunnel != null) {
            tunnel.suspend();
        }
    }

    public void resumeTunnel() {
        if (tunnel != null) {
            tunnel.resume();
        }
    }
}
