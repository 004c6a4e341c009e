/*
 * Computes SHA-256 digests with OpenSSL's EVP functions, reached through the OpenSSLNative method
 * handles. The class looks up the EVP_sha256 descriptor once. Each instance allocates one native
 * EVP_MD_CTX, which a Cleaner frees after the object is no longer reachable. Every update stages
 * the requested bytes in a confined arena that closes right after EVP_DigestUpdate. Producing a
 * digest calls EVP_DigestFinal_ex, copies 32 bytes out, and then reinitializes the context, so the
 * next message starts fresh even when finishing failed.
 */
package io.miviVia.security.miviViaSSL;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.ref.Cleaner;
import java.security.DigestException;
import java.security.MessageDigestSpi;
import java.util.Arrays;

public final class MiviViaSSLSHA256Digest extends MessageDigestSpi {
    private static final int DIGEST_LENGTH = 32;
    private static final Cleaner CLEANER = Cleaner.create();
    /**
     * Set once by the static block. If OpenSSL returns NULL or the call throws, class
     * initialization fails with ExceptionInInitializerError.
     */
    private static final MemorySegment SHA256_DIGEST;
    
    private final MemorySegment ctx;
    private final Cleaner.Cleanable cleanable;
    /**
     * Captures only ctx, never the digest object, because an action that referenced its owner
     * would keep it reachable and the context would never be freed.
     */
    private final CleanupState cleanupState;
    
    // Reusable single-byte array for engineUpdate(byte)
    private final byte[] singleByte = new byte[1];
    
    static {
        try {
            SHA256_DIGEST = (MemorySegment)OpenSSLNative.EVP_sha256.invoke();
            if (SHA256_DIGEST.equals(MemorySegment.NULL)) {
                throw new IllegalStateException("Failed to get SHA-256 digest: " + OpenSSLNative.getLastError());
            }
        } catch (Throwable e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    
    public MiviViaSSLSHA256Digest() {
        try {
            this.ctx = (MemorySegment)OpenSSLNative.EVP_MD_CTX_new.invoke();
            if (ctx.equals(MemorySegment.NULL)) {
                throw new RuntimeException("Failed to create digest context: " + OpenSSLNative.getLastError());
            }
            
            this.cleanupState = new CleanupState(ctx);
            // The context is registered with the Cleaner before initializeContext runs. If
            // initialization then throws, the unfinished object becomes unreachable and its
            // context is still released.
            this.cleanable = CLEANER.register(this, cleanupState);
            
            initializeContext();
        } catch (Throwable e) {
            throw new RuntimeException("SHA-256 initialization failed", e);
        }
    }
    
    @Override
    protected void engineUpdate(byte input) {
        // Single-byte update using internal buffer
        singleByte[0] = input;
        // Reuses one buffer per instance so single-byte updates allocate nothing, and they pass
        // through the same checks and native copy as array updates.
        engineUpdate(singleByte, 0, 1);
    }
    
    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        // A null array or a zero length returns before the bounds check. For example, update(null,
        // 0, 5) and update(data, 99, 0) both do nothing.
        if (input == null || len == 0) {
            return;
        }
        if (offset < 0 || len < 0 || offset + len > input.length) {
            throw new ArrayIndexOutOfBoundsException("Invalid input range");
        }
        
        try {
            try (Arena arena = Arena.ofConfined()) {
                // Copy only the requested range into native memory
                MemorySegment inputSeg;
                // A full-array update passes the array straight to the arena. A range such as
                // offset 4 and len 8 of a 16-byte array is first copied into an 8-byte chunk.
                if (offset == 0 && len == input.length) {
                    inputSeg = arena.allocateFrom(ValueLayout.JAVA_BYTE, input);
                } else {
                    byte[] chunk = Arrays.copyOfRange(input, offset, offset + len);
                    inputSeg = arena.allocateFrom(ValueLayout.JAVA_BYTE, chunk);
                }
                
                // The staged bytes are freed when the arena closes after this call, so OpenSSL
                // reads them only during EVP_DigestUpdate.
                int result = (int)OpenSSLNative.EVP_DigestUpdate.invoke(ctx, inputSeg, (long) len);
                if (result != 1) {
                    throw new RuntimeException("Failed to update digest: " + OpenSSLNative.getLastError());
                }
            }
        } catch (Throwable e) {
            // Every failure, including a non-1 result from EVP_DigestUpdate, is rewrapped
            // unchecked because engineUpdate declares no checked exception.
            throw new RuntimeException("SHA-256 update failed", e);
        }
    }
    
    @Override
    protected byte[] engineDigest() {
        byte[] digest = new byte[DIGEST_LENGTH];
        try {
            engineDigest(digest, 0, DIGEST_LENGTH);
            return digest;
        } catch (DigestException e) {
            // The no-argument form has no checked exception in its signature, so a DigestException
            // becomes a RuntimeException here.
            throw new RuntimeException("SHA-256 digest failed", e);
        }
    }
    
    @Override
    protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
        if (len < DIGEST_LENGTH) {
            throw new DigestException("Output buffer too small, need " + DIGEST_LENGTH + " bytes");
        }
        
        // The buffer checks sit outside the try block, so rejecting a short or misplaced buffer
        // leaves the running hash untouched for a retry.
        if (offset < 0 || offset + DIGEST_LENGTH > buf.length) {
            throw new DigestException("Output buffer too small");
        }
        
        // Track operation failure to prioritize it over context reinitialization failure
        Throwable operationFailure = null;
        try {
            try (Arena arena = Arena.ofConfined()) {
                MemorySegment output = arena.allocate(DIGEST_LENGTH);
                MemorySegment outLen = arena.allocate(ValueLayout.JAVA_INT);
                
                // EVP_DigestFinal_ex ends the message held in ctx, which is why the finally block
                // below always reinitializes it.
                int result = (int)OpenSSLNative.EVP_DigestFinal_ex.invoke(ctx, output, outLen);
                if (result != 1) {
                    throw new DigestException("Failed to finalize digest: " + OpenSSLNative.getLastError());
                }
                
                // Copy the digest into the caller's buffer
                MemorySegment.copy(output, ValueLayout.JAVA_BYTE, 0, buf, offset, DIGEST_LENGTH);
                return DIGEST_LENGTH;
            } catch (Throwable e) {
                operationFailure = e;
                // Catches the DigestException for a non-1 result as well, so that failure reaches
                // the caller wrapped in a second DigestException.
                throw new DigestException("SHA-256 digest failed", e);
            }
        } finally {
            // The context is reinitialized whether finalizing succeeded or not. If finalizing
            // failed, a reinitialization error is added as suppressed and the original error is
            // thrown. If finalizing succeeded, a reinitialization error is thrown instead of
            // returning 32, even though buf already holds the digest.
            try {
                initializeContext();
            } catch (Throwable reinitializeFailure) {
                if (operationFailure == null) {
                    DigestException digestException = new DigestException("SHA-256 context reinitialization failed");
                    digestException.initCause(reinitializeFailure);
                    throw digestException;
                }
                operationFailure.addSuppressed(reinitializeFailure);
            }
        }
    }
    
