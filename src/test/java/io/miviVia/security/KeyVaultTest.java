/*
 * Checks that a KeyVault stored to a file under a password opens again only with that password and
 * gives back the same keys. The first test fills the vault with fresh ML-KEM-1024 and ML-DSA pairs
 * under id 42, stores it, then tries a wrong, an empty and the right password. The second stores
 * with the standard provider for both roles and checks the password with OpenSSL as the support
 * provider.
 */
package io.miviVia.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.security.hybrid.HybridProvider;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.spec.NamedParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyVaultTest {
    @TempDir
    File directory;

    @Test
    void newIdentityVaultOpensOnlyWithItsPassword() throws Exception {
        HybridProvider hybrid = HybridProvider.getInstance();
        KeyPairGenerator mlKemGenerator = hybrid.getMLKEMKeyPairGenerator();
        mlKemGenerator.initialize(new NamedParameterSpec("ML-KEM-1024"));
        KeyPair mlKem = mlKemGenerator.generateKeyPair();
        KeyPair mlDsa = hybrid.getMLDSAKeyPairGenerator().generateKeyPair();
        KeyVault vault = KeyVault.getInstance();
        vault.setKeyEntry(42L, mlKem.getPrivate(), mlKem.getPublic(), mlDsa.getPrivate(), mlDsa.getPublic());
        File file = new File(directory, "vault");
        // Storing passes true and the checks below pass false to selectKeyVaultCipherProvider, so
        // writing and reading may use different cipher providers.
        vault.store(hybrid.selectKeyVaultCipherProvider(true), hybrid.getKeyVaultSupportProvider(), file, "s3cret-Pass".toCharArray());

        Provider cipher = hybrid.selectKeyVaultCipherProvider(false);
        Provider support = hybrid.getKeyVaultSupportProvider();
        // Differs from the stored password only in its last character.
        assertFalse(vault.isPasswordValid(cipher, support, file, "s3cret-Pasz".toCharArray()));
        // Loading with an empty password must throw rather than open the vault.
        assertThrows(Exception.class, () -> vault.load(cipher, support, file, "".toCharArray()));
        assertTrue(vault.isPasswordValid(cipher, support, file, "s3cret-Pass".toCharArray()));
        vault.load(cipher, support, file, "s3cret-Pass".toCharArray());
        // Comparing encodings checks the loaded public keys byte for byte against the generated
        // pairs.
        assertArrayEquals(mlDsa.getPublic().getEncoded(), vault.getEncodedMLDSAPublicKey(42L));
        assertArrayEquals(mlKem.getPublic().getEncoded(), vault.getEncodedMLKEMPublicKey(42L));
    }

    @Test
    void vaultStoredWithOneProvidersKeyOpensWithOpenSSLKeyDerivation() throws Exception {
        HybridProvider hybrid = HybridProvider.getInstance();
        File file = new File(directory, "vault");
        // Includes a non-ASCII character, so the check covers more than ASCII passwords.
        char[] password = "s3cret-P\u00e4ss".toCharArray();
        KeyVault.getInstance().store(hybrid.getStandardProvider(), hybrid.getStandardProvider(), file, password);
        // Only the support provider changes between store and check, so a pass shows both give the
        // same result for this password.
        assertTrue(KeyVault.getInstance().isPasswordValid(hybrid.getStandardProvider(), hybrid.getOpenSSLProvider(), file, password));
    }
}
