/*
 * Runs a macOS utun interface as a Netty channel whose file descriptor is watched by a kqueue
 * event loop. Outbound TunPacket or ByteBuf messages get a 4-byte address-family header in
 * filterOutboundMessage and are written one frame per call in doWrite. Inbound frames are read in
 * KQueueTunUnsafe.readReady, stripped of that header by packet(), and fired down the pipeline as
 * Tun4Packet or Tun6Packet. The readFilterEnabled and writeFilterEnabled flags hold the wanted
 * kqueue interest, and they are pushed to the registration only once it exists, so state set
 * before registration is applied when doRegister completes. bind must succeed before isActive
 * reports true.
 */
package io.netty.channel.kqueue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;
import io.netty.channel.AbstractChannel;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelException;
import io.netty.channel.ChannelMetadata;
import io.netty.channel.ChannelOutboundBuffer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoop;
import io.netty.channel.IoEvent;
import io.netty.channel.IoEventLoop;
import io.netty.channel.IoRegistration;
import io.netty.channel.RecvByteBufAllocator;
import io.netty.channel.unix.FileDescriptor;
import io.netty.channel.unix.UnixChannel;
import io.netty.channel.unix.UnixChannelUtil;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.internal.StringUtil;
import io.miviVia.hyperSpace.service.tun.Tun4Packet;
import io.miviVia.hyperSpace.service.tun.Tun6Packet;
import io.miviVia.hyperSpace.service.tun.TunAddress;
import io.miviVia.hyperSpace.service.tun.TunPacket;
import io.miviVia.hyperSpace.service.tun.jna.macOS.MacOSUtun;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;

/**
 * macOS {@code utun} channel registered with a kqueue event loop.
 */
public final class KQueueTunChannel extends AbstractChannel implements UnixChannel {
    /**
     * Extra room added to each read buffer beyond the MTU and the 4-byte family header.
     */
    private static final int READ_BUFFER_SLOP = 256;
    private static final ChannelMetadata METADATA = new ChannelMetadata(false);
    private static final String EXPECTED_TYPES = " (expected: " + StringUtil.simpleClassName(ByteBuf.class) + ", " +
            StringUtil.simpleClassName(TunPacket.class) + ')';

    /**
     * The utun socket is opened as soon as the channel is constructed, before any bind or
     * registration.
     */
    private final FileDescriptor fd = new FileDescriptor(MacOSUtun.openSocket());
    private final KQueueTunChannelConfig config = new KQueueTunChannelConfig(this);
    /**
     * Set by doBind from the interface name the bind returns, not from the requested address.
     */
    private volatile TunAddress local;
    private volatile boolean active;
    /**
     * Wanted kqueue interest; volatile because clearReadFilter reads it from threads other than
     * the event loop.
     */
    private volatile boolean readFilterEnabled;
    private volatile boolean writeFilterEnabled;
    private IoRegistration registration;

    public KQueueTunChannel() throws IOException {
        super(null);
    }

    @Override
    public FileDescriptor fd() {
        return fd;
    }

    @Override
    public ChannelMetadata metadata() {
        return METADATA;
    }

    @Override
    public KQueueTunChannelConfig config() {
        return config;
    }

    @Override
    public boolean isOpen() {
        return fd.isOpen();
    }

    @Override
    public boolean isActive() {
        return fd.isOpen() && active;
    }

    @Override
    protected boolean isCompatible(EventLoop loop) {
        // The loop must accept KQueueTunUnsafe as an I/O handle, because doRegister casts and
        // registers it.
        return loop instanceof IoEventLoop && ((IoEventLoop) loop).isCompatible(KQueueTunUnsafe.class);
    }

    @Override
    protected SocketAddress localAddress0() {
        return local;
    }

    @Override
    protected SocketAddress remoteAddress0() {
        return null;
    }

    @Override
    protected void doBind(SocketAddress localAddress) throws Exception {
        if (!(localAddress instanceof TunAddress)) {
            throw new IllegalArgumentException("local address must be a TunAddress.");
        }
        // The configured MTU is passed with the bind; the result may report the interface's real
        // MTU, which then replaces the config value.
        MacOSUtun.Result result = MacOSUtun.bind(fd.intValue(), (TunAddress) localAddress, config.getMtu());
        local = new TunAddress(result.ifName());
        if (result.mtu() > 0) {
            config.setMtu(result.mtu());
        }
        // Set only after a successful bind, so a channel that is open but unbound stays inactive.
        active = true;
    }