    @Override
    protected void engineReset() {
        try {
            initializeContext();
        } catch (Throwable e) {
            throw new RuntimeException("SHA-256 reset failed", e);
        }
    }
    
    @Override
    protected int engineGetDigestLength() {
        return DIGEST_LENGTH;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning always throws, so callers cannot copy a partially hashed native state through
        // MessageDigest.clone.
        throw new CloneNotSupportedException("MiviViaSSL MessageDigest does not support cloning");
    }
    
    /**
     * Clears the context with EVP_MD_CTX_reset and then binds SHA256_DIGEST with no engine through
     * EVP_DigestInit_ex; a result other than 1 from either call throws.
     */
    private void initializeContext() throws Throwable {
        int resetResult = (int)OpenSSLNative.EVP_MD_CTX_reset.invoke(ctx);
        if (resetResult != 1) {
            throw new RuntimeException("Failed to reset digest context: " + OpenSSLNative.getLastError());
        }
        
        int result = (int)OpenSSLNative.EVP_DigestInit_ex.invoke(ctx, SHA256_DIGEST, MemorySegment.NULL);
        if (result != 1) {
            throw new RuntimeException("Failed to initialize digest: " + OpenSSLNative.getLastError());
        }
    }
    
    /**
     * A static nested class, so it keeps no hidden reference to the enclosing digest that would
     * stop the Cleaner from ever running it.
     */
    private static final class CleanupState implements Runnable {
        private final MemorySegment ctx;
        
        private CleanupState(MemorySegment ctx) {
            this.ctx = ctx;
        }
        
        @Override
        public void run() {
            // Called at most once, by the Cleaner after the owner is unreachable. ctx is non-NULL
            // here because the constructor creates this state only after checking EVP_MD_CTX_new's
            // result.
            try {
                if (ctx != null) {
                    OpenSSLNative.EVP_MD_CTX_free.invoke(ctx);
                }
            } catch (Throwable ignored) {
                // Cleanup errors intentionally ignored
            }
        }
    }
}
