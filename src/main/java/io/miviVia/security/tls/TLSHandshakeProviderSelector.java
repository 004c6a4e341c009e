/*
 * Chooses which TLS provider should build SSLContexts for post-quantum handshakes by ranking four
 * candidates on how many TLS 1.3 server-mode context and engine setups each completes per second.
 * Scores come from a calibration snapshot held in an AtomicReference: it starts as built-in
 * defaults, is replaced by stored data once a background thread finds secure storage ready, and
 * can be re-measured, reloaded or reset at runtime. select() copies the snapshot's scores, zeroes
 * candidates that fail a one-iteration probe right now, and picks the best JSSE candidate. If none
 * remains, it runs a live benchmark instead. Writers of the snapshot take CALIBRATION_LOCK;
 * readers only read the reference.
 */
package io.miviVia.security.tls;

import io.miviVia.MiviVia;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONObject;
import io.miviVia.security.bouncyCastle.BouncyCastleTLSCapabilities;
import io.miviVia.security.miviViaSSL.OpenSSLJsseBridgeHints;
import io.miviVia.security.miviViaSSL.OpenSSLNative;
import io.miviVia.security.miviViaSSL.OpenSSLProvider;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

/**
 * Selects TLS providers for post-quantum handshakes using lightweight setup benchmarks.
 *
 * <p>Provider context and engine setup is benchmarked; selection uses persisted calibration data.
 * If calibration does not contain a runtime-available selection, a live benchmark is used as fallback.</p>
 */
public final class TLSHandshakeProviderSelector {
    private static final Logger LOG = Logger.getLogger(TLSHandshakeProviderSelector.class.getSimpleName());
    private static final String TLS_CONTEXT_PROTOCOL = "TLS";
    private static final String TLS_V13 = "TLSv1.3";
    private static final String BC_PROVIDER_NAME = "BC";
    private static final String BC_JSSE_PROVIDER_NAME = "BCJSSE";
    private static final String OPENSSL_PROVIDER_NAME = "OpenSSL";
    /**
     * Iterations for the live fallback benchmark in select() and for the default calibration
     * options and profile.
     */
    private static final int DEFAULT_BENCHMARK_ITERATIONS = 32;
    /**
     * Used by CalibrationOptions whenever the caller gives no usable groups; it contains "mlkem",
     * so the post-quantum check in the options constructor passes.
     */
    private static final String[] DEFAULT_POST_QUANTUM_NAMED_GROUPS = {"x25519mlkem768"};
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Prefixed to the secure file name only to build the descriptive sourcePath; lookups use the
     * bare name from calibrationSecureFileName().
     */
    private static final String CALIBRATION_SOURCE_PREFIX = "secureFile://";
    private static final int CALIBRATION_FILE_VERSION = 1;
    /**
     * Pause before each of the six restore attempts, so the background thread gives up after about
     * 3.6 seconds of waiting.
     */
    private static final long DEFERRED_RESTORE_DELAY_MILLIS = 600L;

    /**
     * Serialises reload, reset and calibrate so that setting the snapshot and writing it to
     * storage do not interleave.
     */
    private static final ReentrantLock CALIBRATION_LOCK = new ReentrantLock();
    /**
     * Always holds a non-null snapshot: defaults are installed in the static block before anything
     * can read it.
     */
    private static final AtomicReference<HandshakeCalibrationData> CALIBRATION_DATA_REF;

    static {
        // The lock, constants and RANDOM are declared above this block, so they are already
        // initialised when the restore thread may call reloadCalibrationData().
        CALIBRATION_DATA_REF = new AtomicReference<>(defaultCalibrationData(calibrationSource()));
        scheduleDeferredCalibrationRestore();
    }

    /**
     * OPENSSL_NATIVE is scored by a native benchmark and has no JSSE provider name; the other
     * three can back an SSLContext.
     */
    public enum HandshakeProviderChoice {
        OPENSSL_NATIVE,
        OPENSSL_JSSE_BRIDGE,
        BC_JSSE,
        JDK_DEFAULT
    }

    /**
     * A null sslContextProviderName means SSLContext.getInstance should be called without a
     * provider; benchmarkScores are the scores the choice was made from (calibrated or live).
     */
    public record HandshakeSelection(
            HandshakeProviderChoice preferredNativeChoice,
            HandshakeProviderChoice selectedJsseChoice,
            String sslContextProviderName,
            EnumMap<HandshakeProviderChoice, Double> benchmarkScores,
            String reason
    ) {
    }

