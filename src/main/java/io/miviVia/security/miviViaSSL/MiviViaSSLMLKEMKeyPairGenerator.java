/*
 * Key pair generation SPI that forwards each call to an ML-KEM-1024 KeyPairGenerator from the
 * provider OpenSSLPQProviderSupport.mlKemProvider() returns. The delegate is created in the field
 * initializer, once per SPI instance, so settings from initialize carry over to later
 * generateKeyPair calls, and a provider lacking the algorithm makes construction throw
 * IllegalStateException.
 */
package io.miviVia.security.miviViaSSL;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public final class MiviViaSSLMLKEMKeyPairGenerator extends KeyPairGeneratorSpi {
    private final KeyPairGenerator delegate = createDelegate();

    @Override
    public void initialize(int keysize, SecureRandom random) {
        delegate.initialize(keysize, random);
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        delegate.initialize(params, random);
    }

    @Override
    public KeyPair generateKeyPair() {
        return delegate.generateKeyPair();
    }

    private static KeyPairGenerator createDelegate() {
        try {
            // Pinned to ML-KEM-1024 like MiviViaSSLMLKEMKeyFactory.
            return KeyPairGenerator.getInstance("ML-KEM-1024", OpenSSLPQProviderSupport.mlKemProvider());
        } catch (GeneralSecurityException e) {
            // Wraps the checked exception as an unchecked one, since the field initializer calling
            // this method cannot throw checked exceptions.
            throw new IllegalStateException("Failed to create ML-KEM key pair generator delegate", e);
        }
    }
}
