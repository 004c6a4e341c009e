package io.miviVia.security.miviViaSSL;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * AES-256 key generator using SecureRandom.
 * 
 * This implementation:
 * - Generates 256-bit (32-byte) AES keys
 * - Uses SecureRandom for cryptographically secure random number generation
 * 
 * Thread-safety: instances are single-threaded and not thread-safe.
 * Each KeyGeneratorSpi instance should be used by a single thread.
 */
public final class MiviViaSSLAESKeyGenerator extends KeyGeneratorSpi {
    
    private static final int DEFAULT_KEY_SIZE = 256; // AES-256
    private int keySize = DEFAULT_KEY_SIZE;
    private SecureRandom random;
    
    @Override
    protected void engineInit(SecureRandom random) {
        // Initialize with random, use default key size (AES-256)
        this.keySize = DEFAULT_KEY_SIZE;
        this.random = random;
    }
    
    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // AES key generator doesn't support AlgorithmParameterSpec
        throw new InvalidAlgorithmParameterException("No AlgorithmParameterSpec supported");
    }
    
    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        // Any other size, including 128 or 192, is rejected. InvalidParameterException is
        // unchecked, so it reaches KeyGenerator.init callers directly.
        if (keysize != 256) {
            throw new InvalidParameterException(
                "Only 256-bit AES keys are supported, got: " + keysize);
        }
        this.keySize = keysize;
        this.random = random;
    }
    
    @Override
    protected SecretKey engineGenerateKey() {
        // If no SecureRandom was supplied, or a null one was passed to engineInit, a default
        // SecureRandom is created here on first use and kept for later keys.
        if (random == null) {
            // If not initialized, use the default SecureRandom
            random = new SecureRandom();
        }

        try {
            // The key size is in bits, so 256 bits gives a 32-byte key.
            int keySizeBytes = keySize / 8;
            byte[] key = new byte[keySizeBytes];
            random.nextBytes(key);

            return new MiviViaSSLSecretKey(key, "AES");
        } catch (Exception e) {
            // engineGenerateKey cannot declare checked exceptions, so any failure is wrapped
            // unchecked.
            throw new RuntimeException("AES key generation failed", e);
        }
    }
}
