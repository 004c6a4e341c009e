package io.miviVia.security.miviViaSSL;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.ref.Cleaner;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * AES-256-ECB cipher implementation using OpenSSL.
 * 
 * This implementation:
 * - Supports ECB mode only, with PKCS5/PKCS7 padding or no padding
 * - Delegates the block cipher operations to OpenSSL
 * 
 * Thread-safety: instances are single-threaded and not thread-safe.
 * Each instance allocates one native OpenSSL context and reuses it.
 * 
 * ECB mode notes:
 * ECB mode is inherently deterministic and insecure for general use.
 */
public final class MiviViaSSLAESCipher extends CipherSpi {
    
    /**
     * One AES block; ECB encrypts each 16-byte block on its own, and all buffering and padding
     * below work in whole blocks of this size.
     */
    private static final int AES_BLOCK_SIZE = 16;
    /**
     * One Cleaner thread is shared by all instances and frees each native context after its cipher
     * becomes unreachable.
     */
    private static final Cleaner CLEANER = Cleaner.create();
    
    private int mode; // ENCRYPT_MODE or DECRYPT_MODE
    private byte[] key;
    private boolean paddingEnabled = true;
    private final byte[] buffer; // Buffer for pending input (at most one block)

    // AES-256-ECB cipher object (cached for performance)
    private static final MemorySegment AES_256_ECB;
    
    static {
        try {
            // The cipher pointer is fetched once per class. If libcrypto or the symbol is missing,
            // the error here makes the class fail to load.
            AES_256_ECB = (MemorySegment) OpenSSLNative.EVP_aes_256_ecb.invoke();
            if (AES_256_ECB.equals(MemorySegment.NULL)) {
                throw new IllegalStateException("Failed to get AES-256-ECB cipher: " + OpenSSLNative.getLastError());
            }
        } catch (Throwable e) {
            // Also wraps the IllegalStateException above, so any failure here leaves the class
            // unusable.
            throw new ExceptionInInitializerError(e);
        }
    }
    
    /**
     * Holds 0..16 bytes between calls. It reaches 16 only in padded decryption, where one full
     * block is held back for doFinal.
     */
    private int bufferOffset; // Number of input bytes held in buffer across engineUpdate calls
    private MemorySegment ctx; // OpenSSL EVP context for processing
    
    // Cleanup tracking for native resources
    private static final class CleanupState implements Runnable {
        /**
         * A static nested class, so it holds no reference to the cipher. A reference would keep
         * the cipher reachable and the Cleaner would never run.
         */
        private MemorySegment ctx = MemorySegment.NULL;
        @Override
        public void run() {
            if (ctx != null && !ctx.equals(MemorySegment.NULL)) {
                try {
                    OpenSSLNative.EVP_CIPHER_CTX_free.invoke(ctx);
                } catch (Throwable ignored) {
                    // Ignore exceptions during cleanup
                }
                // Clearing the pointer makes a second run a no-op instead of a second free.
                ctx = MemorySegment.NULL;
            }
        }
    }
    
    private final CleanupState cleanupState;
    private final Cleaner.Cleanable cleanable;
    
