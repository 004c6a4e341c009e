package io.miviVia.hyperSpace.service.tun;

import io.miviVia.utils.Settings;

import java.util.Locale;

/**
 * How the Linux and Synology tunnels drive the TUN device, chosen by the configuration value
 * tunTransport (blocking, auto or epoll; auto when unset or unknown).
 */
public enum TunTransport {
    /**
     * The blocking TunChannel on a DefaultEventLoopGroup.
     */
    blocking(false, false),

    /**
     * Native epoll when Netty's epoll loads, else the blocking channel.
     */
    auto(true, false),

    /**
     * Native epoll only; startup fails when it is unavailable.
     */
    epoll(true, true);

    /**
     * This is the settings key read by configured().
     */
    static final String TUN_TRANSPORT_KEY = "tunTransport";
    private final boolean attemptsEpollFirst;
    private final boolean requiresEpoll;

    /**
     * requiresEpoll is only set together with attemptsEpollFirst.
     */
    TunTransport(boolean attemptsEpollFirst, boolean requiresEpoll) {
        this.attemptsEpollFirst = attemptsEpollFirst;
        this.requiresEpoll = requiresEpoll;
    }

    public static TunTransport configured() {
        // Locale.ROOT keeps the lower-casing the same in every locale, so "EPOLL" matches epoll
        // everywhere.
        return Settings.setting(TUN_TRANSPORT_KEY, null, auto, value -> valueOf(value.toLowerCase(Locale.ROOT)));
    }

    public boolean attemptsEpollFirst() {
        return attemptsEpollFirst;
    }

    public boolean requiresEpoll() {
        return requiresEpoll;
    }
}
