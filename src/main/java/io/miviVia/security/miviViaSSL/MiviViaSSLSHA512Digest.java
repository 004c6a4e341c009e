package io.miviVia.security.miviViaSSL;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.ref.Cleaner;
import java.security.DigestException;
import java.security.MessageDigestSpi;
import java.util.Arrays;

/**
 * SHA-512 message digest using Foreign Function & Memory API for OpenSSL integration.
 *
 * <p>The class implements {@link MessageDigestSpi} to integrate with Java's security infrastructure.
 *
 * <p><b>Memory management:</b> Digest contexts are automatically freed through a cleaner.
 * Each instance creates and manages its own OpenSSL context independently.
 *
 * @see OpenSSLNative#EVP_sha512
 * @see MessageDigestSpi
 */
public final class MiviViaSSLSHA512Digest extends MessageDigestSpi {
    /** SHA-512 produces exactly 64 bytes (512 bits) of output. */
    private static final int DIGEST_LENGTH = 64;
    
    /** Cleaner instance for managing native memory and contexts. */
    private static final Cleaner CLEANER = Cleaner.create();

    /** Cached reference to SHA-512 digest algorithm - resolved once per JVM. */
    private static final MemorySegment SHA512_DIGEST;
        
        static {
        // EVP_sha512 returns a static algorithm descriptor, so it is looked up once here and
        // shared by every instance's context.
        try {
            SHA512_DIGEST = (MemorySegment) OpenSSLNative.EVP_sha512.invoke();
            if (SHA512_DIGEST.equals(MemorySegment.NULL)) {
                throw new IllegalStateException("Failed to get SHA-512 digest: " + OpenSSLNative.getLastError());
            }
        } catch (Throwable e) {
            // Any failure here makes the class unusable; later attempts to load it get
            // NoClassDefFoundError instead of a retry.
            throw new ExceptionInInitializerError(e);
        }
    }

    // Instance fields
    /** Reusable buffer for single-byte update operations to avoid allocation overhead. */
    private final byte[] singleByte = new byte[1];
    
    /** Strong reference to prevent cleanup state from being garbage collected prematurely. */
    private final CleanupState cleanupState;
    
    /** Cleanable reference for context cleanup. */
    private final Cleaner.Cleanable cleanable;
    
    /** OpenSSL digest context - contains hash state and algorithm configuration. */
    private final MemorySegment ctx;

    /**
     * Constructs a new SHA-512 digest instance with an initialized OpenSSL context.
     *
     * <p>The constructor allocates and initializes an OpenSSL digest context, registering
     * it with the cleaner for automatic cleanup. The digest is ready for use immediately
     * after construction.
     *
     * @throws RuntimeException if OpenSSL context allocation or initialization fails
     */
    public MiviViaSSLSHA512Digest() {
        // Fields are assigned in order: if context creation fails, nothing is registered with the
        // cleaner, and if initialization fails after registration, the cleaner still frees the
        // context once this object is unreachable.
        try {
            // Allocate new OpenSSL digest context
            ctx = (MemorySegment) OpenSSLNative.EVP_MD_CTX_new.invoke();
            if (ctx.equals(MemorySegment.NULL)) {
                throw new RuntimeException("Failed to create digest context: " + OpenSSLNative.getLastError());
            }

            // Strong reference prevents premature GC, cleaner action handles cleanup
            this.cleanupState = new CleanupState(this.ctx);
            // The cleanup action holds only the context segment, never this object, or the
            // instance could never become unreachable and the context would never be freed.
            this.cleanable = CLEANER.register(this, cleanupState);

            // Initialize digest context for SHA-512 operation
            initializeContext();
        } catch (Throwable e) {
            throw new RuntimeException("SHA-512 initialization failed", e);
        }
    }

