/*
 * Holds one process-wide set of ML-KEM and ML-DSA key pairs, keyed by a numeric alias, plus this
 * endpoint's ID and a core federation ID with that core's encoded public keys, and saves or
 * restores all of it as password-encrypted JSON. store turns the state into JSON with toJSON,
 * encrypts it with an AES key derived from the password, and swaps it into place through a
 * temporary file. load reverses this. It builds everything in locals and replaces the shared
 * fields only after the file has decrypted, parsed and passed the alias check. Key pairs keep
 * their encoded bytes, so callers can re-import a key for another provider on demand.
 */
package io.miviVia.security;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.security.bouncyCastle.BouncyCastleCachedProvider;
import io.miviVia.security.standard.StandardCombinedProvider;
import io.miviVia.security.miviViaSSL.OpenSSLProvider;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * Persist keys to json and file system.
 */
public final class KeyVault {

    private static final Logger LOG = Logger.getLogger(KeyVault.class.getSimpleName());
    private static final String MY_ENDPOINT_ID = "b";
    private static final String PRIVATE_KEY_BYTES = "a";
    private static final String PUBLIC_KEY_BYTES = "b";
    private static final String KEY_ALGORITHM = "c";
    private static final String CORE_FEDERATION_ID = "e";
    private static final String ML_KEM_KEYS = "f";
    private static final String ML_DSA_KEYS = "g";
    private static final String CORE_ENCODED_ML_KEM_PUBLIC_KEY = "h";
    private static final String CORE_ENCODED_ML_DSA_PUBLIC_KEY = "i";
    private static final String ML_KEM_ALGORITHM = "ML-KEM";
    private static final String ML_DSA_ALGORITHM = "ML-DSA-87";
    private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int HASH_ITERATIONS = 20_000;
    private static final int DESIRED_KEY_LENGTH = 256;
    private static final String CIPHER_ALGORITHM = "AES";

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and the JVM's
     * class initialisation makes that creation happen exactly once.
     */
    private final static class SingletonHelper {

        private static final KeyVault INSTANCE = new KeyVault();

    }

    public static KeyVault getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Private, so code outside this class gets the shared vault through getInstance;
     * isPasswordValid is the one place that makes a throwaway instance.
     */
    private KeyVault() {
    }

    public boolean isPasswordValid(Provider provider, File keyStoreFile, char[] password) {
        return isPasswordValid(provider, provider, keyStoreFile, password);
    }

    /**
     * Loads into a fresh, discarded KeyVault so the singleton's keys stay unchanged. Any exception
     * gives false: a wrong password, but also a missing or unreadable file, bad JSON or mismatched
     * aliases. Loading is silent here because logLoadedEntries is false.
     */
    public boolean isPasswordValid(Provider cipherProvider, Provider supportProvider, File keyStoreFile, char[] password) {
        try {
            KeyVault keyVault = new KeyVault();
            keyVault.load(cipherProvider, supportProvider, keyStoreFile, password, false);
            return true;
        } catch (Exception ignored) {
            //invalid password
        }
        return false;
    }

    public void load(Provider provider, File keyStoreFile, char[] password) throws Exception {
        load(provider, provider, keyStoreFile, password);
    }

    public void load(Provider cipherProvider, Provider supportProvider, File keyStoreFile, char[] password) throws Exception {
        load(cipherProvider, supportProvider, keyStoreFile, password, true);
    }

