package io.miviVia.hyperSpace.service.tun.jna.linux;

import com.sun.jna.LastErrorException;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import io.miviVia.hyperSpace.service.tun.TunAddress;
import org.drasyl.channel.tun.jna.shared.If;
import org.drasyl.channel.tun.jna.shared.LibC;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Opens and configures a Linux TUN device through /dev/net/tun for EpollTunChannel. The descriptor
 * is non-blocking, so reads and writes on the event loop return 0 instead of waiting.
 */
public final class LinuxTun {
    private static final String CLONE_DEVICE = "/dev/net/tun";
    private static final int O_RDWR = 02;
    private static final int O_NONBLOCK = 04000;
    private static final int O_CLOEXEC = 02000000;
    private static final int AF_INET = 2;
    private static final int SOCK_DGRAM = 2;
    private static final NativeLong TUNSETIFF = new NativeLong(0x400454caL);
    private static final NativeLong SIOCGIFMTU = new NativeLong(0x8921L);
    private static final NativeLong SIOCSIFMTU = new NativeLong(0x8922L);
    // IFF_TUN: IP packets, no Ethernet header; IFF_NO_PI: no 4-byte packet information prefix.
    private static final short IFF_TUN_NO_PI = 0x0001 | 0x1000;

    /**
     * Holds the interface name the kernel assigned and the MTU read back after any change.
     */
    public record Result(String ifName, int mtu) {
    }

    private LinuxTun() {
    }

    public static int openFd() throws IOException {
        try {
            // O_CLOEXEC keeps the descriptor from being inherited by child processes started
            // through exec.
            return LibC.open(CLONE_DEVICE, O_RDWR | O_NONBLOCK | O_CLOEXEC);
        } catch (LastErrorException e) {
            throw new IOException("Opening " + CLONE_DEVICE + " failed (errno " + e.getErrorCode() + ")", e);
        }
    }

    /**
     * Attaches the descriptor to a TUN interface (TUNSETIFF) and sets its MTU when mtu is positive.
     * A null address or name lets the kernel pick the next free tunN. Returns the interface name and
     * the MTU the kernel reports.
     */
    public static Result bind(int fd, TunAddress address, int mtu) throws IOException {
        String requestedName = address == null ? null : address.ifName();
        If.Ifreq request = new If.Ifreq(requestedName, IFF_TUN_NO_PI);
        try {
            LibC.ioctl(fd, TUNSETIFF, request);
        } catch (LastErrorException e) {
            throw new IOException("TUNSETIFF " + requestedName + " failed (errno " + e.getErrorCode() + ")", e);
        }
        // The kernel writes the chosen name back into ifr_name, so this is the real tunN even when
        // no name was requested.
        String ifName = Native.toString(request.ifr_name, StandardCharsets.US_ASCII);
        // Interface ioctls need a socket; any AF_INET datagram socket serves.
        int socket = LibC.socket(AF_INET, SOCK_DGRAM, 0);
        try {
            // An mtu of zero or less leaves the kernel's current MTU unchanged.
            if (mtu > 0) {
                LibC.ioctl(socket, SIOCSIFMTU, new If.Ifreq(ifName, mtu));
            }
            If.Ifreq query = new If.Ifreq(ifName);
            // The MTU is read back instead of echoing the argument, so Result reports what the
            // kernel actually holds.
            LibC.ioctl(socket, SIOCGIFMTU, query);
            return new Result(ifName, query.ifr_ifru.ifru_mtu);
        } catch (LastErrorException e) {
            throw new IOException("Setting the MTU of " + ifName + " to " + mtu + " failed (errno " + e.getErrorCode() + ")", e);
        } finally {
            // Closed on every path, including failures, since it exists only for these ioctls.
            LibC.close(socket);
        }
    }
}
