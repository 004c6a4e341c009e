/*
 * Routes requests for AES ciphers and key generators, SHA-256/SHA-512 digests and ML-KEM/ML-DSA-87
 * objects to one of three cached providers, choosing per operation and payload size from a
 * calibration snapshot. Classical requests pick a provider through chooseProvider, or a fixed
 * key-generator choice, and then acquire through acquireWithProviderFailover. Post-quantum
 * requests get a ranked list from postQuantumProviderOrder and try each entry in
 * acquirePostQuantumWithFailover. A failed acquisition disables that operation for that provider,
 * so later calls skip it until the override is cleared. calibrate benchmarks every operation at
 * sampled payload sizes, fits a small/large threshold profile per operation and swaps in a whole
 * new CalibrationData, while built-in defaults serve until then. Every acquired object must go
 * back through the matching release method, which finds its cached provider by identity or name.
 */
package io.miviVia.security.hybrid;

import io.miviVia.security.AbstractCachedProvider;
import io.miviVia.security.ProviderStatistics;
import io.miviVia.security.bouncyCastle.BouncyCastleCachedProvider;
import io.miviVia.security.standard.StandardCombinedProvider;
import io.miviVia.security.miviViaSSL.OpenSSLProvider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KEM;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Adaptive hybrid provider that selects the best cached provider per algorithm
 * and payload size at runtime.
 */
public final class HybridProvider extends Provider {

    private static final Logger LOG = Logger.getLogger(HybridProvider.class.getSimpleName());
    public static final String PROVIDER_NAME = "HybridProvider";

    private static final String PROVIDER_INFO = "Adaptive hybrid crypto provider selector";
    private static final String PROVIDER_VERSION = "1.0";

    /**
     * Default calibration payload range runs from 64 bytes up to 1 MiB (1024 * 1024 = 1,048,576
     * bytes); CalibrationOptions.defaultOptions uses these two values.
     */
    private static final int DEFAULT_MIN_PAYLOAD_BYTES = 64;
    private static final int DEFAULT_MAX_PAYLOAD_BYTES = 1024 * 1024;
    /**
     * Target number of geometric payload sizes for the AES and digest benchmarks; rounding can
     * make two sizes equal, and samplePayloadSizes keeps one copy, so fewer may remain.
     */
    private static final int FULL_PAYLOAD_SAMPLE_COUNT = 9;
    /**
     * Target number of payload sizes for the ML-DSA sign and verify benchmarks, which run over a
     * range capped by CalibrationOptions.maxSignaturePayloadBytes.
     */
    private static final int SIGNATURE_PAYLOAD_SAMPLE_COUNT = 7;
    /**
     * Two profile scores closer than this count as equal, and isBetterProfile then breaks the tie
     * by structure instead of by floating-point noise.
     */
    private static final double PROFILE_SCORE_EPSILON = 1e-9;
    private static final int POST_QUANTUM_BENCHMARK_ITERATIONS = 24;
    /**
     * Algorithm name used for every ML-KEM lookup: key pair generator, key factory, KEM and the
     * support probes.
     */
    private static final String ML_KEM_ALGORITHM = "ML-KEM";
    /**
     * Integer key size tried by initializeMLKEMKeyPairGenerator when the generator rejects the
     * ML_KEM_1024 named parameter spec.
     */
    private static final int ML_KEM_KEY_SIZE = 1024;
    private static final String ML_DSA_ALGORITHM = "ML-DSA-87";
    /**
     * Parameter sets requested first when initializing generators and building encapsulators or
     * decapsulators; each caller falls back to a weaker form if the provider rejects the spec.
     */
    private static final NamedParameterSpec ML_KEM_1024 = new NamedParameterSpec("ML-KEM-1024");
    private static final NamedParameterSpec ML_DSA_87 = new NamedParameterSpec("ML-DSA-87");
    /**
     * A provider must offer a SecretKeyFactory for this algorithm, along with ML-KEM and ML-DSA
     * key factories, before getKeyVaultSupportProvider accepts it.
     */
    private static final String KEY_VAULT_HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
    /**
     * A single SecureRandom shared by key generation, KEM encapsulation and the random benchmark
     * payloads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final AbstractCachedProvider bouncyCastleProvider;
    private final AbstractCachedProvider openSSLProvider;
    private final AbstractCachedProvider standardProvider;
    /**
     * Filled once in the constructor and never changed afterwards; providerChoiceFor does the
     * reverse lookup by identity.
     */
    private final EnumMap<ProviderChoice, AbstractCachedProvider> providerByChoice = new EnumMap<>(ProviderChoice.class);
    /**
     * Holds the whole calibration snapshot. Readers call get() without a lock and see either the
     * old snapshot or the new one, never a mix, because calibrate and resetCalibration replace the
     * object rather than changing it.
     */
    private final AtomicReference<CalibrationData> calibrationDataRef;
    /**
     * Serializes calibrate runs only; provider selection and acquisition never take this lock.
     */
    private final ReentrantLock calibrationLock = new ReentrantLock();
    /**
     * Whole-provider switches. They start true, disableProviderChoice clears them after a failed
     * probe, and only the public setters turn them back on.
     */
    private final AtomicBoolean bouncyCastleEnabled = new AtomicBoolean(true);
    private final AtomicBoolean openSSLEnabled = new AtomicBoolean(true);
    private final AtomicBoolean standardEnabled = new AtomicBoolean(true);
    /**
     * When true, isAvailable also requires the provider to report isFipsCompliant(), so
     * non-compliant providers drop out of every selection path.
     */
    private final AtomicBoolean fipsOnlyMode = new AtomicBoolean(false);
    /**
     * Per-provider sets of operations switched off, either by hand or after a failed acquisition.
     * The constructor puts a set for every choice, so lookups always find one.
     */
    private final EnumMap<ProviderChoice, Set<ProviderOperation>> disabledProviderOperations =
            new EnumMap<>(ProviderChoice.class);

    /**
     * Holder class: the JVM initializes it once, on the first getInstance call, which builds the
     * single HybridProvider from the three provider singletons.
     */
    private static final class SingletonHelper {
        private static final HybridProvider INSTANCE = new HybridProvider(
                BouncyCastleCachedProvider.getInstance(),
                OpenSSLProvider.getInstance(),
                StandardCombinedProvider.getInstance()
        );

    }

    /**
     * Performs the actual acquisition from a candidate provider. Whatever it throws is classified
     * by the failover loop, which either moves on to the next provider or rethrows.
     */
    @FunctionalInterface
    private interface ProviderAcquirer<T> {
        T acquire(AbstractCachedProvider provider) throws GeneralSecurityException;
    }

    /**
     * Post-quantum variant of ProviderAcquirer; it also receives the ProviderChoice being tried.
     */
    @FunctionalInterface
    private interface PostQuantumAcquirer<T> {
        T acquire(AbstractCachedProvider provider, ProviderChoice choice) throws GeneralSecurityException;
    }

    public static HybridProvider getInstance() {
        return HybridProvider.SingletonHelper.INSTANCE;
    }

    /**
     * Rejects null providers and sets every field before the OpenSSL probe. The probe uses
     * openSSLProvider and may clear its enable flag, so it has to run last.
     */
    private HybridProvider(final AbstractCachedProvider bouncyCastleProvider,
                           final AbstractCachedProvider openSSLProvider, final AbstractCachedProvider standardProvider) {

        super(PROVIDER_NAME, PROVIDER_VERSION, PROVIDER_INFO);

        this.bouncyCastleProvider = Objects.requireNonNull(bouncyCastleProvider, "bouncyCastleProvider");
        this.openSSLProvider = Objects.requireNonNull(openSSLProvider, "openSSLProvider");
        this.standardProvider = Objects.requireNonNull(standardProvider, "standardProvider");

        // Provide EnumMap to simplify the lookup of providers for the purpose of the final decision of provider to use
        this.providerByChoice.put(ProviderChoice.BOUNCY_CASTLE, this.bouncyCastleProvider);
        this.providerByChoice.put(ProviderChoice.OPENSSL, this.openSSLProvider);
        this.providerByChoice.put(ProviderChoice.STANDARD, this.standardProvider);
        // Each disabled-operation set is backed by a ConcurrentHashMap, so toggles from one thread
        // and isAvailable checks on another need no extra locking.
        for (final ProviderChoice providerChoice : ProviderChoice.values()) {
            this.disabledProviderOperations.put(providerChoice, Collections.newSetFromMap(new ConcurrentHashMap<>()));
        }

        // Starts from the built-in defaults, so routing works before any calibrate call.
        this.calibrationDataRef = new AtomicReference<>(defaultCalibrationData());
        LOG.log(Level.INFO, "Created HybridProvider with BouncyCastle, OpenSSL, and Standard providers");

        // Initial OpenSSL availability check - disable OpenSSL if it can't be loaded
        this.validateOpenSSLAvailability();
    }

    public AbstractCachedProvider getBouncyCastleProvider() {
        return bouncyCastleProvider;
    }

    public AbstractCachedProvider getOpenSSLProvider() {
        return openSSLProvider;
    }

    public AbstractCachedProvider getStandardProvider() {
        return standardProvider;
    }

    /**
     * Probes the AES route with a payload of 0, which lands on the small-payload side of the
     * encrypt or decrypt profile, and returns whatever provider produced the cipher. With the
     * defaults, 0 <= 2435 selects STANDARD when it is available. If the acquisition throws a
     * GeneralSecurityException, or the cipher reports no provider, Bouncy Castle is returned.
     */
    public Provider getKeyVaultCipherProvider(final boolean forEncrypt) {
        Cipher probe = null;
        try {
            probe = forEncrypt ? getAESEncryptCipher(0) : getAESDecryptCipher(0);
            final Provider selectedProvider = probe.getProvider();
            if (selectedProvider != null) {
                return selectedProvider;
            }
        } catch (final GeneralSecurityException failure) {
            LOG.log(Level.WARNING, "Failed to probe hybrid AES provider for KeyVault; using Bouncy Castle fallback", failure);
        } finally {
            // The probe cipher is only needed for its provider, so it goes back to its cache
            // whether or not the lookup worked.
            releaseCipher(probe);
        }
        return bouncyCastleProvider;
    }

    public Provider selectKeyVaultCipherProvider(final boolean forEncrypt) {
        return getKeyVaultCipherProvider(forEncrypt);
    }

    /**
     * Builds an ordered, name-deduplicated candidate list and returns the first candidate that can
     * create the PBKDF2, ML-KEM and ML-DSA factories. The order is the ML-KEM key factory's
     * provider, the ML-DSA key factory's provider, the AES decrypt provider, then every available
     * provider in enum order, with Bouncy Castle added last.
     */
    public Provider getKeyVaultSupportProvider() {
        final List<Provider> candidates = new ArrayList<>(ProviderChoice.values().length + 2);

        KeyFactory mlKemKeyFactory = null;
        KeyFactory mlDsaKeyFactory = null;
        try {
            // Probing goes through the normal failover path, so a provider that fails here also
            // has that key factory operation disabled for later calls.
            mlKemKeyFactory = getMLKEMKeyFactory(0);
            addProviderIfUnique(candidates, mlKemKeyFactory == null ? null : mlKemKeyFactory.getProvider());
        } catch (final GeneralSecurityException failure) {
            LOG.log(Level.FINE, "Unable to probe ML-KEM key factory provider for KeyVault support selection", failure);
        } finally {
            releaseKeyFactory(mlKemKeyFactory);
        }
        try {
            mlDsaKeyFactory = getMLDSAKeyFactory(0);
            addProviderIfUnique(candidates, mlDsaKeyFactory == null ? null : mlDsaKeyFactory.getProvider());
        } catch (final GeneralSecurityException failure) {
            LOG.log(Level.FINE, "Unable to probe ML-DSA key factory provider for KeyVault support selection", failure);
        } finally {
            releaseKeyFactory(mlDsaKeyFactory);
        }

        addProviderIfUnique(candidates, getKeyVaultCipherProvider(false));

        // Only providers that are enabled and pass the FIPS filter join here, in enum order:
        // BOUNCY_CASTLE, OPENSSL, STANDARD.
        for (final ProviderChoice choice : ProviderChoice.values()) {
            if (isAvailable(choice)) {
                addProviderIfUnique(candidates, providerByChoice.get(choice));
            }
        }
        // Bouncy Castle is appended even when it is disabled or filtered out, so it is always
        // checked at least once.
        addProviderIfUnique(candidates, bouncyCastleProvider);

        // The first candidate that passes the capability check wins, so the order built above
        // decides between several capable providers.
        for (final Provider candidate : candidates) {
            if (supportsKeyVaultSupportOperations(candidate)) {
                return candidate;
            }
        }

        LOG.log(Level.WARNING, "No active provider supports KeyVault support operations; using Bouncy Castle fallback");
        return bouncyCastleProvider;
    }

    /**
     * Turning a provider back on makes it selectable again only for operations with no override in
     * disabledProviderOperations.
     */
    public void setBouncyCastleEnabled(final boolean enabled) {
        bouncyCastleEnabled.set(enabled);
        invalidatePostQuantumOrder();
    }

    public void setOpenSSLEnabled(final boolean enabled) {
        openSSLEnabled.set(enabled);
        invalidatePostQuantumOrder();
    }

    public void setStandardEnabled(final boolean enabled) {
        standardEnabled.set(enabled);
        invalidatePostQuantumOrder();
    }

    public boolean isBouncyCastleEnabled() {
        return bouncyCastleEnabled.get();
    }

    public boolean isOpenSSLEnabled() {
        return openSSLEnabled.get();
    }

    public boolean isStandardEnabled() {
        return standardEnabled.get();
    }

    /**
     * Matches the three providers' names without regard to case, checking Bouncy Castle first,
     * then OpenSSL, then Standard. A null name, or a name matching none of them, does nothing.
     */
    public void setProviderEnabled(final String providerName, final boolean enabled) {
        if (providerName == null) {
            return;
        }
        if (providerName.equalsIgnoreCase(bouncyCastleProvider.getName())) {
            setBouncyCastleEnabled(enabled);
            LOG.log(Level.INFO, "BouncyCastle provider is now {0}", enabled ? "enabled" : "disabled");
        } else if (providerName.equalsIgnoreCase(openSSLProvider.getName())) {
            setOpenSSLEnabled(enabled);
            LOG.log(Level.INFO, "OpenSSL provider is now {0}", enabled ? "enabled" : "disabled");
        } else if (providerName.equalsIgnoreCase(standardProvider.getName())) {
            setStandardEnabled(enabled);
            LOG.log(Level.INFO, "Standard provider is now {0}", enabled ? "enabled" : "disabled");
        }
    }

    /**
     * Manual toggle for one operation on one provider. Null arguments throw NullPointerException.
     * Unlike the automatic disabling after a failure, switching a key pair generator off here does
     * not also switch off its dependent operations.
     */
    public void setProviderOperationEnabled(final ProviderChoice providerChoice,
                                            final ProviderOperation operation,
                                            final boolean enabled) {
        Objects.requireNonNull(providerChoice, "providerChoice");
        Objects.requireNonNull(operation, "operation");
        final Set<ProviderOperation> disabledOperations = disabledProviderOperations.get(providerChoice);
        if (disabledOperations == null) {
            return;
        }
        if (enabled) {
            disabledOperations.remove(operation);
        } else {
            disabledOperations.add(operation);
        }
        LOG.log(Level.INFO, "Provider operation {0} for {1} is now {2}",
                new Object[]{operation, providerChoice, enabled ? "enabled" : "disabled"});
        invalidatePostQuantumOrder();
    }

    /**
     * Name-based form: a null or unknown provider name is silently ignored, while a null operation
     * with a known name still throws through the other overload.
     */
    public void setProviderOperationEnabled(final String providerName,
                                            final ProviderOperation operation,
                                            final boolean enabled) {
        if (providerName == null) {
            return;
        }
        final ProviderChoice choice = providerChoiceForName(providerName);
        if (choice == null) {
            return;
        }
        setProviderOperationEnabled(choice, operation, enabled);
    }

    /**
     * Null arguments count as not enabled. Otherwise the operation is enabled unless it appears in
     * that provider's disabled set.
     */
    public boolean isProviderOperationEnabled(final ProviderChoice providerChoice, final ProviderOperation operation) {
        if (providerChoice == null || operation == null) {
            return false;
        }
        final Set<ProviderOperation> disabledOperations = disabledProviderOperations.get(providerChoice);
        return disabledOperations == null || !disabledOperations.contains(operation);
    }

