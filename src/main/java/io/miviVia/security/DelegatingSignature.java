/*
 * A Signature is looked up by JCA name from a chosen provider, and every key-initialization,
 * update, sign and verify call is forwarded to it. Subclasses only pick the name and provider, and
 * signing state stays in the delegate. The deprecated named-parameter methods always throw instead
 * of forwarding.
 */
package io.miviVia.security;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * Signature SPI that forwards every call to the signature of the given JCA name from the given
 * provider. It takes no named parameters.
 */
public abstract class DelegatingSignature extends SignatureSpi {

    /**
     * jcaName is kept only to name the algorithm in the named-parameter exceptions.
     */
    private final String jcaName;
    private final Signature delegate;

    /**
     * A missing algorithm or provider is rethrown as IllegalStateException, so a subclass cannot
     * be built without a working delegate.
     */
    protected DelegatingSignature(final String jcaName, final Provider provider) {
        this.jcaName = jcaName;
        try {
            this.delegate = Signature.getInstance(jcaName, provider);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to create " + jcaName + " signature delegate", e);
        }
    }

    @Override
    protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {
        delegate.initVerify(publicKey);
    }

    @Override
    protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {
        delegate.initSign(privateKey);
    }

    @Override
    protected void engineInitSign(final PrivateKey privateKey, final SecureRandom random) throws InvalidKeyException {
        delegate.initSign(privateKey, random);
    }

    @Override
    protected void engineUpdate(final byte b) throws SignatureException {
        delegate.update(b);
    }

    @Override
    protected void engineUpdate(final byte[] b, final int off, final int len) throws SignatureException {
        delegate.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        return delegate.sign();
    }

    @Override
    protected boolean engineVerify(final byte[] sigBytes) throws SignatureException {
        return delegate.verify(sigBytes);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(final String param, final Object value) {
        // The call is refused here and never reaches the delegate, whatever the delegate itself
        // supports.
        throw new UnsupportedOperationException(jcaName + " has no named parameters");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(final String param) {
        throw new UnsupportedOperationException(jcaName + " has no named parameters");
    }
}
