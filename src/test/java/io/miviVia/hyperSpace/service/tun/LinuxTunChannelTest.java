/*
 * Runs one round trip through a real TUN interface for each transport: Netty's native epoll TUN
 * channel, and the project's TunChannel on a plain event loop. The test binds the channel, gives
 * the interface an address and raises it with the ip tool, then sends a UDP datagram from a host
 * socket. The handler queues the packet that arrives, and the test mirrors those bytes back and
 * expects the socket to receive them. The handler's event loop and the test thread share only the
 * blocking queue.
 */
package io.miviVia.hyperSpace.service.tun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollIoHandler;
import io.netty.channel.epoll.EpollTunChannel;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Brings up a real TUN interface, as LinuxTunnel does with either transport: a datagram the host
 * sends into the interface's subnet is read as a Tun4Packet, and the same packet with addresses and
 * ports swapped, written back as a raw ByteBuf, reaches the host's socket. Needs root, /dev/net/tun
 * and the ip tool (iproute2); skipped otherwise.
 */
class LinuxTunChannelTest {
    /**
     * HOST gets a /24 on the interface, so PEER is in the same subnet but assigned nowhere; the
     * kernel routes traffic for it into the TUN device.
     */
    private static final String HOST = "10.213.7.1";
    private static final String PEER = "10.213.7.2";

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void hostPacketIsReadAndAnswerIsWrittenBack(boolean epoll) throws Exception {
        // The user check reads the JVM's user.name property, not the effective uid.
        assumeTrue(new File("/dev/net/tun").exists() && "root".equals(System.getProperty("user.name")),
            "needs root and /dev/net/tun");
        assumeTrue(new File("/sbin/ip").canExecute(), "needs /sbin/ip (iproute2)");
        // Only the epoll run needs the native library, so only that run is skipped without it.
        assumeTrue(!epoll || Epoll.isAvailable(), "needs Netty native epoll");

        // The handler fills this on the event loop thread, and the test drains it with a timed
        // poll; queued packets are still retained.
        BlockingQueue<Tun4Packet> received = new LinkedBlockingQueue<>();
        EventLoopGroup group = epoll ? new MultiThreadIoEventLoopGroup(1, EpollIoHandler.newFactory()) : new DefaultEventLoopGroup(1);
        try (DatagramSocket socket = new DatagramSocket(null)) {
            Channel channel = new Bootstrap().group(group)
                .channel(epoll ? EpollTunChannel.class : TunChannel.class)
                .option(TunChannelOption.TUN_MTU, 1400)
                .handler(new SimpleChannelInboundHandler<TunPacket>(false) {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, TunPacket packet) {
                        // The kernel may send its own traffic (e.g. IPv6 solicitations); keep ours.
                        if (packet instanceof Tun4Packet tun4Packet && tun4Packet.protocol() == 17) {
                            received.add(tun4Packet);
                        } else {
                            packet.release();
                        }
                    }
                })
                .bind(new TunAddress(null)).syncUninterruptibly().channel();
            // The interface name used by the ip commands is read back from the bound channel's
            // local address.
            String ifName = channel.localAddress().toString();
            assertEquals(1400, channel.config().getOption(TunChannelOption.TUN_MTU));
            ip("address", "add", HOST + "/24", "dev", ifName);
            ip("link", "set", "dev", ifName, "up");

            // The socket was created unbound so it can bind to HOST only after the interface has
            // that address; port 0 picks an ephemeral port.
            socket.bind(new InetSocketAddress(HOST, 0));
            socket.setSoTimeout(5000);
            byte[] payload = "hello tun".getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(payload, payload.length, InetAddress.getByName(PEER), 9999));

            // A null result means nothing reached the handler within 5 seconds.
            Tun4Packet packet = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(packet, "no packet read from " + ifName);
            assertEquals(PEER, packet.destinationAddress().toString());
            // Copies the packet out so the buffer can be released before the bytes are edited.
            byte[] answer = ByteBufUtil.getBytes(packet.content());
            packet.release();
            // Swapping addresses and ports keeps both checksums valid.
            swap(answer, 12, 16, 4);
            // The low nibble of byte 0 is the header length in 32-bit words; 0x45 gives 5 * 4 =
            // 20, so the UDP ports start at offset 20.
            int udp = (answer[0] & 0x0f) * 4;
            swap(answer, udp, udp + 2, 2);
            // The answer is written as a plain ByteBuf, not as a TunPacket.
            ByteBuf raw = Unpooled.directBuffer(answer.length).writeBytes(answer);
            channel.writeAndFlush(raw).syncUninterruptibly();

            // 64 bytes holds the 9-byte payload; a longer datagram would be cut to the buffer.
            DatagramPacket reply = new DatagramPacket(new byte[64], 64);
            socket.receive(reply);
            assertEquals("hello tun", new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII));
            // After the port swap, the reply's source port is the original destination port, 9999.
            assertEquals(9999, reply.getPort());
            channel.close().syncUninterruptibly();
        } finally {
            // This runs even when an assertion inside the try fails; quiet period 0 and a 1-second
            // timeout keep shutdown short.
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
        }
    }

    /**
     * Exchanges, in place, two runs of length bytes starting at a and b.
     */
    private static void swap(byte[] bytes, int a, int b, int length) {
        for (int i = 0; i < length; i++) {
            byte t = bytes[a + i];
            bytes[a + i] = bytes[b + i];
            bytes[b + i] = t;
        }
    }

    /**
     * Runs /sbin/ip sharing this JVM's output streams; a non-zero exit fails the test with the
     * full command line as the message.
     */
    private static void ip(String... arguments) throws Exception {
        String[] command = new String[arguments.length + 1];
        command[0] = "/sbin/ip";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }
}