    /**
     * Removes every per-operation override, including those added automatically after failures;
     * the whole-provider enable flags and FIPS mode are left alone.
     */
    public void clearProviderOperationOverrides() {
        for (final Set<ProviderOperation> disabledOperations : disabledProviderOperations.values()) {
            disabledOperations.clear();
        }
        invalidatePostQuantumOrder();
    }

    /**
     * The new mode takes effect on the next isAvailable check; instances already handed out are
     * not affected.
     */
    public void setFipsOnlyMode(final boolean fipsOnly) {
        LOG.log(Level.INFO, "FIPS mode is now {0}", fipsOnly ? "enabled" : "disabled");
        this.fipsOnlyMode.set(fipsOnly);
        invalidatePostQuantumOrder();
    }

    public boolean isFipsOnlyMode() {
        return fipsOnlyMode.get();
    }

    /**
     * Returns the live snapshot; later calibrations replace the reference but do not change this
     * object.
     */
    public CalibrationData getCalibrationData() {
        return calibrationDataRef.get();
    }

    public OperationProfile getMLKEMProfile() {
        return calibrationDataRef.get().mlKemProfile();
    }

    public OperationProfile getMLDSASignProfile() {
        return calibrationDataRef.get().mlDsaSignProfile();
    }

    public OperationProfile getMLDSAVerifyProfile() {
        return calibrationDataRef.get().mlDsaVerifyProfile();
    }

    /**
     * Each score getter here returns a fresh copy from CalibrationData, so callers can change the
     * map without affecting routing.
     */
    public EnumMap<ProviderChoice, Double> getMLKEMScores() {
        return calibrationDataRef.get().mlKemScores();
    }

    public EnumMap<ProviderChoice, Double> getMLKEMKeyPairGeneratorScores() {
        return calibrationDataRef.get().mlKemKeyPairGeneratorScores();
    }

    public EnumMap<ProviderChoice, Double> getMLKEMKeyFactoryScores() {
        return calibrationDataRef.get().mlKemKeyFactoryScores();
    }

    public EnumMap<ProviderChoice, Double> getMLDSASignScores() {
        return calibrationDataRef.get().mlDsaSignScores();
    }

    public EnumMap<ProviderChoice, Double> getMLDSAVerifyScores() {
        return calibrationDataRef.get().mlDsaVerifyScores();
    }

    public EnumMap<ProviderChoice, Double> getMLDSAKeyPairGeneratorScores() {
        return calibrationDataRef.get().mlDsaKeyPairGeneratorScores();
    }

    public EnumMap<ProviderChoice, Double> getMLDSAKeyFactoryScores() {
        return calibrationDataRef.get().mlDsaKeyFactoryScores();
    }

    public ProviderChoice getMLKEMKeyPairGeneratorChoice() {
        return calibrationDataRef.get().mlKemKeyPairGeneratorChoice();
    }

    public ProviderChoice getMLKEMKeyFactoryChoice() {
        return calibrationDataRef.get().mlKemKeyFactoryChoice();
    }

    public ProviderChoice getMLDSAKeyPairGeneratorChoice() {
        return calibrationDataRef.get().mlDsaKeyPairGeneratorChoice();
    }

    public ProviderChoice getMLDSAKeyFactoryChoice() {
        return calibrationDataRef.get().mlDsaKeyFactoryChoice();
    }

    /**
     * Restores the built-in profiles and clears per-operation overrides. Provider enable flags,
     * FIPS mode and provider caches stay as they are.
     */
    public void resetCalibration() {
        LOG.log(Level.INFO, "Resetting calibration data to default values");
        this.calibrationDataRef.set(defaultCalibrationData());
        clearProviderOperationOverrides();
        invalidatePostQuantumOrder();
    }

    public CalibrationData calibrate() {
        LOG.log(Level.INFO, "Performing calibration with default options");
        return calibrate(CalibrationOptions.defaultOptions());
    }

    /**
     * Only one calibration runs at a time because of calibrationLock. All three provider caches
     * are cleared before benchmarking, and the new snapshot is set only after runCalibration
     * returns normally.
     */
    public CalibrationData calibrate(final CalibrationOptions options) {
        Objects.requireNonNull(options, "options");
        this.calibrationLock.lock();
        try {
            this.clearProviderCaches();
            final CalibrationData calibrated = runCalibration(options);
            this.calibrationDataRef.set(calibrated);
            return calibrated;
        } finally {
            this.calibrationLock.unlock();
        }
    }

    /**
     * Every release method routes the object back through cachedProviderForProvider, matching by
     * identity or provider name; a null object is ignored, and an unrecognised provider falls back
     * to Bouncy Castle's cache.
     */
    public void releaseKeyPairGenerator(final KeyPairGenerator keyPairGenerator) {
        if (keyPairGenerator == null) {
            return;
        }
        cachedProviderForProvider(keyPairGenerator.getProvider()).releaseKeyPairGenerator(keyPairGenerator);
    }

    /**
     * Selection uses the fixed aesKeyGeneratorChoice from calibration, so payloadBytes does not
     * affect which provider is picked; it only passes through the failover call.
     */
    public KeyGenerator getAESKeyGenerator(final int payloadBytes) throws GeneralSecurityException {
        return acquireWithProviderFailover(
                Operation.AES_KEY_GENERATOR,
                payloadBytes,
                "AES key generator",
                provider -> provider.acquireKeyGenerator("AES")
        );
    }

    public void releaseKeyGenerator(final KeyGenerator keyGenerator) {
        if (keyGenerator == null) {
            return;
        }
        cachedProviderForProvider(keyGenerator.getProvider()).releaseKeyGenerator(keyGenerator);
    }

    public void releaseKeyFactory(final KeyFactory keyFactory) {
        if (keyFactory == null) {
            return;
        }
        cachedProviderForProvider(keyFactory.getProvider()).releaseKeyFactory(keyFactory);
    }

    /**
     * Chooses by the AES encrypt profile. With the defaults (threshold 2435, inclusive), 1000
     * bytes goes to STANDARD and 4096 bytes to OPENSSL.
     */
    public Cipher getAESEncryptCipher(final int payloadBytes) throws GeneralSecurityException {
        return acquireWithProviderFailover(
                Operation.AES_ENCRYPT,
                payloadBytes,
                "AES encrypt cipher",
                provider -> provider.acquireCipher("AES")
        );
    }

    /**
     * Same "AES" lookup as encryption, but chosen by the decrypt profile; the default switches
     * from STANDARD to OPENSSL above 8192 bytes.
     */
    public Cipher getAESDecryptCipher(final int payloadBytes) throws GeneralSecurityException {
        return acquireWithProviderFailover(
                Operation.AES_DECRYPT,
                payloadBytes,
                "AES decrypt cipher",
                provider -> provider.acquireCipher("AES")
        );
    }

    public void releaseSignature(final Signature signature) {
        if (signature == null) {
            return;
        }
        cachedProviderForProvider(signature.getProvider()).releaseSignature(signature);
    }

    /**
     * The default SHA-256 profile names STANDARD on both sides with an Integer.MAX_VALUE
     * threshold, so every payload size goes there until calibration changes it.
     */
    public MessageDigest getSHA256Digest(final int payloadBytes) throws GeneralSecurityException {
        return acquireWithProviderFailover(
                Operation.SHA256,
                payloadBytes,
                "SHA-256 digest",
                provider -> provider.acquireMessageDigest("SHA-256")
        );
    }

    /**
     * With the default SHA-512 profile, payloads up to 215 bytes use OPENSSL and larger ones use
     * STANDARD.
     */
    public MessageDigest getSHA512Digest(final int payloadBytes) throws GeneralSecurityException {
        return acquireWithProviderFailover(
                Operation.SHA512,
                payloadBytes,
                "SHA-512 digest",
                provider -> provider.acquireMessageDigest("SHA-512")
        );
    }

    public void releaseMessageDigest(final MessageDigest messageDigest) {
        if (messageDigest == null) {
            return;
        }
        cachedProviderForProvider(messageDigest.getProvider()).releaseMessageDigest(messageDigest);
    }

    public void releaseCipher(final Cipher cipher) {
        if (cipher == null) {
            return;
        }
        cachedProviderForProvider(cipher.getProvider()).releaseCipher(cipher);
    }

    /**
     * Drops all cached instances but keeps calibration data and every enable flag and override.
     */
    public void clearCaches() {
        clearProviderCaches();
        invalidatePostQuantumOrder();
    }

    /**
     * Each no-argument post-quantum getter passes a payload of 0, which for profile-based
     * operations selects the small-payload choice.
     */
    public KeyPairGenerator getMLKEMKeyPairGenerator() throws GeneralSecurityException {
        return getMLKEMKeyPairGenerator(0);
    }

    /**
     * The preferred provider is the fixed mlKemKeyPairGeneratorChoice, so expectedPayloadBytes
     * does not change the choice for this operation.
     */
    public KeyPairGenerator getMLKEMKeyPairGenerator(final int expectedPayloadBytes) throws GeneralSecurityException {
        return acquirePostQuantumWithFailover(
                "ML-KEM key pair generator",
                PostQuantumOperation.MLKEM_KEYPAIR_GENERATOR,
                expectedPayloadBytes,
                (provider, ignored) -> provider.acquireKeyPairGenerator(ML_KEM_ALGORITHM)
        );
    }

    public KeyFactory getMLKEMKeyFactory() throws GeneralSecurityException {
        return getMLKEMKeyFactory(0);
    }

    public KeyFactory getMLKEMKeyFactory(final int expectedPayloadBytes) throws GeneralSecurityException {
        return acquirePostQuantumWithFailover(
                "ML-KEM key factory",
                PostQuantumOperation.MLKEM_KEY_FACTORY,
                expectedPayloadBytes,
                (provider, ignored) -> provider.acquireKeyFactory(ML_KEM_ALGORITHM)
        );
    }

    public KEM getMLKEM() throws GeneralSecurityException {
        return getMLKEM(0);
    }

    /**
     * The KEM comes straight from the JCA for the chosen provider rather than from a cache, and no
     * release method for KEM exists here.
     */
    public KEM getMLKEM(final int expectedPayloadBytes) throws GeneralSecurityException {
        return acquirePostQuantumWithFailover(
                "ML-KEM KEM",
                PostQuantumOperation.MLKEM_KEM,
                expectedPayloadBytes,
                (provider, ignored) -> KEM.getInstance(ML_KEM_ALGORITHM, provider)
        );
    }

    public KeyPairGenerator getMLDSAKeyPairGenerator() throws GeneralSecurityException {
        return getMLDSAKeyPairGenerator(0);
    }

    public KeyPairGenerator getMLDSAKeyPairGenerator(final int expectedPayloadBytes) throws GeneralSecurityException {
        return acquirePostQuantumWithFailover(
                "ML-DSA-87 key pair generator",
                PostQuantumOperation.MLDSA_KEYPAIR_GENERATOR,
                expectedPayloadBytes,
                (provider, ignored) -> provider.acquireKeyPairGenerator(ML_DSA_ALGORITHM)
        );
    }

    public KeyFactory getMLDSAKeyFactory() throws GeneralSecurityException {
        return getMLDSAKeyFactory(0);
    }

    public KeyFactory getMLDSAKeyFactory(final int expectedPayloadBytes) throws GeneralSecurityException {
        return acquirePostQuantumWithFailover(
                "ML-DSA-87 key factory",
                PostQuantumOperation.MLDSA_KEY_FACTORY,
                expectedPayloadBytes,
                (provider, ignored) -> provider.acquireKeyFactory(ML_DSA_ALGORITHM)
        );
    }

    /**
     * The signer and the verifier both acquire the same ML-DSA-87 Signature; they differ only in
     * the profile used to rank providers. With the defaults, signing switches from OPENSSL to
     * STANDARD above 208064 bytes.
     */
    public Signature getMLDSASigner(final int payloadBytes) throws GeneralSecurityException {
        return acquirePostQuantumWithFailover(
                "ML-DSA-87 signer",
                PostQuantumOperation.MLDSA_SIGN,
                payloadBytes,
                (provider, ignored) -> provider.acquireSignature(ML_DSA_ALGORITHM)
        );
    }

    /**
     * The default verify profile prefers OPENSSL up to 8192 bytes and STANDARD above that.
     */
    public Signature getMLDSAVerifier(final int payloadBytes) throws GeneralSecurityException {
        return acquirePostQuantumWithFailover(
                "ML-DSA-87 verifier",
                PostQuantumOperation.MLDSA_VERIFY,
                payloadBytes,
                (provider, ignored) -> provider.acquireSignature(ML_DSA_ALGORITHM)
        );
    }

    public ProviderChoice getPreferredPostQuantumProvider() {
        return getPreferredPostQuantumProvider(0);
    }

    /**
     * Returns the head of the ML-KEM KEM ranking, or null when no provider is available or
     * capable. Building the ranking probes each candidate, so every call costs real acquisitions.
     */
    public ProviderChoice getPreferredPostQuantumProvider(final int payloadBytes) {
        final List<ProviderChoice> order = postQuantumProviderOrder(PostQuantumOperation.MLKEM_KEM, payloadBytes);
        return order.isEmpty() ? null : order.getFirst();
    }

    /**
     * Catches Throwable so that even an Error raised while loading the OpenSSL provider turns it
     * off for good, instead of aborting construction of the singleton.
     */
    private void validateOpenSSLAvailability() {
        try {
            final Cipher probeCipher = this.openSSLProvider.acquireCipher("AES");
            this.openSSLProvider.releaseCipher(probeCipher);
        } catch (Throwable e) {
            disableProviderChoice(ProviderChoice.OPENSSL, "OpenSSL probe", e);
        }
    }

    /**
     * Asks the selector for a provider, acquires from it, and on a recoverable failure disables
     * that operation for that provider and asks again. Because a disabled operation makes the
     * provider unavailable, each round picks a new provider, at most one try per provider. If
     * nothing remains available, the IllegalStateException from chooseOrFallback comes out of this
     * method.
     */
    private <T> T acquireWithProviderFailover(
            final Operation operation,
            final int payloadBytes,
            final String operationName,
            final ProviderAcquirer<T> acquirer
    ) throws GeneralSecurityException {
        final Set<ProviderChoice> attempted = new HashSet<>(ProviderChoice.values().length);
        Throwable lastFailure = null;

        while (attempted.size() < ProviderChoice.values().length) {
            final AbstractCachedProvider provider = chooseCachedProvider(operation, payloadBytes);
            final ProviderChoice choice = providerChoiceFor(provider);
            // A repeated choice means the selector has nothing new to offer, so the loop stops
            // rather than retrying a provider that already failed.
            if (choice == null || !attempted.add(choice)) {
                break;
            }
            try {
                return acquirer.acquire(provider);
            } catch (Throwable e) {
                // Failures outside the recoverable set leave without disabling anything and keep
                // their type where possible.
                if (!isRecoverableProviderFailure(e)) {
                    rethrowProviderFailure(e);
                }
                lastFailure = e;
                // The override outlives this call: later requests for this operation skip this
                // provider until it is re-enabled or overrides are cleared.
                disableProviderOperation(choice, providerOperationFor(operation), operationName, e);
            }
        }

        // The last recoverable failure becomes the cause, so callers can see why the final
        // provider was rejected.
        final GeneralSecurityException exhaustion = new GeneralSecurityException(
                "No usable providers left for " + operationName + " after failover attempts");
        if (lastFailure != null) {
            exhaustion.initCause(lastFailure);
        }
        throw exhaustion;
    }

    /**
     * Works in passes. Each pass recomputes the ranked order, because disabling an operation, or
     * its dependent operations, changes what is available, then tries every choice not yet
     * attempted. A pass that tries nothing new ends the loop, so the number of acquisitions is
     * bounded by the three providers.
     */
    private <T> T acquirePostQuantumWithFailover(
            final String operationName,
            final PostQuantumOperation operation,
            final int payloadBytes,
            final PostQuantumAcquirer<T> acquirer
    ) throws GeneralSecurityException {
        final Set<ProviderChoice> attempted = new HashSet<>(ProviderChoice.values().length);
        Throwable lastFailure = null;

        while (attempted.size() < ProviderChoice.values().length) {
            boolean attemptedInPass = false;
            final List<ProviderChoice> orderedChoices = postQuantumProviderOrder(operation, payloadBytes);
            if (orderedChoices.isEmpty()) {
                break;
            }
            for (final ProviderChoice choice : orderedChoices) {
                // Choices already tried in an earlier pass are skipped even when they still rank
                // high.
                if (!attempted.add(choice)) {
                    continue;
                }
                attemptedInPass = true;
                final AbstractCachedProvider provider = providerByChoice.get(choice);
                if (provider == null) {
                    continue;
                }
                try {
                    return acquirer.acquire(provider, choice);
                } catch (Throwable e) {
                    if (!isRecoverablePostQuantumFailure(e)) {
                        rethrowProviderFailure(e);
                    }
                    lastFailure = e;
                    disableProviderOperation(choice, providerOperationFor(operation), operationName, e);
                }
            }
            // If every listed choice was tried before, another pass would produce the same list,
            // so the loop stops here.
            if (!attemptedInPass) {
                break;
            }
        }

        final GeneralSecurityException exhaustion = new GeneralSecurityException(
                "No usable providers left for " + operationName + " after post-quantum failover attempts");
        if (lastFailure != null) {
            exhaustion.initCause(lastFailure);
        }
        throw exhaustion;
    }

