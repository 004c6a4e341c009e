/*
 * Binds OpenSSL C functions for key derivation, symmetric ciphers, SHA digests, error text and TLS
 * server contexts as public static MethodHandle constants for callers to invoke. The static block
 * must stay above the handle fields: static initializers run in textual order, and bind reads
 * CRYPTO and SSL. getLastError and benchmarkTlsContextSetupOps are the class's own callers of
 * those handles.
 */
package io.miviVia.security.miviViaSSL;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.logging.Level;
import java.util.logging.Logger;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

/**
 * java.lang.foreign binding to OpenSSL 3 (libcrypto.so.3 and libssl.so.3, found through the
 * dynamic linker's search path). Each handle is named after the C function it calls.
 *
 * Loading never fails this class: when a library or symbol is missing, the handle throws
 * UnsatisfiedLinkError when invoked, which callers treat like any other native failure. The
 * library names can be overridden with the system properties libcryptoName and libsslName.
 */
public final class OpenSSLNative {
    private static final Logger LOG = Logger.getLogger(OpenSSLNative.class.getSimpleName());

    /**
     * One native linker, shared by every downcall handle that bind creates.
     */
    private static final Linker LINKER = Linker.nativeLinker();
    // size_t and unsigned long are 64 bits on the supported LP64 platforms (x86_64, aarch64)
    private static final MemoryLayout SIZE_T = JAVA_LONG;

    /**
     * Exception message from loading libcrypto, or null when it loaded; bind uses it as the error
     * text for every libcrypto handle.
     */
    private static final String CRYPTO_FAILURE;
    private static final SymbolLookup CRYPTO;
    private static final String SSL_FAILURE;
    private static final SymbolLookup SSL;

    static {
        // Locals collect the outcome because each static final field must be assigned exactly
        // once, after the try/catch has chosen between a lookup and a failure.
        String failure = null;
        SymbolLookup lookup = null;
        try {
            // Arena.global() keeps the library loaded for the life of the JVM, which the static
            // handles need because they outlive any narrower scope.
            lookup = SymbolLookup.libraryLookup(System.getProperty("libcryptoName", "libcrypto.so.3"), Arena.global());
        } catch (RuntimeException e) {
            // Only RuntimeException is caught (libraryLookup throws IllegalArgumentException for a
            // library it cannot load), so class initialization still completes.
            failure = e.getMessage();
            LOG.log(Level.WARNING, "OpenSSL libcrypto unavailable: {0}", failure);
        }
        CRYPTO = lookup;
        CRYPTO_FAILURE = failure;

        // Reset so that a libcrypto failure is not reported as a libssl one.
        failure = null;
        lookup = null;
        try {
            lookup = SymbolLookup.libraryLookup(System.getProperty("libsslName", "libssl.so.3"), Arena.global());
        } catch (RuntimeException e) {
            failure = e.getMessage();
            LOG.log(Level.WARNING, "OpenSSL libssl unavailable: {0}", failure);
        }
        SSL = lookup;
        SSL_FAILURE = failure;
    }

