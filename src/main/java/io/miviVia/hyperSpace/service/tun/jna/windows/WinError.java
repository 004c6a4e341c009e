/*
 * Holds the Win32 error code ERROR_NO_MORE_ITEMS as a plain int.
 */
package io.miviVia.hyperSpace.service.tun.jna.windows;

public interface WinError {
    int ERROR_NO_MORE_ITEMS = 259;
}