    /**
     * Counts GeneralSecurityException, any RuntimeException, and any throwable with a LinkageError
     * somewhere in its cause chain as recoverable. For example, an OutOfMemoryError with no such
     * cause is not, and it propagates unchanged.
     */
    private static boolean isRecoverablePostQuantumFailure(final Throwable failure) {
        if (failure instanceof GeneralSecurityException || failure instanceof RuntimeException) {
            return true;
        }
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof LinkageError) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same classification to the classical acquisitions in
     * acquireWithProviderFailover.
     */
    private static boolean isRecoverableProviderFailure(final Throwable failure) {
        if (failure instanceof GeneralSecurityException || failure instanceof RuntimeException) {
            return true;
        }
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof LinkageError) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rethrows security, runtime and Error failures with their own type; any other checked
     * throwable is wrapped in a GeneralSecurityException with it as the cause.
     */
    private static void rethrowProviderFailure(final Throwable failure) throws GeneralSecurityException {
        if (failure instanceof GeneralSecurityException gse) {
            throw gse;
        }
        if (failure instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        if (failure instanceof Error error) {
            throw error;
        }
        throw new GeneralSecurityException("Provider acquisition failed", failure);
    }

    /**
     * Reverse lookup by object identity, so only the three instances held in providerByChoice map
     * to a choice; any other provider gives null.
     */
    private ProviderChoice providerChoiceFor(final AbstractCachedProvider provider) {
        if (provider == null) {
            return null;
        }
        for (final Map.Entry<ProviderChoice, AbstractCachedProvider> entry : providerByChoice.entrySet()) {
            if (entry.getValue() == provider) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Uses the same case-insensitive, Bouncy-Castle-first matching as setProviderEnabled.
     */
    private ProviderChoice providerChoiceForName(final String providerName) {
        if (providerName == null) {
            return null;
        }
        if (providerName.equalsIgnoreCase(bouncyCastleProvider.getName())) {
            return ProviderChoice.BOUNCY_CASTLE;
        }
        if (providerName.equalsIgnoreCase(openSSLProvider.getName())) {
            return ProviderChoice.OPENSSL;
        }
        if (providerName.equalsIgnoreCase(standardProvider.getName())) {
            return ProviderChoice.STANDARD;
        }
        return null;
    }

    /**
     * Turns off the whole provider instead of one operation; the constructor's OpenSSL probe is
     * its only caller.
     */
    private void disableProviderChoice(final ProviderChoice choice, final String operationName, final Throwable failure) {
        if (choice == null) {
            return;
        }
        switch (choice) {
            case BOUNCY_CASTLE -> bouncyCastleEnabled.set(false);
            case OPENSSL -> openSSLEnabled.set(false);
            case STANDARD -> standardEnabled.set(false);
        }
        LOG.log(
                Level.WARNING,
                "Disabling provider {0} during {1} due to recoverable provider failure",
                new Object[]{choice, operationName}
        );
        LOG.log(Level.WARNING, "Provider failure details", failure);
        invalidatePostQuantumOrder();
    }

    /**
     * Adds the failed operation to the provider's disabled set. A failed key pair generator also
     * disables the operations that depend on it: for ML-DSA the key factory, sign and verify; for
     * ML-KEM the key factory and KEM.
     */
    private void disableProviderOperation(final ProviderChoice choice,
                                          final ProviderOperation operation,
                                          final String operationName,
                                          final Throwable failure) {
        if (choice == null || operation == null) {
            return;
        }
        final Set<ProviderOperation> disabledOperations = disabledProviderOperations.get(choice);
        if (disabledOperations == null) {
            return;
        }
        // Tracks whether any set actually grew, so repeated failures of an operation already
        // disabled do not log again.
        boolean changed = disabledOperations.add(operation);
        if (operation == ProviderOperation.MLDSA_KEYPAIR_GENERATOR) {
            changed |= disabledOperations.add(ProviderOperation.MLDSA_KEY_FACTORY);
            changed |= disabledOperations.add(ProviderOperation.MLDSA_SIGN);
            changed |= disabledOperations.add(ProviderOperation.MLDSA_VERIFY);
        }
        if (operation == ProviderOperation.MLKEM_KEYPAIR_GENERATOR) {
            changed |= disabledOperations.add(ProviderOperation.MLKEM_KEY_FACTORY);
            changed |= disabledOperations.add(ProviderOperation.MLKEM_KEM);
        }
        if (!changed) {
            return;
        }
        LOG.log(
                Level.WARNING,
                "Disabling provider operation {0}/{1} during {2} due to recoverable provider failure",
                new Object[]{choice, operation, operationName}
        );
        LOG.log(Level.WARNING, "Provider failure details", failure);
        invalidatePostQuantumOrder();
    }

    private void invalidatePostQuantumOrder() {
        // Currently a no-op.
    }

    /**
     * Deduplicates by provider name rather than identity, so a provider whose name is already in
     * the list is dropped even if it is a different object. Insertion order is kept.
     */
    private static void addProviderIfUnique(final List<Provider> candidates, final Provider provider) {
        if (provider == null) {
            return;
        }
        for (final Provider current : candidates) {
            if (current.getName().equals(provider.getName())) {
                return;
            }
        }
        candidates.add(provider);
    }

    /**
     * Capability check only: it instantiates the three factories through the JCA for this provider
     * and discards them, so nothing goes back to any cache. Any GeneralSecurityException means the
     * provider is rejected.
     */
    private boolean supportsKeyVaultSupportOperations(final Provider provider) {
        if (provider == null) {
            return false;
        }
        try {
            SecretKeyFactory.getInstance(KEY_VAULT_HASH_ALGORITHM, provider);
            KeyFactory.getInstance(ML_KEM_ALGORITHM, provider);
            KeyFactory.getInstance(ML_DSA_ALGORITHM, provider);
            return true;
        } catch (final GeneralSecurityException failure) {
            LOG.log(Level.FINEST, "Provider {0} lacks KeyVault support capabilities", provider.getName());
            LOG.log(Level.FINEST, "KeyVault support capability check failure", failure);
            return false;
        }
    }

    /**
     * Puts the calibrated preferred provider first if it is available and passes the support
     * probe, then the other capable providers by descending calibration score. For example, with
     * defaults and ML-KEM KEM at payload 0, OPENSSL is preferred (0 <= 27554), and STANDARD
     * (16090.9) comes before BOUNCY_CASTLE (7784.2). At 50000 bytes, STANDARD leads, followed by
     * OPENSSL and BOUNCY_CASTLE.
     */
    private List<ProviderChoice> postQuantumProviderOrder(final PostQuantumOperation operation, final int payloadBytes) {
        final CalibrationData calibration = calibrationDataRef.get();
        final ProviderChoice preferred = calibration.preferredChoice(operation, payloadBytes);
        final EnumMap<ProviderChoice, Double> scores = calibration.scoresFor(operation);

        final List<ProviderChoice> order = new ArrayList<>(ProviderChoice.values().length);
        if (isAvailable(preferred, operation)
                && supportsPostQuantum(providerByChoice.get(preferred), operation)) {
            order.add(preferred);
        }

        final List<PostQuantumScore> scoredFallbacks = new ArrayList<>(ProviderChoice.values().length);
        for (final ProviderChoice choice : ProviderChoice.values()) {
            if (order.contains(choice) || !isAvailable(choice, operation)) {
                continue;
            }
            final AbstractCachedProvider provider = providerByChoice.get(choice);
            if (supportsPostQuantum(provider, operation)) {
                // A missing score counts as 0.0, which sends that provider to the end of the
                // fallbacks.
                scoredFallbacks.add(
                        new PostQuantumScore(choice, scores.getOrDefault(choice, 0.0d))
                );
            }
        }
        // Higher score first; equal scores fall back to the fixed priority OPENSSL, STANDARD,
        // BOUNCY_CASTLE, so the order is deterministic.
        scoredFallbacks.sort((left, right) -> {
            final int scoreCompare = Double.compare(right.score, left.score);
            if (scoreCompare != 0) {
                return scoreCompare;
            }
            return Integer.compare(postQuantumPriority(left.choice), postQuantumPriority(right.choice));
        });
        for (final PostQuantumScore score : scoredFallbacks) {
            order.add(score.choice);
        }

        if (order.isEmpty()) {
            LOG.log(Level.WARNING, "No post-quantum-capable providers are currently available");
        }
        // Returns an unmodifiable copy; an empty list tells callers that no capable provider is
        // available.
        return List.copyOf(order);
    }

    /**
     * Tie-break rank for equal post-quantum scores; a lower number is tried first.
     */
    private static int postQuantumPriority(final ProviderChoice choice) {
        return switch (choice) {
            case OPENSSL -> 0;
            case STANDARD -> 1;
            case BOUNCY_CASTLE -> 2;
        };
    }

    /**
     * Checks support by really acquiring the object for this operation and then releasing it, so a
     * provider counts as capable only if acquisition works right now. Any Throwable, including
     * linkage errors, means unsupported. Sign and verify both probe the same ML-DSA Signature.
     */
    private boolean supportsPostQuantum(final AbstractCachedProvider provider, final PostQuantumOperation operation) {
        if (provider == null) {
            return false;
        }
        KeyPairGenerator keyPairGenerator = null;
        KeyFactory keyFactory = null;
        Signature signature = null;
        try {
            // A KEM lookup gives nothing to release; the other cases keep their instance in a
            // local variable so the finally block can return it to the provider's cache.
            switch (operation) {
                case MLKEM_KEM -> KEM.getInstance(ML_KEM_ALGORITHM, provider);
                case MLKEM_KEYPAIR_GENERATOR ->
                    keyPairGenerator = provider.acquireKeyPairGenerator(ML_KEM_ALGORITHM);
                case MLKEM_KEY_FACTORY -> keyFactory = provider.acquireKeyFactory(ML_KEM_ALGORITHM);
                case MLDSA_SIGN, MLDSA_VERIFY -> signature = provider.acquireSignature(ML_DSA_ALGORITHM);
                case MLDSA_KEYPAIR_GENERATOR ->
                    keyPairGenerator = provider.acquireKeyPairGenerator(ML_DSA_ALGORITHM);
                case MLDSA_KEY_FACTORY -> keyFactory = provider.acquireKeyFactory(ML_DSA_ALGORITHM);
                default -> {
                }
            }
            return true;
        } catch (Throwable failure) {
            LOG.log(Level.FINE, "Provider {0} lacks post-quantum support for {1}", new Object[]{provider.getName(), operation});
            LOG.log(Level.FINEST, "Post-quantum support check failure", failure);
            return false;
        } finally {
            if (keyPairGenerator != null) {
                provider.releaseKeyPairGenerator(keyPairGenerator);
            }
            if (keyFactory != null) {
                provider.releaseKeyFactory(keyFactory);
            }
            if (signature != null) {
                provider.releaseSignature(signature);
            }
        }
    }

    private double benchmarkPostQuantumProvider(final AbstractCachedProvider provider) {
        return benchmarkPostQuantumProvider(
                provider,
                POST_QUANTUM_BENCHMARK_ITERATIONS,
                POST_QUANTUM_BENCHMARK_ITERATIONS
        );
    }

    /**
     * Measures full ML-KEM round trips per second. It generates one key pair, re-imports both keys
     * through the key factory to show that their encodings work, warms up, and then times
     * encapsulation plus decapsulation. Any failure returns 0.0, so the provider loses every
     * ranking for this operation.
     */
    private double benchmarkPostQuantumProvider(final AbstractCachedProvider provider,
                                                final int warmupIterations,
                                                final int iterations) {
        KeyPairGenerator keyPairGenerator = null;
        KeyFactory keyFactory = null;
        try {
            keyPairGenerator = provider.acquireKeyPairGenerator(ML_KEM_ALGORITHM);
            initializeMLKEMKeyPairGenerator(keyPairGenerator);
            final KeyPair keyPair = keyPairGenerator.generateKeyPair();
            keyFactory = provider.acquireKeyFactory(ML_KEM_ALGORITHM);
            keyFactory.generatePublic(new X509EncodedKeySpec(keyPair.getPublic().getEncoded()));
            keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyPair.getPrivate().getEncoded()));
            final KEM kem = KEM.getInstance(ML_KEM_ALGORITHM, provider);

            for (int i = 0; i < warmupIterations; i++) {
                final KEM.Encapsulated warmup = createEncapsulator(kem, keyPair.getPublic())
                        .encapsulate();
                createDecapsulator(kem, keyPair.getPrivate())
                        .decapsulate(warmup.encapsulation());
            }

            int successCount = 0;
            final long start = System.nanoTime();
            // Each timed iteration builds a fresh encapsulator and decapsulator, so their setup
            // cost is included in the score.
            for (int i = 0; i < iterations; i++) {
                final KEM.Encapsulator encapsulator = createEncapsulator(kem, keyPair.getPublic());
                final KEM.Decapsulator decapsulator = createDecapsulator(kem, keyPair.getPrivate());
                final KEM.Encapsulated encapsulated = encapsulator.encapsulate();
                final SecretKey decapsulated = decapsulator.decapsulate(encapsulated.encapsulation());
                if (secretsMatch(encapsulated.key(), decapsulated)) {
                    successCount++;
                }
            }
            final long elapsed = System.nanoTime() - start;
            // Scales the rate by the fraction of round trips whose secrets matched. For example,
            // 64 iterations in 50 ms is 1280 ops/s; with only 32 matches the score becomes 640.
            final double successRatio = successCount / (double) iterations;
            return opsPerSecond(iterations, elapsed) * successRatio;
        } catch (Throwable failure) {
            LOG.log(Level.FINE, "Post-quantum benchmark failed for provider {0}", provider.getName());
            LOG.log(Level.FINEST, "Post-quantum benchmark failure details", failure);
            return 0.0d;
        } finally {
            if (keyPairGenerator != null) {
                provider.releaseKeyPairGenerator(keyPairGenerator);
            }
            if (keyFactory != null) {
                provider.releaseKeyFactory(keyFactory);
            }
        }
    }

    /**
     * Tries the ML-KEM-1024 named spec first and then an integer size of 1024. If the integer form
     * also throws a runtime exception, such as InvalidParameterException, the generator keeps its
     * own default parameters.
     */
    private static void initializeMLKEMKeyPairGenerator(final KeyPairGenerator keyPairGenerator) {
        try {
            keyPairGenerator.initialize(ML_KEM_1024, RANDOM);
        } catch (final InvalidAlgorithmParameterException ignored) {
            try {
                keyPairGenerator.initialize(ML_KEM_KEY_SIZE, RANDOM);
            } catch (final RuntimeException ignoredAgain) {
                // Algorithm default is acceptable for benchmarking.
            }
        }
    }

    /**
     * Unlike ML-KEM, there is no integer fallback: a rejected named spec leaves the generator's
     * default parameters, and runtime exceptions from initialize reach the caller.
     */
    private static void initializeMLDSAKeyPairGenerator(final KeyPairGenerator keyPairGenerator) {
        try {
            keyPairGenerator.initialize(ML_DSA_87, RANDOM);
        } catch (final InvalidAlgorithmParameterException ignored) {
            // Algorithm default is acceptable for benchmarking.
        }
    }

    /**
     * Passes the ML-KEM-1024 spec when the KEM accepts it, otherwise falls back to the spec-less
     * form with the shared SecureRandom.
     */
    private static KEM.Encapsulator createEncapsulator(final KEM kem, final PublicKey publicKey)
            throws GeneralSecurityException {
        try {
            return kem.newEncapsulator(publicKey, ML_KEM_1024, RANDOM);
        } catch (final InvalidAlgorithmParameterException ignored) {
            return kem.newEncapsulator(publicKey, RANDOM);
        }
    }

    /**
     * Mirrors createEncapsulator: with the named spec when accepted, without it otherwise.
     */
    private static KEM.Decapsulator createDecapsulator(final KEM kem, final PrivateKey privateKey)
            throws GeneralSecurityException {
        try {
            return kem.newDecapsulator(privateKey, ML_KEM_1024);
        } catch (final InvalidAlgorithmParameterException ignored) {
            return kem.newDecapsulator(privateKey);
        }
    }

    /**
     * Compares the encoded key bytes. When either key exposes no encoding, the pair is treated as
     * matching, so such a provider's score is not reduced by the success ratio.
     */
    private static boolean secretsMatch(final SecretKey first, final SecretKey second) {
        final byte[] firstEncoded = first.getEncoded();
        final byte[] secondEncoded = second.getEncoded();
        if (firstEncoded == null || secondEncoded == null) {
            return true;
        }
        return Arrays.equals(firstEncoded, secondEncoded);
    }

    /**
     * Statistics come in a fixed order: Bouncy Castle, OpenSSL, Standard.
     */
    public List<ProviderStatistics> getProviderStatistics() {
        return List.of(
                bouncyCastleProvider.getStatistics(),
                openSSLProvider.getStatistics(),
                standardProvider.getStatistics()
        );
    }

    /**
     * AES key generation has no threshold profile (profileFor throws for it), so it uses the
     * single calibrated aesKeyGeneratorChoice; every other classical operation goes through the
     * payload-based profile.
     */
    private AbstractCachedProvider chooseCachedProvider(final Operation operation, final int payloadBytes) {
        final Provider selected;
        if (operation == Operation.AES_KEY_GENERATOR) {
            final CalibrationData data = calibrationDataRef.get();
            selected = chooseOrFallback(operation, data.aesKeyGeneratorChoice(), payloadBytes);
        } else {
            selected = chooseProvider(operation, payloadBytes);
        }
        return cachedProviderForProvider(selected);
    }

    /**
     * Maps a JCA Provider back to the owning cached provider by identity or by equal name,
     * checking Bouncy Castle, Standard, then OpenSSL. A null or unknown provider maps to Bouncy
     * Castle.
     */
    private AbstractCachedProvider cachedProviderForProvider(final Provider provider) {
        if (provider == null) {
            return bouncyCastleProvider;
        }
        if (provider == bouncyCastleProvider || bouncyCastleProvider.getName().equals(provider.getName())) {
            return bouncyCastleProvider;
        }
        if (provider == standardProvider || standardProvider.getName().equals(provider.getName())) {
            return standardProvider;
        }
        if (provider == openSSLProvider || openSSLProvider.getName().equals(provider.getName())) {
            return openSSLProvider;
        }
        return bouncyCastleProvider;
    }

    /**
     * Picks the small or large side of the operation's profile; the threshold itself belongs to
     * the small side. For example, with the default SHA-512 profile (215 bytes), 100 bytes selects
     * OPENSSL and 4096 bytes selects STANDARD.
     */
    private Provider chooseProvider(final Operation operation, final int payloadBytes) {
        final CalibrationData data = calibrationDataRef.get();
        final OperationProfile profile = data.profileFor(operation);
        // Negative sizes are clamped to 0, so they always land on the small-payload side.
        final ProviderChoice target = Math.max(payloadBytes, 0) <= profile.thresholdBytes()
                ? profile.smallPayloadChoice()
                : profile.largePayloadChoice();
        return chooseOrFallback(operation, target, payloadBytes);
    }

    /**
     * Uses the preferred choice if it is available for this operation. Otherwise it takes the
     * highest-scoring available provider from the snapshot's averaged scores, and as a last resort
     * the first active provider in enum order. For example, AES encrypt at 4096 bytes with OpenSSL
     * disabled ranks OPENSSL 2425.5, STANDARD 2253.5, BOUNCY_CASTLE 135.2, skips OPENSSL and
     * returns STANDARD.
     */
    private Provider chooseOrFallback(final Operation operation, final ProviderChoice preferred, final int payloadBytes) {
        if (isAvailable(preferred, operation)) {
            return this.providerByChoice.get(preferred);
        }

        final CalibrationData data = calibrationDataRef.get();
        final EnumMap<ProviderChoice, Double> scores = data.scoresFor(operation);
        final List<Map.Entry<ProviderChoice, Double>> ranked = new ArrayList<>(scores.entrySet());
        // List.sort is stable, so providers with equal scores keep EnumMap order (BOUNCY_CASTLE,
        // OPENSSL, STANDARD) after the descending sort.
        ranked.sort(Map.Entry.<ProviderChoice, Double>comparingByValue().reversed());

        for (final Map.Entry<ProviderChoice, Double> entry : ranked) {
            if (isAvailable(entry.getKey(), operation)) {
                return this.providerByChoice.get(entry.getKey());
            }
        }

        final List<ProviderChoice> active = activeChoices(operation);
        if (!active.isEmpty()) {
            return this.providerByChoice.get(active.getFirst());
        }
        // Reached when every provider is disabled, FIPS-filtered or has this operation overridden;
        // the failover loop does not catch this exception.
        throw new IllegalStateException("No active providers available (all disabled or filtered by FIPS mode)");
    }

    /**
     * A provider is available when it is enabled and, in FIPS-only mode, reports itself FIPS
     * compliant; a null choice is never available.
     */
    private boolean isAvailable(final ProviderChoice choice) {
        if (choice == null) {
            return false;
        }
        if (!isEnabled(choice)) {
            return false;
        }
        final AbstractCachedProvider provider = this.providerByChoice.get(choice);
        return !this.fipsOnlyMode.get() || provider.isFipsCompliant();
    }

    /**
     * Adds the per-operation override check on top of the whole-provider check.
     */
    private boolean isAvailable(final ProviderChoice choice, final Operation operation) {
        return isAvailable(choice) && isProviderOperationEnabled(choice, providerOperationFor(operation));
    }

    private boolean isAvailable(final ProviderChoice choice, final PostQuantumOperation operation) {
        return isAvailable(choice) && isProviderOperationEnabled(choice, providerOperationFor(operation));
    }

    /**
     * The switch throws NullPointerException for a null choice, so callers must filter out null
     * first, as isAvailable does.
     */
    private boolean isEnabled(final ProviderChoice choice) {
        return switch (choice) {
            case BOUNCY_CASTLE -> bouncyCastleEnabled.get();
            case OPENSSL -> openSSLEnabled.get();
            case STANDARD -> standardEnabled.get();
        };
    }

    /**
     * Available providers in enum order, used only when none of the scored providers qualifies.
     */
    private List<ProviderChoice> activeChoices(final Operation operation) {
        final List<ProviderChoice> result = new ArrayList<>(ProviderChoice.values().length);
        for (final ProviderChoice choice : ProviderChoice.values()) {
            if (isAvailable(choice, operation)) {
                result.add(choice);
            }
        }
        return result;
    }

    private void clearProviderCaches() {
        this.bouncyCastleProvider.clearCache();
        this.openSSLProvider.clearCache();
        this.standardProvider.clearCache();
    }

    /**
     * Benchmarks AES and digests at geometric payload sizes, fits a threshold profile and averaged
     * scores for each, then does the same for the post-quantum operations. A post-quantum failure
     * keeps the default values for those operations. The result is a new CalibrationData flagged
     * as not default and stamped with the current time.
     */
    private CalibrationData runCalibration(final CalibrationOptions options) {
        try {
            final int minPayloadBytes = options.minPayloadBytes();
            final int maxPayloadBytes = options.maxPayloadBytes();
            // With the default range 64..1048576 and 9 targets, the sizes are 64, 215, 724, 2435,
            // 8192, 27554 and so on up to 1048576, each about 3.36 times the one before.
            final List<Integer> fullPayloadSamples = samplePayloadSizes(
                    minPayloadBytes,
                    maxPayloadBytes,
                    FULL_PAYLOAD_SAMPLE_COUNT
            );

            // Keys are made only for enabled providers; benchmarkAesByProvider then scores a
            // provider without a key as 0.0. FIPS mode and operation overrides are not checked
            // here.
            final EnumMap<ProviderChoice, SecretKey> aesKeys = new EnumMap<>(ProviderChoice.class);
            for (final ProviderChoice choice : ProviderChoice.values()) {
                if (isEnabled(choice)) {
                    aesKeys.put(choice, generateAESKey(this.providerByChoice.get(choice)));
                }
            }

            // Warm-up results are thrown away; the pass runs each code path once before any timing
            // counts.
            warmupAll(options, aesKeys, minPayloadBytes);

            final List<BenchResult> aesEncryptBenchmarks = new ArrayList<>(fullPayloadSamples.size());
            final List<BenchResult> aesDecryptBenchmarks = new ArrayList<>(fullPayloadSamples.size());
            final List<BenchResult> sha256Benchmarks = new ArrayList<>(fullPayloadSamples.size());
            final List<BenchResult> sha512Benchmarks = new ArrayList<>(fullPayloadSamples.size());

            // For each payload size, all four classical benchmarks run over every provider, giving
            // one BenchResult per operation per size.
            for (final int payloadBytes : fullPayloadSamples) {
                aesEncryptBenchmarks.add(
                        benchmarkAesByProvider(
                                aesKeys,
                                payloadBytes,
                                Cipher.ENCRYPT_MODE,
                                options.warmupIterations(),
                                options.benchmarkIterations()
                        )
                );
                aesDecryptBenchmarks.add(
                        benchmarkAesByProvider(
                                aesKeys,
                                payloadBytes,
                                Cipher.DECRYPT_MODE,
                                options.warmupIterations(),
                                options.benchmarkIterations()
                        )
                );
                sha256Benchmarks.add(
                        benchmarkDigestByProvider(
                                "SHA-256",
                                payloadBytes,
                                options.warmupIterations(),
                                options.benchmarkIterations()
                        )
                );
                sha512Benchmarks.add(
                        benchmarkDigestByProvider(
                                "SHA-512",
                                payloadBytes,
                                options.warmupIterations(),
                                options.benchmarkIterations()
                        )
                );
            }

            // Key generation is measured at a single point (payload 0), so it yields one choice
            // instead of a threshold profile.
            final BenchResult aesKeyGen = benchmarkAesKeyGenByProvider(
                    options.warmupIterations(),
                    options.benchmarkIterations()
            );

            final OperationProfile aesEncryptProfile = fitBestThresholdProfile(aesEncryptBenchmarks);
            final OperationProfile aesDecryptProfile = fitBestThresholdProfile(aesDecryptBenchmarks);
            final OperationProfile sha256Profile = fitBestThresholdProfile(sha256Benchmarks);
            final OperationProfile sha512Profile = fitBestThresholdProfile(sha512Benchmarks);

            final EnumMap<ProviderChoice, Double> aesEncryptScores = averageScores(aesEncryptBenchmarks);
            final EnumMap<ProviderChoice, Double> aesDecryptScores = averageScores(aesDecryptBenchmarks);
            final EnumMap<ProviderChoice, Double> sha256Scores = averageScores(sha256Benchmarks);
            final EnumMap<ProviderChoice, Double> sha512Scores = averageScores(sha512Benchmarks);

            // Post-quantum values start from the defaults and are overwritten only if the whole
            // post-quantum block below finishes.
            final CalibrationData defaultData = defaultCalibrationData();
            OperationProfile mlKemProfile = defaultData.mlKemProfile();
            OperationProfile mlDsaSignProfile = defaultData.mlDsaSignProfile();
            OperationProfile mlDsaVerifyProfile = defaultData.mlDsaVerifyProfile();
            ProviderChoice mlKemKeyPairGeneratorChoice = defaultData.mlKemKeyPairGeneratorChoice();
            ProviderChoice mlKemKeyFactoryChoice = defaultData.mlKemKeyFactoryChoice();
            ProviderChoice mlDsaKeyPairGeneratorChoice = defaultData.mlDsaKeyPairGeneratorChoice();
            ProviderChoice mlDsaKeyFactoryChoice = defaultData.mlDsaKeyFactoryChoice();
            EnumMap<ProviderChoice, Double> mlKemScores = defaultData.mlKemScores();
            EnumMap<ProviderChoice, Double> mlKemKeyPairGeneratorScores = defaultData.mlKemKeyPairGeneratorScores();
            EnumMap<ProviderChoice, Double> mlKemKeyFactoryScores = defaultData.mlKemKeyFactoryScores();
            EnumMap<ProviderChoice, Double> mlDsaSignScores = defaultData.mlDsaSignScores();
            EnumMap<ProviderChoice, Double> mlDsaVerifyScores = defaultData.mlDsaVerifyScores();
            EnumMap<ProviderChoice, Double> mlDsaKeyPairGeneratorScores = defaultData.mlDsaKeyPairGeneratorScores();
            EnumMap<ProviderChoice, Double> mlDsaKeyFactoryScores = defaultData.mlDsaKeyFactoryScores();
            try {
                // The signature range is capped by maxSignaturePayloadBytes but never below the
                // minimum. With the defaults: max(64, min(1048576, 1048576)) = 1048576.
                final int signaturePayloadMax = Math.max(
                        options.minPayloadBytes(),
                        Math.min(options.maxPayloadBytes(), options.maxSignaturePayloadBytes())
                );
                final List<Integer> signaturePayloadSamples = samplePayloadSizes(
                        options.minPayloadBytes(),
                        signaturePayloadMax,
                        SIGNATURE_PAYLOAD_SAMPLE_COUNT
                );

                // ML-KEM timing uses a quarter of the benchmark iterations, but at least 64; the
                // defaults give max(64, 1000 / 4) = 250.
                final int mlKemIterations = Math.max(64, options.benchmarkIterations() / 4);
                final List<BenchResult> mlKemBenchmarks = new ArrayList<>(fullPayloadSamples.size());
                for (final int payloadBytes : fullPayloadSamples) {
                    mlKemBenchmarks.add(benchmarkMLKEMByProvider(
                            payloadBytes,
                            options.warmupIterations(),
                            mlKemIterations
                    ));
                }
                final List<BenchResult> mlDsaSignBenchmarks = new ArrayList<>(signaturePayloadSamples.size());
                final List<BenchResult> mlDsaVerifyBenchmarks = new ArrayList<>(signaturePayloadSamples.size());
                for (final int payloadBytes : signaturePayloadSamples) {
                    mlDsaSignBenchmarks.add(benchmarkMLDSASignByProvider(
                            payloadBytes,
                            options.warmupIterations(),
                            options.benchmarkIterations()
                    ));
                    mlDsaVerifyBenchmarks.add(benchmarkMLDSAVerifyByProvider(
                            payloadBytes,
                            options.warmupIterations(),
                            options.benchmarkIterations()
                    ));
                }
                // Key pair and key factory benchmarks use keyPairIterations rather than
                // benchmarkIterations.
                final BenchResult mlKemKeyPairBench = benchmarkMLKEMKeyPairGenByProvider(
                        options.warmupIterations(),
                        options.keyPairIterations()
                );
                final BenchResult mlKemKeyFactoryBench = benchmarkMLKEMKeyFactoryByProvider(
                        options.warmupIterations(),
                        options.keyPairIterations()
                );
                final BenchResult mlDsaKeyPairBench = benchmarkMLDSAKeyPairGenByProvider(
                        options.warmupIterations(),
                        options.keyPairIterations()
                );
                final BenchResult mlDsaKeyFactoryBench = benchmarkMLDSAKeyFactoryByProvider(
                        options.warmupIterations(),
                        options.keyPairIterations()
                );

                // Profiles come only from the per-payload benchmarks; key pair generator and key
                // factory choices are simply the top score, because they have no payload
                // dimension.
                mlKemProfile = fitBestThresholdProfile(mlKemBenchmarks);
                mlDsaSignProfile = fitBestThresholdProfile(mlDsaSignBenchmarks);
                mlDsaVerifyProfile = fitBestThresholdProfile(mlDsaVerifyBenchmarks);
                mlKemKeyPairGeneratorChoice = topChoice(mlKemKeyPairBench.scores);
                mlKemKeyFactoryChoice = topChoice(mlKemKeyFactoryBench.scores);
                mlDsaKeyPairGeneratorChoice = topChoice(mlDsaKeyPairBench.scores);
                mlDsaKeyFactoryChoice = topChoice(mlDsaKeyFactoryBench.scores);
                mlKemScores = averageScores(mlKemBenchmarks);
                mlKemKeyPairGeneratorScores = mlKemKeyPairBench.scores;
                mlKemKeyFactoryScores = mlKemKeyFactoryBench.scores;
                mlDsaSignScores = averageScores(mlDsaSignBenchmarks);
                mlDsaVerifyScores = averageScores(mlDsaVerifyBenchmarks);
                mlDsaKeyPairGeneratorScores = mlDsaKeyPairBench.scores;
                mlDsaKeyFactoryScores = mlDsaKeyFactoryBench.scores;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Post-quantum calibration failed; retaining default category-5 profile", e);
            }

            // The name recorded here is the Bouncy Castle provider's runtime name, whereas the
            // default data uses a fixed string.
            return new CalibrationData(
                    false,
                    Instant.now().toEpochMilli(),
                    this.bouncyCastleProvider.getName(),
                    aesEncryptProfile,
                    aesDecryptProfile,
                    topChoice(aesKeyGen.scores),
                    sha256Profile,
                    sha512Profile,
                    mlKemProfile,
                    mlDsaSignProfile,
                    mlDsaVerifyProfile,
                    mlKemKeyPairGeneratorChoice,
                    mlKemKeyFactoryChoice,
                    mlDsaKeyPairGeneratorChoice,
                    mlDsaKeyFactoryChoice,
                    benchPoints(aesEncryptBenchmarks),
                    benchPoints(aesDecryptBenchmarks),
                    benchPoints(sha256Benchmarks),
                    benchPoints(sha512Benchmarks),
                    enumMapCopy(aesEncryptScores),
                    enumMapCopy(aesDecryptScores),
                    enumMapCopy(aesKeyGen.scores),
                    enumMapCopy(sha256Scores),
                    enumMapCopy(sha512Scores),
                    enumMapCopy(mlKemScores),
                    enumMapCopy(mlKemKeyPairGeneratorScores),
                    enumMapCopy(mlKemKeyFactoryScores),
                    enumMapCopy(mlDsaSignScores),
                    enumMapCopy(mlDsaVerifyScores),
                    enumMapCopy(mlDsaKeyPairGeneratorScores),
                    enumMapCopy(mlDsaKeyFactoryScores)
            );
        } catch (Exception e) {
            // Any classical benchmark failure, including an AES key generation or AES cipher
            // failure for any single enabled provider, aborts the whole calibration. The previous data is
            // kept because calibrate only sets the result on success.
            throw new IllegalStateException("Hybrid calibration failed", e);
        }
    }

    /**
     * Scores ML-KEM round trips for each provider, writing 0.0 for providers that fail the support
     * probe or the benchmark. Enable flags, FIPS mode and overrides are not consulted.
     * payloadBytes only labels the result; the measured work does not depend on it.
     */
    private BenchResult benchmarkMLKEMByProvider(final int payloadBytes, final int warmupIterations, final int iterations) {
        final EnumMap<ProviderChoice, Double> scores = new EnumMap<>(ProviderChoice.class);
        for (final ProviderChoice choice : ProviderChoice.values()) {
            try {
                final AbstractCachedProvider provider = providerByChoice.get(choice);
                if (!supportsPostQuantum(provider, PostQuantumOperation.MLKEM_KEM)) {
                    scores.put(choice, 0.0d);
                    continue;
                }
                scores.put(choice, benchmarkPostQuantumProvider(provider, warmupIterations, iterations));
            } catch (Exception ignored) {
                scores.put(choice, 0.0d);
            }
        }
        return new BenchResult(payloadBytes, scores);
    }

    /**
     * Measures ML-KEM key pair generation for each provider; the result is tagged payload 0
     * because no payload is involved.
     */
    private BenchResult benchmarkMLKEMKeyPairGenByProvider(final int warmupIterations, final int iterations) {
        final EnumMap<ProviderChoice, Double> scores = new EnumMap<>(ProviderChoice.class);
        for (final ProviderChoice choice : ProviderChoice.values()) {
            try {
                final AbstractCachedProvider provider = providerByChoice.get(choice);
                if (!supportsPostQuantum(provider, PostQuantumOperation.MLKEM_KEYPAIR_GENERATOR)) {
                    scores.put(choice, 0.0d);
                    continue;
                }
                scores.put(
                        choice,
                        benchmarkMLKEMKeyPairGeneratorOps(provider, warmupIterations, iterations)
                );
            } catch (Exception ignored) {
                scores.put(choice, 0.0d);
            }
        }
        return new BenchResult(0, scores);
    }

    /**
     * Measures ML-KEM key decoding for each provider, with 0.0 for unsupported providers or
     * failures.
     */
    private BenchResult benchmarkMLKEMKeyFactoryByProvider(final int warmupIterations, final int iterations) {
        final EnumMap<ProviderChoice, Double> scores = new EnumMap<>(ProviderChoice.class);
        for (final ProviderChoice choice : ProviderChoice.values()) {
            try {
                final AbstractCachedProvider provider = providerByChoice.get(choice);
                if (!supportsPostQuantum(provider, PostQuantumOperation.MLKEM_KEY_FACTORY)) {
                    scores.put(choice, 0.0d);
                    continue;
                }
                scores.put(
                        choice,
                        benchmarkMLKEMKeyFactoryOps(provider, warmupIterations, iterations)
                );
            } catch (Exception ignored) {
                scores.put(choice, 0.0d);
            }
        }
        return new BenchResult(0, scores);
    }

    /**
     * All providers sign the same random payload, but each one uses a key pair it generated
     * itself, so keys are never shared across providers.
     */
    private BenchResult benchmarkMLDSASignByProvider(final int payloadBytes,
                                                     final int warmupIterations,
                                                     final int iterations) {
        final byte[] data = randomBytes(payloadBytes);
        final EnumMap<ProviderChoice, Double> scores = new EnumMap<>(ProviderChoice.class);
        for (final ProviderChoice choice : ProviderChoice.values()) {
            try {
                final AbstractCachedProvider provider = providerByChoice.get(choice);
                if (!supportsPostQuantum(provider, PostQuantumOperation.MLDSA_SIGN)) {
                    scores.put(choice, 0.0d);
                    continue;
                }
                final KeyPair keyPair = generateMLDSAKeyPair(provider);
                scores.put(
                        choice,
                        benchmarkMLDSASignOps(provider, keyPair.getPrivate(), data, warmupIterations, iterations)
                );
            } catch (Exception ignored) {
                scores.put(choice, 0.0d);
            }
        }
        return new BenchResult(payloadBytes, scores);
    }

    /**
     * Each provider first signs the payload once with its own fresh key pair, then the timed loop
     * verifies that one signature repeatedly.
     */
    private BenchResult benchmarkMLDSAVerifyByProvider(final int payloadBytes,
                                                       final int warmupIterations,
                                                       final int iterations) {
        final byte[] data = randomBytes(payloadBytes);
        final EnumMap<ProviderChoice, Double> scores = new EnumMap<>(ProviderChoice.class);
        for (final ProviderChoice choice : ProviderChoice.values()) {
            try {
                final AbstractCachedProvider provider = providerByChoice.get(choice);
                if (!supportsPostQuantum(provider, PostQuantumOperation.MLDSA_VERIFY)) {
                    scores.put(choice, 0.0d);
                    continue;
                }
                final KeyPair keyPair = generateMLDSAKeyPair(provider);
                final byte[] signatureData = signMLDSAOnce(provider, keyPair.getPrivate(), data);
                scores.put(
                        choice,
                        benchmarkMLDSAVerifyOps(
                                provider,
                                keyPair.getPublic(),
                                data,
                                signatureData,
                                warmupIterations,
                                iterations
                        )
                );
            } catch (Exception ignored) {
                scores.put(choice, 0.0d);
            }
        }
        return new BenchResult(payloadBytes, scores);
    }

    /**
     * Measures ML-DSA key pair generation for each provider, tagged payload 0.
     */
    private BenchResult benchmarkMLDSAKeyPairGenByProvider(final int warmupIterations, final int iterations) {
        final EnumMap<ProviderChoice, Double> scores = new EnumMap<>(ProviderChoice.class);
        for (final ProviderChoice choice : ProviderChoice.values()) {
            try {
                final AbstractCachedProvider provider = providerByChoice.get(choice);
                if (!supportsPostQuantum(provider, PostQuantumOperation.MLDSA_KEYPAIR_GENERATOR)) {
                    scores.put(choice, 0.0d);
                    continue;
                }
                scores.put(
                        choice,
                        benchmarkMLDSAKeyPairGeneratorOps(provider, warmupIterations, iterations)
                );
            } catch (Exception ignored) {
                scores.put(choice, 0.0d);
            }
        }
        return new BenchResult(0, scores);
    }

    /**
     * Measures ML-DSA key decoding for each provider, with 0.0 for unsupported providers or
     * failures.
     */
    private BenchResult benchmarkMLDSAKeyFactoryByProvider(final int warmupIterations, final int iterations) {
        final EnumMap<ProviderChoice, Double> scores = new EnumMap<>(ProviderChoice.class);
        for (final ProviderChoice choice : ProviderChoice.values()) {
            try {
                final AbstractCachedProvider provider = providerByChoice.get(choice);
                if (!supportsPostQuantum(provider, PostQuantumOperation.MLDSA_KEY_FACTORY)) {
                    scores.put(choice, 0.0d);
                    continue;
                }
                scores.put(
                        choice,
                        benchmarkMLDSAKeyFactoryOps(provider, warmupIterations, iterations)
                );
            } catch (Exception ignored) {
                scores.put(choice, 0.0d);
            }
        }
        return new BenchResult(0, scores);
    }

    /**
     * Counts generated key pairs per second on one generator instance, which returns to its cache
     * even if generation throws.
     */
    private static double benchmarkMLKEMKeyPairGeneratorOps(final AbstractCachedProvider provider,
                                                            final int warmupIterations,
                                                            final int iterations) throws GeneralSecurityException {
        KeyPairGenerator keyPairGenerator = null;
        try {
            keyPairGenerator = provider.acquireKeyPairGenerator(ML_KEM_ALGORITHM);
            initializeMLKEMKeyPairGenerator(keyPairGenerator);
            for (int i = 0; i < warmupIterations; i++) {
                keyPairGenerator.generateKeyPair();
            }
            final long start = System.nanoTime();
            for (int i = 0; i < iterations; i++) {
                keyPairGenerator.generateKeyPair();
            }
            return opsPerSecond(iterations, System.nanoTime() - start);
        } finally {
            if (keyPairGenerator != null) {
                provider.releaseKeyPairGenerator(keyPairGenerator);
            }
        }
    }

    /**
     * Each iteration decodes both the public and the private key, so one counted operation is a
     * pair of decodes. The key pair is generated once outside the timed loop.
     */
    private static double benchmarkMLKEMKeyFactoryOps(final AbstractCachedProvider provider,
                                                      final int warmupIterations,
                                                      final int iterations) throws GeneralSecurityException {
        KeyPairGenerator keyPairGenerator = null;
        KeyFactory keyFactory = null;
        try {
            keyPairGenerator = provider.acquireKeyPairGenerator(ML_KEM_ALGORITHM);
            initializeMLKEMKeyPairGenerator(keyPairGenerator);
            final KeyPair keyPair = keyPairGenerator.generateKeyPair();
            final X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(keyPair.getPublic().getEncoded());
            final PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(keyPair.getPrivate().getEncoded());
            keyFactory = provider.acquireKeyFactory(ML_KEM_ALGORITHM);
            for (int i = 0; i < warmupIterations; i++) {
                keyFactory.generatePublic(publicKeySpec);
                keyFactory.generatePrivate(privateKeySpec);
            }
            final long start = System.nanoTime();
            for (int i = 0; i < iterations; i++) {
                keyFactory.generatePublic(publicKeySpec);
                keyFactory.generatePrivate(privateKeySpec);
            }
            return opsPerSecond(iterations, System.nanoTime() - start);
        } finally {
            if (keyPairGenerator != null) {
                provider.releaseKeyPairGenerator(keyPairGenerator);
            }
            if (keyFactory != null) {
                provider.releaseKeyFactory(keyFactory);
            }
        }
    }


    /**
     * Generates one ML-DSA key pair and returns the generator to its cache before the caller uses
     * the keys.
     */
    private static KeyPair generateMLDSAKeyPair(final AbstractCachedProvider provider) throws GeneralSecurityException {
        KeyPairGenerator keyPairGenerator = null;
        try {
            keyPairGenerator = provider.acquireKeyPairGenerator(ML_DSA_ALGORITHM);
            initializeMLDSAKeyPairGenerator(keyPairGenerator);
            return keyPairGenerator.generateKeyPair();
        } finally {
            if (keyPairGenerator != null) {
                provider.releaseKeyPairGenerator(keyPairGenerator);
            }
        }
    }

    /**
     * Re-runs initSign on every iteration, so the timing includes per-signature initialization as
     * well as the signing itself.
     */
    private static double benchmarkMLDSASignOps(final AbstractCachedProvider provider,
                                                final PrivateKey privateKey,
                                                final byte[] data,
                                                final int warmupIterations,
                                                final int iterations) throws GeneralSecurityException {
        Signature signature = null;
        try {
            signature = provider.acquireSignature(ML_DSA_ALGORITHM);
            for (int i = 0; i < warmupIterations; i++) {
                signature.initSign(privateKey);
                signature.update(data);
                signature.sign();
            }
            final long start = System.nanoTime();
            for (int i = 0; i < iterations; i++) {
                signature.initSign(privateKey);
                signature.update(data);
                signature.sign();
            }
            return opsPerSecond(iterations, System.nanoTime() - start);
        } finally {
            if (signature != null) {
                provider.releaseSignature(signature);
            }
        }
    }

    /**
     * Produces the one signature that the verify benchmark checks over and over.
     */
    private static byte[] signMLDSAOnce(final AbstractCachedProvider provider,
                                        final PrivateKey privateKey,
                                        final byte[] data) throws GeneralSecurityException {
        Signature signature = null;
        try {
            signature = provider.acquireSignature(ML_DSA_ALGORITHM);
            signature.initSign(privateKey);
            signature.update(data);
            return signature.sign();
        } finally {
            if (signature != null) {
                provider.releaseSignature(signature);
            }
        }
    }

    /**
     * The verification result is not inspected; only elapsed time counts, and each iteration
     * re-initializes the verifier with the public key.
     */
    private static double benchmarkMLDSAVerifyOps(final AbstractCachedProvider provider,
                                                  final PublicKey publicKey,
                                                  final byte[] data,
                                                  final byte[] signatureData,
                                                  final int warmupIterations,
                                                  final int iterations) throws GeneralSecurityException {
        Signature verifier = null;
        try {
            verifier = provider.acquireSignature(ML_DSA_ALGORITHM);
            for (int i = 0; i < warmupIterations; i++) {
                verifier.initVerify(publicKey);
                verifier.update(data);
                verifier.verify(signatureData);
            }
            final long start = System.nanoTime();
            for (int i = 0; i < iterations; i++) {
                verifier.initVerify(publicKey);
                verifier.update(data);
                verifier.verify(signatureData);
            }
            return opsPerSecond(iterations, System.nanoTime() - start);
        } finally {
            if (verifier != null) {
                provider.releaseSignature(verifier);
            }
        }
    }

    /**
     * Times ML-DSA key pair generation on a single generator after the named-spec initialization.
     */
    private static double benchmarkMLDSAKeyPairGeneratorOps(final AbstractCachedProvider provider,
                                                            final int warmupIterations,
                                                            final int iterations) throws GeneralSecurityException {
        KeyPairGenerator keyPairGenerator = null;
        try {
            keyPairGenerator = provider.acquireKeyPairGenerator(ML_DSA_ALGORITHM);
            initializeMLDSAKeyPairGenerator(keyPairGenerator);
            for (int i = 0; i < warmupIterations; i++) {
                keyPairGenerator.generateKeyPair();
            }
            final long start = System.nanoTime();
            for (int i = 0; i < iterations; i++) {
                keyPairGenerator.generateKeyPair();
            }
            return opsPerSecond(iterations, System.nanoTime() - start);
        } finally {
            if (keyPairGenerator != null) {
                provider.releaseKeyPairGenerator(keyPairGenerator);
            }
        }
    }

    /**
     * Same decode-pair timing as the ML-KEM key factory benchmark, using ML-DSA-87 keys.
     */
    private static double benchmarkMLDSAKeyFactoryOps(final AbstractCachedProvider provider,
                                                      final int warmupIterations,
                                                      final int iterations) throws GeneralSecurityException {
        KeyPairGenerator keyPairGenerator = null;
        KeyFactory keyFactory = null;
        try {
            keyPairGenerator = provider.acquireKeyPairGenerator(ML_DSA_ALGORITHM);
            initializeMLDSAKeyPairGenerator(keyPairGenerator);
            final KeyPair keyPair = keyPairGenerator.generateKeyPair();
            final X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(keyPair.getPublic().getEncoded());
            final PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(keyPair.getPrivate().getEncoded());
            keyFactory = provider.acquireKeyFactory(ML_DSA_ALGORITHM);
            for (int i = 0; i < warmupIterations; i++) {
                keyFactory.generatePublic(publicKeySpec);
                keyFactory.generatePrivate(privateKeySpec);
            }
            final long start = System.nanoTime();
            for (int i = 0; i < iterations; i++) {
                keyFactory.generatePublic(publicKeySpec);
                keyFactory.generatePrivate(privateKeySpec);
            }
            return opsPerSecond(iterations, System.nanoTime() - start);
        } finally {
            if (keyPairGenerator != null) {
                provider.releaseKeyPairGenerator(keyPairGenerator);
            }
            if (keyFactory != null) {
                provider.releaseKeyFactory(keyFactory);
            }
        }
    }

    /**
     * Runs every benchmark once at the minimum payload with a single warm-up iteration and the
     * configured warm-up count as the run length, all results discarded. Post-quantum warm-ups use
     * max(16, warmupIterations / 4), which is 125 for the default of 500.
     */
    private void warmupAll(final CalibrationOptions options,
                           final EnumMap<ProviderChoice, SecretKey> aesKeys,
                           final int minPayloadBytes) throws Exception {
        benchmarkAesByProvider(aesKeys, minPayloadBytes, Cipher.ENCRYPT_MODE, 1, options.warmupIterations());
        benchmarkAesByProvider(aesKeys, minPayloadBytes, Cipher.DECRYPT_MODE, 1, options.warmupIterations());
        benchmarkDigestByProvider("SHA-256", minPayloadBytes, 1, options.warmupIterations());
        benchmarkDigestByProvider("SHA-512", minPayloadBytes, 1, options.warmupIterations());
        benchmarkAesKeyGenByProvider(1, options.warmupIterations());
        final int pqWarmupIterations = Math.max(16, options.warmupIterations() / 4);
        benchmarkMLKEMByProvider(minPayloadBytes, pqWarmupIterations, pqWarmupIterations);
        benchmarkMLDSASignByProvider(minPayloadBytes, pqWarmupIterations, pqWarmupIterations);
        benchmarkMLDSAVerifyByProvider(minPayloadBytes, pqWarmupIterations, pqWarmupIterations);
        benchmarkMLKEMKeyPairGenByProvider(pqWarmupIterations, pqWarmupIterations);
        benchmarkMLKEMKeyFactoryByProvider(pqWarmupIterations, pqWarmupIterations);
        benchmarkMLDSAKeyPairGenByProvider(pqWarmupIterations, pqWarmupIterations);
        benchmarkMLDSAKeyFactoryByProvider(pqWarmupIterations, pqWarmupIterations);
    }

    /**
     * Encrypts a random buffer rounded up to whole 16-byte blocks, but reports throughput for the
     * requested payload size. Exceptions are not caught, so an AES failure for any provider that
     * has a key aborts the whole calibration.
     */
    private BenchResult benchmarkAesByProvider(final EnumMap<ProviderChoice, SecretKey> keys,
                                               final int payloadBytes,
                                               final int mode,
                                               final int warmupIterations,
                                               final int iterations) throws Exception {
        // For example, a 100-byte payload is benchmarked on 112 bytes, since the no-padding cipher
        // only accepts whole blocks.
        final byte[] data = randomBytes(paddedSize(payloadBytes));
        final EnumMap<ProviderChoice, Double> scores = new EnumMap<>(ProviderChoice.class);
        for (final ProviderChoice choice : ProviderChoice.values()) {
            final AbstractCachedProvider provider = providerByChoice.get(choice);
            final SecretKey key = keys.get(choice);
            if (key == null) {
                scores.put(choice, 0.0d);
                continue;
            }
            // Decryption is timed on real ciphertext produced by that provider's own key, so it
            // works on valid block-aligned input.
            final byte[] input = (mode == Cipher.ENCRYPT_MODE) ? data : encryptAESOnce(provider, key, data);
            scores.put(choice, benchmarkAESThroughput(provider, key, input, payloadBytes, mode,
                    warmupIterations, iterations));
        }
        return new BenchResult(payloadBytes, scores);
    }

    /**
     * Unlike AES, a digest failure only zeroes that provider's score and calibration continues;
     * disabled providers score 0.0.
     */
    private BenchResult benchmarkDigestByProvider(final String algorithm,
                                                  final int payloadBytes,
                                                  final int warmupIterations,
                                                  final int iterations) {
        final byte[] data = randomBytes(payloadBytes);
        final EnumMap<ProviderChoice, Double> scores = new EnumMap<>(ProviderChoice.class);
        for (final ProviderChoice choice : ProviderChoice.values()) {
            if (!isEnabled(choice)) {
                scores.put(choice, 0.0d);
                continue;
            }
            try {
                final AbstractCachedProvider provider = providerByChoice.get(choice);
                scores.put(choice, benchmarkDigestThroughput(provider, algorithm, data, payloadBytes,
                        warmupIterations, iterations));
            } catch (Exception ignored) {
                scores.put(choice, 0.0d);
            }
        }
        return new BenchResult(payloadBytes, scores);
    }

    /**
     * Disabled providers and failures score 0.0, and the result is tagged payload 0.
     */
    private BenchResult benchmarkAesKeyGenByProvider(final int warmupIterations, final int iterations) {
        final EnumMap<ProviderChoice, Double> scores = new EnumMap<>(ProviderChoice.class);
        for (final ProviderChoice choice : ProviderChoice.values()) {
            if (!isEnabled(choice)) {
                scores.put(choice, 0.0d);
                continue;
            }
            try {
                final AbstractCachedProvider provider = providerByChoice.get(choice);
                scores.put(choice, benchmarkAESKeyGeneratorOps(provider, warmupIterations, iterations));
            } catch (Exception ignored) {
                scores.put(choice, 0.0d);
            }
        }
        return new BenchResult(0, scores);
    }

    /**
     * Turns the raw results into BenchmarkPoints (each copies its map), sorts them by payload and
     * returns an unmodifiable list for CalibrationData.
     */
    private static List<BenchmarkPoint> benchPoints(final List<BenchResult> results) {
        final List<BenchmarkPoint> points = new ArrayList<>(results.size());
        for (final BenchResult result : results) {
            points.add(new BenchmarkPoint(result.payloadBytes, result.scores));
        }
        points.sort(Comparator.comparingInt(BenchmarkPoint::payloadBytes));
        return Collections.unmodifiableList(points);
    }

    /**
     * Returns the highest score. Because the comparison is strict, ties keep the earlier enum
     * constant, and an all-zero or empty map yields BOUNCY_CASTLE. For example, {BC: 5, OPENSSL:
     * 5, STANDARD: 3} gives BOUNCY_CASTLE.
     */
    private static ProviderChoice topChoice(final EnumMap<ProviderChoice, Double> scores) {
        ProviderChoice best = ProviderChoice.BOUNCY_CASTLE;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (final ProviderChoice choice : ProviderChoice.values()) {
            final double score = scores.getOrDefault(choice, 0.0d);
            if (score > bestScore) {
                bestScore = score;
                best = choice;
            }
        }
        return best;
    }

    /**
     * Arithmetic mean per provider over all samples, with a missing score counted as 0.0. For
     * example, OPENSSL at 10 and 20 across two sizes averages 15. An empty list gives all zeros.
     */
    private static EnumMap<ProviderChoice, Double> averageScores(final List<BenchResult> results) {
        final EnumMap<ProviderChoice, Double> sums = new EnumMap<>(ProviderChoice.class);
        if (results.isEmpty()) {
            for (final ProviderChoice choice : ProviderChoice.values()) {
                sums.put(choice, 0.0d);
            }
            return sums;
        }
        for (final ProviderChoice choice : ProviderChoice.values()) {
            sums.put(choice, 0.0d);
        }
        for (final BenchResult result : results) {
            for (final ProviderChoice choice : ProviderChoice.values()) {
                sums.put(choice, sums.get(choice) + result.scores.getOrDefault(choice, 0.0d));
            }
        }
        final int sampleCount = results.size();
        for (final ProviderChoice choice : ProviderChoice.values()) {
            sums.put(choice, sums.get(choice) / sampleCount);
        }
        return sums;
    }

    /**
     * Tries one provider for all sizes, then every split point, and keeps the split whose chosen
     * providers add up to the highest total score across the samples. For example, with sizes 64,
     * 215, 724, OPENSSL scoring 10, 9, 2 and STANDARD 5, 6, 8: single OPENSSL totals 21, a split
     * after 64 totals 24, and a split after 215 totals 27, so the result is OPENSSL up to 215 and
     * STANDARD above.
     */
    private static OperationProfile fitBestThresholdProfile(final List<BenchResult> benchmarkResults) {
        if (benchmarkResults.isEmpty()) {
            // No samples gives STANDARD for every size.
            final ProviderChoice fallback = ProviderChoice.STANDARD;
            return new OperationProfile(fallback, fallback, Integer.MAX_VALUE);
        }

        final List<BenchResult> sorted = new ArrayList<>(benchmarkResults);
        sorted.sort(Comparator.comparingInt(BenchResult::payloadBytes));

        OperationProfile bestProfile = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        // splitIndex -1 means no split; each other index puts samples 0..splitIndex on the small
        // side.
        for (int splitIndex = -1; splitIndex < sorted.size(); splitIndex++) {
            final ProviderChoice smallPayloadChoice;
            final ProviderChoice largePayloadChoice;
            final int thresholdBytes;

            if (splitIndex < 0) {
                final ProviderChoice singleChoice = bestProviderForRange(sorted, 0, sorted.size() - 1);
                smallPayloadChoice = singleChoice;
                largePayloadChoice = singleChoice;
                thresholdBytes = Integer.MAX_VALUE;
            } else if (splitIndex >= sorted.size() - 1) {
                final ProviderChoice singleChoice = bestProviderForRange(sorted, 0, sorted.size() - 1);
                smallPayloadChoice = singleChoice;
                largePayloadChoice = singleChoice;
                thresholdBytes = Integer.MAX_VALUE;
            } else {
                smallPayloadChoice = bestProviderForRange(sorted, 0, splitIndex);
                largePayloadChoice = bestProviderForRange(sorted, splitIndex + 1, sorted.size() - 1);
                // The threshold is the last small-side payload, compared with <=. When both halves
                // pick the same provider the split is meaningless, so the threshold becomes
                // Integer.MAX_VALUE.
                thresholdBytes = smallPayloadChoice == largePayloadChoice
                        ? Integer.MAX_VALUE
                        : sorted.get(splitIndex).payloadBytes();
            }

            final OperationProfile candidate = new OperationProfile(
                    smallPayloadChoice,
                    largePayloadChoice,
                    thresholdBytes
            );
            final double candidateScore = scoreProfile(sorted, candidate);
            if (isBetterProfile(candidateScore, candidate, bestScore, bestProfile)) {
                bestScore = candidateScore;
                bestProfile = candidate;
            }
        }

        return bestProfile;
    }

    /**
     * Sums each provider's scores over an inclusive index range and returns the top total, ties
     * going to the earlier enum constant.
     */
    private static ProviderChoice bestProviderForRange(final List<BenchResult> results,
                                                       final int fromInclusive,
                                                       final int toInclusive) {
        final EnumMap<ProviderChoice, Double> totals = new EnumMap<>(ProviderChoice.class);
        for (final ProviderChoice choice : ProviderChoice.values()) {
            totals.put(choice, 0.0d);
        }
        for (int i = fromInclusive; i <= toInclusive; i++) {
            final BenchResult result = results.get(i);
            for (final ProviderChoice choice : ProviderChoice.values()) {
                totals.put(choice, totals.get(choice) + result.scores.getOrDefault(choice, 0.0d));
            }
        }
        return topChoice(totals);
    }

    /**
     * Adds up, for each sample, the score of whichever provider the profile would route that
     * payload size to.
     */
    private static double scoreProfile(final List<BenchResult> results, final OperationProfile profile) {
        double score = 0.0d;
        for (final BenchResult result : results) {
            final ProviderChoice selected = result.payloadBytes <= profile.thresholdBytes()
                    ? profile.smallPayloadChoice()
                    : profile.largePayloadChoice();
            score += result.scores.getOrDefault(selected, 0.0d);
        }
        return score;
    }

    /**
     * A candidate wins if it beats the current score by more than the epsilon; a clearly lower
     * score loses. Within the epsilon, ties prefer a single-provider profile, then a lower
     * threshold, then lower enum ordinals for the small choice and then the large one. The first
     * candidate always wins, since there is no current profile yet.
     */
    private static boolean isBetterProfile(final double candidateScore,
                                           final OperationProfile candidate,
                                           final double currentScore,
                                           final OperationProfile current) {
        if (current == null) {
            return true;
        }
        if (candidateScore > currentScore + PROFILE_SCORE_EPSILON) {
            return true;
        }
        if (Math.abs(candidateScore - currentScore) > PROFILE_SCORE_EPSILON) {
            return false;
        }

        final boolean candidateSingleProvider = candidate.smallPayloadChoice() == candidate.largePayloadChoice();
        final boolean currentSingleProvider = current.smallPayloadChoice() == current.largePayloadChoice();
        if (candidateSingleProvider != currentSingleProvider) {
            return candidateSingleProvider;
        }

        if (candidate.thresholdBytes() != current.thresholdBytes()) {
            return candidate.thresholdBytes() < current.thresholdBytes();
        }

        if (candidate.smallPayloadChoice() != current.smallPayloadChoice()) {
            return candidate.smallPayloadChoice().ordinal() < current.smallPayloadChoice().ordinal();
        }

        return candidate.largePayloadChoice().ordinal() < current.largePayloadChoice().ordinal();
    }

    /**
     * Spaces sizes geometrically: size i is min * (max / min)^(i / (targets - 1)), rounded. The
     * TreeSet removes duplicates and sorts ascending, and always holds both ends. When min >= max
     * or fewer than two samples are wanted, it returns just the endpoints, or one value when they
     * are equal.
     */
    private static List<Integer> samplePayloadSizes(final int minPayloadBytes,
                                                    final int maxPayloadBytes,
                                                    final int targetSamples) {
        if (minPayloadBytes >= maxPayloadBytes || targetSamples <= 1) {
            if (minPayloadBytes == maxPayloadBytes) {
                return List.of(minPayloadBytes);
            }
            return List.of(minPayloadBytes, maxPayloadBytes);
        }
        final TreeSet<Integer> payloads = new TreeSet<>();
        payloads.add(minPayloadBytes);
        payloads.add(maxPayloadBytes);
        for (int i = 0; i < targetSamples; i++) {
            final double ratio = i / (double) (targetSamples - 1);
            final double sampled = minPayloadBytes * Math.pow(maxPayloadBytes / (double) minPayloadBytes, ratio);
            payloads.add((int) Math.round(sampled));
        }
        return List.copyOf(payloads);
    }

    /**
     * Makes a 256-bit AES key straight from the JCA for that provider, bypassing the caches; any
     * failure propagates.
     */
    private static SecretKey generateAESKey(final Provider provider) throws Exception {
        final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", provider);
        keyGenerator.init(256);
        return keyGenerator.generateKey();
    }

    /**
     * Times raw single-block AES in ECB mode without padding, so the score reflects block-cipher
     * speed alone. The result is MiB per second of logicalBytes, not of the padded buffer.
     */
    private static double benchmarkAESThroughput(final Provider provider,
                                                 final SecretKey key,
                                                 final byte[] data,
                                                 final int logicalBytes,
                                                 final int mode,
                                                 final int warmupIterations,
                                                 final int iterations) throws Exception {
        final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider);
        cipher.init(mode, key);
        for (int i = 0; i < warmupIterations; i++) {
            cipher.doFinal(data);
        }
        final long start = System.nanoTime();
        for (int i = 0; i < iterations; i++) {
            cipher.doFinal(data);
        }
        return throughput(logicalBytes, iterations, System.nanoTime() - start);
    }

