/*
 * Derives key material with HKDF extract-and-expand, first through OpenSSL's EVP_KDF interface
 * called via the foreign function API, and otherwise through a pure-Java HMAC computation. Callers
 * either construct an instance, call init with the key material, salt and info, and then call
 * generateBytes, or use the static deriveKey helper for SHA-256. The native path builds a
 * NULL-terminated OSSL_PARAM array in a confined arena and passes it to EVP_KDF_derive. If an
 * invocation throws anything other than GeneralSecurityException, the same inputs go to
 * hkdfFallback, which uses the same digest through its JCA Hmac name.
 */
package io.miviVia.security.miviViaSSL;

import java.lang.foreign.Arena;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.VarHandle;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HKDF (HMAC-based Key Derivation Function) implementation using native OpenSSL
 * 
 * This implementation supports:
 * - Any hash algorithm available in OpenSSL
 * - Native OpenSSL HKDF via FFM API
 * - A pure-Java HMAC fallback when the native call cannot be made
 */
public final class HKDF {
    
    /**
     * These hold the arrays passed to init and are null until init runs; generateBytes refuses to
     * run while inputKeyMaterial is null.
     */
    private byte[] inputKeyMaterial;
    private byte[] salt;
    private byte[] info;
    /**
     * The digest name is used twice: as-is for OpenSSL's "digest" parameter, and mapped by
     * toHmacAlgorithm to a JCA Mac name for the fallback.
     */
    private final String digest;
    
    public record HKDFParameters(byte[] inputKeyMaterial, byte[] salt, byte[] info) {}
    
    /**
     * Create HKDF with default SHA-256 digest
     */
    public HKDF() {
        this("SHA-256");
    }
    
    /**
     * Create HKDF with specified digest algorithm
     */
    public HKDF(String digest) {
        this.digest = digest;
    }
    
    /**
     * Initialize HKDF with parameters
     */
    public void init(HKDFParameters params) {
        // The record accessors return the caller's own arrays, so later changes the caller makes
        // to them affect the next derivation.
        this.inputKeyMaterial = params.inputKeyMaterial();
        this.salt = params.salt();
        this.info = params.info();
    }
    
    /**
     * Generate key material
     */
    public void generateBytes(byte[] output, int outOff, int len) {
        // Only the input key material is required; salt and info may be null or empty.
        if (inputKeyMaterial == null) {
            throw new IllegalStateException("HKDF not initialized");
        }
        
        try {
            byte[] result = deriveNative(inputKeyMaterial, salt, info, len);
            // The destination must have at least outOff + len bytes, or arraycopy throws
            // IndexOutOfBoundsException after the derivation has already run.
            System.arraycopy(result, 0, output, outOff, len);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("HKDF operation failed", e);
        }
    }
    
    /**
     * Simple interface for key derivation
     */
    public static byte[] deriveKey(byte[] ikm, byte[] salt, byte[] info, int len) {
        // A fresh instance per call, always using the SHA-256 default.
        HKDF hkdf = new HKDF();
        hkdf.init(new HKDFParameters(ikm, salt, info));
        byte[] output = new byte[len];
        hkdf.generateBytes(output, 0, len);
        return output;
    }
    