    @Override
    protected void engineUpdate(byte input) {
        // Reuses one shared array, so concurrent updates on the same instance would overwrite each
        // other's byte; instances are meant for one thread at a time.
        singleByte[0] = input;
        engineUpdate(singleByte, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        // A null array or zero length is a no-op, checked before the range test, so a null array
        // with a bad offset is silently ignored rather than rejected.
        if (input == null || len == 0) return;
        // The offset + len sum can overflow to a negative number for very large values and pass
        // this check.
        if (offset < 0 || len < 0 || offset + len > input.length) {
            throw new ArrayIndexOutOfBoundsException("Invalid input range");
        }

        // The confined arena frees the native copy of the input when the block exits, so each
        // update copies its bytes off-heap and frees them before returning.
        try (var arena = Arena.ofConfined()) {
            final MemorySegment inputSeg;
            if (offset == 0 && len == input.length) {
                inputSeg = arena.allocateFrom(ValueLayout.JAVA_BYTE, input);
            } else {
                // Only the requested slice is copied: offset 10, len 5 on a 100-byte array yields
                // a 5-byte segment, which matches the length passed to EVP_DigestUpdate.
                var chunk = Arrays.copyOfRange(input, offset, offset + len);
                inputSeg = arena.allocateFrom(ValueLayout.JAVA_BYTE, chunk);
            }

            final int result = (int) OpenSSLNative.EVP_DigestUpdate.invoke(ctx, inputSeg, (long) len);
            if (result != 1) {
                throw new RuntimeException("Failed to update digest: " + OpenSSLNative.getLastError());
            }
        } catch (Throwable e) {
            // Wraps everything, including the RuntimeException thrown just above, so callers see a
            // nested cause chain.
            throw new RuntimeException("SHA-512 update failed", e);
        }
    }

    @Override
    protected byte[] engineDigest() {
        var digest = new byte[DIGEST_LENGTH];
        try {
            // The buffer is exactly DIGEST_LENGTH, so the size checks in the delegate always pass
            // here.
            engineDigest(digest, 0, DIGEST_LENGTH);
        } catch (DigestException e) {
            throw new RuntimeException("SHA-512 digest failed", e);
        }
        return digest;
    }

    @Override
    protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
        // Only the first 64 bytes are written even if len is larger; the return value tells the
        // caller how many.
        if (len < DIGEST_LENGTH) {
            throw new DigestException("Output buffer too small, need " + DIGEST_LENGTH + " bytes");
        }
        // offset + DIGEST_LENGTH can overflow for offsets near Integer.MAX_VALUE.
        if (offset < 0 || offset + DIGEST_LENGTH > buf.length) {
            throw new DigestException("Output buffer too small");
        }

        Throwable primary = null;
        try {
            // The arena closes before the return, after the result has been copied into the
            // caller's array, so no native memory outlives the call.
            try (var arena = Arena.ofConfined()) {
                var output = arena.allocate(DIGEST_LENGTH);
                var outLen = arena.allocate(ValueLayout.JAVA_INT);
                final int result = (int)OpenSSLNative.EVP_DigestFinal_ex.invoke(ctx, output, outLen);

                if (result != 1) {
                    throw new DigestException("Failed to finalize digest: " + OpenSSLNative.getLastError());
                }

                MemorySegment.copy(output, ValueLayout.JAVA_BYTE, 0, buf, offset, DIGEST_LENGTH);
            }
            return DIGEST_LENGTH;
        } catch (Throwable e) {
            // Recorded so the finally block can attach a reinitialization failure as suppressed
            // instead of hiding the original error.
            primary = e;
            throw new DigestException("SHA-512 digest failed", e);
        } finally {
            try {
                // Runs on success and on failure: after EVP_DigestFinal_ex the context cannot take
                // more input, so it must be reset and re-initialized for SHA-512 before the next
                // update.
                initializeContext();
            } catch (Throwable reinitThrowable) {
                // A reinitialization failure becomes the thrown exception only when finalization
                // succeeded; otherwise the finalization error stays primary.
                if (primary == null) {
                    var de = new DigestException("SHA-512 context reinitialization failed");
                    de.initCause(reinitThrowable);
                    throw de;
                } else {
                    primary.addSuppressed(reinitThrowable);
                }
            }
        }
    }
    
    @Override
    protected void engineReset() {
        try {
            initializeContext();
        } catch (Throwable e) {
            throw new RuntimeException("SHA-512 reset failed", e);
        }
    }

    @Override
    protected int engineGetDigestLength() {
        return DIGEST_LENGTH;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning would share the single native context and its cleaner registration between two
        // objects, so it is refused.
        throw new CloneNotSupportedException("MiviViaSSL MessageDigest does not support cloning");
    }

    // ========== Helper Methods ==========

    private void initializeContext() throws Throwable {
        // Clears any prior hash state before init so a reused context starts from an empty
        // message.
        int resetResult = (int) OpenSSLNative.EVP_MD_CTX_reset.invoke(ctx);
        if (resetResult != 1) {
            throw new RuntimeException("Failed to reset digest context: " + OpenSSLNative.getLastError());
        }

        // A NULL engine argument selects OpenSSL's default implementation for the cached SHA-512
        // algorithm.
        final int result = (int)OpenSSLNative.EVP_DigestInit_ex.invoke(ctx, SHA512_DIGEST, MemorySegment.NULL);
        if (result != 1) {
            throw new RuntimeException("Failed to initialize digest: " + OpenSSLNative.getLastError());
        }
    }

    /**
     * Cleanup implementation for SHA-512 native resources.
     */
    private static final class CleanupState implements Runnable {
        private final MemorySegment ctx;
        
        private CleanupState(MemorySegment ctx) {
            this.ctx = ctx;
        }
        
        @Override
        public void run() {
            // Throwables are swallowed because cleaner actions run on the cleaner thread, where an
            // exception would have no caller to reach.
            try {
                if (ctx != null) {
                    OpenSSLNative.EVP_MD_CTX_free.invoke(ctx);
                }
            } catch (Throwable ignore) {}
        }
    }
}