    /**
     * Produces the ciphertext that the decrypt benchmark feeds back in.
     */
    private static byte[] encryptAESOnce(final Provider provider, final SecretKey key, final byte[] data) throws Exception {
        final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * Times repeated one-shot digests on one instance created directly from the JCA and reports
     * MiB per second of the payload.
     */
    private static double benchmarkDigestThroughput(final Provider provider,
                                                    final String algorithm,
                                                    final byte[] data,
                                                    final int logicalBytes,
                                                    final int warmupIterations,
                                                    final int iterations) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance(algorithm, provider);
        for (int i = 0; i < warmupIterations; i++) {
            digest.digest(data);
        }
        final long start = System.nanoTime();
        for (int i = 0; i < iterations; i++) {
            digest.digest(data);
        }
        return throughput(logicalBytes, iterations, System.nanoTime() - start);
    }

    /**
     * Counts 256-bit AES key generations per second on one KeyGenerator.
     */
    private static double benchmarkAESKeyGeneratorOps(final Provider provider,
                                                      final int warmupIterations,
                                                      final int iterations) throws Exception {
        final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", provider);
        keyGenerator.init(256);
        for (int i = 0; i < warmupIterations; i++) {
            keyGenerator.generateKey();
        }
        final long start = System.nanoTime();
        for (int i = 0; i < iterations; i++) {
            keyGenerator.generateKey();
        }
        return opsPerSecond(iterations, System.nanoTime() - start);
    }

