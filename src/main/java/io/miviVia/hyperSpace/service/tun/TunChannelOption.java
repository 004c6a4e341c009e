package io.miviVia.hyperSpace.service.tun;

import io.netty.channel.ChannelOption;

/**
 * The TUN channel options. TUN_MTU is netty-tun's own constant, so the blocking TunChannel and the
 * epoll and kqueue channels all answer to it.
 */
public final class TunChannelOption {
    public static final ChannelOption<Integer> TUN_MTU = org.drasyl.channel.tun.TunChannelOption.TUN_MTU;

    /**
     * This class has no instances and only holds the constant.
     */
    private TunChannelOption() {
    }
}