    /**
     * Calibration controls for explicit runtime recalibration.
     */
    public record CalibrationOptions(int benchmarkIterations, String[] postQuantumNamedGroups, boolean persistResult) {
        /**
         * Validates and normalises the options; an instance with no post-quantum group or a
         * non-positive iteration count can never be built.
         */
        public CalibrationOptions {
            if (benchmarkIterations <= 0) {
                throw new IllegalArgumentException("benchmarkIterations must be > 0");
            }
            // Replaces the array with a trimmed copy without blanks, falling back to the defaults
            // when the result is empty. For example, {" X25519MLKEM768 ", ""} becomes
            // {"X25519MLKEM768"}.
            postQuantumNamedGroups = sanitizeNamedGroups(postQuantumNamedGroups, DEFAULT_POST_QUANTUM_NAMED_GROUPS);
            if (!containsPostQuantumNamedGroup(postQuantumNamedGroups)) {
                throw new IllegalArgumentException("postQuantumNamedGroups must include an ML-KEM or Kyber named group");
            }
        }

        /**
         * Returns a clone so callers cannot change the groups a later calibration will use.
         */
        public String[] postQuantumNamedGroups() {
            return postQuantumNamedGroups.clone();
        }

        public static CalibrationOptions defaultOptions() {
            return new CalibrationOptions(
                    DEFAULT_BENCHMARK_ITERATIONS,
                    DEFAULT_POST_QUANTUM_NAMED_GROUPS,
                    true
            );
        }
    }

    /**
     * Immutable calibration snapshot for the supported post-quantum TLS mode.
     */
    public static final class HandshakeCalibrationData {
        private final boolean usingDefaultProfile;
        private final long calibratedAtEpochMillis;
        private final int benchmarkIterations;
        /**
         * Holds the chosen providers and the scores for the one supported mode; ModeCalibration
         * copies its score map, so this state cannot change after construction.
         */
        private final ModeCalibration postQuantumMode;
        private final String sourcePath;

        private HandshakeCalibrationData(
                boolean usingDefaultProfile,
                long calibratedAtEpochMillis,
                int benchmarkIterations,
                ModeCalibration postQuantumMode,
                String sourcePath
        ) {
            this.usingDefaultProfile = usingDefaultProfile;
            this.calibratedAtEpochMillis = calibratedAtEpochMillis;
            this.benchmarkIterations = benchmarkIterations;
            this.postQuantumMode = postQuantumMode;
            this.sourcePath = sourcePath;
        }

        public boolean usingDefaultProfile() {
            return usingDefaultProfile;
        }

        public long calibratedAtEpochMillis() {
            return calibratedAtEpochMillis;
        }

        public int benchmarkIterations() {
            return benchmarkIterations;
        }

        public String sourcePath() {
            return sourcePath;
        }

        public HandshakeProviderChoice postQuantumPreferredNativeChoice() {
            return postQuantumMode.preferredNativeChoice();
        }

        public HandshakeProviderChoice postQuantumSelectedJsseChoice() {
            return postQuantumMode.selectedJsseChoice();
        }

        /**
         * Returns a fresh copy each time, so changes by the caller do not reach the snapshot.
         */
        public EnumMap<HandshakeProviderChoice, Double> postQuantumScores() {
            return copyScores(postQuantumMode.benchmarkScores());
        }
    }

    /**
     * Pairs the two chosen providers with the scores that justified them.
     */
    private record ModeCalibration(
            HandshakeProviderChoice preferredNativeChoice,
            HandshakeProviderChoice selectedJsseChoice,
            EnumMap<HandshakeProviderChoice, Double> benchmarkScores
    ) {
        /**
         * Defensive copy so a map changed later by the creator (for example during parsing) cannot
         * alter the record.
         */
        private ModeCalibration {
            benchmarkScores = copyScores(benchmarkScores);
        }
    }

