package io.miviVia.networking;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.string.StringDecoder;

import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Supplier;

/**
 * The line protocol of the peer-to-peer and salutation channels: one packet or marker per line.
 * "\n" is appended to any text that does not already end with one, so packets (written bare) and
 * the markers (written with their newline) share one framing.
 */
final class LineChannelInitializer extends ChannelInitializer<Channel> {

    /**
     * Holds no per-channel state, so the one LINE_ENCODER instance can sit in every pipeline.
     */
    @ChannelHandler.Sharable
    private static final class LineEncoder extends MessageToMessageEncoder<String> {
        @Override
        protected void encode(ChannelHandlerContext ctx, String text, List<Object> out) {
            // "abc" goes out as "abc\n", while ".\n" goes out unchanged instead of gaining a
            // second newline.
            out.add(ByteBufUtil.encodeString(ctx.alloc(), CharBuffer.wrap(text.endsWith("\n") ? text : text + "\n"), StandardCharsets.UTF_8));
        }
    }

    private static final LineEncoder LINE_ENCODER = new LineEncoder();

    private final Supplier<ChannelHandler> handler;

    LineChannelInitializer(Supplier<ChannelHandler> handler) {
        this.handler = handler;
    }

    @Override
    protected void initChannel(Channel channel) {
        // Each channel gets a new handler from the supplier, and only the encoder is shared.
        // Handlers see lines without their "\n", and a line over MAXIMUM_PAYLOAD_LENGTH fails in
        // the frame decoder.
        channel.pipeline().addLast(new LineBasedFrameDecoder(Constants.MAXIMUM_PAYLOAD_LENGTH),
                new StringDecoder(StandardCharsets.UTF_8), LINE_ENCODER, handler.get());
    }
}