    /**
     * Built-in snapshot used before any calibration and after resetCalibration. Its thresholds
     * include 215, 2435, 8192 and 27554, which are among the sizes the default options sample. AES
     * and digest scores are in the MiB/s units of throughput, and the other scores are in the
     * ops/s of opsPerSecond.
     */
    private static CalibrationData defaultCalibrationData() {
        final OperationProfile aesEncryptProfile = new OperationProfile(
                ProviderChoice.STANDARD,
                ProviderChoice.OPENSSL,
                2_435
        );
        final OperationProfile aesDecryptProfile = new OperationProfile(
                ProviderChoice.STANDARD,
                ProviderChoice.OPENSSL,
                8_192
        );
        final OperationProfile sha256Profile = new OperationProfile(
                ProviderChoice.STANDARD,
                ProviderChoice.STANDARD,
                Integer.MAX_VALUE
        );
        final OperationProfile sha512Profile = new OperationProfile(
                ProviderChoice.OPENSSL,
                ProviderChoice.STANDARD,
                215
        );
        final OperationProfile mlKemProfile = new OperationProfile(
                ProviderChoice.OPENSSL,
                ProviderChoice.STANDARD,
                27_554
        );
        final OperationProfile mlDsaSignProfile = new OperationProfile(
                ProviderChoice.OPENSSL,
                ProviderChoice.STANDARD,
                208_064
        );
        final OperationProfile mlDsaVerifyProfile = new OperationProfile(
                ProviderChoice.OPENSSL,
                ProviderChoice.STANDARD,
                8_192
        );

        final EnumMap<ProviderChoice, Double> aesEncryptScores = new EnumMap<>(ProviderChoice.class);
        aesEncryptScores.put(ProviderChoice.BOUNCY_CASTLE, 135.24517358044844d);
        aesEncryptScores.put(ProviderChoice.OPENSSL, 2425.542861539223d);
        aesEncryptScores.put(ProviderChoice.STANDARD, 2253.5434827270365d);

        final EnumMap<ProviderChoice, Double> aesDecryptScores = new EnumMap<>(ProviderChoice.class);
        aesDecryptScores.put(ProviderChoice.BOUNCY_CASTLE, 136.47336786721473d);
        aesDecryptScores.put(ProviderChoice.OPENSSL, 2414.752815204205d);
        aesDecryptScores.put(ProviderChoice.STANDARD, 2465.0078680352326d);

        final EnumMap<ProviderChoice, Double> aesKeyGeneratorScores = new EnumMap<>(ProviderChoice.class);
        aesKeyGeneratorScores.put(ProviderChoice.BOUNCY_CASTLE, 2_093_508.657705054d);
        aesKeyGeneratorScores.put(ProviderChoice.OPENSSL, 3_200_000d);
        aesKeyGeneratorScores.put(ProviderChoice.STANDARD, 3_408_606.7319982955d);

        final EnumMap<ProviderChoice, Double> sha256Scores = new EnumMap<>(ProviderChoice.class);
        sha256Scores.put(ProviderChoice.BOUNCY_CASTLE, 151.7891375070748d);
        sha256Scores.put(ProviderChoice.OPENSSL, 1395.9611743706046d);
        sha256Scores.put(ProviderChoice.STANDARD, 1617.5988103764957d);

        final EnumMap<ProviderChoice, Double> sha512Scores = new EnumMap<>(ProviderChoice.class);
        sha512Scores.put(ProviderChoice.BOUNCY_CASTLE, 229.50419859710317d);
        sha512Scores.put(ProviderChoice.OPENSSL, 889.9253159753089d);
        sha512Scores.put(ProviderChoice.STANDARD, 937.0446577923869d);

        final EnumMap<ProviderChoice, Double> mlKemScores = new EnumMap<>(ProviderChoice.class);
        mlKemScores.put(ProviderChoice.BOUNCY_CASTLE, 7784.172476176745d);
        mlKemScores.put(ProviderChoice.OPENSSL, 16249.582051742347d);
        mlKemScores.put(ProviderChoice.STANDARD, 16090.88602555754d);

        final EnumMap<ProviderChoice, Double> mlKemKeyPairGeneratorScores = new EnumMap<>(ProviderChoice.class);
        mlKemKeyPairGeneratorScores.put(ProviderChoice.BOUNCY_CASTLE, 18245.15074909845d);
        mlKemKeyPairGeneratorScores.put(ProviderChoice.OPENSSL, 37605.53240558981d);
        mlKemKeyPairGeneratorScores.put(ProviderChoice.STANDARD, 37509.84727265526d);

        final EnumMap<ProviderChoice, Double> mlKemKeyFactoryScores = new EnumMap<>(ProviderChoice.class);
        mlKemKeyFactoryScores.put(ProviderChoice.BOUNCY_CASTLE, 19164.2772965138d);
        mlKemKeyFactoryScores.put(ProviderChoice.OPENSSL, 591512.2721051094d);
        mlKemKeyFactoryScores.put(ProviderChoice.STANDARD, 606183.3122583602d);

        final EnumMap<ProviderChoice, Double> mlDsaSignScores = new EnumMap<>(ProviderChoice.class);
        mlDsaSignScores.put(ProviderChoice.BOUNCY_CASTLE, 1644.1965021764443d);
        mlDsaSignScores.put(ProviderChoice.OPENSSL, 3445.406614931585d);
        mlDsaSignScores.put(ProviderChoice.STANDARD, 3410.608647934733d);

        final EnumMap<ProviderChoice, Double> mlDsaVerifyScores = new EnumMap<>(ProviderChoice.class);
        mlDsaVerifyScores.put(ProviderChoice.BOUNCY_CASTLE, 4306.76651787446d);
        mlDsaVerifyScores.put(ProviderChoice.OPENSSL, 7873.935153784395d);
        mlDsaVerifyScores.put(ProviderChoice.STANDARD, 7871.082391503047d);

        final EnumMap<ProviderChoice, Double> mlDsaKeyPairGeneratorScores = new EnumMap<>(ProviderChoice.class);
        mlDsaKeyPairGeneratorScores.put(ProviderChoice.BOUNCY_CASTLE, 6446.653139439496d);
        mlDsaKeyPairGeneratorScores.put(ProviderChoice.OPENSSL, 10162.96311352538d);
        mlDsaKeyPairGeneratorScores.put(ProviderChoice.STANDARD, 10185.053873435061d);

        final EnumMap<ProviderChoice, Double> mlDsaKeyFactoryScores = new EnumMap<>(ProviderChoice.class);
        mlDsaKeyFactoryScores.put(ProviderChoice.BOUNCY_CASTLE, 6127.929724901915d);
        mlDsaKeyFactoryScores.put(ProviderChoice.OPENSSL, 389092.64373665897d);
        mlDsaKeyFactoryScores.put(ProviderChoice.STANDARD, 377382.1303523164d);

        // Marked as default, with timestamp 0 and no benchmark points. The fixed choices that
        // follow are ML-KEM generator OPENSSL, ML-KEM factory STANDARD, ML-DSA generator STANDARD
        // and ML-DSA factory OPENSSL.
        return new CalibrationData(
                true,
                0L,
                "BouncyCastleCached",
                aesEncryptProfile,
                aesDecryptProfile,
                ProviderChoice.STANDARD,
                sha256Profile,
                sha512Profile,
                mlKemProfile,
                mlDsaSignProfile,
                mlDsaVerifyProfile,
                ProviderChoice.OPENSSL,
                ProviderChoice.STANDARD,
                ProviderChoice.STANDARD,
                ProviderChoice.OPENSSL,
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                enumMapCopy(aesEncryptScores),
                enumMapCopy(aesDecryptScores),
                enumMapCopy(aesKeyGeneratorScores),
                enumMapCopy(sha256Scores),
                enumMapCopy(sha512Scores),
                enumMapCopy(mlKemScores),
                enumMapCopy(mlKemKeyPairGeneratorScores),
                enumMapCopy(mlKemKeyFactoryScores),
                enumMapCopy(mlDsaSignScores),
                enumMapCopy(mlDsaVerifyScores),
                enumMapCopy(mlDsaKeyPairGeneratorScores),
                enumMapCopy(mlDsaKeyFactoryScores)
        );
    }

