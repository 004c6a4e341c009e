/*
 * Builds and holds the TLS context that an HTTPS server uses, from a freshly generated RSA key and
 * a self-signed certificate kept only in memory. The constructor copies and validates the
 * settings, then runs reloadSslContext once. That method registers the BouncyCastle providers and
 * runs an ML-KEM round-trip self-check through HybridProvider. It then issues the certificate,
 * wraps it in a PKCS12 key store and asks TLSHandshakeProviderSelector which JSSE provider should
 * create the SSLContext. Results go into AtomicReferences that createConfigurator's callback reads
 * again for each connection, so the context is published last, after the protocol and named-group
 * arrays.
 */
package io.miviVia.security.tls;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;

import io.miviVia.security.bouncyCastle.BouncyCastleTLSCapabilities;
import io.miviVia.security.hybrid.HybridProvider;
import io.miviVia.security.miviViaSSL.OpenSSLJsseBridgeHints;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KEM;
import javax.crypto.SecretKey;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Builds the TLS 1.3 context for RESTShell's HTTPS server from an in-memory
 * self-signed certificate and the configured post-quantum named groups.
 */
public final class RESTServerTLSManager {

    private static final Logger LOG = Logger.getLogger(RESTServerTLSManager.class.getSimpleName());
    private static final String TLS_CONTEXT_PROTOCOL = "TLS";
    private static final String TLS_V13 = "TLSv1.3";
    private static final String BC_PROVIDER_NAME = "BC";
    private static final String BC_JSSE_PROVIDER_NAME = "BCJSSE";
    private static final String BC_TLS_SERVER_LOGGER_NAME = "org.bouncycastle.jsse.provider.ProvTlsServer";

    /**
     * The same password must be used for the empty key store load, the key entry and
     * KeyManagerFactory.init; if they differ, init cannot recover the private key.
     */
    private static final char[] IN_MEMORY_KEY_PASSWORD = "restshell".toCharArray();
    /**
     * Tried first by the key pair generator, encapsulator and decapsulator; each helper falls back
     * to a parameterless call when the provider rejects this spec.
     */
    private static final NamedParameterSpec ML_KEM_1024 = new NamedParameterSpec("ML-KEM-1024");

    /**
     * One shared generator feeds RSA key generation, certificate serials, ML-KEM operations and
     * SSLContext.init.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Settings settings;
    private final HybridProvider hybridProvider;
    /**
     * Passed to every HybridProvider lookup so the provider choice depends on the expected payload
     * size.
     */
    private final int expectedPayloadBytes;
    /**
     * Stays null only until the constructor's reloadSslContext succeeds; a failed reload throws
     * out of the constructor, so no instance exists without a context.
     */
    private final AtomicReference<SSLContext> sslContextRef = new AtomicReference<>();
    /**
     * Starts as TLSv1.3 and is then replaced by the provider's own spelling of that protocol from
     * resolveTls13Protocol.
     */
    private final AtomicReference<String[]> enabledProtocolsRef = new AtomicReference<>(new String[] { TLS_V13 });
    /**
     * An empty array means configure leaves the provider's default named groups in place.
     */
    private final AtomicReference<String[]> postQuantumNamedGroupsRef = new AtomicReference<>(new String[0]);
    private final AtomicReference<HybridProvider.ProviderChoice> selectedPostQuantumProviderRef = new AtomicReference<>();
    private final AtomicReference<TLSHandshakeProviderSelector.HandshakeSelection> handshakeSelectionRef = new AtomicReference<>();

    public static RESTServerTLSManager createWithDefaultHybridProvider(final Settings settings,
            final int expectedPayloadBytes) throws GeneralSecurityException {
        final HybridProvider hybridProvider = HybridProvider.getInstance();
        return new RESTServerTLSManager(settings, hybridProvider, expectedPayloadBytes);
    }