    /**
     * Registers providers first, because the probes below score any provider absent from
     * java.security.Security as 0. Rejects any group list without an ML-KEM or Kyber entry before
     * touching calibration data.
     */
    public static HandshakeSelection select(String[] configuredNamedGroups) throws GeneralSecurityException {
        ensureHandshakeProviders();
        if (!containsPostQuantumNamedGroup(configuredNamedGroups)) {
            throw new GeneralSecurityException(
                    "Post-quantum TLS named groups are required; configured groups=" + formatNamedGroups(configuredNamedGroups)
            );
        }

        // Reads one snapshot once, so a concurrent calibrate or reset cannot mix two profiles
        // within one selection.
        HandshakeCalibrationData calibrationData = CALIBRATION_DATA_REF.get();
        ModeCalibration mode = calibrationData.postQuantumMode;
        EnumMap<HandshakeProviderChoice, Double> scores = copyScores(mode.benchmarkScores());
        // Runs a one-iteration probe for every candidate on each call. Since the groups are
        // post-quantum here, JDK_DEFAULT is always zeroed, and available candidates keep their
        // stored scores.
        applyRuntimeAvailability(scores, configuredNamedGroups);

        // With the built-in scores, BC_JSSE (1847.2) beats OPENSSL_JSSE_BRIDGE (1163.8), so
        // BC_JSSE is chosen when both probes succeed.
        HandshakeProviderChoice selectedJsse = bestJsseCandidate(scores);
        // Keeps the profile's preferred choice while it still has a positive score, otherwise
        // takes the highest positive score of all four.
        HandshakeProviderChoice preferredNative = preferredNativeChoice(scores, mode.preferredNativeChoice());
        String reason = selectionReason(calibrationData, false);

        // Null means every JSSE candidate is either unavailable now or had a stored score of 0, so
        // fresh measurements replace the stored ones.
        if (selectedJsse == null) {
            EnumMap<HandshakeProviderChoice, Double> liveScores = benchmarkAllCandidates(configuredNamedGroups, DEFAULT_BENCHMARK_ITERATIONS);
            selectedJsse = bestJsseCandidate(liveScores);
            preferredNative = bestByScore(liveScores, true);
            if (selectedJsse == null) {
                throw new GeneralSecurityException("No JSSE TLS provider available for RESTShell HTTPS initialization");
            }
            reason = selectionReason(calibrationData, true);
            // If no candidate scored above zero for the native preference, the chosen JSSE
            // provider is reported in its place.
            return new HandshakeSelection(
                    preferredNative != null ? preferredNative : selectedJsse,
                    selectedJsse,
                    sslContextProviderNameFor(selectedJsse),
                    liveScores,
                    reason
            );
        }

        return new HandshakeSelection(
                preferredNative != null ? preferredNative : selectedJsse,
                selectedJsse,
                sslContextProviderNameFor(selectedJsse),
                scores,
                reason
        );
    }

    /**
     * Returns the current in-memory calibration snapshot.
     */
    public static HandshakeCalibrationData getCalibrationData() {
        return CALIBRATION_DATA_REF.get();
    }

    /**
     * Reloads calibration data from secure storage.
     */
    public static HandshakeCalibrationData reloadCalibrationData() {
        // Taking the lock keeps a reload from overwriting a calibration that is being stored; load
        // failures come back as defaults rather than exceptions.
        CALIBRATION_LOCK.lock();
        try {
            HandshakeCalibrationData data = loadCalibrationData();
            CALIBRATION_DATA_REF.set(data);
            return data;
        } finally {
            CALIBRATION_LOCK.unlock();
        }
    }

    /**
     * Resets persisted calibration to default values.
     */
    public static HandshakeCalibrationData resetCalibration() {
        CALIBRATION_LOCK.lock();
        try {
            // The defaults are both installed in memory and written to storage, so a later reload
            // also yields usingDefaultProfile true and a timestamp of 0; writing is skipped if
            // storage is not ready.
            HandshakeCalibrationData defaults = defaultCalibrationData(calibrationSource());
            CALIBRATION_DATA_REF.set(defaults);
            persistCalibrationData(defaults);
            return defaults;
        } finally {
            CALIBRATION_LOCK.unlock();
        }
    }

    /**
     * Performs a fresh benchmark with default PQ-only settings and stores the result.
     */
    public static HandshakeCalibrationData calibrate() throws GeneralSecurityException {
        return calibrate(CalibrationOptions.defaultOptions());
    }

    /**
     * Performs a fresh benchmark using the supplied options and stores the result.
     */
    public static HandshakeCalibrationData calibrate(CalibrationOptions options) throws GeneralSecurityException {
        Objects.requireNonNull(options, "options");
        // Runs before the lock is taken because it synchronises on the class itself, a separate
        // monitor from CALIBRATION_LOCK.
        ensureHandshakeProviders();
        // The benchmark runs while the lock is held, so reloads and resets wait for it; if it
        // throws, the current snapshot is left unchanged.
        CALIBRATION_LOCK.lock();
        try {
            ModeCalibration postQuantum = runModeCalibration(
                    options.postQuantumNamedGroups(),
                    options.benchmarkIterations());

            HandshakeCalibrationData calibrated = new HandshakeCalibrationData(
                    false,
                    System.currentTimeMillis(),
                    options.benchmarkIterations(),
                    postQuantum,
                    calibrationSource()
            );

            // Installed before persisting, so select() uses the new scores even when the storage
            // write is skipped or fails.
            CALIBRATION_DATA_REF.set(calibrated);
            if (options.persistResult()) {
                persistCalibrationData(calibrated);
            }
            return calibrated;
        } finally {
            CALIBRATION_LOCK.unlock();
        }
    }

