/*
 * Exposes a Linux TUN device as a Netty channel in which every read and every write carries one IP
 * packet. The constructor opens the device fd. doBind sets up the interface through LinuxTun,
 * records its name and MTU and marks the channel active. Only after that does it register the fd
 * with the IoEventLoop. Read and write interest are kept in two flags, which updateInterestOps
 * folds into one epoll mask and submits to the registration. The inner unsafe handles epoll
 * events: a writable or error event flushes the outbound buffer through doWrite, and a readable or
 * error event drains packets into TunPacket messages sized from the configured MTU.
 */
package io.netty.channel.epoll;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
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
import io.netty.util.concurrent.Future;
import io.netty.util.internal.StringUtil;
import io.miviVia.hyperSpace.service.tun.TunAddress;
import io.miviVia.hyperSpace.service.tun.TunPacket;
import io.miviVia.hyperSpace.service.tun.jna.linux.LinuxTun;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Channel implementation for Linux TUN devices driven by epoll.
 *
 * <p>Each message read from or written to this channel contains exactly one IP packet.
 *
 * <p>The registration with epoll happens in {@link #doBind} after {@code TUNSETIFF}
 * has been issued.
 */
public final class EpollTunChannel extends AbstractChannel implements UnixChannel {

    private static final Logger LOG = Logger.getLogger(EpollTunChannel.class.getSimpleName());

    /** Slack added to the MTU when sizing a read buffer. */
    private static final int READ_BUFFER_SLOP = 256;

    /**
     * hasDisconnect is false, so Netty turns a disconnect() on this channel into close().
     */
    private static final ChannelMetadata METADATA = new ChannelMetadata(false);
    /**
     * Suffix for the unsupported-type error in filterOutboundMessage; it names both accepted
     * message classes.
     */
    private static final String EXPECTED_TYPES =
            " (expected: " + StringUtil.simpleClassName(ByteBuf.class) + ", "
            + StringUtil.simpleClassName(TunPacket.class) + ')';

    private final FileDescriptor fd;
    private final EpollTunChannelConfig config;

    /**
     * Null until doBind succeeds; after that it is built from the interface name that
     * LinuxTun.bind returns.
     */
    private volatile TunAddress localAddress;
    /**
     * Set only by doBind and cleared by doClose; isActive also requires the fd to be open.
     */
    private volatile boolean active;

    /**
     * The desired EPOLLIN and EPOLLOUT state. readFilter and writeFilter submit a new mask only
     * when a flag actually flips, so repeated calls cost nothing.
     */
    private volatile boolean readFilterEnabled;
    private volatile boolean writeFilterEnabled;
    /**
     * Assigned in doBind and cleared in doDeregister; while it is null, submitInterestOps records
     * interest but submits nothing.
     */
    private IoRegistration registration;
    /**
     * The last mask built by updateInterestOps; it always includes EPOLLERR.
     */
    private EpollIoOps interestOps = EpollIoOps.EPOLLERR;

    public EpollTunChannel() throws IOException {
        super(null);
        // Only the device is opened here; the interface itself is set up later, in doBind.
        this.fd = new FileDescriptor(io.miviVia.hyperSpace.service.tun.jna.linux.LinuxTun.openFd());
        this.config = new EpollTunChannelConfig(this);
    }

    // --- UnixChannel --------------------------------------------------------------

    @Override
    public FileDescriptor fd() {
        return fd;
    }

    // --- Channel SPI --------------------------------------------------------------

    @Override
    public ChannelMetadata metadata() {
        return METADATA;
    }

    @Override
    public EpollTunChannelConfig config() {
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
        // Requires an IoEventLoop that accepts this unsafe type, because doBind registers the
        // unsafe with that loop directly.
        return loop instanceof IoEventLoop && ((IoEventLoop) loop).isCompatible(EpollTunUnsafe.class);
    }

    @Override
    protected SocketAddress localAddress0() {
        return localAddress;
    }

    @Override
    protected SocketAddress remoteAddress0() {
        // A TUN device has no peer, so the remote address is always null.
        return null;
    }

    // --- Bind / lifecycle ---------------------------------------------------------

    @Override
    protected void doBind(SocketAddress local) throws Exception {
        // A null address is allowed and is passed through to LinuxTun.bind unchanged.
        if (local != null && !(local instanceof TunAddress)) {
            throw new IllegalArgumentException("local address must be a TunAddress.");
        }

        // Issue TUNSETIFF first, then register the now-functional fd with epoll.
        LinuxTun.Result result = LinuxTun.bind(fd.intValue(), (TunAddress) local, config.getMtu());
        localAddress = new TunAddress(result.ifName());
        // A zero or negative MTU from the bind leaves the configured value in place.
        if (result.mtu() > 0) {
            config.setMtu(result.mtu());
        }
        active = true;

        LOG.log(Level.INFO, "TUN device bound: ifName={0} mtu={1} fd={2}",
                new Object[] {result.ifName(), result.mtu(), fd.intValue()});

        // Only a future that has already succeeded is accepted; a future that is still pending
        // also leads to the IOException below.
        Future<IoRegistration> regFuture = ((IoEventLoop) eventLoop()).register((EpollTunUnsafe) unsafe());
        if (!regFuture.isSuccess()) {
            throw new IOException("Failed to register TUN fd with epoll after TUNSETIFF", regFuture.cause());
        }

        registration = regFuture.getNow();

        // Start listening for inbound packets when auto-read is on or a read is pending.
        if (config.isAutoRead() || ((EpollTunUnsafe) unsafe()).readPending) {
            readFilter(true);
        }
    }

    @Override
    protected void doDisconnect() throws Exception {
        // TUN devices are not connection-oriented.
        doClose();
    }

    @Override
    protected void doClose() throws Exception {
        // Clearing active before closing makes isActive false even if fd.close throws.
        active = false;
        fd.close();
    }

    @Override
    protected void doRegister(io.netty.channel.ChannelPromise promise) {
        // Nothing is registered with epoll here; the fd is registered in doBind once the interface
        // exists.
        promise.setSuccess();
    }

    @Override
    protected void doDeregister() {
        // The flags are reset so that a later registration starts with no read or write interest.
        readFilterEnabled = false;
        writeFilterEnabled = false;
        IoRegistration currentRegistration = registration;
        if (currentRegistration != null) {
            currentRegistration.cancel();
            registration = null;
        }
    }

    // --- Read / write -------------------------------------------------------------

    @Override
    protected void doBeginRead() {
        EpollTunUnsafe unsafe = (EpollTunUnsafe) unsafe();
        // readPending tells readReady and clearReadFilter that a read was requested explicitly,
        // which matters when auto-read is off.
        unsafe.readPending = true;
        readFilter(true);
    }

    @Override
    protected AbstractUnsafe newUnsafe() {
        return new EpollTunUnsafe();
    }

    @Override
    protected Object filterOutboundMessage(Object msg) {
        // Accept both ByteBuf frames and TunPacket envelopes, normalising
        // TunPacket -> ByteBuf so the handler chain has a single write path.
        if (msg instanceof TunPacket packet) {
            // outboundBuffer releases the original message and returns a ByteBuf of its own, so
            // only ByteBufs ever reach doWrite.
            return outboundBuffer(msg, packet.content());
        }
        if (msg instanceof ByteBuf) {
            return outboundBuffer(msg, (ByteBuf) msg);
        }
        throw new UnsupportedOperationException(
                "unsupported message type: " + StringUtil.simpleClassName(msg) + EXPECTED_TYPES);
    }

    @Override
    protected void doWrite(ChannelOutboundBuffer in) throws Exception {
        // Limits how many packets one call writes; each pass of the loop writes one whole packet.
        int writeSpinCount = config().getWriteSpinCount();
        do {
            Object msg = in.current();
            if (msg == null) {
                // Nothing left to write; make sure EPOLLOUT is off.
                writeFilter(false);
                return;
            }
            // The cast holds because filterOutboundMessage lets only ByteBufs into the outbound
            // buffer.
            if (!writeOne((ByteBuf) msg)) {
                // EAGAIN: the kernel buffer is full. Arm EPOLLOUT and resume when the
                // device signals writability.
                writeFilter(true);
                return;
            }
            // Removing the entry releases its buffer and completes its write promise.
            in.remove();
        } while (--writeSpinCount > 0);

        // Reached when the spin count runs out. If packets remain, EPOLLOUT stays armed so that
        // handle calls flush0 again. For example, with a spin count of 16 and 20 queued packets,
        // 16 are written and 4 wait for the next writable event.
        writeFilter(in.current() != null);
    }

    void clearReadFilter() {
        // Without a registration there is nothing to submit, so only the flag is cleared.
        if (!isRegistered()) {
            readFilterEnabled = false;
            return;
        }

        EventLoop loop = eventLoop();
        EpollTunUnsafe unsafe = (EpollTunUnsafe) unsafe();
        if (loop.inEventLoop()) {
            unsafe.clearReadFilter0();
        } else {
            // A request made off the loop is checked again on the loop, because a read may have
            // been requested, or auto-read turned back on, in the meantime.
            loop.execute(() -> {
                if (!unsafe.readPending && !config().isAutoRead()) {
                    unsafe.clearReadFilter0();
                }
            });
        }
    }

    // --- Event filters ------------------------------------------------------------

    private void readFilter(boolean enabled) {
        if (readFilterEnabled != enabled) {
            readFilterEnabled = enabled;
            updateInterestOps();
        }
    }

    private void writeFilter(boolean enabled) {
        if (writeFilterEnabled != enabled) {
            writeFilterEnabled = enabled;
            updateInterestOps();
        }
    }

    private void updateInterestOps() {
        // EPOLLERR is always kept so that errors are reported even with no read or write interest.
        // For example, with both flags true the mask is EPOLLERR|EPOLLIN|EPOLLOUT.
        EpollIoOps ops = EpollIoOps.EPOLLERR;
        if (readFilterEnabled) {
            ops = ops.with(EpollIoOps.EPOLLIN);
        }
        if (writeFilterEnabled) {
            ops = ops.with(EpollIoOps.EPOLLOUT);
        }
        interestOps = ops;
        submitInterestOps();
    }

    private void submitInterestOps() {
        if (registration != null) {
            try {
                registration.submit(interestOps);
            } catch (Exception e) {
                // A failed submit is rethrown as an unchecked ChannelException.
                throw new ChannelException(e);
            }
        }
    }

    // --- Buffer I/O ---------------------------------------------------------------

    private ByteBuf outboundBuffer(Object holder, ByteBuf packet) {
        ByteBuf payload = null;
        try {
            if (packet.readableBytes() == 0) {
                // Empty packets are replaced by an empty direct buffer.
                payload = alloc().directBuffer(0);
            } else if (UnixChannelUtil.isBufferCopyNeededForWrite(packet)) {
                // A buffer that needs copying is copied into a direct buffer of exactly its
                // readable size.
                payload = alloc().directBuffer(packet.readableBytes());
                payload.writeBytes(packet, packet.readerIndex(), packet.readableBytes());
            } else {
                // A suitable buffer is not copied; the retained slice keeps its own reference, so
                // it outlives the release of holder below.
                payload = packet.retainedSlice();
            }
        } catch (Throwable e) {
            // On failure, both the original message and any partial copy are released before the
            // exception is rethrown.
            ReferenceCountUtil.safeRelease(holder);
            ReferenceCountUtil.safeRelease(payload);
            throw e;
        }

        ByteBuf result = payload;
        payload = null;
        ByteBuf buf = result;
        // The original message is released on the success path as well; the returned buffer holds
        // a separate reference.
        ReferenceCountUtil.safeRelease(holder);
        ReferenceCountUtil.safeRelease(payload);
        return buf;
    }

    /**
     * Writes exactly one IP packet to the fd. Returns {@code false} if nothing could be
     * written ({@code EAGAIN}) so the caller can re-arm {@code EPOLLOUT}.
     * A short write is reported as an {@link IOException} because the remainder of the
     * packet cannot be retried.
     */
    private boolean writeOne(ByteBuf data) throws Exception {
        int dataLen = data.readableBytes();
        if (dataLen == 0) {
            return true;
        }

        final long writtenBytes;
        if (data.hasMemoryAddress()) {
            // The byte range is passed as reader index to writer index, which is the whole
            // readable region.
            writtenBytes = fd.writeAddress(data.memoryAddress(), data.readerIndex(), data.writerIndex());
        } else if (data.nioBufferCount() > 1) {
            ByteBuffer[] buffers = data.nioBuffers(data.readerIndex(), data.readableBytes());
            writtenBytes = fd.writev(buffers, 0, buffers.length, dataLen);
        } else {
            ByteBuffer nioData = data.internalNioBuffer(data.readerIndex(), data.readableBytes());
            writtenBytes = fd.write(nioData, nioData.position(), nioData.limit());
        }

        if (writtenBytes == 0) {
            return false;
        }
        // For example, writing 1400 of 1500 bytes throws rather than returning, because the
        // remaining bytes cannot be retried as part of the same packet.
        if (writtenBytes != dataLen) {
            throw new IOException("Partial TUN packet write: " + writtenBytes + " of " + dataLen + " bytes.");
        }
        return true;
    }

    /**
     * Reads a single IP packet from the fd into {@code byteBuf}'s writable region.
     * Returns the number of bytes read, or {@code 0} when the read would block (EAGAIN).
     */
    private int readInto(ByteBuf byteBuf) throws Exception {
        final int writerIndex = byteBuf.writerIndex();
        final int localReadAmount;
        if (byteBuf.hasMemoryAddress()) {
            // Reads at most capacity minus writerIndex bytes into the buffer's memory, starting at
            // the writer index.
            localReadAmount = fd.readAddress(byteBuf.memoryAddress(), writerIndex, byteBuf.capacity());
        } else {
            ByteBuffer buf = byteBuf.internalNioBuffer(writerIndex, byteBuf.writableBytes());
            localReadAmount = fd.read(buf, buf.position(), buf.limit());
        }
        // A result of zero or less leaves the writer index unchanged.
        if (localReadAmount > 0) {
            byteBuf.writerIndex(writerIndex + localReadAmount);
        }
        return localReadAmount;
    }

    /**
     * Wraps an inbound frame in a {@link TunPacket} envelope.
     */
    static TunPacket packet(ByteBuf frame) throws IOException {
        return TunPacket.from(frame);
    }

    // --- Unsafe -------------------------------------------------------------------

    private final class EpollTunUnsafe extends AbstractUnsafe implements EpollIoHandle {

        /**
         * Set by doBeginRead; cleared when the first packet is delivered or by clearReadFilter0.
         */
        private boolean readPending;

        @Override
        public FileDescriptor fd() {
            return fd;
        }

        @Override
        public void handle(IoRegistration registration, IoEvent event) {
            EpollIoEvent epollEvent = (EpollIoEvent) event;
            int ops = epollEvent.ops().value;

            // Error or writable indication: try to drain more from the buffers first
            if ((ops & EpollIoOps.EPOLL_ERR_OUT_MASK) != 0) {
                // When both bits are present, pending writes are flushed before reading.
                super.flush0();
            }

            if ((ops & EpollIoOps.EPOLL_ERR_IN_MASK) != 0) {
                readReady();
            }
        }

        @Override
        public void close() {
            close(voidPromise());
        }

        @Override
        public void connect(SocketAddress remoteAddress, SocketAddress localAddress, io.netty.channel.ChannelPromise promise) {
            // A TUN channel has no peer, so connect always fails.
            promise.setFailure(new java.nio.channels.AlreadyConnectedException());
        }

        private void readReady() {
            assert eventLoop().inEventLoop();
            final ChannelConfig config = config();
            final ChannelPipeline pipeline = pipeline();
            final ByteBufAllocator allocator = config.getAllocator();
            final RecvByteBufAllocator.ExtendedHandle allocHandle =
                    (RecvByteBufAllocator.ExtendedHandle) recvBufAllocHandle();
            // reset applies the config's per-read limits before the read loop starts.
            allocHandle.reset(config);

            Throwable exception = null;
            try {
                ByteBuf byteBuf = null;
                try {
                    do {
                        // Each packet gets a new direct buffer of MTU plus slack. With the default
                        // MTU of 1500 that is 1756 bytes, enough for one full packet per read.
                        byteBuf = allocator.directBuffer(config().getMtu() + READ_BUFFER_SLOP);
                        allocHandle.attemptedBytesRead(byteBuf.writableBytes());
                        allocHandle.lastBytesRead(readInto(byteBuf));
                        // A result of zero (the read would block) or a negative result ends the
                        // loop, and the unused buffer is freed.
                        if (allocHandle.lastBytesRead() <= 0) {
                            byteBuf.release();
                            break;
                        }

                        TunPacket packet = packet(byteBuf);
                        // Ownership of the buffer passes to the packet, so the catch block must
                        // not release it.
                        byteBuf = null;
                        allocHandle.incMessagesRead(1);
                        // The first delivered packet satisfies an explicit read request.
                        readPending = false;
                        pipeline.fireChannelRead(packet);
                    } while (allocHandle.continueReading());
                } catch (Throwable t) {
                    if (byteBuf != null) {
                        byteBuf.release();
                    }
                    exception = t;
                }

                // readComplete and channelReadComplete fire even after an error; the exception is
                // passed on only after them.
                allocHandle.readComplete();
                pipeline.fireChannelReadComplete();

                if (exception != null) {
                    pipeline.fireExceptionCaught(exception);
                }
            } finally {
                // With auto-read off and no read pending, EPOLLIN is turned off, so the loop stops
                // waking for this fd until read() is called again.
                if (!readPending && !config.isAutoRead()) {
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
