package io.miviVia.networking;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LineChannelInitializerTest {

    @Test
    void barePacketsAndMarkersEachTravelAsOneLine() {
        List<String> received = new ArrayList<>();
        EmbeddedChannel sender = new EmbeddedChannel(new LineChannelInitializer(() -> new SimpleChannelInboundHandler<String>() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, String message) {
            }
        }));
        EmbeddedChannel receiver = new EmbeddedChannel(new LineChannelInitializer(() -> new SimpleChannelInboundHandler<String>() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, String message) {
                received.add(message);
            }
        }));
        // A packet is written bare, a keep-alive with its newline: neither may yield an empty line.
        sender.writeOutbound("{\"a\":\"é\"}", Constants.DOT_TX, Constants.ACK_RX);
        ByteBuf wire = Unpooled.buffer();
        for (ByteBuf part; (part = sender.readOutbound()) != null; part.release()) {
            wire.writeBytes(part);
        }
        assertEquals("{\"a\":\"é\"}\n.\n:\n", wire.toString(StandardCharsets.UTF_8));
        // Delivered in two arbitrary pieces, the lines come out whole and in order.
        receiver.writeInbound(wire.readRetainedSlice(5), wire);
        assertEquals(List.of("{\"a\":\"é\"}", ".", ":"), received);
    }
}
