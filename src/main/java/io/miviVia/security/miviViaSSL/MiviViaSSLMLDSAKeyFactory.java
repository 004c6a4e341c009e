/*
 * Implements a key factory for ML-DSA-87 keys by forwarding every operation to a KeyFactory
 * obtained for that name from the provider that OpenSSLPQProviderSupport.mlDsaProvider() returns.
 * Each instance builds its own delegate when it is constructed, so a failed lookup surfaces as an
 * IllegalStateException from the constructor rather than on first use.
 */
package io.miviVia.security.miviViaSSL;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public final class MiviViaSSLMLDSAKeyFactory extends KeyFactorySpi {
    private final KeyFactory delegate = createDelegate();

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        return delegate.generatePublic(keySpec);
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        return delegate.generatePrivate(keySpec);
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        return delegate.getKeySpec(key, keySpec);
    }

    /**
     * The override declares no checked exception, so the delegate's InvalidKeyException, or any
     * other exception, is rethrown as an unchecked IllegalArgumentException with the original as
     * its cause.
     */
    @Override
    protected Key engineTranslateKey(Key key) {
        try {
            return delegate.translateKey(key);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Failed to translate ML-DSA-87 key", ex);
        }
    }

    private static KeyFactory createDelegate() {
        try {
            return KeyFactory.getInstance("ML-DSA-87", OpenSSLPQProviderSupport.mlDsaProvider());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to create ML-DSA-87 key factory delegate", e);
        }
    }
}
