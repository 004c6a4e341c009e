package io.miviVia.hyperSpace.service.tun;

import inet.ipaddr.ipv4.IPv4Address;

import io.netty.buffer.ByteBuf;

/**
 * An IPv4 packet. Header fields are read at their fixed offsets from index 0 of the content.
 */
public final class Tun4Packet extends TunPacket {
    /**
     * These are byte offsets in the IPv4 header: protocol at 9, source at 12 to 15, destination at
     * 16 to 19.
     */
    private static final int PROTOCOL = 9;
    private static final int SOURCE_ADDRESS = 12;
    private static final int DESTINATION_ADDRESS = 16;

    public Tun4Packet(ByteBuf data) {
        super(data);
    }

    @Override
    public int version() {
        return 4;
    }

    /**
     * The IANA protocol number, e.g. 1 ICMP, 6 TCP, 17 UDP.
     */
    public int protocol() {
        // getUnsignedByte uses an absolute index, so earlier reads from the buffer do not move it.
        return content().getUnsignedByte(PROTOCOL);
    }

    /**
     * The destination as a single address without prefix length, the form the routing lookups
     * use.
     */
    public IPv4Address destinationAddress() {
        // getInt reads big-endian, which is network order. For example, bytes 10 0 0 5 give
        // 10.0.0.5.
        return new IPv4Address(content().getInt(DESTINATION_ADDRESS));
    }

    @Override
    public String toString() {
        // Only absolute gets are used, so logging a packet leaves the reader index unchanged.
        return "Tun4Packet[len=" + content().readableBytes() + ", src=" + new IPv4Address(content().getInt(SOURCE_ADDRESS))
            + ", dst=" + destinationAddress() + ", protocol=" + protocol() + "]";
    }
}