    /**
     * Measures all candidates and refuses to return a profile without a usable JSSE provider, so a
     * stored profile from here always names one.
     */
    private static ModeCalibration runModeCalibration(String[] configuredNamedGroups, int benchmarkIterations)
            throws GeneralSecurityException {

        EnumMap<HandshakeProviderChoice, Double> scores = benchmarkAllCandidates(configuredNamedGroups, benchmarkIterations);
        HandshakeProviderChoice selectedJsse = bestJsseCandidate(scores);
        if (selectedJsse == null) {
            throw new GeneralSecurityException(
                    "No JSSE TLS provider available during handshake calibration for named groups "
                            + formatNamedGroups(configuredNamedGroups)
            );
        }

        // Searches all four choices, so OPENSSL_NATIVE wins when its native setup rate is highest,
        // but a JSSE choice can also be preferred.
        HandshakeProviderChoice preferredNative = bestByScore(scores, true);
        return new ModeCalibration(preferredNative != null ? preferredNative : selectedJsse, selectedJsse, scores);
    }

    /**
     * Fills all four entries so scores written to storage and later parsed always cover every
     * choice.
     */
    private static EnumMap<HandshakeProviderChoice, Double> benchmarkAllCandidates(
            String[] configuredNamedGroups,
            int benchmarkIterations
    ) {
        EnumMap<HandshakeProviderChoice, Double> scores = new EnumMap<>(HandshakeProviderChoice.class);

        // The native benchmark takes only the iteration count; the configured named groups do not
        // affect this score.
        scores.put(
                HandshakeProviderChoice.OPENSSL_NATIVE,
                OpenSSLNative.benchmarkTlsContextSetupOps(benchmarkIterations)
        );

        scores.put(
                HandshakeProviderChoice.OPENSSL_JSSE_BRIDGE,
                benchmarkJsseProvider(OPENSSL_PROVIDER_NAME, configuredNamedGroups, benchmarkIterations)
        );

        scores.put(
                HandshakeProviderChoice.BC_JSSE,
                benchmarkJsseProvider(BC_JSSE_PROVIDER_NAME, configuredNamedGroups, benchmarkIterations)
        );

        // With a post-quantum group list this is always 0, because benchmarkJsseProvider rejects
        // the unnamed provider before measuring.
        scores.put(
                HandshakeProviderChoice.JDK_DEFAULT,
                benchmarkJsseProvider(null, configuredNamedGroups, benchmarkIterations)
        );

        return scores;
    }

    /**
     * Only lowers scores to 0; it never raises or re-measures an available candidate.
     */
    private static void applyRuntimeAvailability(EnumMap<HandshakeProviderChoice, Double> scores, String[] configuredNamedGroups) {
        for (HandshakeProviderChoice choice : HandshakeProviderChoice.values()) {
            if (!isCandidateAvailable(choice, configuredNamedGroups)) {
                scores.put(choice, 0.0D);
            }
        }
    }

    /**
     * A candidate counts as available when a single setup succeeds, that is, when its
     * one-iteration rate is above zero.
     */
    private static boolean isCandidateAvailable(HandshakeProviderChoice choice, String[] configuredNamedGroups) {
        return switch (choice) {
            case OPENSSL_NATIVE -> OpenSSLNative.benchmarkTlsContextSetupOps(1) > 0.0D;
            case OPENSSL_JSSE_BRIDGE -> benchmarkJsseProvider(OPENSSL_PROVIDER_NAME, configuredNamedGroups, 1) > 0.0D;
            case BC_JSSE -> benchmarkJsseProvider(BC_JSSE_PROVIDER_NAME, configuredNamedGroups, 1) > 0.0D;
            case JDK_DEFAULT -> benchmarkJsseProvider(null, configuredNamedGroups, 1) > 0.0D;
        };
    }

    /**
     * Example: with profilePreferred OPENSSL_NATIVE and a probe that zeroed it, the highest
     * remaining positive score, such as BC_JSSE, is returned; null if all scores are 0.
     */
    private static HandshakeProviderChoice preferredNativeChoice(
            EnumMap<HandshakeProviderChoice, Double> scores,
            HandshakeProviderChoice profilePreferred
    ) {
        if (profilePreferred != null && scores.getOrDefault(profilePreferred, 0.0D) > 0.0D) {
            return profilePreferred;
        }
        return bestByScore(scores, true);
    }

    /**
     * The live-fallback message takes precedence over the default-versus-persisted distinction.
     */
    private static String selectionReason(HandshakeCalibrationData data, boolean fallbackToLiveBenchmark) {
        if (fallbackToLiveBenchmark) {
            return "Persisted TLS handshake calibration had no runtime-available post-quantum JSSE provider; selected live benchmark fallback";
        }
        if (data.usingDefaultProfile()) {
            return "Using default TLS handshake calibration profile for post-quantum mode (run calibration to persist runtime measurements)";
        }
        return "Using persisted TLS handshake calibration profile for post-quantum mode";
    }

