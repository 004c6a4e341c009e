package io.miviVia.security.bouncyCastle;

import io.miviVia.security.DelegatingDigest;

/**
 * Digest SPI that forwards every call to the BouncyCastle digest of the given JCA name.
 */
public abstract class AbstractBouncyCastleDigest extends DelegatingDigest {

    /**
     * Subclasses supply only the JCA name. The provider is always the one from
     * BouncyCastleProviderSupport.
     */
    protected AbstractBouncyCastleDigest(final String jcaName) {
        super(jcaName, BouncyCastleProviderSupport.bouncyCastle());
    }
}
