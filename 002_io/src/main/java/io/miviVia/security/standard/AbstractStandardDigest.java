package io.miviVia.security.standard;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;

/**
 * Digest SPI that forwards every call to the JDK digest of the given name, as resolved by sun().
 */
public abstract class AbstractStandardDigest extends MessageDigestSpi {

    private final MessageDigest delegate;

    protected AbstractStandardDigest(String jcaName) {
        try {
            this.delegate = MessageDigest.getInstance(jcaName, StandardProviderSupport.sun());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to create " + jcaName + " digest delegate", e);
        }
    }

    @Override
    protected int engineGetDigestLength() {
        return delegate.getDigestLength();
    }

    @Override
    protected void engineUpdate(byte input) {
        delegate.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        delegate.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        return delegate.digest();
    }

    @Override
    protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
        return delegate.digest(buf, offset, len);
    }

    @Override
    protected void engineReset() {
        delegate.reset();
    }
}
