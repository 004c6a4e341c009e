package io.miviVia.hyperSpace.service.tun;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;

import java.io.IOException;

/**
 * One IP packet read from or written to a TUN device. The content starts at the IP header, at index
 * 0, and the packet owns it: releasing the packet releases the content.
 */
public abstract class TunPacket extends DefaultByteBufHolder {

    /**
     * Subclasses do not check the version nibble. from() is the path that checks it.
     */
    protected TunPacket(ByteBuf data) {
        super(data);
    }

    /**
     * The IP version, 4 or 6.
     */
    public abstract int version();

    /**
     * Wraps a frame by the version in its first nibble. Takes ownership of the buffer only when it
     * returns; an unknown version throws and leaves the buffer to the caller.
     */
    public static TunPacket from(ByteBuf buf) throws IOException {
        // For example, 0x45 >> 4 is 4. An empty buffer counts as version 0 and so throws.
        int version = buf.isReadable() ? buf.getUnsignedByte(buf.readerIndex()) >> 4 : 0;
        return switch (version) {
            case 4 -> new Tun4Packet(buf);
            case 6 -> new Tun6Packet(buf);
            default -> throw new IOException("Unknown IP version " + version + " in a " + buf.readableBytes() + " byte TUN packet");
        };
    }
}
