/*
 * Provides an ML-KEM key encapsulation mechanism by obtaining a KEM for that name from
 * OpenSSLPQProviderSupport.mlKemProvider() and adapting it to the KEMSpi contract. The public KEM
 * API hands back KEM.Encapsulator and KEM.Decapsulator objects, while a KEMSpi must return
 * EncapsulatorSpi and DecapsulatorSpi. Two small records therefore wrap the delegate's objects and
 * forward each call. Key and parameter checks run when the delegate creates its encapsulator or
 * decapsulator, so bad input fails in engineNewEncapsulator or engineNewDecapsulator rather than
 * later.
 */
package io.miviVia.security.miviViaSSL;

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

public final class MiviViaSSLMLKEMKEM implements KEMSpi {
    private final KEM delegate = createDelegate();

    @Override
    public EncapsulatorSpi engineNewEncapsulator(PublicKey publicKey,
                                                 AlgorithmParameterSpec spec,
                                                 SecureRandom secureRandom)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        return new DelegatingEncapsulator(
                delegate.newEncapsulator(publicKey, spec, secureRandom)
        );
    }

    @Override
    public DecapsulatorSpi engineNewDecapsulator(PrivateKey privateKey, AlgorithmParameterSpec spec)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        return new DelegatingDecapsulator(
                delegate.newDecapsulator(privateKey, spec)
        );
    }

    private static KEM createDelegate() {
        try {
            return KEM.getInstance("ML-KEM", OpenSSLPQProviderSupport.mlKemProvider());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to create ML-KEM KEM delegate", e);
        }
    }

    /**
     * Forwards to an encapsulator already bound to one public key. The from and to bounds select
     * which bytes of the shared secret become the returned key, and the delegate applies its own
     * range and algorithm checks.
     */
    private record DelegatingEncapsulator(KEM.Encapsulator delegate) implements EncapsulatorSpi {
        @Override
        public KEM.Encapsulated engineEncapsulate(int from, int to, String algorithm) {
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
     * Mirrors the encapsulator wrapper on the private-key side. The secret and encapsulation sizes
     * it reports come from the delegate, which was created for that key.
     */
    private record DelegatingDecapsulator(KEM.Decapsulator delegate)
            implements DecapsulatorSpi {
        @Override
        public SecretKey engineDecapsulate(byte[] encapsulation, int from, int to, String algorithm)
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