    /**
     * Copies into a fresh EnumMap so that later changes to either map do not affect the other.
     */
    private static EnumMap<ProviderChoice, Double> enumMapCopy(final EnumMap<ProviderChoice, Double> source) {
        final EnumMap<ProviderChoice, Double> copy = new EnumMap<>(ProviderChoice.class);
        copy.putAll(source);
        return copy;
    }

    /**
     * Fills a new array from the shared SecureRandom; a size of 0 gives an empty array.
     */
    private static byte[] randomBytes(final int size) {
        final byte[] data = new byte[size];
        RANDOM.nextBytes(data);
        return data;
    }

    /**
     * Rounds up to a multiple of the 16-byte AES block: 100 becomes 112, 64 stays 64, and 0 stays
     * 0.
     */
    private static int paddedSize(final int size) {
        return ((size + 15) / 16) * 16;
    }

    /**
     * Converts bytes processed into MiB per second. For example, 1 MiB times 1000 iterations in
     * 500 ms gives 2000.
     */
    private static double throughput(final int bytes, final int iterations, final long nanos) {
        return ((double) bytes * iterations * 1_000.0d) / (nanos / 1_000_000.0d) / (1024.0d * 1024.0d);
    }

    /**
     * Operations per second; for example, 1000 iterations in 2,000,000 ns gives 500,000. Zero
     * elapsed time gives infinity, because this is double division.
     */
    private static double opsPerSecond(final int iterations, final long nanos) {
        return iterations * 1_000_000_000.0d / nanos;
    }

