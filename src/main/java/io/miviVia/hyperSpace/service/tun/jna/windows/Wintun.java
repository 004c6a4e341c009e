/*
 * Declares static native Java entry points into the Wintun driver library, which the class loads
 * in its static initializer. The calls follow a lifecycle: create an adapter, start a session on
 * it with a ring capacity, then receive and send packets through that session before ending it and
 * closing the adapter. A received packet is read through the returned pointer, with its size
 * written to PacketSize, and is handed back with WintunReleaseReceivePacket. An outgoing packet is
 * filled in a buffer from WintunAllocateSendPacket and then passed to WintunSendPacket.
 */
package io.miviVia.hyperSpace.service.tun.jna.windows;

import com.sun.jna.LastErrorException;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import io.miviVia.hyperSpace.service.tun.jna.common.LibraryLoader;

public final class Wintun {

    static {
        // A load failure is rethrown unchecked, so the class fails to initialize and none of its
        // native methods can be called.
        try {
            new LibraryLoader(Wintun.class).loadLibrary("wintun");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Wintun() {
    }

    public static native Wintun.WINTUN_ADAPTER_HANDLE WintunCreateAdapter(
        WString name,
        WString tunnelType,
        Guid.GUID requestedGUID)
        throws LastErrorException;

    public static native void WintunCloseAdapter(Wintun.WINTUN_ADAPTER_HANDLE adapter)
            throws LastErrorException;

    public static native void WintunGetAdapterLUID(Wintun.WINTUN_ADAPTER_HANDLE adapter, Pointer luid)
            throws LastErrorException;

    public static native WinDef.DWORD WintunGetRunningDriverVersion()
            throws LastErrorException;

    public static native Wintun.WINTUN_SESSION_HANDLE WintunStartSession(
        WINTUN_ADAPTER_HANDLE Adapter,
        WinDef.DWORD Capacity
    ) throws LastErrorException;

    public static native void WintunEndSession(Wintun.WINTUN_SESSION_HANDLE session)
            throws LastErrorException;

    public static native WinNT.HANDLE WintunGetReadWaitEvent(Wintun.WINTUN_SESSION_HANDLE session)
            throws LastErrorException;

    public static native Pointer WintunReceivePacket(
        Wintun.WINTUN_SESSION_HANDLE session,
        Pointer PacketSize
    ) throws LastErrorException;

    public static native void WintunReleaseReceivePacket(
        Wintun.WINTUN_SESSION_HANDLE session,
        Pointer Packet
    ) throws LastErrorException;

    public static native Pointer WintunAllocateSendPacket(
        Wintun.WINTUN_SESSION_HANDLE session,
        WinDef.DWORD PacketSize
    ) throws LastErrorException;

    public static native void WintunSendPacket(
        Wintun.WINTUN_SESSION_HANDLE session,
        Pointer Packet
    ) throws LastErrorException;

    /**
     * Separate handle subtypes keep adapter and session handles from being passed to the wrong
     * call at compile time.
     */
    public static class WINTUN_ADAPTER_HANDLE extends WinNT.HANDLE {
    }

    public static class WINTUN_SESSION_HANDLE extends WinNT.HANDLE {
    }
}