    @Override
    protected void doDisconnect() throws Exception {
        doClose();
    }

    @Override
    protected void doClose() throws Exception {
        active = false;
        fd.close();
    }

    @Override
    protected void doRegister(ChannelPromise promise) {
        ((IoEventLoop) eventLoop()).register((KQueueTunUnsafe) unsafe()).addListener(future -> {
            if (future.isSuccess()) {
                // The registration is stored before the filters are pushed, because
                // readFilterIfNeeded and writeFilterIfNeeded do nothing while it is null.
                registration = (IoRegistration) future.getNow();
                readFilterIfNeeded();
                writeFilterIfNeeded();
                promise.setSuccess();
            } else {
                promise.setFailure(future.cause());
            }
        });
    }

    @Override
    protected void doDeregister() {
        // The flags are reset so a later registration starts with no read or write interest.
        readFilterEnabled = false;
        writeFilterEnabled = false;
        IoRegistration current = registration;
        if (current != null) {
            current.cancel();
            registration = null;
        }
    }

    @Override
    protected void doBeginRead() {
        KQueueTunUnsafe unsafe = (KQueueTunUnsafe) unsafe();
        // Marks a requested read so readReady's finally block does not immediately drop read
        // interest when autoRead is off.
        unsafe.readPending = true;
        readFilter(true);
    }

    @Override
    protected AbstractUnsafe newUnsafe() {
        return new KQueueTunUnsafe();
    }

    @Override
    protected Object filterOutboundMessage(Object msg) {
        if (msg instanceof TunPacket) {
            TunPacket packet = (TunPacket) msg;
            // Both branches replace the message with a framed composite buffer, so doWrite only
            // ever sees ByteBuf.
            return frameOutboundMessage(msg, packet.content(), family(packet));
        }
        if (msg instanceof ByteBuf) {
            ByteBuf packet = (ByteBuf) msg;
            return frameOutboundMessage(msg, packet, family(packet));
        }
        throw new UnsupportedOperationException(
                "unsupported message type: " + StringUtil.simpleClassName(msg) + EXPECTED_TYPES);
    }

    @Override
    protected void doWrite(ChannelOutboundBuffer in) throws Exception {
        // Caps how many frames one doWrite call sends. For example, with a spin count of 16 and 20
        // queued frames, 16 are written and the write filter is enabled so the other 4 go out on
        // the next writable event.
        int writeSpinCount = config().getWriteSpinCount();
        do {
            Object msg = in.current();
            if (msg == null) {
                // The buffer is empty, so write interest is dropped to stop writable events.
                writeFilter(false);
                return;
            }
            if (!writeOne((ByteBuf) msg)) {
                // A zero-byte write means the socket cannot accept more now, so wait for
                // EVFILT_WRITE to retry the same frame.
                writeFilter(true);
                return;
            }
            in.remove();
        } while (--writeSpinCount > 0);
        writeFilter(in.current() != null);
    }

    void clearReadFilter() {
        if (!isRegistered()) {
            readFilterEnabled = false;
            return;
        }
        EventLoop loop = eventLoop();
        KQueueTunUnsafe unsafe = (KQueueTunUnsafe) unsafe();
        if (loop.inEventLoop()) {
            unsafe.clearReadFilter0();
        } else {
            loop.execute(() -> {
                // The check is repeated inside the task because a read may be requested, or
                // autoRead turned back on, before the task runs.
                if (!unsafe.readPending && !config().isAutoRead()) {
                    unsafe.clearReadFilter0();
                }
            });
        }
    }

    private void readFilter(boolean enabled) {
        // A kqueue change is submitted only when the wanted state actually changes.
        if (readFilterEnabled != enabled) {
            readFilterEnabled = enabled;
            readFilterIfNeeded();
        }
    }

    private void writeFilter(boolean enabled) {
        if (writeFilterEnabled != enabled) {
            writeFilterEnabled = enabled;
            writeFilterIfNeeded();
        }
    }

    private void readFilterIfNeeded() {
        if (registration != null) {
            submit(readFilterEnabled ? Native.READ_ENABLED_OPS : Native.READ_DISABLED_OPS);
        }
    }

    private void writeFilterIfNeeded() {
        if (registration != null) {
            submit(writeFilterEnabled ? Native.WRITE_ENABLED_OPS : Native.WRITE_DISABLED_OPS);
        }
    }