    /**
     * Only the JSSE choices that name a registered provider map to a name; JDK_DEFAULT and
     * OPENSSL_NATIVE map to null.
     */
    private static String sslContextProviderNameFor(HandshakeProviderChoice selectedJsse) {
        return switch (selectedJsse) {
            case OPENSSL_JSSE_BRIDGE -> OPENSSL_PROVIDER_NAME;
            case BC_JSSE -> BC_JSSE_PROVIDER_NAME;
            case JDK_DEFAULT -> null;
            default -> null;
        };
    }

    /**
     * Starts at 0 with a strict comparison, so zero-score candidates never win and ties go to the
     * earlier one in the order bridge, BC_JSSE, JDK default.
     */
    private static HandshakeProviderChoice bestJsseCandidate(EnumMap<HandshakeProviderChoice, Double> scores) {
        HandshakeProviderChoice best = null;
        double bestScore = 0.0D;
        for (HandshakeProviderChoice candidate : new HandshakeProviderChoice[]{
                HandshakeProviderChoice.OPENSSL_JSSE_BRIDGE,
                HandshakeProviderChoice.BC_JSSE,
                HandshakeProviderChoice.JDK_DEFAULT
        }) {
            double score = scores.getOrDefault(candidate, 0.0D);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Ties go to the choice declared first in the enum, since a later equal score does not replace
     * the current best.
     */
    private static HandshakeProviderChoice bestByScore(EnumMap<HandshakeProviderChoice, Double> scores, boolean requirePositiveScore) {
        HandshakeProviderChoice best = null;
        // With false, the first candidate always beats negative infinity, so the method returns
        // OPENSSL_NATIVE when every score is 0.
        double bestScore = requirePositiveScore ? 0.0D : Double.NEGATIVE_INFINITY;
        for (HandshakeProviderChoice candidate : HandshakeProviderChoice.values()) {
            double score = scores.getOrDefault(candidate, 0.0D);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Returns successful setups per second for the given provider, or 0 when setup is impossible,
     * disallowed or never succeeds; a null provider name means the platform's default TLS context.
     */
    private static double benchmarkJsseProvider(String providerName, String[] configuredNamedGroups, int iterations) {
        if (iterations <= 0) {
            return 0.0D;
        }

        // Post-quantum groups are only scored on explicitly named providers that advertise them,
        // so the unnamed default provider always scores 0 here.
        if (containsPostQuantumNamedGroup(configuredNamedGroups) && providerName == null) {
            return 0.0D;
        }

        // Lets an unregistered provider score 0 instead of each iteration failing on
        // SSLContext.getInstance.
        if (providerName != null && Security.getProvider(providerName) == null) {
            return 0.0D;
        }

        // A named provider only counts if its "MiviVia.TLS.NamedGroups" property lists every
        // configured group; one unlisted group zeroes the score without building any context.
        if (containsPostQuantumNamedGroup(configuredNamedGroups) && providerName != null
                && !providerAdvertisesNamedGroupsSupport(providerName, configuredNamedGroups)) {
            return 0.0D;
        }

        int successCount = 0;
        long start = System.nanoTime();
        // The OpenSSL bridge receives the groups through a hint set before the loop; the finally
        // block clears it even if an iteration throws an Error.
        boolean openSslBridge = OPENSSL_PROVIDER_NAME.equals(providerName);
        if (openSslBridge) {
            OpenSSLJsseBridgeHints.setNamedGroupsHint(configuredNamedGroups);
        }

        try {
            for (int i = 0; i < iterations; i++) {
                // Any failure in an iteration, including a provider rejecting the named groups,
                // only leaves that iteration uncounted; the timer keeps running across failures.
                try {
                    SSLContext context = providerName == null
                            ? SSLContext.getInstance(TLS_CONTEXT_PROTOCOL)
                            : SSLContext.getInstance(TLS_CONTEXT_PROTOCOL, providerName);
                    // Null key and trust managers make the provider use its defaults; no
                    // certificate is needed just to build an engine.
                    context.init(null, null, RANDOM);

                    SSLEngine engine = context.createSSLEngine();
                    // Server mode matches the HTTPS server use the selection is made for.
                    engine.setUseClientMode(false);

                    SSLParameters parameters = engine.getSSLParameters();
                    parameters.setProtocols(new String[]{TLS_V13});
                    // A null or empty group list leaves the engine's default named groups in
                    // place.
                    if (configuredNamedGroups != null && configuredNamedGroups.length > 0) {
                        parameters.setNamedGroups(configuredNamedGroups);
                    }
                    engine.setSSLParameters(parameters);

                    successCount++;
                } catch (Throwable ignored) {
                }
            }
        } finally {
            if (openSslBridge) {
                OpenSSLJsseBridgeHints.clearNamedGroupsHint();
            }
        }

        if (successCount <= 0) {
            return 0.0D;
        }

        // Time covers all iterations, failed ones included, so failures lower the rate as well as
        // the success count.
        long elapsed = System.nanoTime() - start;
        if (elapsed <= 0L) {
            return 0.0D;
        }
        // Example: 32 successes in 16,000,000 ns give 32 × 1e9 / 1.6e7 = 2000 setups per second.
        return (successCount * 1_000_000_000D) / elapsed;
    }

    /**
     * Case-insensitive substring test, so "X25519MLKEM768" matches through "mlkem"; null arrays
     * and null entries never match.
     */
    private static boolean containsPostQuantumNamedGroup(String[] configuredNamedGroups) {
        if (configuredNamedGroups == null) {
            return false;
        }
        for (String group : configuredNamedGroups) {
            if (group == null) {
                continue;
            }
            String normalized = group.toLowerCase(Locale.ROOT);
            if (normalized.contains("mlkem") || normalized.contains("kyber")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronised so concurrent callers cannot both see a provider missing and register it twice.
     */
    private static synchronized void ensureHandshakeProviders() {
        if (Security.getProvider(BC_PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }

        if (Security.getProvider(BC_JSSE_PROVIDER_NAME) == null) {
            // Built on the "BC" provider registered just above, so the order of these two
            // registrations matters.
            Security.addProvider(new BouncyCastleJsseProvider(BC_PROVIDER_NAME));
        }
        // Runs on every call, even when BCJSSE was already registered, so its named-group property
        // is in place before the benchmark reads it.
        BouncyCastleTLSCapabilities.advertiseOn(Security.getProvider(BC_JSSE_PROVIDER_NAME));

        if (Security.getProvider(OPENSSL_PROVIDER_NAME) == null) {
            Security.addProvider(OpenSSLProvider.getInstance());
        }
    }

    /**
     * True only when every non-blank configured group appears, ignoring case and surrounding
     * spaces, in the provider's comma-separated group list. For example, "X25519MLKEM768,
     * secp256r1" supports {"x25519mlkem768"}.
     */
    private static boolean providerAdvertisesNamedGroupsSupport(String providerName, String[] configuredNamedGroups) {
        Provider provider = Security.getProvider(providerName);
        if (provider == null) {
            return false;
        }

        // Anything other than a non-blank String, including a missing property, counts as no
        // support.
        Object namedGroupMetadata = provider.get("MiviVia.TLS.NamedGroups");
        if (!(namedGroupMetadata instanceof String)) {
            return false;
        }

        String groupsCsv = (String) namedGroupMetadata;
        if (groupsCsv.isBlank()) {
            return false;
        }

        String[] supportedGroups = groupsCsv.split(",");
        for (String configuredGroup : configuredNamedGroups) {
            if (configuredGroup == null || configuredGroup.isBlank()) {
                continue;
            }
            boolean supported = false;
            for (String supportedGroup : supportedGroups) {
                if (configuredGroup.equalsIgnoreCase(supportedGroup.trim())) {
                    supported = true;
                    break;
                }
            }
            if (!supported) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every failure path, whether storage not ready, file missing or empty, wrong version or any
     * exception, yields the built-in defaults tagged with the source.
     */
    private static HandshakeCalibrationData loadCalibrationData() {
        String source = calibrationSource();
        String secureFileName = calibrationSecureFileName();

        if (!isSecureStorageReady()) {
            return defaultCalibrationData(source);
        }

        try {
            SecureFile secureFile = SecureFileSystem.getSecureFile(secureFileName);
            if (secureFile == null || secureFile.isEmpty()) {
                return defaultCalibrationData(source);
            }

            JSONObject root = secureFile.getJSONObject();
            // A missing version reads as 0 and so is rejected like any version other than 1.
            int formatVersion = root.optInt("formatVersion", 0);
            if (formatVersion != CALIBRATION_FILE_VERSION) {
                LOG.log(Level.WARNING, "Ignoring TLS handshake calibration at {0}; unsupported format version {1}",
                        new Object[]{source, formatVersion});
                return defaultCalibrationData(source);
            }

            HandshakeCalibrationData defaults = defaultCalibrationData(source);
            // A missing postQuantumMode object keeps the default mode whole; a partial one is
            // merged over it.
            ModeCalibration postQuantum = parseModeCalibration(root.optJSONObject("postQuantumMode"), defaults.postQuantumMode);

            // A missing flag reads as false, so stored data is treated as a measured profile
            // unless it says otherwise.
            boolean usingDefault = root.optBoolean("usingDefaultProfile", false);
            long calibratedAt = root.optLong("calibratedAtEpochMillis", defaults.calibratedAtEpochMillis());
            int benchmarkIterations = root.optInt("benchmarkIterations", defaults.benchmarkIterations());

            // Iterations below 1 in storage are raised to 1.
            return new HandshakeCalibrationData(
                    usingDefault,
                    calibratedAt,
                    Math.max(1, benchmarkIterations),
                    postQuantum,
                    source
            );
        } catch (Throwable failure) {
            LOG.log(Level.WARNING, "Failed to load TLS handshake calibration profile; using defaults", failure);
            return defaultCalibrationData(source);
        }
    }

    /**
     * Failures are only logged; the in-memory snapshot stays as set and the caller gets no error.
     */
    private static void persistCalibrationData(HandshakeCalibrationData data) {
        if (!isSecureStorageReady()) {
            LOG.log(Level.FINER, "Skipping TLS handshake calibration persistence because secure storage is not initialized yet");
            return;
        }

        try {
            // The keys written here are the ones loadCalibrationData reads back, including the
            // version it requires.
            SecureFile secureFile = SecureFileSystem.createSecureFile(calibrationSecureFileName());
            JSONObject root = new JSONObject();
            root.put("formatVersion", CALIBRATION_FILE_VERSION);
            root.put("usingDefaultProfile", data.usingDefaultProfile());
            root.put("calibratedAtEpochMillis", data.calibratedAtEpochMillis());
            root.put("benchmarkIterations", data.benchmarkIterations());
            root.put("postQuantumMode", toJson(data.postQuantumMode));
            secureFile.putJSON(root);
            secureFile.save();
        } catch (Throwable failure) {
            LOG.log(Level.WARNING, "Failed to persist TLS handshake calibration profile", failure);
        }
    }

    /**
     * Null choices are written as JSON null, and every choice gets a score entry, using 0 where
     * the map has none.
     */
    private static JSONObject toJson(ModeCalibration mode) {
        JSONObject modeJson = new JSONObject();
        modeJson.put("preferredNativeChoice", mode.preferredNativeChoice() == null ? JSONObject.NULL : mode.preferredNativeChoice().name());
        modeJson.put("selectedJsseChoice", mode.selectedJsseChoice() == null ? JSONObject.NULL : mode.selectedJsseChoice().name());

        JSONObject scoresJson = new JSONObject();
        for (HandshakeProviderChoice choice : HandshakeProviderChoice.values()) {
            scoresJson.put(choice.name(), mode.benchmarkScores().getOrDefault(choice, 0.0D));
        }
        modeJson.put("benchmarkScores", scoresJson);
        return modeJson;
    }

    /**
     * Each field read from the JSON overrides the fallback only when it is present and valid, and
     * every score passes through sanitizeScore.
     */
    private static ModeCalibration parseModeCalibration(JSONObject modeJson, ModeCalibration fallback) {
        if (modeJson == null) {
            return fallback;
        }

        HandshakeProviderChoice preferredNative = parseChoice(modeJson.optString("preferredNativeChoice", null), fallback.preferredNativeChoice());
        HandshakeProviderChoice selectedJsse = parseChoice(modeJson.optString("selectedJsseChoice", null), fallback.selectedJsseChoice());

        // Starts from a copy of the fallback scores so that choices missing from the JSON keep
        // their fallback values.
        EnumMap<HandshakeProviderChoice, Double> scores = copyScores(fallback.benchmarkScores());
        JSONObject scoresJson = modeJson.optJSONObject("benchmarkScores");
        if (scoresJson != null) {
            for (HandshakeProviderChoice choice : HandshakeProviderChoice.values()) {
                double score = scoresJson.optDouble(choice.name(), scores.getOrDefault(choice, 0.0D));
                scores.put(choice, sanitizeScore(score));
            }
        }

        // Only reached with a null fallback choice, since parseChoice otherwise returns the
        // fallback; missing choices are then derived from the merged scores with the same rules as
        // calibration.
        HandshakeProviderChoice resolvedSelected = selectedJsse != null ? selectedJsse : bestJsseCandidate(scores);
        HandshakeProviderChoice resolvedPreferredNative = preferredNative != null ? preferredNative : bestByScore(scores, true);

        return new ModeCalibration(
                resolvedPreferredNative != null ? resolvedPreferredNative : resolvedSelected,
                resolvedSelected,
                scores
        );
    }

    /**
     * Names must match the enum constant exactly, in upper case; a blank value, the text null in
     * any case, or an unknown name all return the fallback.
     */
    private static HandshakeProviderChoice parseChoice(String value, HandshakeProviderChoice fallback) {
        if (value == null || value.isBlank() || "null".equalsIgnoreCase(value)) {
            return fallback;
        }
        try {
            return HandshakeProviderChoice.valueOf(value);
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /**
     * Built-in profile used until measurements exist; its choices agree with what bestByScore and
     * bestJsseCandidate pick from these same scores.
     */
    private static HandshakeCalibrationData defaultCalibrationData(String sourcePath) {
        EnumMap<HandshakeProviderChoice, Double> postQuantumScores = new EnumMap<>(HandshakeProviderChoice.class);
        postQuantumScores.put(HandshakeProviderChoice.OPENSSL_NATIVE, 8212.234946909184D);
        postQuantumScores.put(HandshakeProviderChoice.OPENSSL_JSSE_BRIDGE, 1163.7968406407167D);
        postQuantumScores.put(HandshakeProviderChoice.BC_JSSE, 1847.228435772733D);
        postQuantumScores.put(HandshakeProviderChoice.JDK_DEFAULT, 0.0D);
        ModeCalibration postQuantum = new ModeCalibration(
                HandshakeProviderChoice.OPENSSL_NATIVE,
                HandshakeProviderChoice.BC_JSSE,
            postQuantumScores
        );

        // Marked as default with timestamp 0, so selectionReason advises running calibration.
        return new HandshakeCalibrationData(
                true,
                0L,
                DEFAULT_BENCHMARK_ITERATIONS,
            postQuantum,
                sourcePath
        );
    }

    private static String calibrationSecureFileName() {
        return "tlsHandshakeCalibration";
    }

    private static String calibrationSource() {
        return CALIBRATION_SOURCE_PREFIX + calibrationSecureFileName();
    }

    /**
     * A daemon thread, so it cannot keep the JVM alive. It stops after the first attempt that
     * finds storage ready, whatever that attempt loads, or after six attempts.
     */
    private static void scheduleDeferredCalibrationRestore() {
        Thread.ofPlatform()
                .name("TLSHandshakeCalibrationRestore")
                .daemon(true)
                .start(() -> {
                    for (int attempt = 0; attempt < 6; attempt++) {
                        try {
                            TimeUnit.MILLISECONDS.sleep(DEFERRED_RESTORE_DELAY_MILLIS);
                        } catch (InterruptedException ignored) {
                        }

                        // Storage not ready yet: leave the defaults in place and wait for the next
                        // attempt.
                        if (!isSecureStorageReady()) {
                            continue;
                        }

                        try {
                            // Goes through the locked reload so it cannot overwrite a calibration
                            // stored at the same moment.
                            HandshakeCalibrationData restored = reloadCalibrationData();
                            if (!restored.usingDefaultProfile()) {
                                LOG.log(Level.INFO, "Loaded TLS handshake calibration profile from secure storage: {0}", restored.sourcePath());
                            }
                            return;
                        } catch (Throwable failure) {
                            LOG.log(Level.FINER, "Deferred TLS handshake calibration restore did not complete yet; retaining defaults", failure);
                        }
                    }
                });
    }

    /**
     * Storage counts as ready only with a user home and a logged-in session; any exception while
     * checking means not ready.
     */
    private static boolean isSecureStorageReady() {
        try {
            return MiviVia.getUserHome() != null && MiviVia.getInstance().isLoggedIn();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Null or empty input uses the fallback. When every entry is null or blank, a clone of the
     * fallback is returned so callers never share the constant array.
     */
    private static String[] sanitizeNamedGroups(String[] groups, String[] fallback) {
        String[] source = groups == null || groups.length == 0 ? fallback : groups;
        List<String> sanitized = new ArrayList<>(source.length);
        for (String group : source) {
            if (group != null && !group.isBlank()) {
                sanitized.add(group.trim());
            }
        }
        if (sanitized.isEmpty()) {
            return fallback.clone();
        }
        return sanitized.toArray(String[]::new);
    }

    /**
     * Gives "[]" for both null and empty arrays in error messages.
     */
    private static String formatNamedGroups(String[] configuredNamedGroups) {
        if (configuredNamedGroups == null || configuredNamedGroups.length == 0) {
            return "[]";
        }
        return Arrays.toString(configuredNamedGroups);
    }

    /**
     * NaN, infinities and negative values from stored data become 0, which the selection code
     * treats as unavailable.
     */
    private static double sanitizeScore(double score) {
        if (!Double.isFinite(score) || score < 0.0D) {
            return 0.0D;
        }
        return score;
    }

    /**
     * Copies into a fresh EnumMap, so an empty source gives an empty map rather than an error.
     */
    private static EnumMap<HandshakeProviderChoice, Double> copyScores(EnumMap<HandshakeProviderChoice, Double> source) {
        EnumMap<HandshakeProviderChoice, Double> copy = new EnumMap<>(HandshakeProviderChoice.class);
        copy.putAll(source);
        return copy;
    }
}
