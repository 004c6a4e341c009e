package io.miviVia.hyperSpace.service.tun;

import io.miviVia.hyperSpace.service.AgentConfiguration;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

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

    private static final Logger LOG = Logger.getLogger(TunTransport.class.getSimpleName());
    static final String TUN_TRANSPORT_KEY = "tunTransport";
    private final boolean attemptsEpollFirst;
    private final boolean requiresEpoll;

    TunTransport(boolean attemptsEpollFirst, boolean requiresEpoll) {
        this.attemptsEpollFirst = attemptsEpollFirst;
        this.requiresEpoll = requiresEpoll;
    }

    public static TunTransport configured() {
        String value = AgentConfiguration.getConfigurationValue(TUN_TRANSPORT_KEY, auto.name());
        try {
            return valueOf(value.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            LOG.log(Level.WARNING, "Invalid value {0} for {1}, using {2}", new Object[]{value, TUN_TRANSPORT_KEY, auto});
            return auto;
        }
    }

    public boolean attemptsEpollFirst() {
        return attemptsEpollFirst;
    }

    public boolean requiresEpoll() {
        return requiresEpoll;
    }
}
