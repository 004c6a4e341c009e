/*
 * Checks that HybridProvider uses native OpenSSL when it is present and falls back to Java
 * providers when it is not, with results matching the JDK either way. roundTripLargePayload
 * encrypts through the hybrid provider, decrypts with the standard one, compares a SHA-512 digest
 * with the JDK's and reports which provider encrypted. The fallback case runs the same helper in a
 * child JVM whose library names point at missing files, and reads the result from its exit code
 * and printed output.
 */
package io.miviVia.security.hybrid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.security.miviViaSSL.OpenSSLNative;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

class HybridProviderTest {
    /**
     * 65536 zero bytes; its length is what getAESEncryptCipher is given.
     */
    private static final byte[] LARGE_PAYLOAD = new byte[1 << 16];

    /** Encrypts a payload large enough for the default profile to pick OpenSSL; decrypts with the JDK. */
    private static String roundTripLargePayload() throws Exception {
        HybridProvider hybrid = HybridProvider.getInstance();
        KeyGenerator generator = hybrid.getAESKeyGenerator(0);
        generator.init(256);
        SecretKey key = generator.generateKey();
        Cipher encrypt = hybrid.getAESEncryptCipher(LARGE_PAYLOAD.length);
        encrypt.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = encrypt.doFinal(LARGE_PAYLOAD);
        // Decrypting with the standard provider shows the chosen provider's ciphertext is in a
        // form the JDK reads.
        Cipher decrypt = Cipher.getInstance("AES", hybrid.getStandardProvider());
        decrypt.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(LARGE_PAYLOAD, decrypt.doFinal(encrypted));
        // The digest of abc must equal the JDK's default SHA-512, whichever provider argument 3
        // selects.
        MessageDigest sha512 = hybrid.getSHA512Digest(3);
        assertArrayEquals(MessageDigest.getInstance("SHA-512").digest("abc".getBytes(StandardCharsets.UTF_8)),
                sha512.digest("abc".getBytes(StandardCharsets.UTF_8)));
        // Name of the provider that encrypted: OpenSSL with the native library, something else
        // without it.
        return encrypt.getProvider().getName();
    }

    @Test
    void usesNativeOpenSSLWhenPresent() throws Exception {
        assertTrue(HybridProvider.getInstance().isOpenSSLEnabled());
        assertEquals("OpenSSL", roundTripLargePayload());
        // With the native library loaded the benchmark must report a positive rate.
        assertTrue(OpenSSLNative.benchmarkTlsContextSetupOps(1) > 0.0D);
    }

    @Test
    void openSSLCipherDecryptsCiphertextGivenToUpdateThenDoFinal() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        String text = "exactly thirty-two bytes of text";
        // 32 bytes of text encrypt to 48: two full blocks plus a whole block of PKCS5 padding.
        Cipher encrypt = Cipher.getInstance("AES/ECB/PKCS5Padding");
        encrypt.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = encrypt.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The plain AES name on the OpenSSL side must read the padded ECB output made by the JDK.
        Cipher decrypt = Cipher.getInstance("AES", HybridProvider.getInstance().getOpenSSLProvider());
        decrypt.init(Cipher.DECRYPT_MODE, key);
        // update may hold back the last block until doFinal strips the padding, so only head plus
        // the doFinal output is compared with the text.
        String head = new String(decrypt.update(encrypted), StandardCharsets.UTF_8);
        assertEquals(text, head + new String(decrypt.doFinal(), StandardCharsets.UTF_8));
    }

    @Test
    void fallsBackToJavaProvidersWithoutLibcrypto() throws Exception {
        // Starts the same java command and class path with libcrypto and libssl names that do not
        // exist, so the provider starts up in a fresh JVM without the native library.
        Process process = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-DlibcryptoName=/nonexistent/libcrypto.so.3", "-DlibsslName=/nonexistent/libssl.so.3",
                "-cp", System.getProperty("java.class.path"), WithoutLibcrypto.class.getName())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A failed assertion in the child ends its main with an exception and a nonzero exit; the
        // merged output becomes the failure message.
        assertEquals(0, process.waitFor(), output);
        assertTrue(output.contains("fallback ok"), output);
    }

    static final class WithoutLibcrypto {
        /**
         * Runs in the child JVM: OpenSSL must be reported disabled, another provider must encrypt
         * the large payload and the benchmark must return 0.0.
         */
        public static void main(String[] args) throws Exception {
            assertFalse(HybridProvider.getInstance().isOpenSSLEnabled());
            assertNotEquals("OpenSSL", roundTripLargePayload());
            assertEquals(0.0D, OpenSSLNative.benchmarkTlsContextSetupOps(1));
            System.out.println("fallback ok");
        }
    }
}
