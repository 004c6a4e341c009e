/*
 * Holds the channel's options and adds an integer MTU, which can be reached through the TUN_MTU
 * option as well as through getMtu and setMtu. The standard setters are narrowed to return this
 * type so that chained calls keep it. EpollTunChannel uses the MTU to size the bind request and
 * each read buffer, and doBind overwrites it with the value the device reports. Turning off
 * auto-read calls back into the channel so it can drop its read interest.
 */
package io.netty.channel.epoll;

import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.DefaultChannelConfig;
import io.netty.channel.MessageSizeEstimator;
import io.netty.channel.RecvByteBufAllocator;
import io.netty.channel.WriteBufferWaterMark;
import io.miviVia.hyperSpace.service.tun.TunChannelConfiguration;
import io.miviVia.hyperSpace.service.tun.TunChannelOption;

import java.util.Map;

/**
 * Configuration for {@link EpollTunChannel}; adds the TUN MTU option to the default
 * channel options.
 */
public final class EpollTunChannelConfig extends DefaultChannelConfig implements TunChannelConfiguration {

    /**
     * 1500 is used until the option is set or doBind stores the device's value.
     */
    private volatile int mtu = 1500;

    EpollTunChannelConfig(EpollTunChannel channel) {
        super(channel);
    }

    @Override
    public Map<ChannelOption<?>, Object> getOptions() {
        // Adds TUN_MTU to the inherited option map so that getOptions lists it.
        return getOptions(super.getOptions(), TunChannelOption.TUN_MTU);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getOption(ChannelOption<T> option) {
        if (option == TunChannelOption.TUN_MTU) {
            return (T) Integer.valueOf(getMtu());
        }
        return super.getOption(option);
    }

    @Override
    public <T> boolean setOption(ChannelOption<T> option, T value) {
        if (option == TunChannelOption.TUN_MTU) {
            // A non-Integer value throws ClassCastException, and a null value throws
            // NullPointerException when unboxed.
            setMtu((Integer) value);
            return true;
        }
        return super.setOption(option, value);
    }

    @Override
    public EpollTunChannelConfig setConnectTimeoutMillis(int connectTimeoutMillis) {
        super.setConnectTimeoutMillis(connectTimeoutMillis);
        return this;
    }

    @Override
    @Deprecated
    public EpollTunChannelConfig setMaxMessagesPerRead(int maxMessagesPerRead) {
        super.setMaxMessagesPerRead(maxMessagesPerRead);
        return this;
    }

    @Override
    public EpollTunChannelConfig setWriteSpinCount(int writeSpinCount) {
        super.setWriteSpinCount(writeSpinCount);
        return this;
    }

    @Override
    public EpollTunChannelConfig setAllocator(ByteBufAllocator allocator) {
        super.setAllocator(allocator);
        return this;
    }

    @Override
    public EpollTunChannelConfig setRecvByteBufAllocator(RecvByteBufAllocator allocator) {
        super.setRecvByteBufAllocator(allocator);
        return this;
    }

    @Override
    public EpollTunChannelConfig setAutoRead(boolean autoRead) {
        super.setAutoRead(autoRead);
        return this;
    }

    @Override
    @Deprecated
    public EpollTunChannelConfig setWriteBufferHighWaterMark(int writeBufferHighWaterMark) {
        super.setWriteBufferHighWaterMark(writeBufferHighWaterMark);
        return this;
    }

    @Override
    @Deprecated
    public EpollTunChannelConfig setWriteBufferLowWaterMark(int writeBufferLowWaterMark) {
        super.setWriteBufferLowWaterMark(writeBufferLowWaterMark);
        return this;
    }

    @Override
    public EpollTunChannelConfig setWriteBufferWaterMark(WriteBufferWaterMark writeBufferWaterMark) {
        super.setWriteBufferWaterMark(writeBufferWaterMark);
        return this;
    }

    @Override
    public EpollTunChannelConfig setMessageSizeEstimator(MessageSizeEstimator estimator) {
        super.setMessageSizeEstimator(estimator);
        return this;
    }

    /**
     * Called when auto-read switches from on to off; the channel then removes EPOLLIN unless a
     * read is still pending.
     */
    @Override
    protected void autoReadCleared() {
        ((EpollTunChannel) channel).clearReadFilter();
    }

    @Override
    public int getMtu() {
        return mtu;
    }

    @Override
    public TunChannelConfiguration setMtu(int mtu) {
        // Zero is accepted; only negative values are rejected.
        if (mtu < 0) {
            throw new IllegalArgumentException("mtu must be non-negative.");
        }
        this.mtu = mtu;
        return this;
    }
}
