/*
 * Exposes BouncyCastle's ML-KEM through the javax.crypto KEMSpi interface. Each instance obtains
 * one BouncyCastle KEM. Every request for an encapsulator or decapsulator asks that KEM for a
 * configured public-API object and wraps it in a small record that adapts it back to the SPI. Key
 * checks, parameter handling and both size values therefore come from BouncyCastle; the class
 * holds no state beyond the delegate.
 */
package io.miviVia.security.bouncyCastle;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.DecapsulateException;
import javax.crypto.KEM;
import javax.crypto.KEMSpi;
import javax.crypto.SecretKey;

public final class BouncyCastleMLKEMKEM implements KEMSpi {

    private final KEM delegate;

    public BouncyCastleMLKEMKEM() {
        this.delegate = createDelegate();
    }

    @Override
    public EncapsulatorSpi engineNewEncapsulator(final PublicKey publicKey, final AlgorithmParameterSpec spec,
                                                       final SecureRandom secureRandom)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        // Key and spec errors from BouncyCastle surface here as the same checked exceptions,
        // before any wrapper is built.
        return new DelegatingEncapsulator(delegate.newEncapsulator(publicKey, spec, secureRandom));
    }

    @Override
    public DecapsulatorSpi engineNewDecapsulator(final PrivateKey privateKey, final AlgorithmParameterSpec spec)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        return new DelegatingDecapsulator(delegate.newDecapsulator(privateKey, spec));
    }

    /**
     * Passing the provider object to getInstance uses that provider directly, whatever providers
     * are registered globally.
     */
    private static KEM createDelegate() {
        try {
            return KEM.getInstance("ML-KEM", BouncyCastleProviderSupport.bouncyCastle());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to create ML-KEM KEM delegate", e);
        }
    }

    /**
     * Wraps an encapsulator already bound to its public key. The arguments from and to select the
     * slice of the shared secret that is returned as a key of the named algorithm, and the
     * delegate performs the range checks.
     */
    private record DelegatingEncapsulator(KEM.Encapsulator delegate) implements EncapsulatorSpi {

        @Override
        public KEM.Encapsulated engineEncapsulate(final int from, final int to, final String algorithm) {
            return delegate.encapsulate(from, to, algorithm);
        }

        @Override
        public int engineSecretSize() {
            return delegate.secretSize();
        }

        @Override
        public int engineEncapsulationSize() {
            return delegate.encapsulationSize();
        }
    }

    /**
     * Receiving-side counterpart: it recovers the secret from the ciphertext with the private key
     * fixed at creation, and raises DecapsulateException whenever the delegate does.
     */
    private record DelegatingDecapsulator(KEM.Decapsulator delegate) implements DecapsulatorSpi {

        @Override
        public SecretKey engineDecapsulate(final byte[] encapsulation, final int from, final int to, final String algorithm)
                throws DecapsulateException {
            return delegate.decapsulate(encapsulation, from, to, algorithm);
        }

        @Override
        public int engineSecretSize() {
            return delegate.secretSize();
        }

        @Override
        public int engineEncapsulationSize() {
            return delegate.encapsulationSize();
        }
    }
}
