/*
 * An AES KeyGenerator is obtained from the BouncyCastle provider, and each init and generate call
 * is forwarded to it. All key-size and randomness settings therefore live in the delegate, and
 * only AES keys can come out.
 */
package io.miviVia.security.bouncyCastle;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * AES key generator SPI that forwards to the BouncyCastle generator. The key size is whatever the
 * caller initializes; callers ask for 256 bits.
 */
public final class BouncyCastleAESKeyGenerator extends KeyGeneratorSpi {

    private final KeyGenerator delegate;

    /**
     * The public no-argument constructor creates the delegate at once, so a missing provider or
     * algorithm fails here rather than on the first generateKey.
     */
    public BouncyCastleAESKeyGenerator() {
        this.delegate = createDelegate();
    }

    @Override
    protected void engineInit(final SecureRandom random) {
        delegate.init(random);
    }

    @Override
    protected void engineInit(final AlgorithmParameterSpec params, final SecureRandom random)
            throws InvalidAlgorithmParameterException {
        delegate.init(params, random);
    }

    @Override
    protected void engineInit(final int keysize, final SecureRandom random) {
        // The size is passed through unchecked, so the delegate alone decides whether a size is
        // accepted.
        delegate.init(keysize, random);
    }

    @Override
    protected SecretKey engineGenerateKey() {
        return delegate.generateKey();
    }

    /**
     * The checked GeneralSecurityException is wrapped in IllegalStateException because the
     * constructor declares no checked exceptions.
     */
    private static KeyGenerator createDelegate() {
        try {
            return KeyGenerator.getInstance("AES", BouncyCastleProviderSupport.bouncyCastle());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to create AES key generator delegate", e);
        }
    }
}