    // KDF
    public static final MethodHandle EVP_KDF_fetch = crypto("EVP_KDF_fetch", FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS, ADDRESS));
    public static final MethodHandle EVP_KDF_free = crypto("EVP_KDF_free", FunctionDescriptor.ofVoid(ADDRESS));
    public static final MethodHandle EVP_KDF_CTX_new = crypto("EVP_KDF_CTX_new", FunctionDescriptor.of(ADDRESS, ADDRESS));
    public static final MethodHandle EVP_KDF_CTX_free = crypto("EVP_KDF_CTX_free", FunctionDescriptor.ofVoid(ADDRESS));
    /**
     * Arguments: context, output buffer, output length as size_t, and an OSSL_PARAM array address;
     * by OpenSSL convention it returns 1 on success.
     */
    public static final MethodHandle EVP_KDF_derive = crypto("EVP_KDF_derive", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, SIZE_T, ADDRESS));

    // Ciphers
    public static final MethodHandle EVP_aes_256_ecb = crypto("EVP_aes_256_ecb", FunctionDescriptor.of(ADDRESS));
    public static final MethodHandle EVP_CIPHER_CTX_new = crypto("EVP_CIPHER_CTX_new", FunctionDescriptor.of(ADDRESS));
    public static final MethodHandle EVP_CIPHER_CTX_free = crypto("EVP_CIPHER_CTX_free", FunctionDescriptor.ofVoid(ADDRESS));
    public static final MethodHandle EVP_CIPHER_CTX_set_padding = crypto("EVP_CIPHER_CTX_set_padding", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT));
    /**
     * Arguments follow the C signature: context, cipher, engine, key pointer and IV pointer; it
     * returns 1 on success.
     */
    public static final MethodHandle EVP_EncryptInit_ex = crypto("EVP_EncryptInit_ex", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS, ADDRESS));
    public static final MethodHandle EVP_EncryptUpdate = crypto("EVP_EncryptUpdate", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS, JAVA_INT));
    public static final MethodHandle EVP_EncryptFinal_ex = crypto("EVP_EncryptFinal_ex", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS));
    public static final MethodHandle EVP_DecryptInit_ex = crypto("EVP_DecryptInit_ex", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS, ADDRESS));
    public static final MethodHandle EVP_DecryptUpdate = crypto("EVP_DecryptUpdate", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS, JAVA_INT));
    public static final MethodHandle EVP_DecryptFinal_ex = crypto("EVP_DecryptFinal_ex", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS));

    // Digests
    public static final MethodHandle EVP_sha1 = crypto("EVP_sha1", FunctionDescriptor.of(ADDRESS));
    public static final MethodHandle EVP_sha256 = crypto("EVP_sha256", FunctionDescriptor.of(ADDRESS));
    public static final MethodHandle EVP_sha512 = crypto("EVP_sha512", FunctionDescriptor.of(ADDRESS));
    public static final MethodHandle EVP_MD_CTX_new = crypto("EVP_MD_CTX_new", FunctionDescriptor.of(ADDRESS));
    public static final MethodHandle EVP_MD_CTX_reset = crypto("EVP_MD_CTX_reset", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    public static final MethodHandle EVP_MD_CTX_free = crypto("EVP_MD_CTX_free", FunctionDescriptor.ofVoid(ADDRESS));
    public static final MethodHandle EVP_DigestInit_ex = crypto("EVP_DigestInit_ex", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS));
    /**
     * The length is size_t here, unlike the int lengths taken by the cipher update calls.
     */
    public static final MethodHandle EVP_DigestUpdate = crypto("EVP_DigestUpdate", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, SIZE_T));
    public static final MethodHandle EVP_DigestFinal_ex = crypto("EVP_DigestFinal_ex", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS));

    // Errors
    public static final MethodHandle ERR_get_error = crypto("ERR_get_error", FunctionDescriptor.of(JAVA_LONG));
    /**
     * Writes at most the given length of text, including the terminating NUL, into the buffer.
     */
    public static final MethodHandle ERR_error_string_n = crypto("ERR_error_string_n", FunctionDescriptor.ofVoid(JAVA_LONG, ADDRESS, SIZE_T));

    // TLS (libssl)
    public static final MethodHandle TLS_server_method = ssl("TLS_server_method", FunctionDescriptor.of(ADDRESS));
    public static final MethodHandle SSL_CTX_new = ssl("SSL_CTX_new", FunctionDescriptor.of(ADDRESS, ADDRESS));
    public static final MethodHandle SSL_CTX_free = ssl("SSL_CTX_free", FunctionDescriptor.ofVoid(ADDRESS));

    private OpenSSLNative() {
    }

    /**
     * Pops the oldest error from this thread's OpenSSL error queue and returns its text.
     */
    public static String getLastError() {
        // Without libcrypto the handles would only throw, so the load failure is reported instead.
        if (CRYPTO == null) {
            return "libcrypto unavailable: " + CRYPTO_FAILURE;
        }
        try (Arena arena = Arena.ofConfined()) {
            long code = (long) ERR_get_error.invoke();
            if (code == 0) {
                return "no OpenSSL error reported";
            }
            MemorySegment buffer = arena.allocate(256);
            // Passing the buffer size bounds the write, so the text ends with a NUL inside the
            // segment, and getString(0) reads it as UTF-8 up to that NUL.
            ERR_error_string_n.invoke(code, buffer, buffer.byteSize());
            return buffer.getString(0);
        } catch (Throwable e) {
            return "OpenSSL error unavailable: " + e;
        }
    }

    /**
     * Creates and frees iterations TLS server contexts.
     *
     * @return contexts per second, or 0.0 when native TLS is unavailable
     */
    public static double benchmarkTlsContextSetupOps(int iterations) {
        if (iterations <= 0 || SSL == null) {
            return 0.0D;
        }
        try {
            // The method table is fetched once, outside the timed loop, so only context creation
            // and freeing are measured.
            MemorySegment method = (MemorySegment) TLS_server_method.invoke();
            long start = System.nanoTime();
            for (int i = 0; i < iterations; i++) {
                MemorySegment ctx = (MemorySegment) SSL_CTX_new.invoke(method);
                // A NULL return means SSL_CTX_new failed. The error text is logged, which also
                // pops that entry from the thread's queue.
                if (ctx.equals(MemorySegment.NULL)) {
                    LOG.log(Level.FINE, "SSL_CTX_new failed: {0}", getLastError());
                    return 0.0D;
                }
                SSL_CTX_free.invoke(ctx);
            }
            // Example: 1,000 iterations in 2,000,000 ns give 1000 * 1e9 / 2e6 = 500,000 contexts
            // per second; Math.max keeps the divisor at least 1 ns.
            return iterations * 1_000_000_000.0D / Math.max(1L, System.nanoTime() - start);
        } catch (Throwable e) {
            LOG.log(Level.FINE, "Native TLS benchmark failed", e);
            return 0.0D;
        }
    }

    private static MethodHandle crypto(String name, FunctionDescriptor descriptor) {
        return bind(CRYPTO, CRYPTO_FAILURE, name, descriptor);
    }

    private static MethodHandle ssl(String name, FunctionDescriptor descriptor) {
        return bind(SSL, SSL_FAILURE, name, descriptor);
    }

    /**
     * A loaded library that has the symbol yields a real downcall. A loaded library without it
     * reports symbol not found, and a library that failed to load reports its load message.
     */
    private static MethodHandle bind(SymbolLookup lookup, String failure, String name, FunctionDescriptor descriptor) {
        if (lookup != null) {
            MemorySegment symbol = lookup.find(name).orElse(null);
            if (symbol != null) {
                return LINKER.downcallHandle(symbol, descriptor);
            }
            failure = "symbol not found";
        }
        // Example: EVP_sha256 with libcrypto missing gives a handle whose message is "EVP_sha256:
        // " followed by the load failure text.
        return unavailable(name + ": " + failure, descriptor.toMethodType());
    }

    /**
     * A handle of the given type that throws a new UnsatisfiedLinkError with the message.
     */
    private static MethodHandle unavailable(String message, MethodType type) {
        try {
            // The message is bound into the constructor handle, so it takes no arguments and
            // returns a new UnsatisfiedLinkError.
            MethodHandle newError = MethodHandles.insertArguments(MethodHandles.lookup().findConstructor(
                    UnsatisfiedLinkError.class, MethodType.methodType(void.class, String.class)), 0, message);
            // foldArguments runs the constructor first and passes its result to throwException,
            // which is typed with the target's return type so the handle matches the descriptor.
            MethodHandle thrower = MethodHandles.foldArguments(
                    MethodHandles.throwException(type.returnType(), UnsatisfiedLinkError.class), newError);
            // Dropping every parameter type at position 0 gives the handle the descriptor's full
            // signature while ignoring all of its arguments.
            return MethodHandles.dropArguments(thrower, 0, type.parameterList());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
