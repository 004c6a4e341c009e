package io.miviVia.hyperSpace.service.tun;

import io.netty.channel.ChannelConfig;

/**
 * Configuration of a TUN channel: the MTU requested at bind and used to size read buffers.
 */
public interface TunChannelConfiguration extends ChannelConfig {

    int getMtu();

    /**
     * The configuration is returned, so setters can be chained.
     */
    TunChannelConfiguration setMtu(int mtu);
}
