package io.miviVia.hyperSpace.service.tun;

import io.netty.buffer.ByteBuf;

import java.util.List;

/**
 * netty-tun's blocking TUN channel (Linux, macOS utun, Windows Wintun) on a DefaultEventLoopGroup,
 * speaking this package's packets: reads arrive as Tun4Packet or Tun6Packet, and writes take a
 * TunPacket or a raw ByteBuf holding one IP packet.
 */
public class TunChannel extends org.drasyl.channel.tun.TunChannel {

    @Override
    protected int doReadMessages(List<Object> buf) throws Exception {
        // Only entries added by this read are converted, and entries already in buf stay as they
        // are.
        int first = buf.size();
        int read = super.doReadMessages(buf);
        // netty-tun has already sorted the frame by IP version, so the conversion cannot fail.
        for (int i = first; i < buf.size(); i++) {
            // The new packet wraps the same content buffer, so no copy is made and the buffer is
            // released only once.
            buf.set(i, TunPacket.from(((org.drasyl.channel.tun.TunPacket) buf.get(i)).content()));
        }
        return read;
    }

    @Override
    protected Object filterOutboundMessage(Object msg) {
        // Releasing netty-tun's packet releases the same buffer, so ownership carries over.
        if (msg instanceof TunPacket packet) {
            msg = packet.content();
        }
        if (msg instanceof ByteBuf buf) {
            // For example, 0x60 >> 4 is 6 and goes as IPv6. An empty buffer or any other version
            // is sent as IPv4.
            if (buf.isReadable() && buf.getUnsignedByte(buf.readerIndex()) >> 4 == 6) {
                return new org.drasyl.channel.tun.Tun6Packet(buf);
            }
            return new org.drasyl.channel.tun.Tun4Packet(buf);
        }
        // Other message types are left to netty-tun's own check.
        return super.filterOutboundMessage(msg);
    }
}
