/*
 * Key pair generation SPI whose methods pass their arguments straight to one ML-KEM-1024
 * KeyPairGenerator from the Bouncy Castle provider. Both initialize calls and generateKeyPair
 * share that single delegate, so settings from either initialize call apply to later generated
 * pairs.
 */
package io.miviVia.security.bouncyCastle;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Key pair generator SPI that forwards to the BouncyCastle ML-KEM-1024 generator, the parameter
 * set the key factory is pinned to.
 */
public final class BouncyCastleMLKEMKeyPairGenerator extends KeyPairGeneratorSpi {

    private final KeyPairGenerator delegate;

    public BouncyCastleMLKEMKeyPairGenerator() {
        // The delegate is built eagerly, so a provider that cannot supply the algorithm fails
        // construction with IllegalStateException rather than the first generation.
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
            return KeyPairGenerator.getInstance("ML-KEM-1024", BouncyCastleProviderSupport.bouncyCastle());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to create ML-KEM key pair generator delegate", e);
        }
    }
}