    private void submit(KQueueIoOps ops) {
        try {
            registration.submit(ops);
        } catch (Exception e) {
            // Checked submit failures are wrapped so callers such as doWrite and the registration
            // listener see an unchecked ChannelException.
            throw new ChannelException(e);
        }
    }

    // Prepends the 4-byte address family header expected by utun.
    private ByteBuf frameOutboundMessage(Object msg, ByteBuf packet, int family) {
        // The locals start null so the finally block releases only what was allocated but not yet
        // handed to the composite.
        ByteBuf header = null;
        ByteBuf content = null;
        try {
            // Example: a 1280-byte IPv6 packet becomes a composite of the 4-byte header holding 30
            // plus the 1280 payload bytes, 1284 bytes in total.
            header = alloc().directBuffer(4, 4).writeInt(family);
            if (packet.readableBytes() == 0) {
                content = alloc().directBuffer(0);
            } else if (UnixChannelUtil.isBufferCopyNeededForWrite(packet)) {
                content = alloc().directBuffer(packet.readableBytes());
                content.writeBytes(packet, packet.readerIndex(), packet.readableBytes());
            } else {
                content = packet.retainedSlice();
            }

            CompositeByteBuf buffer = alloc().compositeDirectBuffer(2);
            buffer.addComponents(true, header, content);
            // Ownership has passed to the composite, so the finally block must not release these.
            header = null;
            content = null;
            return buffer;
        } finally {
            // The original message is always released; the frame keeps the payload alive through
            // its own copy or retained slice.
            ReferenceCountUtil.safeRelease(msg);
            ReferenceCountUtil.safeRelease(header);
            ReferenceCountUtil.safeRelease(content);
        }
    }

    private boolean writeOne(ByteBuf buf) throws Exception {
        int readableBytes = buf.readableBytes();
        if (readableBytes == 0) {
            return true;
        }

        long localWrittenBytes;
        if (buf.hasMemoryAddress()) {
            // The frame is written in a single call so header and payload leave as one packet.
            localWrittenBytes = fd.writeAddress(buf.memoryAddress(), buf.readerIndex(), buf.writerIndex());
        } else if (buf.nioBufferCount() > 1) {
            ByteBuffer[] buffers = buf.nioBuffers(buf.readerIndex(), buf.readableBytes());
            // A buffer spread over several NIO buffers, such as the two-part frame, goes out in
            // one writev call.
            localWrittenBytes = fd.writev(buffers, 0, buffers.length, readableBytes);
        } else {
            ByteBuffer nio = buf.internalNioBuffer(buf.readerIndex(), buf.readableBytes());
            localWrittenBytes = fd.write(nio, nio.position(), nio.limit());
        }

        if (localWrittenBytes == 0) {
            return false;
        }
        // A utun write is one whole packet, so any count other than zero or the full length is
        // treated as an error rather than retried.
        if (localWrittenBytes != readableBytes) {
            throw new IOException("Partial utun packet write: " + localWrittenBytes + " of " + readableBytes +
                    " bytes.");
        }
        return true;
    }

    private int readInto(ByteBuf buf) throws Exception {
        int writerIndex = buf.writerIndex();
        final int localReadAmount;
        if (buf.hasMemoryAddress()) {
            // With a memory address, writerIndex and capacity act as start and end offsets, so the
            // read fills the whole free space.
            localReadAmount = fd.readAddress(buf.memoryAddress(), writerIndex, buf.capacity());
        } else {
            ByteBuffer nio = buf.internalNioBuffer(writerIndex, buf.writableBytes());
            localReadAmount = fd.read(nio, nio.position(), nio.limit());
        }
        // The writer index moves only on a positive count; zero or a negative result is returned
        // unchanged, and readReady stops its loop on it.
        if (localReadAmount > 0) {
            buf.writerIndex(writerIndex + localReadAmount);
        }
        return localReadAmount;
    }

    // 2 = AF_INET, 30 = AF_INET6 on macOS
    static int family(TunPacket packet) {
        if (packet instanceof Tun4Packet || packet.version() == 4) {
            return 2;
        }
        if (packet instanceof Tun6Packet || packet.version() == 6) {
            return 30;
        }
        throw new IllegalArgumentException("Unknown TUN packet IP version: " + packet.version());
    }

    static int family(ByteBuf packet) {
        // An empty buffer defaults to family 2 rather than failing.
        if (!packet.isReadable()) {
            return 2;
        }
        // The IP version is the high nibble of the first byte: 0x45 gives 4 and family 2, 0x60
        // gives 6 and family 30.
        int version = packet.getUnsignedByte(packet.readerIndex()) >> 4;
        if (version == 4) {
            return 2;
        }
        if (version == 6) {
            return 30;
        }
        throw new IllegalArgumentException("Unknown TUN packet IP version: " + version);
    }

