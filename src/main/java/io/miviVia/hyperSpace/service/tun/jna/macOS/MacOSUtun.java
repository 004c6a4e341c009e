package io.miviVia.hyperSpace.service.tun.jna.macOS;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import io.miviVia.hyperSpace.service.tun.TunAddress;
import org.drasyl.channel.tun.jna.darwin.DarwinTunDevice;
import org.drasyl.channel.tun.jna.shared.If;
import org.drasyl.channel.tun.jna.shared.LibC;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Opens and configures a macOS utun interface (a PF_SYSTEM kernel control socket) for
 * KQueueTunChannel. Frames on the socket carry a 4-byte address family header, which the channel
 * adds and strips. The socket is non-blocking.
 */
public final class MacOSUtun {
    private static final String UTUN_CONTROL_NAME = "com.apple.net.utun_control";
    private static final String UTUN_PREFIX = "utun";
    private static final int AF_INET = 2;
    private static final int AF_SYSTEM = 32;
    private static final int AF_SYS_CONTROL = 2;
    private static final int SOCK_DGRAM = 2;
    private static final int SYSPROTO_CONTROL = 2;
    private static final int UTUN_OPT_IFNAME = 2;
    private static final int F_GETFL = 3;
    private static final int F_SETFL = 4;
    private static final int O_NONBLOCK = 0x0004;
    private static final NativeLong CTLIOCGINFO = new NativeLong(0xc0644e03L);
    private static final NativeLong SIOCGIFMTU = new NativeLong(0xc0206933L);
    private static final NativeLong SIOCSIFMTU = new NativeLong(0x80206934L);

    public record Result(String ifName, int mtu) {
    }

    /**
     * ioctl and fcntl are variadic; interface mapping passes the extra argument the way variadic
     * calls need it on arm64.
     */
    private interface Variadic extends Library {
        /**
         * Loaded once, when the interface is first used.
         */
        Variadic C = Native.load("c", Variadic.class);

        int ioctl(int fd, NativeLong request, Object... args) throws LastErrorException;

        int fcntl(int fd, int cmd, Object... args) throws LastErrorException;
    }

    /**
     * Mirrors the kernel's ctl_info: CTLIOCGINFO fills ctl_id for the control named in ctl_name.
     */
    @Structure.FieldOrder({"ctl_id", "ctl_name"})
    public static class CtlInfo extends Structure {
        public int ctl_id;
        // The name is copied in and the rest of the array stays zero, which terminates it. A name
        // longer than 96 bytes makes arraycopy throw.
        public byte[] ctl_name = new byte[96];

        CtlInfo(String name) {
            byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(bytes, 0, ctl_name, 0, bytes.length);
        }
    }

    /**
     * Address for connecting the control socket: sc_id picks the utun control, and sc_unit picks
     * the interface number plus one.
     */
    @Structure.FieldOrder({"sc_len", "sc_family", "ss_sysaddr", "sc_id", "sc_unit", "sc_reserved"})
    public static class SockaddrCtl extends Structure {
        // sc_len is the structure's own size in bytes: 1 + 1 + 2 + 4 + 4 + 5 * 4 = 32.
        public byte sc_len = 32;
        public byte sc_family = AF_SYSTEM;
        public short ss_sysaddr = AF_SYS_CONTROL;
        public int sc_id;
        public int sc_unit;
        public int[] sc_reserved = new int[5];

        SockaddrCtl(int id, int unit) {
            sc_id = id;
            sc_unit = unit;
        }
    }

    private MacOSUtun() {
    }

    public static int openSocket() throws IOException {
        try {
            int fd = LibC.socket(AF_SYSTEM, SOCK_DGRAM, SYSPROTO_CONTROL);
            // Reads the current flags and ORs in O_NONBLOCK, so any flags already on the socket
            // are kept.
            Variadic.C.fcntl(fd, F_SETFL, Variadic.C.fcntl(fd, F_GETFL) | O_NONBLOCK);
            return fd;
        } catch (LastErrorException e) {
            throw new IOException("Opening a utun control socket failed (errno " + e.getErrorCode() + ")", e);
        }
    }

    /**
     * Connects the socket to utunN for an address named utunN, or to the next free utun for a null
     * name, and sets the MTU when mtu is positive. Returns the interface name and the MTU the kernel
     * reports.
     */
    public static Result bind(int fd, TunAddress address, int mtu) throws IOException {
        String requestedName = address == null ? null : address.ifName();
        int unit = 0;
        if (requestedName != null) {
            // Any runtime failure while parsing becomes an IllegalArgumentException. That covers a
            // name shorter than the prefix, a bare "utun", or non-digits. For example, utun3 gives
            // unit 4.
            try {
                // Control unit N+1 is utunN; 0 asks for the next free one.
                unit = Integer.parseInt(requestedName.substring(UTUN_PREFIX.length())) + 1;
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("utun interface names look like utun<N>: " + requestedName);
            }
        }
        try {
            CtlInfo info = new CtlInfo(UTUN_CONTROL_NAME);
            // CTLIOCGINFO looks up the utun control by name and fills in its id.
            Variadic.C.ioctl(fd, CTLIOCGINFO, info);
            // Copies the kernel's answer into ctl_id before it is used below.
            info.read();
            SockaddrCtl sockaddr = new SockaddrCtl(info.ctl_id, unit);
            // Connecting is what creates the utun interface. Unit 0 lets the kernel choose the
            // number.
            LibC.connect(fd, sockaddr, sockaddr.size());
            DarwinTunDevice.SockName name = new DarwinTunDevice.SockName();
            // The assigned name, such as utun3, is only known after connect, so it is read back
            // with UTUN_OPT_IFNAME.
            LibC.getsockopt(fd, SYSPROTO_CONTROL, UTUN_OPT_IFNAME, name, new IntByReference(DarwinTunDevice.SockName.LENGTH));
            String ifName = Native.toString(name.name, StandardCharsets.US_ASCII);
            // The MTU ioctls go through an ordinary AF_INET datagram socket, not the control
            // socket.
            int socket = LibC.socket(AF_INET, SOCK_DGRAM, 0);
            try {
                if (mtu > 0) {
                    Variadic.C.ioctl(socket, SIOCSIFMTU, new If.Ifreq(ifName, mtu));
                }
                If.Ifreq query = new If.Ifreq(ifName);
                Variadic.C.ioctl(socket, SIOCGIFMTU, query);
                query.read();
                return new Result(ifName, query.ifr_ifru.ifru_mtu);
            } finally {
                LibC.close(socket);
            }
        } catch (LastErrorException e) {
            throw new IOException("Binding utun " + requestedName + " failed (errno " + e.getErrorCode() + ")", e);
        }
    }
}