    /**
     * Declaration order matters: topChoice and isBetterProfile break ties toward earlier
     * constants, and EnumMaps iterate in this order.
     */
    public enum ProviderChoice {
        BOUNCY_CASTLE,
        OPENSSL,
        STANDARD
    }

    /**
     * Public, fine-grained switches used by setProviderOperationEnabled; each classical or
     * post-quantum operation maps onto exactly one of them.
     */
    public enum ProviderOperation {
        AES_ENCRYPT,
        AES_DECRYPT,
        AES_KEY_GENERATOR,
        SHA256_DIGEST,
        SHA512_DIGEST,
        MLKEM_KEYPAIR_GENERATOR,
        MLKEM_KEY_FACTORY,
        MLKEM_KEM,
        MLDSA_KEYPAIR_GENERATOR,
        MLDSA_KEY_FACTORY,
        MLDSA_SIGN,
        MLDSA_VERIFY
    }

    /**
     * Classical operations chosen by the threshold profiles and scored by the AES and digest
     * benchmarks.
     */
    private enum Operation {
        AES_ENCRYPT,
        AES_DECRYPT,
        AES_KEY_GENERATOR,
        SHA256,
        SHA512
    }

    /**
     * Post-quantum operations ranked by postQuantumProviderOrder and probed by
     * supportsPostQuantum.
     */
    private enum PostQuantumOperation {
        MLKEM_KEM,
        MLKEM_KEYPAIR_GENERATOR,
        MLKEM_KEY_FACTORY,
        MLDSA_SIGN,
        MLDSA_VERIFY,
        MLDSA_KEYPAIR_GENERATOR,
        MLDSA_KEY_FACTORY
    }

    /**
     * Translates the internal operation into its public override key; the SHA cases get the
     * _DIGEST suffix.
     */
    private static ProviderOperation providerOperationFor(final Operation operation) {
        return switch (operation) {
            case AES_ENCRYPT -> ProviderOperation.AES_ENCRYPT;
            case AES_DECRYPT -> ProviderOperation.AES_DECRYPT;
            case AES_KEY_GENERATOR -> ProviderOperation.AES_KEY_GENERATOR;
            case SHA256 -> ProviderOperation.SHA256_DIGEST;
            case SHA512 -> ProviderOperation.SHA512_DIGEST;
        };
    }

    private static ProviderOperation providerOperationFor(final PostQuantumOperation operation) {
        return switch (operation) {
            case MLKEM_KEM -> ProviderOperation.MLKEM_KEM;
            case MLKEM_KEYPAIR_GENERATOR -> ProviderOperation.MLKEM_KEYPAIR_GENERATOR;
            case MLKEM_KEY_FACTORY -> ProviderOperation.MLKEM_KEY_FACTORY;
            case MLDSA_SIGN -> ProviderOperation.MLDSA_SIGN;
            case MLDSA_VERIFY -> ProviderOperation.MLDSA_VERIFY;
            case MLDSA_KEYPAIR_GENERATOR -> ProviderOperation.MLDSA_KEYPAIR_GENERATOR;
            case MLDSA_KEY_FACTORY -> ProviderOperation.MLDSA_KEY_FACTORY;
        };
    }

    /**
     * One benchmark sample: a payload size and one score per provider. The map is not copied, so
     * it is shared with whoever built it.
     */
    private record BenchResult(int payloadBytes, EnumMap<ProviderChoice, Double> scores) {
    }

    /**
     * Pair used only to sort post-quantum fallbacks by score.
     */
    private record PostQuantumScore(ProviderChoice choice, double score) {
    }

    /**
     * Routes payloads of size <= thresholdBytes to smallPayloadChoice and larger ones to
     * largePayloadChoice. Both choices must be non-null and the threshold non-negative, otherwise
     * construction throws IllegalArgumentException.
     */
    public record OperationProfile(
            ProviderChoice smallPayloadChoice,
            ProviderChoice largePayloadChoice,
            int thresholdBytes
    ) {
        public OperationProfile {
            if (smallPayloadChoice == null || largePayloadChoice == null) {
                throw new IllegalArgumentException("Operation profile choices must not be null");
            }
            if (thresholdBytes < 0) {
                throw new IllegalArgumentException("thresholdBytes must be >= 0");
            }
        }
    }

    /**
     * Validation requires positive iteration counts, a positive signature cap and targetPercent,
     * and 0 < minPayloadBytes < maxPayloadBytes. The last rule keeps samplePayloadSizes on its
     * geometric path.
     */
    public record CalibrationOptions(
            int warmupIterations,
            int benchmarkIterations,
            int keyPairIterations,
            int maxSignaturePayloadBytes,
            int targetPercent,
            int minPayloadBytes,
            int maxPayloadBytes
    ) {
        public CalibrationOptions {
            if (warmupIterations <= 0 || benchmarkIterations <= 0 || keyPairIterations <= 0) {
                throw new IllegalArgumentException("iteration counts must be > 0");
            }
            if (maxSignaturePayloadBytes <= 0 || targetPercent <= 0) {
                throw new IllegalArgumentException("maxSignaturePayloadBytes and targetPercent must be > 0");
            }
            if (minPayloadBytes <= 0 || maxPayloadBytes <= 0 || minPayloadBytes >= maxPayloadBytes) {
                throw new IllegalArgumentException("invalid min/max payload values");
            }
        }

        /**
         * Defaults: 500 warm-up, 1000 benchmark and 500 key pair iterations, a 1 MiB signature
         * cap, a target percent of 10, and payloads from 64 bytes to 1 MiB.
         */
        public static CalibrationOptions defaultOptions() {
            return new CalibrationOptions(
                    500,
                    1_000,
                    500,
                    1 << 20,
                    10,
                    DEFAULT_MIN_PAYLOAD_BYTES,
                    DEFAULT_MAX_PAYLOAD_BYTES
            );
        }
    }

