/*
 * The digest is looked up by JCA name from a chosen provider, and each SPI method is forwarded to
 * it. Subclasses only pick the name and provider, and all accumulated input and digest state lives
 * in the delegate.
 */
package io.miviVia.security;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.Provider;

/**
 * Digest SPI that forwards every call to the digest of the given JCA name from the given provider.
 */
public abstract class DelegatingDigest extends MessageDigestSpi {

    private final MessageDigest delegate;

    /**
     * A missing algorithm or provider becomes an IllegalStateException, so construction fails at
     * once instead of at first use.
     */
    protected DelegatingDigest(final String jcaName, final Provider provider) {
        try {
            this.delegate = MessageDigest.getInstance(jcaName, provider);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to create " + jcaName + " digest delegate", e);
        }
    }

    @Override
    protected int engineGetDigestLength() {
        return delegate.getDigestLength();
    }

    @Override
    protected void engineUpdate(final byte input) {
        delegate.update(input);
    }

    @Override
    protected void engineUpdate(final byte[] input, final int offset, final int len) {
        delegate.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        return delegate.digest();
    }

    @Override
    protected int engineDigest(final byte[] buf, final int offset, final int len) throws DigestException {
        // This returns the number of bytes written into buf starting at offset.
        return delegate.digest(buf, offset, len);
    }

    @Override
    protected void engineReset() {
        delegate.reset();
    }
}
