package io.miviVia.security.miviViaSSL;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class MiviViaSSLPBKDF2 extends SecretKeyFactorySpi {
    
    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec instanceof PBEKeySpec pbeSpec) {
            validateSpec(pbeSpec);
            
            // Convert password to bytes (UTF-8, as the JDK and Bouncy Castle PBKDF2 do)
            ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(pbeSpec.getPassword()));
            byte[] passwordBytes = Arrays.copyOf(encoded.array(), encoded.limit());
            Arrays.fill(encoded.array(), (byte) 0);
            
            try {
                byte[] derivedKey = pbkdf2(
                    passwordBytes,
                    pbeSpec.getSalt(),
                    pbeSpec.getIterationCount(),
                    pbeSpec.getKeyLength()
                );
                
                String algorithm = "PBKDF2WithHmacSHA256";
                return new MiviViaSSLSecretKey(derivedKey, algorithm);
                
            } catch (Exception e) {
                throw new InvalidKeySpecException("Failed to generate secret key", e);
            } finally {
                // Always clear sensitive data
                Arrays.fill(passwordBytes, (byte) 0);
            }
        }
        throw new InvalidKeySpecException("Only PBEKeySpec is supported");
    }

    private void validateSpec(PBEKeySpec spec) throws InvalidKeySpecException {
        if (spec.getPassword() == null) {
            throw new InvalidKeySpecException("Password cannot be null");
        }
        if (spec.getSalt() == null) {
            throw new InvalidKeySpecException("Salt cannot be null");
        }
        if (spec.getIterationCount() <= 0) {
            throw new InvalidKeySpecException("Iteration count must be positive");
        }
        if (spec.getKeyLength() <= 0) {
            throw new InvalidKeySpecException("Key length must be positive");
        }
    }

    // PBKDF2 with HMAC-SHA256 over the given iteration count
    private static byte[] pbkdf2(byte[] password, byte[] salt, int iterations, int keyLength) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // HMAC zero-pads the key, so an empty password equals a single zero byte
        mac.init(new SecretKeySpec(password.length == 0 ? new byte[1] : password, "HmacSHA256"));
        byte[] derivedKey = new byte[keyLength / 8]; // Convert bits to bytes
        int hLen = mac.getMacLength();
        byte[] block = new byte[hLen];
        for (int offset = 0, i = 1; offset < derivedKey.length; offset += hLen, i++) {
            mac.update(salt);
            mac.update(new byte[] {(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i});
            byte[] u = mac.doFinal();
            System.arraycopy(u, 0, block, 0, hLen);
            for (int n = 1; n < iterations; n++) {
                u = mac.doFinal(u);
                for (int j = 0; j < hLen; j++) {
                    block[j] ^= u[j];
                }
            }
            System.arraycopy(block, 0, derivedKey, offset, Math.min(hLen, derivedKey.length - offset));
        }
        Arrays.fill(block, (byte) 0);
        return derivedKey;
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException("Key spec extraction not supported");
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("Key cannot be null");
        }
        
        // If it's already our type, return it
        if (key instanceof MiviViaSSLSecretKey) {
            return key;
        }
        
        // Accept PBKDF2 algorithm keys and convert them
        if ("PBKDF2WithHmacSHA256".equals(key.getAlgorithm()) || 
            "PBKDF2".equals(key.getAlgorithm())) {
            
            byte[] encoded = key.getEncoded();
            if (encoded == null) {
                throw new InvalidKeyException("Key encoding is null");
            }
            
            // Wrap the encoded bytes, keeping the original algorithm name
            return new MiviViaSSLSecretKey(encoded, key.getAlgorithm());
        }
        
        throw new InvalidKeyException("Cannot translate key of type: " + key.getClass().getName());
    }
}
