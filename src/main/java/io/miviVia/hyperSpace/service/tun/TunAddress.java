package io.miviVia.hyperSpace.service.tun;

/**
 * Name of a TUN interface; null asks the system to pick one. toString() returns the name, which
 * the tunnels read back from the bound channel.
 */
public class TunAddress extends org.drasyl.channel.tun.TunAddress {

    /**
     * The interface name is left to the system.
     */
    public TunAddress() {
        super();
    }

    public TunAddress(String ifName) {
        super(ifName);
    }
}
