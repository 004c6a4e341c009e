/*
 * Builds a JCA provider table in which each "Type.Algorithm" key names an implementing class and
 * each "Alg.Alias" key names another algorithm entry to resolve to. The constructor passes name,
 * version and info to the superclass, then fills the table through initialize. One custom
 * property, holding a TLS named-group string, sits beside the service entries. A shared instance
 * is built lazily on the first getInstance call.
 */
package io.miviVia.security.miviViaSSL;

import io.miviVia.security.AbstractCachedProvider;

/**
 * OpenSSL Security Provider with ML-KEM, ML-DSA, and TLS support.
 * Registers implementations for:
 * - TLS operations
 * - AES-256-ECB (PKCS5/PKCS7 padding or no padding)
 * - PBKDF2 with HMAC-SHA256
 * - SHA-256/512/SHA-1 digests used by this provider
 */
public final class OpenSSLProvider extends AbstractCachedProvider {

    /**
     * This is the name handed to the superclass, by which the installed provider is looked up.
     */
    public static final String PROVIDER_NAME = "OpenSSL";
    private static final String PROVIDER_INFO = "OpenSSL Security Provider v1.0";
    private static final String PROVIDER_VERSION = "1.0";

    /**
     * A plain property key with no "Type." prefix, so it is not a service entry.
     */
    private static final String TLS_NAMED_GROUPS_PROPERTY = "MiviVia.TLS.NamedGroups";

    public OpenSSLProvider() {
        super(PROVIDER_NAME, PROVIDER_VERSION, PROVIDER_INFO, false);
        // Must follow the super call, because put writes into the table the superclass sets up.
        initialize();
    }

    private void initialize() {
        // Configure TLS named groups for the X25519 + ML-KEM-768 hybrid
        put(TLS_NAMED_GROUPS_PROPERTY, "x25519mlkem768");

        // TLS SSLContext - Using OpenSSL bridge
        put("SSLContext.TLS", "io.miviVia.security.miviViaSSL.OpenSSLBridgeSSLContextSpi");
        // Both protocol strings map to the same class, so "TLS" and "TLSv1.3" yield the same
        // SSLContextSpi.
        put("SSLContext.TLSv1.3", "io.miviVia.security.miviViaSSL.OpenSSLBridgeSSLContextSpi");

        // AES-256-ECB - Native OpenSSL implementation
        put("Cipher.AES", "io.miviVia.security.miviViaSSL.MiviViaSSLAESCipher");

        // ML-DSA-87 Signature
        put("Signature.ML-DSA-87", "io.miviVia.security.miviViaSSL.MiviViaSSLMLDSASignature");
        // Alias values are algorithm names, not classes, so "ML-DSA", "MLDSA" and "MLDSA87" all
        // resolve to the Signature.ML-DSA-87 entry.
        put("Alg.Alias.Signature.ML-DSA", "ML-DSA-87");
        put("Alg.Alias.Signature.MLDSA", "ML-DSA-87");
        put("Alg.Alias.Signature.MLDSA87", "ML-DSA-87");

        // ML-KEM KeyPairGenerator and its aliases
        put("KeyPairGenerator.ML-KEM", "io.miviVia.security.miviViaSSL.MiviViaSSLMLKEMKeyPairGenerator");
        put("Alg.Alias.KeyPairGenerator.MLKEM", "ML-KEM");
        // The three parameter-set names all alias the one ML-KEM entry, so the name alone does not
        // pick a distinct class.
        put("Alg.Alias.KeyPairGenerator.ML-KEM-512", "ML-KEM");
        put("Alg.Alias.KeyPairGenerator.ML-KEM-768", "ML-KEM");
        put("Alg.Alias.KeyPairGenerator.ML-KEM-1024", "ML-KEM");

        // ML-DSA-87 KeyPairGenerator
        put("KeyPairGenerator.ML-DSA-87", "io.miviVia.security.miviViaSSL.MiviViaSSLMLDSAKeyPairGenerator");
        put("Alg.Alias.KeyPairGenerator.ML-DSA", "ML-DSA-87");
        put("Alg.Alias.KeyPairGenerator.MLDSA", "ML-DSA-87");
        put("Alg.Alias.KeyPairGenerator.MLDSA87", "ML-DSA-87");

        // AES key generator
        put("KeyGenerator.AES", "io.miviVia.security.miviViaSSL.MiviViaSSLAESKeyGenerator");

        // ML-KEM KeyFactory
        put("KeyFactory.ML-KEM", "io.miviVia.security.miviViaSSL.MiviViaSSLMLKEMKeyFactory");
        put("Alg.Alias.KeyFactory.MLKEM", "ML-KEM");
        put("Alg.Alias.KeyFactory.ML-KEM-512", "ML-KEM");
        put("Alg.Alias.KeyFactory.ML-KEM-768", "ML-KEM");
        put("Alg.Alias.KeyFactory.ML-KEM-1024", "ML-KEM");

        // ML-DSA-87 KeyFactory
        put("KeyFactory.ML-DSA-87", "io.miviVia.security.miviViaSSL.MiviViaSSLMLDSAKeyFactory");
        put("Alg.Alias.KeyFactory.ML-DSA", "ML-DSA-87");
        put("Alg.Alias.KeyFactory.MLDSA", "ML-DSA-87");
        put("Alg.Alias.KeyFactory.MLDSA87", "ML-DSA-87");

        // KEM
        put("KEM.ML-KEM", "io.miviVia.security.miviViaSSL.MiviViaSSLMLKEMKEM");
        put("Alg.Alias.KEM.MLKEM", "ML-KEM");
        put("Alg.Alias.KEM.ML-KEM-512", "ML-KEM");
        put("Alg.Alias.KEM.ML-KEM-768", "ML-KEM");
        put("Alg.Alias.KEM.ML-KEM-1024", "ML-KEM");

        // PBKDF2
        put("SecretKeyFactory.PBKDF2WithHmacSHA256", "io.miviVia.security.miviViaSSL.MiviViaSSLPBKDF2");
        // A request for plain "PBKDF2" resolves to the HMAC-SHA256 variant.
        put("Alg.Alias.SecretKeyFactory.PBKDF2", "PBKDF2WithHmacSHA256");

        // SHA digests
        put("MessageDigest.SHA-256", "io.miviVia.security.miviViaSSL.MiviViaSSLSHA256Digest");
        // The dashless digest names are separate entries naming the same class, not aliases.
        put("MessageDigest.SHA256", "io.miviVia.security.miviViaSSL.MiviViaSSLSHA256Digest");
        put("MessageDigest.SHA-512", "io.miviVia.security.miviViaSSL.MiviViaSSLSHA512Digest");
        put("MessageDigest.SHA512", "io.miviVia.security.miviViaSSL.MiviViaSSLSHA512Digest");
        put("MessageDigest.SHA-1", "io.miviVia.security.miviViaSSL.MiviViaSSLSHA1Digest");
        put("MessageDigest.SHA1", "io.miviVia.security.miviViaSSL.MiviViaSSLSHA1Digest");
    }

    // Singleton pattern using holder class
    private static final class SingletonHolder {
        /**
         * The JVM runs a holder class's static initializer only on first access, once and
         * thread-safely, so the provider is built lazily.
         */
        private static final OpenSSLProvider INSTANCE = new OpenSSLProvider();
    }

    /**
     * The constructor is still public, so calling new elsewhere creates instances separate from
     * this one.
     */
    public static OpenSSLProvider getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
