package io.miviVia.security.standard;

import io.miviVia.security.DelegatingDigest;

/**
 * Digest SPI that forwards every call to the JDK digest of the given name, as resolved by sun().
 */
public abstract class AbstractStandardDigest extends DelegatingDigest {

    /**
     * Subclasses pass a JCA digest name such as SHA-256, and the source provider is always sun().
     */
    protected AbstractStandardDigest(String jcaName) {
        super(jcaName, StandardProviderSupport.sun());
    }
}
