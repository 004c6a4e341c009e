package io.miviVia.security.bouncyCastle;

/**
 * SHA-256 digest backed by the BouncyCastle provider.
 */
public final class BouncyCastleSHA256Digest extends AbstractBouncyCastleDigest {

    public BouncyCastleSHA256Digest() {
        // Passes the standard JCA digest name to the base class.
        super("SHA-256");
    }
}
