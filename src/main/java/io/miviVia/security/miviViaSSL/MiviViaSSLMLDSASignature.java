/*
 * Signature SPI that uses DelegatingSignature with ML-DSA-87 from the provider
 * OpenSSLPQProviderSupport.mlDsaProvider() returns.
 */
package io.miviVia.security.miviViaSSL;

import io.miviVia.security.DelegatingSignature;

public final class MiviViaSSLMLDSASignature extends DelegatingSignature {
    public MiviViaSSLMLDSASignature() {
        super("ML-DSA-87", OpenSSLPQProviderSupport.mlDsaProvider());
    }
}