    /**
     * The password is hashed, the whole file is decrypted in one doFinal, and the cleartext is
     * parsed as JSON. Results collect in local maps and a LoadedState. If any step throws, the
     * vault's current fields are left as they were.
     */
    private void load(Provider cipherProvider, Provider supportProvider, File keyStoreFile, char[] password,
                      boolean logLoadedEntries) throws Exception {
        long start = System.currentTimeMillis();

        // Uses the same derivation as store, so only the password that wrote the file rebuilds the
        // same AES key.
        SecretKey key = hashPassword(supportProvider, password);

        byte[] array = Files.readAllBytes(keyStoreFile.toPath());

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM, cipherProvider);
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] clearText = cipher.doFinal(array);

        JSONObject json = new JSONObject(new String(clearText, StandardCharsets.UTF_8));
        Map<Long, Pair> loadedMLKEMPairMap = new HashMap<>();
        Map<Long, Pair> loadedMLDSAPairMap = new HashMap<>();
        LoadedState loadedState = new LoadedState();

        // Top-level keys are dispatched by name and unknown keys are skipped. The short key "b"
        // here means the endpoint ID. PUBLIC_KEY_BYTES shares that value but is only read inside
        // the nested pair objects, so the two do not clash. Both log lines measure from the start
        // of load, so the second time includes the first.
        for (String key1 : json.keySet()) {
            switch (key1) {
                case MY_ENDPOINT_ID -> loadedState.myEndpointID = EndpointID.fromString(json.getString(key1));
                case ML_KEM_KEYS -> {
                    loadPairMap(supportProvider, json.getJSONObject(key1), loadedMLKEMPairMap, ML_KEM_ALGORITHM);
                    if (logLoadedEntries)
                        LOG.log(Level.INFO, "Loaded ML-KEM KeyVault entries in {0} ms", System.currentTimeMillis() - start);
                }
                case ML_DSA_KEYS -> {
                    loadPairMap(supportProvider, json.getJSONObject(key1), loadedMLDSAPairMap, ML_DSA_ALGORITHM);
                    if (logLoadedEntries)
                        LOG.log(Level.INFO, "Loaded ML-DSA KeyVault entries in {0} ms", System.currentTimeMillis() - start);
                }
                case CORE_ENCODED_ML_KEM_PUBLIC_KEY -> loadedState.coreEncodedMLKEMPublicKey = json.getByteArray(key1);
                case CORE_ENCODED_ML_DSA_PUBLIC_KEY -> loadedState.coreEncodedMLDSAPublicKey = json.getByteArray(key1);
                case CORE_FEDERATION_ID -> loadedState.coreFederationID = FederationID.fromString(json.getString(key1));
            }

        }
        // Both families must cover exactly the same aliases. For example, ML-KEM {1, 2} and ML-DSA
        // {1} throws, and ML-KEM {} and ML-DSA {} passes.
        if (!loadedMLKEMPairMap.keySet().equals(loadedMLDSAPairMap.keySet())) {
            throw new InvalidKeySpecException("Mismatched KeyVault aliases: ML-KEM " + loadedMLKEMPairMap.keySet()
                    + ", ML-DSA " + loadedMLDSAPairMap.keySet());
        }

        // Commit step, reached only after validation. Each map is cleared and refilled in place
        // rather than swapped, so concurrent readers of these maps may see them partly filled
        // during this step.
        myEndpointID = loadedState.myEndpointID;
        coreEncodedMLKEMPublicKey = loadedState.coreEncodedMLKEMPublicKey;
        coreEncodedMLDSAPublicKey = loadedState.coreEncodedMLDSAPublicKey;
        coreFederationID = loadedState.coreFederationID;
        aliasToMLKEMPairMap.clear();
        aliasToMLKEMPairMap.putAll(loadedMLKEMPairMap);
        aliasToMLDSAPairMap.clear();
        aliasToMLDSAPairMap.putAll(loadedMLDSAPairMap);
    }

    /**
     * Each entry key is an alias parsed with Long.parseLong, so a non-numeric key throws
     * NumberFormatException out of load. An entry without an algorithm field is imported with the
     * family's default algorithm.
     */
    private static void loadPairMap(Provider provider, JSONObject map, Map<Long, Pair> target,
                                    String defaultAlgorithm) throws GeneralSecurityException {
        for (String key : map.keySet()) {
            JSONObject pairMap = map.getJSONObject(key);
            String algorithm = pairMap.has(KEY_ALGORITHM) ? pairMap.getString(KEY_ALGORITHM) : defaultAlgorithm;
            target.put(Long.parseLong(key), loadPair(provider, algorithm,
                    pairMap.getByteArray(PRIVATE_KEY_BYTES), pairMap.getByteArray(PUBLIC_KEY_BYTES)));
        }
    }

    /**
     * Tries each candidate provider in turn and returns the first pair that imports. Only
     * NoSuchAlgorithmException and InvalidKeySpecException move on to the next provider; other
     * exceptions escape at once. When every provider fails, the last failure becomes the cause of
     * the thrown exception.
     */
    private static Pair loadPair(Provider preferredProvider,
                                 String algorithm,
                                 byte[] privateKeyData,
                                 byte[] publicKeyData) throws GeneralSecurityException {
        GeneralSecurityException lastFailure = null;
        for (Provider provider : keyImportProviders(preferredProvider)) {
            try {
                return new Pair(provider, algorithm, privateKeyData, publicKeyData);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
                lastFailure = ex;
            }
        }
        throw new InvalidKeySpecException("Unable to import KeyVault " + algorithm + " key pair", lastFailure);
    }

    /**
     * Order decides priority: the caller's provider first, then the three built-in providers. Null
     * or same-named entries are dropped.
     */
    private static LinkedList<Provider> keyImportProviders(Provider preferredProvider) {
        LinkedList<Provider> providers = new LinkedList<>();
        addProviderIfUnique(providers, preferredProvider);
        addProviderIfUnique(providers, BouncyCastleCachedProvider.getInstance());
        addProviderIfUnique(providers, StandardCombinedProvider.getInstance());
        addProviderIfUnique(providers, OpenSSLProvider.getInstance());
        return providers;
    }

    /**
     * Providers are matched by getName rather than by identity, so two instances reporting the
     * same name count as one.
     */
    private static void addProviderIfUnique(LinkedList<Provider> providers, Provider provider) {
        if (provider == null) {
            return;
        }
        for (Provider current : providers) {
            if (current.getName().equals(provider.getName())) {
                return;
            }
        }
        providers.add(provider);
    }

    /**
     * Staging holder for the scalar fields during load, so they are copied onto the vault only
     * after the alias check passes.
     */
    private static final class LoadedState {
        private EndpointID myEndpointID;
        private byte[] coreEncodedMLKEMPublicKey;
        private byte[] coreEncodedMLDSAPublicKey;
        private FederationID coreFederationID;
    }

    private SecretKey hashPassword(Provider provider, char[] password)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(HASH_ALGORITHM, provider);
        // The salt is the same one-byte array and iteration count on every call, so a given
        // password always derives the same key. That is what lets load decrypt what store wrote.
        KeySpec keySpec = new PBEKeySpec(password, new byte[1], HASH_ITERATIONS, DESIRED_KEY_LENGTH);
        SecretKey hashed = factory.generateSecret(keySpec);
        byte[] encoded = hashed.getEncoded();
        if (encoded == null || encoded.length == 0) {
            throw new InvalidKeySpecException("Derived key has no encodable material");
        }
        // 256 / Byte.SIZE (8) = 32 bytes. A 40-byte encoding is cut to its first 32 bytes, while a
        // 16-byte encoding throws.
        int requiredLength = DESIRED_KEY_LENGTH / Byte.SIZE;
        if (encoded.length < requiredLength) {
            throw new InvalidKeySpecException("Derived key too short for AES-256: "
                    + encoded.length + " bytes");
        }
        return new SecretKeySpec(Arrays.copyOf(encoded, requiredLength), CIPHER_ALGORITHM);
    }

    public void store(Provider cipherProvider, File file, char[] password) throws Exception {
        store(cipherProvider, cipherProvider, file, password);
    }

    /**
     * Order matters: serialise, derive key, encrypt, write a temp file next to the target, move it
     * over the target, then sync the directory. An exception before the temp file exists leaves
     * the old vault file untouched.
     */
    public void store(Provider cipherProvider, Provider supportProvider,
                      File file, char[] password) throws Exception {
        long start = System.currentTimeMillis();

        File parent = file.getParentFile();
        parent.mkdirs();

        JSONObject json = toJSON();

        // Compact JSON, UTF-8 encoded, matching the UTF-8 decoding in load.
        byte[] clearText = json.toString(0).getBytes(StandardCharsets.UTF_8);
        SecretKey key = hashPassword(supportProvider, password);

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM, cipherProvider);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encryptedContent = cipher.doFinal(clearText);
        Path target = file.toPath();
        // Created in the target's own directory, e.g. vault.dat-<random>.tmp beside vault.dat, so
        // the move below renames within one directory.
        Path tempFile = Files.createTempFile(parent.toPath(), file.getName() + "-", ".tmp");
        try {
            writeVaultBytes(tempFile, encryptedContent);
            replaceVaultFile(tempFile, target);
            forceDirectory(parent.toPath());
            LOG.log(Level.INFO, "Saved keystore in {0} ms", System.currentTimeMillis() - start);
        } catch (Exception ex) {
            // On failure the temp file is removed. A failed removal is attached as suppressed to
            // the original exception, which is rethrown unchanged.
            try {
                Files.deleteIfExists(tempFile);
            } catch (IOException cleanupFailure) {
                ex.addSuppressed(cleanupFailure);
            }
            throw ex;
        }
    }

    /**
     * The file already exists from createTempFile, so no CREATE option is needed. The loop is
     * needed because one channel write may consume only part of the buffer. force(true) flushes
     * data and metadata before the rename.
     */
    private static void writeVaultBytes(Path file, byte[] bytes) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            channel.force(true);
        }
    }

    /**
     * Prefers an atomic replace. If the filesystem refuses it, falls back to a plain replacing
     * move. If that also fails, the atomic refusal is attached as suppressed.
     */
    private static void replaceVaultFile(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException atomicMoveNotSupported) {
            try {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException fallbackFailure) {
                fallbackFailure.addSuppressed(atomicMoveNotSupported);
                throw fallbackFailure;
            }
        }
    }

    /**
     * Flushes the directory entry so the rename is persisted too. Any IOException is dropped so a
     * vault file that was already replaced is not reported as a failed store.
     */
    private static void forceDirectory(Path directory) {
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException ignored) {
            // Directory sync is best effort.
        }
    }

    /**
     * Key families are written only when they have entries, and core fields only when non-null.
     * Every pair carries its algorithm under KEY_ALGORITHM, which loadPairMap reads back in
     * preference to the family default.
     */
    private JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(MY_ENDPOINT_ID, myEndpointID);
        if (!aliasToMLKEMPairMap.isEmpty()) {
            JSONObject mlKemMap = new JSONObject();
            aliasToMLKEMPairMap.forEach((k, v) -> mlKemMap.put(k.toString(),
                    new JSONObject().put(PRIVATE_KEY_BYTES, v.x).put(PUBLIC_KEY_BYTES, v.y)
                            .put(KEY_ALGORITHM, v.algorithm)));
            result.put(ML_KEM_KEYS, mlKemMap);
        }
        if (!aliasToMLDSAPairMap.isEmpty()) {
            JSONObject mlDsaMap = new JSONObject();
            aliasToMLDSAPairMap.forEach((k, v) -> mlDsaMap.put(k.toString(),
                    new JSONObject().put(PRIVATE_KEY_BYTES, v.x).put(PUBLIC_KEY_BYTES, v.y)
                            .put(KEY_ALGORITHM, v.algorithm)));
            result.put(ML_DSA_KEYS, mlDsaMap);
        }
        if (coreFederationID != null) {
            result.put(CORE_FEDERATION_ID, coreFederationID.toString());
        }
        if (coreEncodedMLKEMPublicKey != null) {
            result.put(CORE_ENCODED_ML_KEM_PUBLIC_KEY, coreEncodedMLKEMPublicKey);
        }
        if (coreEncodedMLDSAPublicKey != null) {
            result.put(CORE_ENCODED_ML_DSA_PUBLIC_KEY, coreEncodedMLDSAPublicKey);
        }
        return result;
    }

    @Field(key = MY_ENDPOINT_ID, description = "My endpoint ID")
    private EndpointID myEndpointID;

    /**
     * Concurrent map keyed by alias. setKeyEntry adds to it, and load empties and refills it.
     */
    @Field(key = ML_KEM_KEYS, description = "Alias to ML-KEM pair map")
    private final ConcurrentMap<Long, Pair> aliasToMLKEMPairMap = new ConcurrentHashMap<>();

    @Field(key = ML_DSA_KEYS, description = "Alias to ML-DSA pair map")
    private final ConcurrentMap<Long, Pair> aliasToMLDSAPairMap = new ConcurrentHashMap<>();

    @Field(description = "Core encoded ML-KEM public key")
    private byte[] coreEncodedMLKEMPublicKey;

    @Field(description = "Core encoded ML-DSA public key")
    private byte[] coreEncodedMLDSAPublicKey;

    @Field(key = CORE_FEDERATION_ID, description = "Core federation ID")
    private FederationID coreFederationID;

    EndpointID getMyEndpointID() {
        return myEndpointID;
    }

    public void setMyEndpointID(EndpointID myEndpointID) {
        this.myEndpointID = myEndpointID;
    }

    /**
     * This and the other alias getters return null when the alias is absent. With a provider, the
     * key is re-imported or taken from that provider's cache (see Pair.getPrivateKey).
     */
    PrivateKey getMLKEMPrivateKey(long alias, Provider provider) {
        Pair pair = aliasToMLKEMPairMap.get(alias);
        if (pair != null) {
            return pair.getPrivateKey(provider);
        }
        return null;
    }

    PublicKey getMLKEMPublicKey(long alias, Provider provider) {
        Pair pair = aliasToMLKEMPairMap.get(alias);
        if (pair != null) {
            return pair.getPublicKey(provider);
        }
        return null;
    }

    /**
     * Returns the stored encoded array itself, not a copy.
     */
    byte[] getEncodedMLKEMPublicKey(long alias) {
        Pair pair = aliasToMLKEMPairMap.get(alias);
        if (pair != null) {
            return pair.y;
        }
        return null;
    }

    PrivateKey getMLDSAPrivateKey(long alias, Provider provider) {
        Pair pair = aliasToMLDSAPairMap.get(alias);
        if (pair != null) {
            return pair.getPrivateKey(provider);
        }
        return null;
    }

    PublicKey getMLDSAPublicKey(long alias, Provider provider) {
        Pair pair = aliasToMLDSAPairMap.get(alias);
        if (pair != null) {
            return pair.getPublicKey(provider);
        }
        return null;
    }

    byte[] getEncodedMLDSAPublicKey(long alias) {
        Pair pair = aliasToMLDSAPairMap.get(alias);
        if (pair != null) {
            return pair.y;
        }
        return null;
    }

    /**
     * Each family is stored only when both of its halves are non-null, so a call may update one
     * family and not the other. load later requires both families to hold the same alias set.
     */
    void setKeyEntry(Long alias,
                     PrivateKey mlKemPrivateKey,
                     PublicKey mlKemPublicKey,
                     PrivateKey mlDsaPrivateKey,
                     PublicKey mlDsaPublicKey) {
        if (mlKemPrivateKey != null && mlKemPublicKey != null) {
            aliasToMLKEMPairMap.put(alias, new Pair(mlKemPrivateKey, mlKemPublicKey));
        }
        if (mlDsaPrivateKey != null && mlDsaPublicKey != null) {
            aliasToMLDSAPairMap.put(alias, new Pair(mlDsaPrivateKey, mlDsaPublicKey));
        }
    }

    /**
     * <p>
     * Preserve in memory core encoded public keys and core ID
     */
    public boolean setCoreEncodedPublicKeys(FederationID coreFederationID,
                                            byte[] coreEncodedMLKEMPublicKey,
                                            byte[] coreEncodedMLDSAPublicKey) {
        // Arrays.equals treats two nulls as equal. Passing the same ID and byte contents as now
        // returns false and changes nothing, so callers can use the result to decide whether to
        // store. New arrays are kept by reference.
        if (Objects.equals(this.coreFederationID, coreFederationID) &&
                Arrays.equals(this.coreEncodedMLKEMPublicKey, coreEncodedMLKEMPublicKey) &&
                Arrays.equals(this.coreEncodedMLDSAPublicKey, coreEncodedMLDSAPublicKey))
            return false;
        this.coreFederationID = coreFederationID;
        this.coreEncodedMLKEMPublicKey = coreEncodedMLKEMPublicKey;
        this.coreEncodedMLDSAPublicKey = coreEncodedMLDSAPublicKey;
        return true;
    }


    /**
     * <p>
     * Answer core status.
     */
    public boolean isCoreEncodedPublicKey() {
        // Only the federation ID and the ML-DSA key are checked. The ML-KEM key may still be null
        // when this returns true.
        return coreFederationID != null && coreEncodedMLDSAPublicKey != null;
    }


    public byte[] getCoreEncodedMLKEMPublicKey() {
        return coreEncodedMLKEMPublicKey;
    }


    public byte[] getCoreEncodedMLDSAPublicKey() {
        return coreEncodedMLDSAPublicKey;
    }

    public byte[] getCoreEncodedMLDSAPublicKey(FederationID coreFederationID) {
        // Objects.equals(null, null) is true, so asking with null while no core ID is set returns
        // the current ML-DSA key field.
        return Objects.equals(coreFederationID, this.coreFederationID)
                ? coreEncodedMLDSAPublicKey : null;
    }

    public boolean isCoreFederationID(FederationID federationID) {
        return Objects.equals(coreFederationID, federationID);
    }

    /**
     * Drops every per-provider key copy. The next getter call with a provider re-imports from the
     * encoded bytes.
     */
    void clearProviderKeyCaches() {
        aliasToMLKEMPairMap.values().forEach(Pair::clearProviderCaches);
        aliasToMLDSAPairMap.values().forEach(Pair::clearProviderCaches);
    }

    /**
     * Internal data class for public and private keys. Use it in order to be
     * able to clear the Key and reload it with the provider to use.
     */
    static class Pair {

        /**
         * Encoded private key bytes (PKCS#8, as the import below reads them), or null for a
         * public-only pair. y holds the X.509 encoded public key.
         */
        private final byte[] x;
        final PrivateKey privateKey;
        private final byte[] y;
        final PublicKey publicKey;
        final String algorithm;
        /**
         * Per-provider imports keyed by provider name. Filled lazily by the getters and emptied by
         * clearProviderCaches.
         */
        final transient ConcurrentMap<String, PrivateKey> providerPrivateKeyCache = new ConcurrentHashMap<>();
        final transient ConcurrentMap<String, PublicKey> providerPublicKeyCache = new ConcurrentHashMap<>();

        /**
         * key2 must be non-null because its encoding is always read. The algorithm comes from the
         * private key when present. Caches start empty here, so the first getter call with a
         * provider re-imports.
         */
        Pair(PrivateKey key1, PublicKey key2) {
            algorithm = keyFactoryAlgorithm(key1, key2);
            if (key1 != null) {
                privateKey = key1;
                x = privateKey.getEncoded();
            } else {
                privateKey = null;
                x = null;
            }
            publicKey = key2;
            y = publicKey.getEncoded();
        }

        /**
         * The import path used by load. y must be non-null to build the public key spec. Both
         * caches are seeded under the importing provider's name, so asking for that provider later
         * returns these same objects.
         */
        Pair(Provider provider, String algorithm, byte[] x, byte[] y) throws
                NoSuchAlgorithmException, InvalidKeySpecException {
            this.algorithm = normalizeKeyFactoryAlgorithm(algorithm);
            KeyFactory keyFactory = KeyFactory.getInstance(this.algorithm, provider);
            if (x != null) {
                this.x = x;
                PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(this.x);
                privateKey = keyFactory.generatePrivate(privateKeySpec);
            } else {
                this.x = null;
                privateKey = null;
            }
            this.y = y;
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(this.y);
            publicKey = keyFactory.generatePublic(publicKeySpec);
            if (privateKey != null) {
                providerPrivateKeyCache.put(provider.getName(), privateKey);
            }
            providerPublicKeyCache.put(provider.getName(), publicKey);
        }

        PrivateKey getPrivateKey(Provider provider) {
            if (provider == null || privateKey == null) {
                return privateKey;
            }

            // computeIfAbsent stores whatever the lambda returns. If the import fails, the
            // original privateKey is cached under that provider's name and reused until
            // clearProviderCaches.
            return providerPrivateKeyCache.computeIfAbsent(provider.getName(), provider1 -> {
                try {
                    KeyFactory keyFactory = KeyFactory.getInstance(algorithm, provider);
                    return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(x));
                } catch (NoSuchAlgorithmException | InvalidKeySpecException | IllegalArgumentException ignored) {
                    return privateKey;
                }
            });
        }

        /**
         * Same scheme as getPrivateKey. A null provider, or a failed import for that provider,
         * yields the originally loaded publicKey.
         */
        PublicKey getPublicKey(Provider provider) {
            if (provider == null) {
                return publicKey;
            }

            return providerPublicKeyCache.computeIfAbsent(provider.getName(), provider1 -> {
                try {
                    KeyFactory keyFactory = KeyFactory.getInstance(algorithm, provider);
                    return keyFactory.generatePublic(new X509EncodedKeySpec(y));
                } catch (NoSuchAlgorithmException | InvalidKeySpecException | IllegalArgumentException ignored) {
                    return publicKey;
                }
            });
        }

        void clearProviderCaches() {
            providerPrivateKeyCache.clear();
            providerPublicKeyCache.clear();
        }

        @Override
        public String toString() {
            // Prints the full encoded private key bytes, not just a marker.
            return "Pair{"
                    + "x=" + (x != null ? Arrays.toString(x) : "null")
                    + ", y=" + Arrays.toString(y)
                    + ", algorithm='" + algorithm + '\''
                    + '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Pair pair = (Pair) o;
            // Private material is compared only when this pair has x. Otherwise only the public
            // bytes, public key and algorithm are compared.
            if (x != null) {
                return Arrays.equals(x, pair.x) && Objects.equals(privateKey, pair.privateKey) &&
                        Arrays.equals(y, pair.y) && Objects.equals(publicKey, pair.publicKey) &&
                        Objects.equals(algorithm, pair.algorithm);
            } else {
                return Arrays.equals(y, pair.y) && Objects.equals(publicKey, pair.publicKey) &&
                        Objects.equals(algorithm, pair.algorithm);
            }

        }

        @Override
        public int hashCode() {
            // The hash uses the key objects and algorithm, then mixes in x when present and always
            // mixes in y.
            int result = Objects.hash(privateKey, publicKey, algorithm);
            if (x != null) {
                result = 31 * result + Arrays.hashCode(x);
            }
            result = 31 * result + Arrays.hashCode(y);
            return result;
        }

        private static String keyFactoryAlgorithm(PrivateKey privateKey, PublicKey publicKey) {
            String keyAlgorithm = privateKey != null ? privateKey.getAlgorithm() : publicKey.getAlgorithm();
            return normalizeKeyFactoryAlgorithm(keyAlgorithm);
        }

        /**
         * Maps any spelling of the two families to a canonical KeyFactory name. Null or blank
         * gives "ML-KEM". "ml_kem_768" becomes "ML-KEM-768", matches the ML-KEM prefix, and gives
         * "ML-KEM". "MLDSA44" gives "ML-DSA-87". Anything else, e.g. "RSA", is returned unchanged
         * with its original case.
         */
        private static String normalizeKeyFactoryAlgorithm(String algorithm) {
            if (algorithm == null || algorithm.isBlank()) {
                return ML_KEM_ALGORITHM;
            }
            String normalized = algorithm.toUpperCase().replace("_", "-");
            if (normalized.startsWith(ML_KEM_ALGORITHM) || "MLKEM".equals(normalized)) {
                return ML_KEM_ALGORITHM;
            }
            if (normalized.startsWith("ML-DSA") || normalized.startsWith("MLDSA")) {
                return ML_DSA_ALGORITHM;
            }
            return algorithm;
        }
    }

    /**
     * Returns the largest alias in the ML-DSA map. For example, aliases {3, 7, 5} give 7. With no
     * ML-DSA entries, LinkedList.getLast throws NoSuchElementException.
     */
    long getCurrentAlias() {
        LinkedList<Long> list = new LinkedList<>(aliasToMLDSAPairMap.keySet());
        Collections.sort(list);
        return list.getLast();
    }

    /**
     * Returns the same plaintext JSON that store encrypts, private key bytes included.
     */
    @Override
    public String toString() {
        return toJSON().toString(0);
    }

}
