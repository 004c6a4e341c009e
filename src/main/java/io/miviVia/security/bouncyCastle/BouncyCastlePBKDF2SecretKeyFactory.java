/*
 * Derives secret keys from password-based key specs through BouncyCastle's PBKDF2WithHmacSHA256
 * factory, exposed via SecretKeyFactorySpi. Each instance obtains its own delegate from the shared
 * provider. It forwards generateSecret, getKeySpec and translateKey unchanged, so the accepted
 * spec types, the limits on iterations and key length, and the errors raised are all
 * BouncyCastle's.
 */
package io.miviVia.security.bouncyCastle;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.SecretKeyFactorySpi;

public final class BouncyCastlePBKDF2SecretKeyFactory extends SecretKeyFactorySpi {

    private final SecretKeyFactory delegate;

    public BouncyCastlePBKDF2SecretKeyFactory() {
        this.delegate = createDelegate();
    }

    @Override
    protected SecretKey engineGenerateSecret(final KeySpec keySpec) throws InvalidKeySpecException {
        return delegate.generateSecret(keySpec);
    }

    @Override
    protected KeySpec engineGetKeySpec(final SecretKey key, final Class<?> keySpec) throws InvalidKeySpecException {
        return delegate.getKeySpec(key, keySpec);
    }

    @Override
    protected SecretKey engineTranslateKey(final SecretKey key) throws InvalidKeyException {
        return delegate.translateKey(key);
    }

    private static SecretKeyFactory createDelegate() {
        try {
            // Fails fast with IllegalStateException if the provider lacks this algorithm, so
            // generateSecret never runs without a delegate.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", BouncyCastleProviderSupport.bouncyCastle());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to create PBKDF2 secret key factory delegate", e);
        }
    }
}
