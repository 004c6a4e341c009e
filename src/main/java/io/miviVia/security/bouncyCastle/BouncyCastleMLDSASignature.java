package io.miviVia.security.bouncyCastle;

import io.miviVia.security.DelegatingSignature;

/**
 * Signature SPI that forwards every call to the BouncyCastle ML-DSA-87 signature.
 */
public final class BouncyCastleMLDSASignature extends DelegatingSignature {

    /**
     * The algorithm name is fixed, so every instance delegates to ML-DSA-87 and nothing else.
     */
    public BouncyCastleMLDSASignature() {
        super("ML-DSA-87", BouncyCastleProviderSupport.bouncyCastle());
    }
}
