/*
 * Checks that TunPacket.from picks a packet type by the version nibble of the first byte. A 4
 * gives a Tun4Packet with decoded header fields, and a 6 gives a Tun6Packet. Any other value
 * throws IOException and leaves the buffer unreleased.
 */
package io.miviVia.hyperSpace.service.tun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inet.ipaddr.IPAddressString;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class TunPacketTest {

    /**
     * A 28-byte UDP datagram from 10.0.0.1 to 100.64.1.2: IPv4 header without options, then the UDP
     * header.
     */
    static ByteBuf udpPacket() {
        // 0x45 is version 4 with a 20-byte header, bytes 2 and 3 give a total length of 28, and
        // byte 9 is protocol 17; the UDP ports are 12345 and 9999, with a UDP length of 8.
        return Unpooled.wrappedBuffer(new byte[]{
            0x45, 0, 0, 28, 0x12, 0x34, 0x40, 0, 64, 17, 0, 0,
            10, 0, 0, 1,
            100, 64, 1, 2,
            0x30, 0x39, 0x27, 0x0f, 0, 8, 0, 0});
    }

    @Test
    void ipv4HeaderGivesAddressesAndProtocol() throws IOException {
        TunPacket packet = TunPacket.from(udpPacket());

        Tun4Packet tun4Packet = assertInstanceOf(Tun4Packet.class, packet);
        assertEquals(4, tun4Packet.version());
        assertEquals(17, tun4Packet.protocol());
        assertEquals(new IPAddressString("100.64.1.2").getAddress(), tun4Packet.destinationAddress());
        assertTrue(tun4Packet.toString().contains("src=10.0.0.1"), tun4Packet.toString());
        tun4Packet.release();
    }

    @Test
    void versionNibbleSixGivesTun6Packet() throws IOException {
        // Only byte 0x60 (version 6) matters; the 39 zeros pad to the 40-byte fixed IPv6 header.
        ByteBuf frame = Unpooled.buffer(40).writeByte(0x60).writeZero(39);

        assertEquals(6, assertInstanceOf(Tun6Packet.class, TunPacket.from(frame)).version());
    }

    @Test
    void unknownVersionIsRejectedAndLeavesTheBufferToTheCaller() {
        // 0x25 has version nibble 2.
        ByteBuf frame = Unpooled.wrappedBuffer(new byte[]{0x25, 0, 0, 0});

        assertThrows(IOException.class, () -> TunPacket.from(frame));
        // A count still at 1 shows that from does not release the buffer when it throws.
        assertEquals(1, frame.refCnt());
    }
}
