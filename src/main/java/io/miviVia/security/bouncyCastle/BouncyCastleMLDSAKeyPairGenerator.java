/*
 * Adapts BouncyCastle's ML-DSA-87 key pair generator to the JCA KeyPairGeneratorSpi interface.
 * Each instance builds its own delegate from the shared BouncyCastle provider when it is
 * constructed. Every initialize and generateKeyPair call is then forwarded unchanged, so parameter
 * checks and defaults are those of the BouncyCastle generator.
 */
package io.miviVia.security.bouncyCastle;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public final class BouncyCastleMLDSAKeyPairGenerator extends KeyPairGeneratorSpi {

    private final KeyPairGenerator delegate;

    public BouncyCastleMLDSAKeyPairGenerator() {
        // If BouncyCastle cannot supply the algorithm, construction fails with
        // IllegalStateException, so no instance exists without a working delegate.
        this.delegate = createDelegate();
    }

    @Override
    public void initialize(final int keysize, final SecureRandom random) {
        delegate.initialize(keysize, random);
    }

    @Override
    public void initialize(final AlgorithmParameterSpec params, final SecureRandom random)
            throws InvalidAlgorithmParameterException {
        delegate.initialize(params, random);
    }

    @Override
    public KeyPair generateKeyPair() {
        return delegate.generateKeyPair();
    }

    private static KeyPairGenerator createDelegate() {
        try {
            return KeyPairGenerator.getInstance("ML-DSA-87", BouncyCastleProviderSupport.bouncyCastle());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to create ML-DSA-87 key pair generator delegate", e);
        }
    }
}