    /**
     * Derive key using native OpenSSL HKDF, falling back to the Java implementation
     * if the native call itself fails
     */
    private byte[] deriveNative(byte[] ikm, byte[] salt, byte[] info, int len) 
            throws GeneralSecurityException {
        
        // Every native allocation, including the output buffer, belongs to this arena and is
        // released when the block exits, so the result is copied to a heap array first.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment kdfName = cString(arena, "HKDF");
            // NULL library context and NULL property query ask OpenSSL for its default HKDF
            // implementation.
            MemorySegment kdf = (MemorySegment) OpenSSLNative.EVP_KDF_fetch.invoke(
                MemorySegment.NULL, kdfName, MemorySegment.NULL
            );
            
            if (kdf.equals(MemorySegment.NULL)) {
                throw new GeneralSecurityException("Failed to fetch HKDF algorithm: " + OpenSSLNative.getLastError());
            }
            
            try {
                MemorySegment ctx = (MemorySegment) OpenSSLNative.EVP_KDF_CTX_new.invoke(kdf);
                if (ctx.equals(MemorySegment.NULL)) {
                    throw new GeneralSecurityException("Failed to create HKDF context: " + OpenSSLNative.getLastError());
                }
                
                try {
                    MemorySegment params = buildParams(arena, ikm, salt, info);
                    MemorySegment out = arena.allocate(len);
                    int result = (int) OpenSSLNative.EVP_KDF_derive.invoke(ctx, out, (long) len, params);
                    if (result <= 0) {
                        throw new GeneralSecurityException("HKDF derivation failed: " + OpenSSLNative.getLastError());
                    }
                    byte[] output = new byte[len];
                    MemorySegment.copy(out, ValueLayout.JAVA_BYTE, 0, output, 0, len);
                    return output;
                } finally {
                    // The context is freed in the inner finally, before the KDF handle it was
                    // created from.
                    OpenSSLNative.EVP_KDF_CTX_free.invoke(ctx);
                }
            } finally {
                OpenSSLNative.EVP_KDF_free.invoke(kdf);
            }
        } catch (GeneralSecurityException e) {
            // An error that OpenSSL itself reports propagates without trying the fallback.
            throw e;
        } catch (Throwable e) {
            // Any other Throwable raised by the native invocations switches to the pure-Java
            // derivation with the same inputs.
            return hkdfFallback(ikm, salt, info, len);
        }
    }
    

    private MemorySegment buildParams(Arena arena, byte[] ikm, byte[] salt, byte[] info) {
        // Mode, digest and key are always present, and salt and info only when non-empty; one
        // extra zeroed element ends the array. For example, with a salt and null info, count is 4
        // and five elements are allocated.
        int count = 3;
        if (salt != null && salt.length > 0) count++;
        if (info != null && info.length > 0) count++;
        MemorySegment params = arena.allocate(OSSL_PARAM_LAYOUT, count + 1);
        int idx = 0;
        
        MemorySegment modeKey = cString(arena, "mode");
        MemorySegment modeVal = cString(arena, "EXTRACT_AND_EXPAND");
        // The data size is the UTF-8 byte length without the NUL terminator that allocateFrom
        // appends.
        setParam(params, idx++, modeKey, OSSL_PARAM_UTF8_STRING, modeVal, "EXTRACT_AND_EXPAND".getBytes(StandardCharsets.UTF_8).length);
        
        MemorySegment digestKey = cString(arena, "digest");
        MemorySegment digestVal = cString(arena, digest);
        setParam(params, idx++, digestKey, OSSL_PARAM_UTF8_STRING, digestVal, digest.getBytes(StandardCharsets.UTF_8).length);
        
        MemorySegment keyKey = cString(arena, "key");
        // The key bytes are copied into native memory; ikm must be non-null because its length is
        // read.
        MemorySegment ikmSeg = arena.allocateFrom(ValueLayout.JAVA_BYTE, ikm);
        setParam(params, idx++, keyKey, OSSL_PARAM_OCTET_STRING, ikmSeg, ikm.length);
        
        if (salt != null && salt.length > 0) {
            MemorySegment saltKey = cString(arena, "salt");
            MemorySegment saltSeg = arena.allocateFrom(ValueLayout.JAVA_BYTE, salt);
            setParam(params, idx++, saltKey, OSSL_PARAM_OCTET_STRING, saltSeg, salt.length);
        }
        if (info != null && info.length > 0) {
            MemorySegment infoKey = cString(arena, "info");
            MemorySegment infoSeg = arena.allocateFrom(ValueLayout.JAVA_BYTE, info);
            setParam(params, idx++, infoKey, OSSL_PARAM_OCTET_STRING, infoSeg, info.length);
        }
        
        // NULL terminator
        setParam(params, idx,
            MemorySegment.NULL,
            0,
            MemorySegment.NULL,
            0L
        );
        
        return params;
    }
    
    private void setParam(MemorySegment params, int index, MemorySegment key, int type,
                          MemorySegment data, long dataSize) {
        // Each element sits at index times the struct size inside the contiguous array.
        MemorySegment element = params.asSlice(index * OSSL_PARAM_LAYOUT.byteSize(), OSSL_PARAM_LAYOUT.byteSize());
        OSSL_PARAM_KEY.set(element, 0L, key);
        OSSL_PARAM_DATA_TYPE.set(element, 0L, type);
        OSSL_PARAM_DATA.set(element, 0L, data);
        OSSL_PARAM_DATA_SIZE.set(element, 0L, dataSize);
        // return_size is cleared so OpenSSL sees no stale value in a freshly allocated element.
        OSSL_PARAM_RETURN_SIZE.set(element, 0L, 0L);
    }
    
    private MemorySegment cString(Arena arena, String value) {
        return arena.allocateFrom(value);
    }
    
    // Fallback for when native HKDF is not available
    private byte[] hkdfFallback(byte[] ikm, byte[] salt, byte[] info, int len) 
            throws GeneralSecurityException {
        
        // For the default digest this yields HmacSHA256, so the fallback matches the digest sent
        // to OpenSSL.
        String macAlg = toHmacAlgorithm(digest);
        Mac mac = Mac.getInstance(macAlg);
        int hashLen = mac.getMacLength();
        
        // RFC 5869 caps output at 255 blocks. With SHA-256 (32-byte MAC) the limit is 8160 bytes,
        // which also keeps the counter within one unsigned byte.
        if (len > 255 * hashLen) {
            throw new IllegalArgumentException("HKDF output too large: " + len);
        }
        
        // Extract step (RFC 5869)
        byte[] actualSalt = (salt != null && salt.length > 0) ? salt : new byte[hashLen];
        // A null or empty salt becomes hashLen zero bytes before extraction.
        byte[] prk = hmac(macAlg, actualSalt, ikm);
        
        // Expand step
        byte[] okm = new byte[len];
        byte[] t = new byte[0];
        int offset = 0;
        int counter = 1;
        
        byte[] infoBytes = info != null ? info : new byte[0];
        
        // Each round appends one MAC block. For SHA-256 and len 40: round 1 copies 32 bytes, round
        // 2 copies the first 8 bytes of T(2), and the loop ends with offset 40.
        while (offset < len) {
            // T(i) = HMAC(PRK, T(i-1) || info || counter)
            Mac stepMac = Mac.getInstance(macAlg);
            stepMac.init(new SecretKeySpec(prk, macAlg));
            stepMac.update(t);
            stepMac.update(infoBytes);
            stepMac.update((byte) counter);
            t = stepMac.doFinal();
            
            int copyLen = Math.min(t.length, len - offset);
            System.arraycopy(t, 0, okm, offset, copyLen);
            offset += copyLen;
            counter++;
        }
        
        // The pseudorandom key is zeroed before returning; only the output key material leaves the
        // method.
        Arrays.fill(prk, (byte) 0);
        return okm;
    }
    
    private byte[] hmac(String macAlg, byte[] key, byte[] data) 
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance(macAlg);
        mac.init(new SecretKeySpec(key, macAlg));
        return mac.doFinal(data);
    }
    
    private String toHmacAlgorithm(String digest) {
        // Convert "SHA-256" -> "HmacSHA256"
        String normalized = digest.toUpperCase().replace("-", "");
        if (normalized.startsWith("SHA")) {
            return "Hmac" + normalized;
        }
        return "Hmac" + digest;
    }
    
    // OpenSSL EVP_KDF API constants and structures
    private static final int OSSL_PARAM_UTF8_STRING = 4;
    private static final int OSSL_PARAM_OCTET_STRING = 5;

    // struct ossl_param_st {
    //     const char *key;
    //     unsigned int data_type;
    //     void *data;
    //     size_t data_size;
    //     size_t return_size;
    // };
    private static final MemoryLayout OSSL_PARAM_LAYOUT = MemoryLayout.structLayout(
        ValueLayout.ADDRESS.withName("key"),
        ValueLayout.JAVA_INT.withName("data_type"),
        MemoryLayout.paddingLayout(4),
        ValueLayout.ADDRESS.withName("data"),
        ValueLayout.JAVA_LONG.withName("data_size"),
        ValueLayout.JAVA_LONG.withName("return_size")
    ).withByteAlignment(8);

    /**
     * These handles take a segment and a base offset; setParam passes a one-element slice with
     * offset 0.
     */
    private static final VarHandle OSSL_PARAM_KEY =
        OSSL_PARAM_LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("key"));
    private static final VarHandle OSSL_PARAM_DATA_TYPE =
        OSSL_PARAM_LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("data_type"));
    private static final VarHandle OSSL_PARAM_DATA =
        OSSL_PARAM_LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("data"));
    private static final VarHandle OSSL_PARAM_DATA_SIZE =
        OSSL_PARAM_LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("data_size"));
    private static final VarHandle OSSL_PARAM_RETURN_SIZE =
        OSSL_PARAM_LAYOUT.varHandle(MemoryLayout.PathElement.groupElement("return_size"));
}
