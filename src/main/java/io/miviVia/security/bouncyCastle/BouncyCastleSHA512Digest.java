package io.miviVia.security.bouncyCastle;

/**
 * SHA-512 digest backed by the BouncyCastle provider.
 */
public final class BouncyCastleSHA512Digest extends AbstractBouncyCastleDigest {

    public BouncyCastleSHA512Digest() {
        // Passes the standard JCA digest name to the base class.
        super("SHA-512");
    }
}
