package io.miviVia.security.bouncyCastle;

/**
 * SHA-1 digest backed by the BouncyCastle provider.
 */
public final class BouncyCastleSHA1Digest extends AbstractBouncyCastleDigest {

    public BouncyCastleSHA1Digest() {
        // Passes the standard JCA digest name to the base class.
        super("SHA-1");
    }
}
