package io.miviVia.hyperSpace.service.tun;

import inet.ipaddr.IPAddress;

import io.netty.buffer.ByteBuf;

import java.util.List;

/**
 * One TUN interface on the host, as driven by TunnelManager: the agent's HyperNet address, the
 * routes, DNS servers and search domains pointing into it, and the packets written back to the
 * host. Packets read from the interface go to HyperSpaceConduitManager.
 */
public interface Tunnel {

    void startup(IPAddress ipAddress);

    boolean isTunnelReady();

    String getTunnelInterfaceName();

    long getTunnelStartTime();

    void addRoutes(List<IPAddress> ipAddresses);

    void deleteRoutes(List<IPAddress> ipAddresses);

    void addDNSServers(List<IPAddress> ipAddresses);

    void deleteDNSServers(List<IPAddress> ipAddresses);

    void addDNSSearchDomains(List<String> domains);

    void deleteDNSSearchDomains(List<String> domains);

    /**
     * Takes ownership of the buffer, which holds one whole IP packet.
     */
    void sendPacketToHost(ByteBuf byteBuf);

    /**
     * This is the list form of sendPacketToHost(ByteBuf), for handing over several packets in one
     * call.
     */
    void sendPacketToHost(List<ByteBuf> byteBufs);

    void shutdown();

    /**
     * Stops the tunnel until resume() is called.
     */
    void suspend();

    void resume();
}
