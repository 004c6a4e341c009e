/*
 * JNA binding to the Windows kernel32 library, loaded once into INSTANCE with the default Win32
 * options and exposing only WaitForSingleObject.
 */
package io.miviVia.hyperSpace.service.tun.jna.windows;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface Kernel32 extends StdCallLibrary {

    Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class, W32APIOptions.DEFAULT_OPTIONS);

    int WaitForSingleObject(WinNT.HANDLE hHandle, int dwMilliseconds);
}
