package io.miviVia.hyperSpace.service.tun.jna.common;

import io.netty.util.internal.SystemPropertyUtil;

import java.io.IOException;

/**
 * Registers a class's native methods with a library, from the system or from the copy bundled in
 * netty-tun (wintun.dll under META-INF/native). The order is netty-tun's tun.native.mode property:
 * pref_system (default), pref_bundled, system_only or bundled_only.
 */
public final class LibraryLoader extends org.drasyl.channel.tun.jna.windows.loader.LibraryLoader {
    /**
     * Read once when this class initializes, so setting tun.native.mode after that point has no
     * effect on any loader.
     */
    private static final String MODE = SystemPropertyUtil.get("tun.native.mode", PREFER_SYSTEM);

    public LibraryLoader(Class<?> clazz) {
        super(clazz);
    }

    public void loadLibrary(String name) throws IOException {
        loadLibrary(MODE, name);
    }
}
