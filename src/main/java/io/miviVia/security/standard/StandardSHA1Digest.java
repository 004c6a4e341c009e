/*
 * Passes the algorithm name SHA-1 to AbstractStandardDigest.
 */
package io.miviVia.security.standard;

public final class StandardSHA1Digest extends AbstractStandardDigest {
    public StandardSHA1Digest() { super("SHA-1"); }
}
