/*
 * Derives secret keys from passwords with PBKDF2 over HMAC-SHA256 and translates keys into the
 * local MiviViaSSLSecretKey type. Generation validates a PBEKeySpec, has the JDK's SunJCE factory
 * compute the bytes, and wraps them under the name PBKDF2WithHmacSHA256. Translation accepts only
 * keys already of the local type, or keys named PBKDF2WithHmacSHA256 or PBKDF2.
 */
package io.miviVia.security.miviViaSSL;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;

public final class MiviViaSSLPBKDF2 extends SecretKeyFactorySpi {
    
    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec instanceof PBEKeySpec pbeSpec) {
            validateSpec(pbeSpec);
            
            try {
                // PBKDF2 with HMAC-SHA256 over the given iteration count, computed by the JDK, so
                // the key equals the other providers' for the same password (UTF-8), salt and length
                byte[] derivedKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", "SunJCE")
                        .generateSecret(pbeSpec).getEncoded();
                
                // The key length is given in bits, so a spec asking for 256 bits yields 32 encoded
                // bytes, which are wrapped unchanged.
                String algorithm = "PBKDF2WithHmacSHA256";
                return new MiviViaSSLSecretKey(derivedKey, algorithm);
                
            } catch (Exception e) {
                // Any failure, including a missing SunJCE provider, reaches the caller as
                // InvalidKeySpecException with the original cause.
                throw new InvalidKeySpecException("Failed to generate secret key", e);
            }
        }
        throw new InvalidKeySpecException("Only PBEKeySpec is supported");
    }

    /**
     * Rejects specs that lack a salt, an iteration count or a key length. A PBEKeySpec built from
     * a password alone has a null salt and zero for both counts, so it fails at the salt check
     * before any derivation runs.
     */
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

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        // Always fails, whatever key and spec class are passed.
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
            
            // The encoded bytes are wrapped as returned; a key that reports no encoding cannot be
            // translated.
            byte[] encoded = key.getEncoded();
            if (encoded == null) {
                throw new InvalidKeyException("Key encoding is null");
            }
            
            // Wrap the encoded bytes, keeping the original algorithm name
            return new MiviViaSSLSecretKey(encoded, key.getAlgorithm());
        }
        
        // Name matching above is exact and case-sensitive, so a key named pbkdf2withhmacsha256 in
        // lower case ends up here.
        throw new InvalidKeyException("Cannot translate key of type: " + key.getClass().getName());
    }
}