    /**
     * Read-only view of one calibration sample. It holds its own copy of the scores, and unknown
     * providers read as 0.0.
     */
    public static final class BenchmarkPoint {
        private final int payloadBytes;
        private final EnumMap<ProviderChoice, Double> scores;

        public BenchmarkPoint(final int payloadBytes, final EnumMap<ProviderChoice, Double> scores) {
            this.payloadBytes = payloadBytes;
            this.scores = enumMapCopy(scores);
        }

        public int payloadBytes() {
            return payloadBytes;
        }

        public double score(final ProviderChoice choice) {
            return scores.getOrDefault(choice, 0.0d);
        }

        /**
         * The single best provider at this payload size, with ties going to the earlier enum
         * constant.
         */
        public ProviderChoice preferredChoice() {
            return HybridProvider.topChoice(this.scores);
        }
    }

    /**
     * Immutable calibration snapshot holding a threshold profile or fixed choice for each
     * operation, the averaged scores used for fallback ranking, and the raw benchmark points.
     */
    public static final class CalibrationData {
        private final boolean usingDefaultProfile;
        private final long calibratedAtEpochMillis;
        private final String bouncyCastleProviderName;
        private final OperationProfile aesEncryptProfile;
        private final OperationProfile aesDecryptProfile;
        private final ProviderChoice aesKeyGeneratorChoice;
        private final OperationProfile sha256Profile;
        private final OperationProfile sha512Profile;
        private final OperationProfile mlKemProfile;
        private final OperationProfile mlDsaSignProfile;
        private final OperationProfile mlDsaVerifyProfile;
        private final ProviderChoice mlKemKeyPairGeneratorChoice;
        private final ProviderChoice mlKemKeyFactoryChoice;
        private final ProviderChoice mlDsaKeyPairGeneratorChoice;
        private final ProviderChoice mlDsaKeyFactoryChoice;
        private final List<BenchmarkPoint> aesEncryptionBenchmarks;
        private final List<BenchmarkPoint> aesDecryptionBenchmarks;
        private final List<BenchmarkPoint> sha256Benchmarks;
        private final List<BenchmarkPoint> sha512Benchmarks;
        private final EnumMap<ProviderChoice, Double> aesEncryptScores;
        private final EnumMap<ProviderChoice, Double> aesDecryptScores;
        private final EnumMap<ProviderChoice, Double> aesKeyGeneratorScores;
        private final EnumMap<ProviderChoice, Double> sha256Scores;
        private final EnumMap<ProviderChoice, Double> sha512Scores;
        private final EnumMap<ProviderChoice, Double> mlKemScores;
        private final EnumMap<ProviderChoice, Double> mlKemKeyPairGeneratorScores;
        private final EnumMap<ProviderChoice, Double> mlKemKeyFactoryScores;
        private final EnumMap<ProviderChoice, Double> mlDsaSignScores;
        private final EnumMap<ProviderChoice, Double> mlDsaVerifyScores;
        private final EnumMap<ProviderChoice, Double> mlDsaKeyPairGeneratorScores;
        private final EnumMap<ProviderChoice, Double> mlDsaKeyFactoryScores;

        /**
         * Stores references as given; both builders pass fresh enumMapCopy maps and unmodifiable
         * lists, which keeps the snapshot from changing after publication.
         */
        private CalibrationData(final boolean usingDefaultProfile,
                                final long calibratedAtEpochMillis,
                                final String bouncyCastleProviderName,
                                final OperationProfile aesEncryptProfile,
                                final OperationProfile aesDecryptProfile,
                                final ProviderChoice aesKeyGeneratorChoice,
                                final OperationProfile sha256Profile,
                                final OperationProfile sha512Profile,
                                final OperationProfile mlKemProfile,
                                final OperationProfile mlDsaSignProfile,
                                final OperationProfile mlDsaVerifyProfile,
                                final ProviderChoice mlKemKeyPairGeneratorChoice,
                                final ProviderChoice mlKemKeyFactoryChoice,
                                final ProviderChoice mlDsaKeyPairGeneratorChoice,
                                final ProviderChoice mlDsaKeyFactoryChoice,
                                final List<BenchmarkPoint> aesEncryptionBenchmarks,
                                final List<BenchmarkPoint> aesDecryptionBenchmarks,
                                final List<BenchmarkPoint> sha256Benchmarks,
                                final List<BenchmarkPoint> sha512Benchmarks,
                                final EnumMap<ProviderChoice, Double> aesEncryptScores,
                                final EnumMap<ProviderChoice, Double> aesDecryptScores,
                                final EnumMap<ProviderChoice, Double> aesKeyGeneratorScores,
                                final EnumMap<ProviderChoice, Double> sha256Scores,
                                final EnumMap<ProviderChoice, Double> sha512Scores,
                                final EnumMap<ProviderChoice, Double> mlKemScores,
                                final EnumMap<ProviderChoice, Double> mlKemKeyPairGeneratorScores,
                                final EnumMap<ProviderChoice, Double> mlKemKeyFactoryScores,
                                final EnumMap<ProviderChoice, Double> mlDsaSignScores,
                                final EnumMap<ProviderChoice, Double> mlDsaVerifyScores,
                                final EnumMap<ProviderChoice, Double> mlDsaKeyPairGeneratorScores,
                                final EnumMap<ProviderChoice, Double> mlDsaKeyFactoryScores) {

            this.usingDefaultProfile = usingDefaultProfile;
            this.calibratedAtEpochMillis = calibratedAtEpochMillis;
            this.bouncyCastleProviderName = bouncyCastleProviderName;
            this.aesEncryptProfile = aesEncryptProfile;
            this.aesDecryptProfile = aesDecryptProfile;
            this.aesKeyGeneratorChoice = aesKeyGeneratorChoice;
            this.sha256Profile = sha256Profile;
            this.sha512Profile = sha512Profile;
            this.mlKemProfile = mlKemProfile;
            this.mlDsaSignProfile = mlDsaSignProfile;
            this.mlDsaVerifyProfile = mlDsaVerifyProfile;
            this.mlKemKeyPairGeneratorChoice = mlKemKeyPairGeneratorChoice;
            this.mlKemKeyFactoryChoice = mlKemKeyFactoryChoice;
            this.mlDsaKeyPairGeneratorChoice = mlDsaKeyPairGeneratorChoice;
            this.mlDsaKeyFactoryChoice = mlDsaKeyFactoryChoice;
            this.aesEncryptionBenchmarks = aesEncryptionBenchmarks;
            this.aesDecryptionBenchmarks = aesDecryptionBenchmarks;
            this.sha256Benchmarks = sha256Benchmarks;
            this.sha512Benchmarks = sha512Benchmarks;
            this.aesEncryptScores = aesEncryptScores;
            this.aesDecryptScores = aesDecryptScores;
            this.aesKeyGeneratorScores = aesKeyGeneratorScores;
            this.sha256Scores = sha256Scores;
            this.sha512Scores = sha512Scores;
            this.mlKemScores = mlKemScores;
            this.mlKemKeyPairGeneratorScores = mlKemKeyPairGeneratorScores;
            this.mlKemKeyFactoryScores = mlKemKeyFactoryScores;
            this.mlDsaSignScores = mlDsaSignScores;
            this.mlDsaVerifyScores = mlDsaVerifyScores;
            this.mlDsaKeyPairGeneratorScores = mlDsaKeyPairGeneratorScores;
            this.mlDsaKeyFactoryScores = mlDsaKeyFactoryScores;
        }

        public boolean usingDefaultProfile() {
            return usingDefaultProfile;
        }

        public long calibratedAtEpochMillis() {
            return calibratedAtEpochMillis;
        }

        public String bouncyCastleProviderName() {
            return bouncyCastleProviderName;
        }

        public OperationProfile aesEncryptProfile() {
            return aesEncryptProfile;
        }

        public OperationProfile aesDecryptProfile() {
            return aesDecryptProfile;
        }

        public ProviderChoice aesKeyGeneratorChoice() {
            return aesKeyGeneratorChoice;
        }

        public OperationProfile sha256Profile() {
            return sha256Profile;
        }

        public OperationProfile sha512Profile() {
            return sha512Profile;
        }

        public OperationProfile mlKemProfile() {
            return mlKemProfile;
        }

        public OperationProfile mlDsaSignProfile() {
            return mlDsaSignProfile;
        }

        public OperationProfile mlDsaVerifyProfile() {
            return mlDsaVerifyProfile;
        }

        public ProviderChoice mlKemKeyPairGeneratorChoice() {
            return mlKemKeyPairGeneratorChoice;
        }

        public ProviderChoice mlKemKeyFactoryChoice() {
            return mlKemKeyFactoryChoice;
        }

        public ProviderChoice mlDsaKeyPairGeneratorChoice() {
            return mlDsaKeyPairGeneratorChoice;
        }

        public ProviderChoice mlDsaKeyFactoryChoice() {
            return mlDsaKeyFactoryChoice;
        }

        /**
         * Returned directly; the lists come from benchPoints or List.of and cannot be modified.
         */
        public List<BenchmarkPoint> aesEncryptionBenchmarks() {
            return aesEncryptionBenchmarks;
        }

        public List<BenchmarkPoint> aesDecryptionBenchmarks() {
            return aesDecryptionBenchmarks;
        }

        public List<BenchmarkPoint> sha256Benchmarks() {
            return sha256Benchmarks;
        }

        public List<BenchmarkPoint> sha512Benchmarks() {
            return sha512Benchmarks;
        }

        /**
         * Score getters return copies, so callers cannot change the maps used for fallback
         * ranking.
         */
        public EnumMap<ProviderChoice, Double> aesEncryptScores() {
            return enumMapCopy(this.aesEncryptScores);
        }

        public EnumMap<ProviderChoice, Double> aesDecryptScores() {
            return enumMapCopy(this.aesDecryptScores);
        }

        public EnumMap<ProviderChoice, Double> aesKeyGeneratorScores() {
            return enumMapCopy(this.aesKeyGeneratorScores);
        }

        public EnumMap<ProviderChoice, Double> sha256Scores() {
            return enumMapCopy(this.sha256Scores);
        }

        public EnumMap<ProviderChoice, Double> sha512Scores() {
            return enumMapCopy(this.sha512Scores);
        }

        public EnumMap<ProviderChoice, Double> mlKemScores() {
            return enumMapCopy(this.mlKemScores);
        }

        public EnumMap<ProviderChoice, Double> mlKemKeyPairGeneratorScores() {
            return enumMapCopy(this.mlKemKeyPairGeneratorScores);
        }

        public EnumMap<ProviderChoice, Double> mlKemKeyFactoryScores() {
            return enumMapCopy(this.mlKemKeyFactoryScores);
        }

        public EnumMap<ProviderChoice, Double> mlDsaSignScores() {
            return enumMapCopy(this.mlDsaSignScores);
        }

        public EnumMap<ProviderChoice, Double> mlDsaVerifyScores() {
            return enumMapCopy(this.mlDsaVerifyScores);
        }

        public EnumMap<ProviderChoice, Double> mlDsaKeyPairGeneratorScores() {
            return enumMapCopy(this.mlDsaKeyPairGeneratorScores);
        }

        public EnumMap<ProviderChoice, Double> mlDsaKeyFactoryScores() {
            return enumMapCopy(this.mlDsaKeyFactoryScores);
        }

        /**
         * Threshold helpers report where Bouncy Castle takes part in a classical profile; see
         * bcThreshold for the encoding.
         */
        public int aesEncryptBcThresholdBytes() {
            return bcThreshold(this.aesEncryptProfile);
        }

        public int aesDecryptBcThresholdBytes() {
            return bcThreshold(this.aesDecryptProfile);
        }

        public int sha256BcThresholdBytes() {
            return bcThreshold(this.sha256Profile);
        }

        public int sha512BcThresholdBytes() {
            return bcThreshold(this.sha512Profile);
        }

        /**
         * Returns Integer.MAX_VALUE when Bouncy Castle serves every size, -1 when it serves none,
         * and otherwise the profile threshold whichever side it is on. For example,
         * (BOUNCY_CASTLE, OPENSSL, 1000) gives 1000, and (STANDARD, OPENSSL, 2435) gives -1.
         */
        private static int bcThreshold(final OperationProfile profile) {
            final boolean smallBc = profile.smallPayloadChoice() == ProviderChoice.BOUNCY_CASTLE;
            final boolean largeBc = profile.largePayloadChoice() == ProviderChoice.BOUNCY_CASTLE;
            if (smallBc && largeBc) {
                return Integer.MAX_VALUE;
            }
            if (!smallBc && !largeBc) {
                return -1;
            }
            return profile.thresholdBytes();
        }

        /**
         * AES key generation has no profile and throws here; chooseCachedProvider routes it around
         * this method.
         */
        private OperationProfile profileFor(final Operation operation) {
            return switch (operation) {
                case AES_ENCRYPT -> this.aesEncryptProfile;
                case AES_DECRYPT -> this.aesDecryptProfile;
                case AES_KEY_GENERATOR -> throw new IllegalArgumentException("No threshold profile for operation " + operation);
                case SHA256 -> this.sha256Profile;
                case SHA512 -> this.sha512Profile;
            };
        }

        /**
         * Returns the internal map rather than a copy; the callers only read it for ranking.
         */
        private EnumMap<ProviderChoice, Double> scoresFor(final Operation operation) {
            return switch (operation) {
                case AES_ENCRYPT -> this.aesEncryptScores;
                case AES_DECRYPT -> this.aesDecryptScores;
                case AES_KEY_GENERATOR -> this.aesKeyGeneratorScores;
                case SHA256 -> this.sha256Scores;
                case SHA512 -> this.sha512Scores;
            };
        }

        /**
         * ML-KEM KEM, ML-DSA sign and ML-DSA verify pick a side of their profile, with negative
         * sizes clamped to 0. The key pair generator and key factory operations return their
         * single calibrated choice.
         */
        private ProviderChoice preferredChoice(final PostQuantumOperation operation, final int payloadBytes) {
            return switch (operation) {
                case MLKEM_KEM -> {
                    yield Math.max(payloadBytes, 0) <= this.mlKemProfile.thresholdBytes()
                            ? this.mlKemProfile.smallPayloadChoice()
                            : this.mlKemProfile.largePayloadChoice();
                }
                case MLKEM_KEYPAIR_GENERATOR -> this.mlKemKeyPairGeneratorChoice;
                case MLKEM_KEY_FACTORY -> this.mlKemKeyFactoryChoice;
                case MLDSA_SIGN -> {
                    yield Math.max(payloadBytes, 0) <= this.mlDsaSignProfile.thresholdBytes()
                            ? this.mlDsaSignProfile.smallPayloadChoice()
                            : this.mlDsaSignProfile.largePayloadChoice();
                }
                case MLDSA_VERIFY -> {
                    yield Math.max(payloadBytes, 0) <= this.mlDsaVerifyProfile.thresholdBytes()
                            ? this.mlDsaVerifyProfile.smallPayloadChoice()
                            : this.mlDsaVerifyProfile.largePayloadChoice();
                }
                case MLDSA_KEYPAIR_GENERATOR -> this.mlDsaKeyPairGeneratorChoice;
                case MLDSA_KEY_FACTORY -> this.mlDsaKeyFactoryChoice;
            };
        }

        /**
         * Scores used to order post-quantum fallbacks after the preferred provider; the internal
         * map is returned, not a copy.
         */
        private EnumMap<ProviderChoice, Double> scoresFor(final PostQuantumOperation operation) {
            return switch (operation) {
                case MLKEM_KEM -> this.mlKemScores;
                case MLKEM_KEYPAIR_GENERATOR -> this.mlKemKeyPairGeneratorScores;
                case MLKEM_KEY_FACTORY -> this.mlKemKeyFactoryScores;
                case MLDSA_SIGN -> this.mlDsaSignScores;
                case MLDSA_VERIFY -> this.mlDsaVerifyScores;
                case MLDSA_KEYPAIR_GENERATOR -> this.mlDsaKeyPairGeneratorScores;
                case MLDSA_KEY_FACTORY -> this.mlDsaKeyFactoryScores;
            };
        }
    }
}