    public RESTServerTLSManager(final Settings settings, final HybridProvider hybridProvider,
            final int expectedPayloadBytes) throws GeneralSecurityException {
        // copy() reruns the canonical constructor, so the stored settings own a cloned group array
        // and have been validated again.
        this.settings = settings.copy();
        this.hybridProvider = hybridProvider;
        // Negative sizes are clamped, so -5 becomes 0.
        this.expectedPayloadBytes = Math.max(0, expectedPayloadBytes);

        // Changes the level of a JVM-wide logger, so it affects every BouncyCastle TLS server in
        // the process, not just this one.
        suppressExpectedBrowserCertificateAlerts();

        reloadSslContext();
    }

    /**
     * Raises the BouncyCastle TLS server logger to WARNING so expected
     * browser-facing handshake aborts, such as self-signed certificate alerts,
     * are not logged at lower levels.
     */
    public static void suppressExpectedBrowserCertificateAlerts() {
        Logger.getLogger(BC_TLS_SERVER_LOGGER_NAME).setLevel(Level.WARNING);
    }

    /**
     * Produces HTTPS configuration for `HttpsServer`, constrained to the
     * resolved TLS 1.3 protocol and the configured named groups.
     */
    public HttpsConfigurator createConfigurator() {
        // The context given to the superclass is the one current at creation; configure reads
        // sslContextRef again on each call and uses that context's default parameters.
        return new HttpsConfigurator(sslContextRef.get()) {
            @Override
            public void configure(final HttpsParameters params) {
                final SSLContext sslContext = sslContextRef.get();
                // getDefaultSSLParameters returns a new copy, so editing it here does not change
                // the context's defaults.
                final SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
                final String[] enabledProtocols = enabledProtocolsRef.get();
                // Empty arrays are skipped, so a provider default is never replaced with an empty
                // list.
                if (enabledProtocols.length > 0) {
                    sslParameters.setProtocols(enabledProtocols);
                }
                final String[] namedGroups = postQuantumNamedGroupsRef.get();
                if (namedGroups.length > 0) {
                    sslParameters.setNamedGroups(namedGroups);
                }
                sslParameters.setNeedClientAuth(false);
                // Makes the server's cipher suite order win over the client's preference.
                sslParameters.setUseCipherSuitesOrder(true);
                params.setSSLParameters(sslParameters);
            }
        };
    }

    /**
     * Returns the post-quantum provider selected from the hybrid security stack.
     */
    public HybridProvider.ProviderChoice selectedPostQuantumProvider() {
        return selectedPostQuantumProviderRef.get();
    }

    /**
     * Returns the provider split chosen by RESTShell's handshake selector.
     */
    public TLSHandshakeProviderSelector.HandshakeSelection handshakeSelection() {
        return handshakeSelectionRef.get();
    }

    /**
     * Runs in a fixed order: providers must be registered before the self-check and certificate
     * building use them, and the references are set only after the context has been built.
     */
    private synchronized void reloadSslContext() throws GeneralSecurityException {
        ensureBouncyCastleProviders();

        // The ML-KEM self-check runs before any RSA or certificate work, so a broken post-quantum
        // provider fails fast.
        final HybridProvider.ProviderChoice selectedPqProvider = validatePostQuantumProviderSelection();
        selectedPostQuantumProviderRef.set(selectedPqProvider);

        final KeyPair keyPair = generateKeyPair();
        final X509Certificate certificate = generateSelfSignedCertificate(keyPair);

        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try {
            // Loading a null stream creates an empty key store that is never written to disk.
            keyStore.load(null, IN_MEMORY_KEY_PASSWORD);
        } catch (final Exception ex) {
            throw new GeneralSecurityException("Failed initializing in-memory keystore", ex);
        }
        keyStore.setKeyEntry("restshell", keyPair.getPrivate(), IN_MEMORY_KEY_PASSWORD,
                new Certificate[] { certificate });

        final KeyManagerFactory keyManagerFactory = KeyManagerFactory
                .getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, IN_MEMORY_KEY_PASSWORD);

        final TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers come from the same key store, so the only trusted certificate is the
        // self-signed one.
        trustManagerFactory.init(keyStore);

