/*
 * Passes the algorithm name SHA-512 to AbstractStandardDigest.
 */
package io.miviVia.security.standard;

public final class StandardSHA512Digest extends AbstractStandardDigest {
    public StandardSHA512Digest() { super("SHA-512"); }
}
