/*
 * Win32 constants: an invalid-handle value whose all-ones bit pattern matches the pointer width,
 * and INFINITE for use as a wait timeout.
 */
package io.miviVia.hyperSpace.service.tun.jna.windows;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

public interface WinBase extends WinDef {
    WinNT.HANDLE INVALID_HANDLE_VALUE = new WinNT.HANDLE(Pointer.createConstant(Native.POINTER_SIZE == 8 ? -1L : 0xFFFFFFFFL));
    int INFINITE = -1;
}