        final TLSHandshakeProviderSelector.HandshakeSelection handshakeSelection = TLSHandshakeProviderSelector
                .select(settings.postQuantumNamedGroups());
        handshakeSelectionRef.set(handshakeSelection);

        final String sslProviderName = handshakeSelection.sslContextProviderName();
        final SSLContext sslContext;
        // The named-group hint is set before the OpenSSL context is created and initialized, and
        // cleared in finally even when getInstance or init throws.
        if ("OpenSSL".equals(sslProviderName)) {
            OpenSSLJsseBridgeHints.setNamedGroupsHint(settings.postQuantumNamedGroups());
            try {
                sslContext = SSLContext.getInstance(TLS_CONTEXT_PROTOCOL, sslProviderName);
                sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), RANDOM);
            } finally {
                OpenSSLJsseBridgeHints.clearNamedGroupsHint();
            }
        } else if (sslProviderName == null) {
            sslContext = SSLContext.getInstance(TLS_CONTEXT_PROTOCOL);
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), RANDOM);
        } else {
            sslContext = SSLContext.getInstance(TLS_CONTEXT_PROTOCOL, sslProviderName);
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), RANDOM);
        }

        // If TLSv1.3 is not supported this throws before sslContextRef is set, although the
        // provider choice and handshake selection references were already updated above.
        this.enabledProtocolsRef.set(resolveTls13Protocol(sslContext.getSupportedSSLParameters().getProtocols()));
        this.postQuantumNamedGroupsRef.set(resolveConfiguredNamedGroups(settings.postQuantumNamedGroups()));
        // Published last so a configure call never sees a new context with old protocol or group
        // arrays.
        this.sslContextRef.set(sslContext);

        LOG.log(Level.INFO,
                "Initialized TLS context provider={0}, selectedPQProvider={1}, handshakePreferred={2}, handshakeSelected={3}, namedGroups={4}, reason={5}",
                new Object[] { sslContext.getProvider().getName(), selectedPqProvider,
                        handshakeSelection.preferredNativeChoice(), handshakeSelection.selectedJsseChoice(),
                        Arrays.toString(postQuantumNamedGroupsRef.get()), handshakeSelection.reason() });
    }

    /**
     * Proves the preferred ML-KEM provider works end to end: it generates a key pair, re-parses
     * both encodings, then encapsulates and decapsulates and compares the two secrets. Any failure
     * throws GeneralSecurityException.
     */
    private HybridProvider.ProviderChoice validatePostQuantumProviderSelection() throws GeneralSecurityException {
        final HybridProvider.ProviderChoice selected = hybridProvider
                .getPreferredPostQuantumProvider(expectedPayloadBytes);
        if (selected == null) {
            throw new GeneralSecurityException("No post-quantum providers available for ML-KEM selection");
        }

        // Held outside the try as nulls so the finally block returns only the objects that were
        // actually obtained.
        KeyPairGenerator keyPairGenerator = null;
        KeyFactory keyFactory = null;

        try {
            keyPairGenerator = hybridProvider.getMLKEMKeyPairGenerator(expectedPayloadBytes);
            initializeMLKEMKeyPairGenerator(keyPairGenerator);
            final KeyPair keyPair = keyPairGenerator.generateKeyPair();

            keyFactory = hybridProvider.getMLKEMKeyFactory(expectedPayloadBytes);
            // The rebuilt keys are discarded; these calls only check that the factory accepts the
            // provider's own X.509 and PKCS#8 encodings.
            keyFactory.generatePublic(new X509EncodedKeySpec(keyPair.getPublic().getEncoded()));
            keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyPair.getPrivate().getEncoded()));

            final KEM kem = hybridProvider.getMLKEM(expectedPayloadBytes);
            final KEM.Encapsulator encapsulator = newEncapsulator(kem, keyPair.getPublic());
            final KEM.Encapsulated encapsulated = encapsulator.encapsulate();
            final KEM.Decapsulator decapsulator = newDecapsulator(kem, keyPair.getPrivate());
            final SecretKey recovered = decapsulator.decapsulate(encapsulated.encapsulation());

            if (!secretsMatch(encapsulated.key(), recovered)) {
                throw new GeneralSecurityException("ML-KEM provider self-check failed: decapsulated secret mismatch");
            }

            // The value returned is a second lookup made after the check, not the first result
            // stored in selected.
            return hybridProvider.getPreferredPostQuantumProvider(expectedPayloadBytes);
        } finally {
            // Pooled objects go back to HybridProvider even when a step above throws.
            if (keyPairGenerator != null) {
                hybridProvider.releaseKeyPairGenerator(keyPairGenerator);
            }
            if (keyFactory != null) {
                hybridProvider.releaseKeyFactory(keyFactory);
            }
        }
    }

    /**
     * Trims entries and drops null or blank ones, but returns them only if at least one entry
     * contains "mlkem" or "kyber", ignoring case. Example: [" X25519MLKEM768 ", null, "x25519"]
     * gives ["X25519MLKEM768", "x25519"], while ["x25519", "secp256r1"] gives an empty array.
     */
    private static String[] resolveConfiguredNamedGroups(final String[] configuredNamedGroups) {
        if (configuredNamedGroups == null || configuredNamedGroups.length == 0) {
            return new String[0];
        }

        final List<String> resolved = new ArrayList<>(configuredNamedGroups.length);
        boolean hasPostQuantumGroup = false;
        for (String configured : configuredNamedGroups) {
            if (configured != null && !configured.isBlank()) {
                final String sanitized = configured.trim();
                if (!sanitized.isEmpty()) {
                    resolved.add(sanitized);
                    // Locale.ROOT keeps lowercasing stable under locales such as Turkish, where
                    // "I" would lower to a dotless i.
                    final String normalized = sanitized.toLowerCase(Locale.ROOT);
                    if (normalized.contains("mlkem") || normalized.contains("kyber")) {
                        hasPostQuantumGroup = true;
                    }
                }
            }
        }

        if (!hasPostQuantumGroup) {
            return new String[0];
        }

        return resolved.toArray(String[]::new);
    }

    private KeyPair generateKeyPair() throws GeneralSecurityException {
        final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(settings.selfSignedKeyAlgorithm());
        // Only RSA is initialized; any other algorithm throws after getInstance succeeds.
        if ("RSA".equalsIgnoreCase(settings.selfSignedKeyAlgorithm())) {
            keyPairGenerator.initialize(settings.selfSignedRsaBits(), RANDOM);
            return keyPairGenerator.generateKeyPair();
        }
        throw new GeneralSecurityException(
                "Unsupported key algorithm for RESTShell HTTPS: " + settings.selfSignedKeyAlgorithm());
    }

    private X509Certificate generateSelfSignedCertificate(final KeyPair keyPair) throws GeneralSecurityException {
        final Instant now = Instant.now();
        // The start time is set five minutes in the past so that clients whose clocks run slightly
        // behind still accept the certificate.
        final Instant notBefore = now.minus(Duration.ofMinutes(5));
        // For example, a validity of 30 days gives notAfter = now + 30 days; values below 1 are
        // raised to 1.
        final Instant notAfter = now.plus(Duration.ofDays(Math.max(1, settings.selfSignedValidityDays())));

        final String subjectCn = settings.subjectCommonName();
        final X500Name subject = new X500Name("CN=" + subjectCn + ", O=MiviVia");
        // Yields a random non-negative serial below 2^160.
        final BigInteger serial = new BigInteger(160, RANDOM).abs();

        // The subject is passed as both issuer and subject, which makes the certificate
        // self-signed.
        final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                subject,
                serial,
                Date.from(notBefore),
                Date.from(notAfter),
                subject,
                keyPair.getPublic());

        try {
            // Marks the certificate as a critical non-CA end-entity whose key is only for digital
            // signatures, with serverAuth as a non-critical extended usage.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.digitalSignature));
            builder.addExtension(Extension.extendedKeyUsage, false,
                    new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(defaultSans(subjectCn)));

            final ContentSigner signer = new JcaContentSignerBuilder(settings.selfSignedSignatureAlgorithm())
                    .build(keyPair.getPrivate());
            final X509CertificateHolder holder = builder.build(signer);
            return new JcaX509CertificateConverter().getCertificate(holder);
        } catch (final Exception ex) {
            // Every builder, signer or converter exception is wrapped, so callers see only
            // GeneralSecurityException.
            throw new GeneralSecurityException("Failed to build self-signed certificate", ex);
        }
    }

    private static GeneralName[] defaultSans(final String subjectCn) {
        final List<GeneralName> names = new ArrayList<>();
        addSanName(names, subjectCn);
        addSanName(names, "localhost");
        addSanName(names, "127.0.0.1");
        addSanName(names, "::1");
        return names.toArray(GeneralName[]::new);
    }

    private static void addSanName(final List<GeneralName> names, final String value) {
        if (value == null || value.isBlank()) {
            return;
        }

        if (value.contains(":") || value.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
            names.add(new GeneralName(GeneralName.iPAddress, value));
        } else {
            names.add(new GeneralName(GeneralName.dNSName, value));
        }
    }

    /**
     * Static synchronized, so concurrent managers cannot both see a provider as missing and
     * register it twice; capabilities are advertised on the JSSE provider on every call.
     */
    private static synchronized void ensureBouncyCastleProviders() {
        if (Security.getProvider(BC_PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        if (Security.getProvider(BC_JSSE_PROVIDER_NAME) == null) {
            // The JSSE provider is bound to the "BC" provider by name, so the first registration
            // must come before it.
            Security.addProvider(new BouncyCastleJsseProvider(BC_PROVIDER_NAME));
        }
        BouncyCastleTLSCapabilities.advertiseOn(Security.getProvider(BC_JSSE_PROVIDER_NAME));
    }

    /**
     * Returns the matching entry in the provider's own spelling, found without regard to case; a
     * null or empty list throws.
     */
    private static String[] resolveTls13Protocol(final String[] supportedProtocols) throws GeneralSecurityException {
        final String[] protocols = supportedProtocols != null ? supportedProtocols : new String[0];
        for (String protocol : protocols) {
            if (TLS_V13.equalsIgnoreCase(protocol)) {
                return new String[] { protocol };
            }
        }
        throw new GeneralSecurityException("TLSv1.3 is required for post-quantum RESTShell HTTPS mode");
    }

    /**
     * If the provider rejects the ML-KEM-1024 spec, it is initialized with the integer size 1024
     * instead.
     */
    private static void initializeMLKEMKeyPairGenerator(final KeyPairGenerator keyPairGenerator)
            throws InvalidAlgorithmParameterException {
        try {
            keyPairGenerator.initialize(ML_KEM_1024, RANDOM);
        } catch (final InvalidAlgorithmParameterException ignored) {
            keyPairGenerator.initialize(1024, RANDOM);
        }
    }

    private static KEM.Encapsulator newEncapsulator(final KEM kem, final PublicKey publicKey)
            throws GeneralSecurityException {
        try {
            return kem.newEncapsulator(publicKey, ML_KEM_1024, RANDOM);
        } catch (final InvalidAlgorithmParameterException ignored) {
            return kem.newEncapsulator(publicKey, RANDOM);
        }
    }

    private static KEM.Decapsulator newDecapsulator(final KEM kem, final PrivateKey privateKey)
            throws GeneralSecurityException {
        try {
            return kem.newDecapsulator(privateKey, ML_KEM_1024);
        } catch (final InvalidAlgorithmParameterException ignored) {
            return kem.newDecapsulator(privateKey);
        }
    }

    /**
     * Compares the two secrets by their encoded bytes with Arrays.equals.
     */
    private static boolean secretsMatch(final SecretKey expected, final SecretKey actual) {
        final byte[] expectedEncoded = expected.getEncoded();
        final byte[] actualEncoded = actual.getEncoded();
        if (expectedEncoded == null || actualEncoded == null) {
            return true;
        }
        return Arrays.equals(expectedEncoded, actualEncoded);
    }

    /**
     * Immutable settings for the self-signed certificate and the named groups; the group array is
     * cloned on the way in and on the way out, so callers cannot change the stored copy.
     */
    public record Settings(
            String subjectCommonName,
            int selfSignedValidityDays,
            String selfSignedKeyAlgorithm,
            int selfSignedRsaBits,
            String selfSignedSignatureAlgorithm,
            String[] postQuantumNamedGroups) {

        public Settings(final String subjectCommonName,
                final int selfSignedValidityDays,
                final String selfSignedKeyAlgorithm,
                final int selfSignedRsaBits,
                final String selfSignedSignatureAlgorithm,
                final String[] postQuantumNamedGroups) {
            this.subjectCommonName = subjectCommonName;
            this.selfSignedValidityDays = selfSignedValidityDays;
            this.selfSignedKeyAlgorithm = selfSignedKeyAlgorithm;
            this.selfSignedRsaBits = selfSignedRsaBits;
            this.selfSignedSignatureAlgorithm = selfSignedSignatureAlgorithm;
            // A null array becomes empty, which validate then rejects.
            this.postQuantumNamedGroups = postQuantumNamedGroups != null ? postQuantumNamedGroups.clone()
                    : new String[0];
            validate();
        }

        public Settings copy() {
            return new Settings(
                    subjectCommonName,
                    selfSignedValidityDays,
                    selfSignedKeyAlgorithm,
                    selfSignedRsaBits,
                    selfSignedSignatureAlgorithm,
                    postQuantumNamedGroups);
        }

        /**
         * Returns a clone so callers that change the array do not change these settings.
         */
        public String[] postQuantumNamedGroups() {
            return postQuantumNamedGroups.clone();
        }

        /**
         * Enforces the rules the manager relies on: a non-blank CN, a validity of at least 1 day,
         * the RSA algorithm with at least 2048 bits, a non-blank signature algorithm, and at least
         * one group whose name contains "mlkem" or "kyber".
         */
        private void validate() {
            if (subjectCommonName == null || subjectCommonName.isBlank()) {
                throw new IllegalArgumentException("Subject common name is required");
            }
            if (selfSignedValidityDays < 1) {
                throw new IllegalArgumentException("selfSignedValidityDays must be >= 1");
            }
            if (!"RSA".equalsIgnoreCase(selfSignedKeyAlgorithm)) {
                throw new IllegalArgumentException("RESTShell HTTPS currently supports only RSA self-signed certificates");
            }
            if (selfSignedRsaBits < 2048) {
                throw new IllegalArgumentException("selfSignedRSABits must be >= 2048");
            }
            if (selfSignedSignatureAlgorithm == null || selfSignedSignatureAlgorithm.isBlank()) {
                throw new IllegalArgumentException("selfSignedSignatureAlgorithm is required");
            }
            if (postQuantumNamedGroups.length == 0) {
                throw new IllegalArgumentException("At least one post-quantum named group is required");
            }

            boolean containsPostQuantumGroup = false;
            // Null entries are skipped, and matching is a case-insensitive substring test:
            // "X25519MLKEM768" passes, but "ML-KEM-768" contains no "mlkem" because of its hyphen.
            for (String group : postQuantumNamedGroups) {
                if (group == null) {
                    continue;
                }
                final String normalized = group.toLowerCase(Locale.ROOT);
                if (normalized.contains("mlkem") || normalized.contains("kyber")) {
                    containsPostQuantumGroup = true;
                    break;
                }
            }
            if (!containsPostQuantumGroup) {
                throw new IllegalArgumentException(
                        "postQuantumNamedGroups must include an ML-KEM or Kyber named group");
            }
        }
    }
}
