/*
 * Raw key holder whose bytes are copied in the constructor and again on each getEncoded call, so
 * neither the caller's array nor a returned array can change the stored key.
 */
package io.miviVia.security.miviViaSSL;

import javax.crypto.SecretKey;

/**
 * Raw secret key produced by the MiviViaSSL key generator and key derivation.
 */
public final class MiviViaSSLSecretKey implements SecretKey {
    private static final long serialVersionUID = 1L;

    private final byte[] key;
    private final String algorithm;

    public MiviViaSSLSecretKey(byte[] key, String algorithm) {
        this.key = key.clone();
        this.algorithm = algorithm;
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return key.clone();
    }
}
