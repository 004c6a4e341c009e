package io.miviVia.security.bouncyCastle;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * Signature SPI that forwards every call to the BouncyCastle ML-DSA-87 signature.
 */
public final class BouncyCastleMLDSASignature extends SignatureSpi {

    private final Signature delegate;

    public BouncyCastleMLDSASignature() {
        this.delegate = createDelegate();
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
        throw new UnsupportedOperationException("ML-DSA-87 has no named parameters");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(final String param) {
        throw new UnsupportedOperationException("ML-DSA-87 has no named parameters");
    }

    private static Signature createDelegate() {
        try {
            return Signature.getInstance("ML-DSA-87", BouncyCastleProviderSupport.bouncyCastle());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to create ML-DSA-87 signature delegate", e);
        }
    }
}
