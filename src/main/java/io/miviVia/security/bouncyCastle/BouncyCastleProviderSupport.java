/*
 * Holds a single BouncyCastle provider, created during class initialisation, which the delegating
 * classes here pass to getInstance.
 */
package io.miviVia.security.bouncyCastle;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

final class BouncyCastleProviderSupport {

    private static final Provider BC_PROVIDER;

    static {
        BC_PROVIDER = new BouncyCastleProvider();
    }

    private BouncyCastleProviderSupport() {
    }

    static Provider bouncyCastle() {
        return BC_PROVIDER;
    }
}
