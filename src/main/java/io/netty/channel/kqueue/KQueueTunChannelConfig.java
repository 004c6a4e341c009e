/*
 * Holds the settings of a utun channel: the standard Netty options plus a TUN_MTU option. The MTU
 * starts at 1500. The channel sends it when binding, replaces it with the MTU the interface
 * reports, and sizes each read buffer from it. Each inherited setter is overridden only so it
 * returns this class and calls can be chained. Turning autoRead off forwards to the channel so its
 * kqueue read filter is cleared.
 */
package io.netty.channel.kqueue;

import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.DefaultChannelConfig;
import io.netty.channel.MessageSizeEstimator;
import io.netty.channel.RecvByteBufAllocator;
import io.netty.channel.WriteBufferWaterMark;
import io.miviVia.hyperSpace.service.tun.TunChannelConfiguration;
import io.miviVia.hyperSpace.service.tun.TunChannelOption;

import java.util.Map;

public final class KQueueTunChannelConfig extends DefaultChannelConfig implements TunChannelConfiguration {
    private volatile int mtu = 1500;

    KQueueTunChannelConfig(KQueueTunChannel channel) {
        super(channel);
    }

    @Override
    public Map<ChannelOption<?>, Object> getOptions() {
        // TUN_MTU is reported alongside the inherited options.
        return getOptions(super.getOptions(), TunChannelOption.TUN_MTU);
    }

    @Override
    public <T> T getOption(ChannelOption<T> option) {
        if (option == TunChannelOption.TUN_MTU) {
            // MTU reads and writes are handled here; every other option falls through to the
            // default handling.
            return (T) Integer.valueOf(getMtu());
        }
        return super.getOption(option);
    }

    @Override
    public <T> boolean setOption(ChannelOption<T> option, T value) {
        if (option == TunChannelOption.TUN_MTU) {
            setMtu((Integer) value);
            return true;
        }
        return super.setOption(option, value);
    }

    @Override
    public KQueueTunChannelConfig setConnectTimeoutMillis(int connectTimeoutMillis) {
        super.setConnectTimeoutMillis(connectTimeoutMillis);
        return this;
    }

    @Deprecated
    @Override
    public KQueueTunChannelConfig setMaxMessagesPerRead(int maxMessagesPerRead) {
        super.setMaxMessagesPerRead(maxMessagesPerRead);
        return this;
    }

    @Override
    public KQueueTunChannelConfig setWriteSpinCount(int writeSpinCount) {
        super.setWriteSpinCount(writeSpinCount);
        return this;
    }

    @Override
    public KQueueTunChannelConfig setAllocator(ByteBufAllocator allocator) {
        super.setAllocator(allocator);
        return this;
    }

    @Override
    public KQueueTunChannelConfig setRecvByteBufAllocator(RecvByteBufAllocator allocator) {
        super.setRecvByteBufAllocator(allocator);
        return this;
    }

    @Override
    public KQueueTunChannelConfig setAutoRead(boolean autoRead) {
        super.setAutoRead(autoRead);
        return this;
    }

    @Deprecated
    @Override
    public KQueueTunChannelConfig setWriteBufferHighWaterMark(int writeBufferHighWaterMark) {
        super.setWriteBufferHighWaterMark(writeBufferHighWaterMark);
        return this;
    }

    @Deprecated
    @Override
    public KQueueTunChannelConfig setWriteBufferLowWaterMark(int writeBufferLowWaterMark) {
        super.setWriteBufferLowWaterMark(writeBufferLowWaterMark);
        return this;
    }

    @Override
    public KQueueTunChannelConfig setWriteBufferWaterMark(WriteBufferWaterMark writeBufferWaterMark) {
        super.setWriteBufferWaterMark(writeBufferWaterMark);
        return this;
    }

    @Override
    public KQueueTunChannelConfig setMessageSizeEstimator(MessageSizeEstimator estimator) {
        super.setMessageSizeEstimator(estimator);
        return this;
    }

    /**
     * Called when autoRead is switched off; the channel then removes read interest unless a read
     * is still pending.
     */
    @Override
    protected void autoReadCleared() {
        ((KQueueTunChannel) channel).clearReadFilter();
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
