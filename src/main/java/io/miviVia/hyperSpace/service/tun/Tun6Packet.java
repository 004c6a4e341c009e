package io.miviVia.hyperSpace.service.tun;

import io.netty.buffer.ByteBuf;

/**
 * An IPv6 packet. Conduits carry IPv4 only, so the tunnels drop these.
 */
public final class Tun6Packet extends TunPacket {

    /**
     * There are no field accessors here, only the version and the length.
     */
    public Tun6Packet(ByteBuf data) {
        super(data);
    }

    @Override
    public int version() {
        return 6;
    }

    @Override
    public String toString() {
        return "Tun6Packet[len=" + content().readableBytes() + "]";
    }
}