    /**
     * Creates a new MiviViaSSLAESCipher instance.
     * Buffers are allocated once and reused for efficiency.
     */
    public MiviViaSSLAESCipher() {
        // Buffer holds at most one block
        this.buffer = new byte[AES_BLOCK_SIZE];
        this.bufferOffset = 0;
        this.ctx = MemorySegment.NULL;
        this.cleanupState = new CleanupState();
        // The Cleaner calls cleanupState.run once the cipher is unreachable; cleanupState.ctx is
        // filled in when the context is first allocated.
        this.cleanable = CLEANER.register(this, cleanupState);
    }
     
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!"ECB".equalsIgnoreCase(mode)) {
            throw new NoSuchAlgorithmException("Only ECB mode is supported, got: " + mode);
        }
    }
    
    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if ("NoPadding".equalsIgnoreCase(padding)) {
            paddingEnabled = false;
        } else if ("PKCS5Padding".equalsIgnoreCase(padding) ||
                   "PKCS7Padding".equalsIgnoreCase(padding)) {
            paddingEnabled = true;
        } else {
            throw new NoSuchPaddingException("Unsupported padding: " + padding);
        }
    }
    
    @Override
    protected int engineGetBlockSize() {
        return 16; // AES block size
    }
    
    @Override
    protected int engineGetOutputSize(int inputLen) {
        // Counts bytes still buffered from earlier update calls.
        int totalLen = bufferOffset + inputLen;
        
        // Before init, mode is 0, so this falls through to the rounding branch.
        if (paddingEnabled && mode == Cipher.ENCRYPT_MODE) {
            // For encryption with padding: round up to next block + full block
            int padded = totalLen + (AES_BLOCK_SIZE - (totalLen % AES_BLOCK_SIZE));
            // Always allocate at least one full block for padding
            return padded == totalLen ? totalLen + AES_BLOCK_SIZE : padded;
        } else {
            // For ECB or decryption without padding: round up to next block boundary
            return ((totalLen + AES_BLOCK_SIZE - 1) / AES_BLOCK_SIZE) * AES_BLOCK_SIZE;
        }
    }
    
    @Override
    protected byte[] engineGetIV() {
        return null; // ECB mode has no IV
    }
    
    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null; // ECB mode has no parameters
    }
    
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Validate operation mode
        if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE) {
            // Only ENCRYPT_MODE and DECRYPT_MODE are accepted; wrap and unwrap modes are rejected
            // here.
            throw new InvalidKeyException("Unsupported operation mode: " + opmode);
        }
        
        if (!"AES".equals(key.getAlgorithm())) {
            throw new InvalidKeyException("Key algorithm must be AES, got: " + key.getAlgorithm());
        }
        // Only 32-byte keys pass, matching the fixed AES-256 cipher fetched above.
        byte[] keyBytes = key.getEncoded();
        if (keyBytes == null) {
            throw new InvalidKeyException("Key encoding is null");
        }
        if (keyBytes.length != 32) {
            throw new InvalidKeyException("AES key must be 256 bits (32 bytes), got: " + keyBytes.length);
        }
        this.mode = opmode;
        // The copy keeps the key fixed even if the caller later overwrites its array.
        this.key = keyBytes.clone();
        // A new init drops any bytes left from an earlier operation.
        this.bufferOffset = 0;
        Arrays.fill(buffer, (byte) 0);
        // Keeps an existing native context and re-keys it for the new mode and key.
        initializeOrResetNativeContext();
    }
    
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // ECB takes no IV, so only null parameters are accepted; null passes through to the
        // key-only init.
        if (params != null) {
            throw new InvalidAlgorithmParameterException("No parameters expected for AES/ECB");
        }
        engineInit(opmode, key, random);
    }
    
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("No parameters expected for AES/ECB");
        }
        engineInit(opmode, key, random);
    }
    
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Null or empty input returns an empty array and leaves the buffer untouched.
        if (input == null || inputLen == 0) {
            return new byte[0];
        }
        
        if (inputOffset < 0 || inputLen < 0 || inputOffset + inputLen > input.length) {
            throw new ArrayIndexOutOfBoundsException("Invalid input range");
        }

        // With nothing buffered, whole blocks are processed straight from the caller's array
        // without an extra copy.
        if (bufferOffset == 0) {
            int fullBytes = (inputLen / AES_BLOCK_SIZE) * AES_BLOCK_SIZE;
            // Padded decryption holds back the last full block so doFinal can strip its padding.
            // Example: 32 bytes give 16 decrypted bytes now, and 16 stay buffered.
            if (paddingEnabled && mode == Cipher.DECRYPT_MODE && fullBytes == inputLen) fullBytes -= AES_BLOCK_SIZE;
            // Under one block, or exactly one held-back block; it all fits the 16-byte buffer.
            if (fullBytes == 0) {
                System.arraycopy(input, inputOffset, buffer, 0, inputLen);
                bufferOffset = inputLen;
                return new byte[0];
            }

            byte[] output = new byte[fullBytes];
            processBlocks(input, inputOffset, output, 0, fullBytes);
            int remaining = inputLen - fullBytes;
            bufferOffset = remaining;
            if (remaining > 0) {
                System.arraycopy(input, inputOffset + fullBytes, buffer, 0, remaining);
            }
            return output;
        }

        // Buffered bytes go in front of the new input. Example: 10 buffered plus 30 new is 40, so
        // 32 bytes are processed and 8 stay buffered.
        int totalLen = bufferOffset + inputLen;
        int completeBlocks = totalLen / AES_BLOCK_SIZE;
        int outputLen = completeBlocks * AES_BLOCK_SIZE;
        // The same hold-back as above. Example: 6 buffered plus 26 new is 32, so 16 are processed
        // and 16 are kept.
        if (paddingEnabled && mode == Cipher.DECRYPT_MODE && outputLen == totalLen) outputLen -= AES_BLOCK_SIZE;
        // A total below 16, or exactly 16 when decrypting with padding, is kept without calling
        // OpenSSL.
        if (outputLen == 0) {
            System.arraycopy(input, inputOffset, buffer, bufferOffset, inputLen);
            bufferOffset += inputLen;
            return new byte[0];
        }

        byte[] output = new byte[outputLen];
        byte[] inputData = new byte[totalLen];
        System.arraycopy(buffer, 0, inputData, 0, bufferOffset);
        System.arraycopy(input, inputOffset, inputData, bufferOffset, inputLen);
        processBlocks(inputData, 0, output, 0, outputLen);
        int remaining = totalLen - outputLen;
        bufferOffset = remaining;
        if (remaining > 0) {
            System.arraycopy(inputData, outputLen, buffer, 0, remaining);
        }
        return output;
    }
    
    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        byte[] result = engineUpdate(input, inputOffset, inputLen);
        if (result.length > output.length - outputOffset) {
            throw new ShortBufferException("Output buffer too small");
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }
    
    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException {
        // A null key means engineInit never succeeded.
        if (key == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        
        if (!paddingEnabled) {
            // Without padding, input must be multiple of block size or buffered data
            byte[] updateOutput = engineUpdate(input, inputOffset, inputLen);
            if (bufferOffset != 0) {
                throw new IllegalBlockSizeException("Input length must be multiple of 16 for NoPadding, buffered: " + bufferOffset);
            }
            return updateOutput;
        }
        
        // With PKCS5/7 padding
        if (mode == Cipher.ENCRYPT_MODE) {
            return doFinalEncryptWithPadding(input, inputOffset, inputLen);
        } else if (mode == Cipher.DECRYPT_MODE) {
            return doFinalDecryptWithPadding(input, inputOffset, inputLen);
        } else {
            throw new IllegalStateException("Unsupported operation mode: " + mode);
        }
    }
    
    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException {
        byte[] result = engineDoFinal(input, inputOffset, inputLen);
        if (result.length > output.length - outputOffset) {
            throw new ShortBufferException("Output buffer too small");
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }
    
    /**
     * Process complete blocks using OpenSSL.
     * For ECB mode, each block is encrypted/decrypted independently.
     * For encryption, padding is already added by doFinalEncryptWithPadding.
     */
    private void processBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
        // Callers pass only whole-block lengths; zero skips the native calls.
        if (length == 0) {
            return; // No blocks to process
        }
        
        if (ctx == null || ctx.equals(MemorySegment.NULL)) {
            throw new IllegalStateException("Cipher not initialized");
        }
        
        // Native buffers live only for this call; the confined arena frees them on exit, including
        // on failure.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment inputNative = arena.allocate(length);
            MemorySegment outputNative = arena.allocate(length);
            MemorySegment outLenSeg = arena.allocate(ValueLayout.JAVA_INT);
            
            // Copy input to native memory using MemorySegment.copy
            MemorySegment inputHeap = MemorySegment.ofArray(input).asSlice(inputOffset, length);
            MemorySegment.copy(inputHeap, 0L, inputNative, 0L, length);
            
            int produced = 0;
            if (mode == Cipher.ENCRYPT_MODE) {
                outLenSeg.set(ValueLayout.JAVA_INT, 0L, 0);
                int result = (int) OpenSSLNative.EVP_EncryptUpdate.invoke(ctx, outputNative, outLenSeg, inputNative, length);
                if (result != 1) {
                    throw new RuntimeException("Encryption failed: " + OpenSSLNative.getLastError());
                }
                produced = outLenSeg.get(ValueLayout.JAVA_INT, 0L);
                
                outLenSeg.set(ValueLayout.JAVA_INT, 0L, 0);
                // The final output is written right after what the update produced. With OpenSSL
                // padding disabled and aligned input, it is expected to add nothing.
                result = (int) OpenSSLNative.EVP_EncryptFinal_ex.invoke(ctx, outputNative.asSlice(produced), outLenSeg);
                if (result != 1) {
                    throw new RuntimeException("Encryption finalization failed: " + OpenSSLNative.getLastError());
                }
            } else {
                outLenSeg.set(ValueLayout.JAVA_INT, 0L, 0);
                int result = (int) OpenSSLNative.EVP_DecryptUpdate.invoke(ctx, outputNative, outLenSeg, inputNative, length);
                if (result != 1) {
                    throw new RuntimeException("Decryption failed: " + OpenSSLNative.getLastError());
                }
                produced = outLenSeg.get(ValueLayout.JAVA_INT, 0L);
                
                outLenSeg.set(ValueLayout.JAVA_INT, 0L, 0);
                result = (int) OpenSSLNative.EVP_DecryptFinal_ex.invoke(ctx, outputNative.asSlice(produced), outLenSeg);
                if (result != 1) {
                    throw new RuntimeException("Decryption finalization failed: " + OpenSSLNative.getLastError());
                }
            }

            // The update and final counts must add up to exactly the input length; any other total
            // means blocks were held back or added.
            produced += outLenSeg.get(ValueLayout.JAVA_INT, 0L);
            if (produced != length) {
                throw new RuntimeException("Unexpected AES output length: " + produced + " (expected " + length + ")");
            }
            
            // Copy back to heap using MemorySegment.copy
            MemorySegment.copy(outputNative, ValueLayout.JAVA_BYTE, 0L, output, outputOffset, length);

            // Finalization ends the operation, so re-arm the context for the next call
            resetNativeContext();
        } catch (Throwable e) {
            // Every failure, native link errors included, surfaces as an unchecked
            // RuntimeException with the cause attached.
            throw new RuntimeException("AES operation failed", e);
        }
    }
    
    /**
     * Handle final encryption with PKCS5/7 padding.
     */
    private byte[] doFinalEncryptWithPadding(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException {
        // Calculate total length after adding buffered data and new input
        int totalLen = bufferOffset + inputLen;
        
        // Calculate padding needed
        int paddingLen = AES_BLOCK_SIZE - (totalLen % AES_BLOCK_SIZE);
        if (paddingLen == 0) {
            paddingLen = AES_BLOCK_SIZE; // Always add a full block if already aligned
        }
        
        // Create padded input
        int outputLen = totalLen + paddingLen;
        byte[] inputData = new byte[outputLen];
        
        // Copy buffered data
        if (bufferOffset > 0) {
            System.arraycopy(buffer, 0, inputData, 0, bufferOffset);
        }

        // Copy new input
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, inputData, bufferOffset, inputLen);
        }
        
        // Add padding (PKCS5/7)
        Arrays.fill(inputData, totalLen, outputLen, (byte) paddingLen);
        
        // Encrypt all data including padding using OpenSSL.
        byte[] output = new byte[outputLen];
        // The padded data is a whole number of blocks, so it is encrypted in one native pass.
        processBlocks(inputData, 0, output, 0, outputLen);
        
        // Reset buffer
        bufferOffset = 0;
        // Clears leftover plaintext from the buffer once it has been consumed.
        Arrays.fill(buffer, (byte) 0);
        
        return output;
    }
    
    /**
     * Handle final decryption with PKCS5/7 padding removal.
     */
    private byte[] doFinalDecryptWithPadding(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException {
        // Calculate total length after adding buffered data and new input
        int totalLen = bufferOffset + inputLen;
        
        // Should be multiple of block size for decryption
        if (totalLen == 0 || (totalLen % AES_BLOCK_SIZE) != 0) {
            // Padded ciphertext is at least one block, so an empty total is rejected too.
            throw new IllegalBlockSizeException("Input length must be multiple of 16 for PKCS padding");
        }
        
        // Create input data
        byte[] inputData = new byte[totalLen];
        
        // Copy buffered data
        if (bufferOffset > 0) {
            System.arraycopy(buffer, 0, inputData, 0, bufferOffset);
        }

        // Copy new input
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, inputData, bufferOffset, inputLen);
        }
        
        // Decrypt all blocks using OpenSSL
        byte[] decrypted = new byte[totalLen];
        processBlocks(inputData, 0, decrypted, 0, totalLen);
        
        // Remove padding
        int pad = decrypted[decrypted.length - 1] & 0xFF;
        if (pad == 0 || pad > AES_BLOCK_SIZE) {
            throw new IllegalBlockSizeException("Invalid padding");
        }
        
        // Verify all padding bytes are correct
        for (int i = 1; i <= pad; i++) {
            if ((decrypted[decrypted.length - i] & 0xFF) != pad) {
                throw new IllegalBlockSizeException("Invalid padding");
            }
        }
        
        // Extract data without padding
        int outputLen = decrypted.length - pad;
        byte[] output = new byte[outputLen];
        System.arraycopy(decrypted, 0, output, 0, outputLen);
        // Reset buffer
        bufferOffset = 0;
        Arrays.fill(buffer, (byte) 0);
        
        return output;
    }

    /**
     * Allocates the native OpenSSL context once and resets it before each operation.
     * This avoids repeated context allocation overhead.
     */
    private void initializeOrResetNativeContext() {
        try {
            // Allocate native context once if not already allocated
            if (ctx == null || ctx.equals(MemorySegment.NULL)) {
                ctx = (MemorySegment) OpenSSLNative.EVP_CIPHER_CTX_new.invoke();
                if (ctx.equals(MemorySegment.NULL)) {
                    throw new RuntimeException("Failed to create cipher context: " + OpenSSLNative.getLastError());
                }
                // Register context with cleaner for automatic cleanup if cipher is GC'd
                cleanupState.ctx = ctx;
            }
            
            // Reset and reinitialize the context
            resetNativeContext();
        } catch (Throwable e) {
            throw new RuntimeException("Failed to initialize AES context", e);
        }
    }

    /**
     * Resets and reinitializes the native OpenSSL context for the current operation.
     * The context is allocated once in initializeOrResetNativeContext() and reused.
     */
    private void resetNativeContext() throws Throwable {
        try (Arena arena = Arena.ofConfined()) {
            // The key sits in native memory only during the Init call; the arena frees it
            // afterwards.
            MemorySegment keySeg = arena.allocateFrom(ValueLayout.JAVA_BYTE, key);
            
            if (mode == Cipher.ENCRYPT_MODE) {
                // Null engine and null IV: the cipher is fixed to AES-256-ECB, which takes no IV.
                int result = (int) OpenSSLNative.EVP_EncryptInit_ex.invoke(ctx, AES_256_ECB, MemorySegment.NULL, keySeg, MemorySegment.NULL);
                if (result != 1) {
                    throw new RuntimeException("Failed to initialize encryption: " + OpenSSLNative.getLastError());
                }
            } else {
                int result = (int) OpenSSLNative.EVP_DecryptInit_ex.invoke(ctx, AES_256_ECB, MemorySegment.NULL, keySeg, MemorySegment.NULL);
                if (result != 1) {
                    throw new RuntimeException("Failed to initialize decryption: " + OpenSSLNative.getLastError());
                }
            }
        }
        // Padding is turned off after every Init, so OpenSSL never adds or strips a block. PKCS
        // padding is done in Java above.
        int result = (int) OpenSSLNative.EVP_CIPHER_CTX_set_padding.invoke(ctx, 0);
        if (result != 1) {
            throw new RuntimeException("Failed to disable OpenSSL padding: " + OpenSSLNative.getLastError());
        }
    }
}
