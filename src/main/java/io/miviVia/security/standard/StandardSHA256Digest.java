/*
 * Passes the algorithm name SHA-256 to AbstractStandardDigest.
 */
package io.miviVia.security.standard;

public final class StandardSHA256Digest extends AbstractStandardDigest {
    public StandardSHA256Digest() { super("SHA-256"); }
}