    static TunPacket packet(ByteBuf framed) throws IOException {
        // At least the 4-byte header plus one payload byte is required.
        if (framed.readableBytes() < 5) {
            throw new IOException("utun frame is too short: " + framed.readableBytes() + " bytes.");
        }
        int family = framed.getInt(framed.readerIndex());
        // Example: an 84-byte frame yields an 80-byte slice after the header. The slice holds its
        // own reference, so the caller can release the framed buffer afterwards.
        ByteBuf content = framed.retainedSlice(framed.readerIndex() + 4, framed.readableBytes() - 4);
        try {
            switch (family) {
                case 2:
                    return new Tun4Packet(content);
                case 30:
                    return new Tun6Packet(content);
                default:
                    throw new IOException("Unknown utun address family: " + family);
            }
        } catch (Throwable t) {
            // The slice's reference is released on any failure, including an unknown family, so it
            // does not leak.
            content.release();
            throw t;
        }
    }

    private final class KQueueTunUnsafe extends AbstractUnsafe implements KQueueIoHandle {
        private boolean readPending;

        @Override
        public int ident() {
            return fd.intValue();
        }

        @Override
        public void handle(IoRegistration registration, IoEvent event) {
            KQueueIoEvent kqueueEvent = (KQueueIoEvent) event;
            if (kqueueEvent.filter() == Native.EVFILT_WRITE) {
                // The write filter fired, so queued frames are flushed again through doWrite.
                super.flush0();
            } else if (kqueueEvent.filter() == Native.EVFILT_READ) {
                readReady();
            }

            // EOF is checked after the read or write is handled, so data reported with the same
            // event is processed before the channel closes.
            if ((kqueueEvent.flags() & Native.EV_EOF) != 0) {
                close(voidPromise());
            }
        }

        @Override
        public void close() {
            close(voidPromise());
        }

        @Override
        public void connect(SocketAddress remoteAddress, SocketAddress localAddress, ChannelPromise promise) {
            // A utun channel has no remote peer, so any connect attempt fails.
            promise.setFailure(new AlreadyConnectedException());
        }

        private void readReady() {
            assert eventLoop().inEventLoop();
            ChannelConfig channelConfig = config();
            ChannelPipeline pipeline = pipeline();
            ByteBufAllocator allocator = channelConfig.getAllocator();
            RecvByteBufAllocator.Handle allocHandle = recvBufAllocHandle();
            allocHandle.reset(channelConfig);

            Throwable exception = null;
            try {
                ByteBuf byteBuf = null;
                try {
                    do {
                        // Each frame gets a fresh buffer of MTU plus 4 plus the slop, which is
                        // 1760 bytes with the default MTU of 1500.
                        byteBuf = allocator.directBuffer(config.getMtu() + 4 + READ_BUFFER_SLOP);
                        allocHandle.attemptedBytesRead(byteBuf.writableBytes());
                        allocHandle.lastBytesRead(readInto(byteBuf));
                        if (allocHandle.lastBytesRead() <= 0) {
                            byteBuf.release();
                            byteBuf = null;
                            break;
                        }

                        TunPacket packet = packet(byteBuf);
                        // Only the framed buffer is released here; the delivered packet keeps its
                        // own retained slice.
                        byteBuf.release();
                        byteBuf = null;
                        allocHandle.incMessagesRead(1);
                        // Once a packet is delivered, the pending read request counts as served.
                        readPending = false;
                        pipeline.fireChannelRead(packet);
                    } while (allocHandle.continueReading());
                } catch (Throwable t) {
                    if (byteBuf != null) {
                        byteBuf.release();
                    }
                    // The error is held back until channelReadComplete has fired, then reported
                    // through exceptionCaught.
                    exception = t;
                }
                allocHandle.readComplete();
                pipeline.fireChannelReadComplete();
                if (exception != null) {
                    pipeline.fireExceptionCaught(exception);
                }
            } finally {
                // With autoRead off and no read requested, read interest is dropped so kqueue
                // stops reporting readiness until the next read.
                if (!readPending && !channelConfig.isAutoRead()) {
                    clearReadFilter0();
                }
            }
        }

        private void clearReadFilter0() {
            assert eventLoop().inEventLoop();
            readPending = false;
            readFilter(false);
        }
    }
}
