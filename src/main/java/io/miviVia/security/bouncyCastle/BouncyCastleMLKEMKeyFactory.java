/*
 * Converts between ML-KEM key specs and key objects by forwarding every KeyFactorySpi call to a
 * BouncyCastle factory looked up under the ML-KEM-1024 name. Each instance builds that delegate
 * once, from the shared provider. Spec conversions pass their exceptions through unchanged, while
 * key translation rewraps its failures.
 */
package io.miviVia.security.bouncyCastle;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public final class BouncyCastleMLKEMKeyFactory extends KeyFactorySpi {

    private final KeyFactory delegate;

    public BouncyCastleMLKEMKeyFactory() {
        this.delegate = createDelegate();
    }

    @Override
    protected PublicKey engineGeneratePublic(final KeySpec keySpec) throws InvalidKeySpecException {
        return delegate.generatePublic(keySpec);
    }

    @Override
    protected PrivateKey engineGeneratePrivate(final KeySpec keySpec) throws InvalidKeySpecException {
        return delegate.generatePrivate(keySpec);
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(final Key key, final Class<T> keySpec) throws InvalidKeySpecException {
        return delegate.getKeySpec(key, keySpec);
    }

    @Override
    protected Key engineTranslateKey(final Key key) {
        // This override declares no checked exception. A checked InvalidKeyException from the
        // delegate, or any runtime failure, is therefore reported as IllegalArgumentException,
        // with the cause kept.
        try {
            return delegate.translateKey(key);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Failed to translate ML-KEM key", ex);
        }
    }

    private static KeyFactory createDelegate() {
        try {
            // A lookup failure becomes IllegalStateException in the constructor, so the factory is
            // never usable without a delegate.
            return KeyFactory.getInstance("ML-KEM-1024", BouncyCastleProviderSupport.bouncyCastle());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to create ML-KEM key factory delegate", e);
        }
    }
}
