/*
 * Resolves and caches the JCA providers behind three fixed capability sets: AES key generation,
 * AES cipher and HmacSHA1; the SHA-1, SHA-256 and SHA-512 digests; and ML-DSA-87 key pairs, key
 * factories and signatures. It also hands out one shared Bouncy Castle instance. Each accessor
 * reads its volatile cache without a lock; on a miss it takes the class lock, checks again, then
 * calls requireProvider. The cache is checked against the capability set on every call, so a
 * cached provider that no longer offers a required service is resolved again.
 */
package io.miviVia.security.standard;

import java.security.Provider;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

final class StandardProviderSupport {
    private static final Logger LOG = Logger.getLogger(StandardProviderSupport.class.getSimpleName());
    /**
     * Created once at class initialization; this class does not register it with Security, and
     * callers use the object directly.
     */
    private static final Provider BOUNCY_CASTLE = new BouncyCastleProvider();
    /**
     * Names that isMiviViaProvider treats as this library's own, so providers with these names are
     * never picked as fallbacks.
     */
    private static final String STANDARD_COMBINED_PROVIDER_NAME = "StandardCombined";
    private static final String HYBRID_PROVIDER_NAME = "HybridProvider";

    private static final Capability[] SUN_JCE_CAPABILITIES = {
            capability("KeyGenerator", "AES"),
            capability("Cipher", "AES"),
            capability("Mac", "HmacSHA1")
    };
    private static final Capability[] SUN_CAPABILITIES = {
            capability("MessageDigest", "SHA-1"),
            capability("MessageDigest", "SHA-256"),
            capability("MessageDigest", "SHA-512")
    };
    private static final Capability[] SUN_ML_DSA_CAPABILITIES = {
            capability("KeyPairGenerator", "ML-DSA-87"),
            capability("KeyFactory", "ML-DSA-87"),
            capability("Signature", "ML-DSA-87")
    };

    /**
     * Volatile so the unlocked first read in each accessor sees a fully published provider; each
     * is null until its first resolution.
     */
    private static volatile Provider cachedSunJceProvider;
    private static volatile Provider cachedSunProvider;
    private static volatile Provider cachedSunMlDsaProvider;

    private StandardProviderSupport() {
    }

    static Provider sunJce() {
        // supportsCapabilities returns false for null, so the first call always falls through to
        // the locked path.
        Provider cached = cachedSunJceProvider;
        if (supportsCapabilities(cached, SUN_JCE_CAPABILITIES)) return cached;
        synchronized (StandardProviderSupport.class) {
            // Checked again under the lock so threads that raced here reuse the first thread's
            // result instead of resolving again.
            cached = cachedSunJceProvider;
            if (supportsCapabilities(cached, SUN_JCE_CAPABILITIES)) return cached;
            Provider resolved = requireProvider("SunJCE", SUN_JCE_CAPABILITIES);
            cachedSunJceProvider = resolved;
            return resolved;
        }
    }

    static Provider sun() {
        Provider cached = cachedSunProvider;
        if (supportsCapabilities(cached, SUN_CAPABILITIES)) return cached;
        synchronized (StandardProviderSupport.class) {
            cached = cachedSunProvider;
            if (supportsCapabilities(cached, SUN_CAPABILITIES)) return cached;
            Provider resolved = requireProvider("SUN", SUN_CAPABILITIES);
            cachedSunProvider = resolved;
            return resolved;
        }
    }

    /**
     * Uses the same preferred name as sun() but has its own cache, because a fallback for
     * ML-DSA-87 can differ from the digest provider.
     */
    static Provider sunMlDsa() {
        Provider cached = cachedSunMlDsaProvider;
        if (supportsCapabilities(cached, SUN_ML_DSA_CAPABILITIES)) return cached;
        synchronized (StandardProviderSupport.class) {
            cached = cachedSunMlDsaProvider;
            if (supportsCapabilities(cached, SUN_ML_DSA_CAPABILITIES)) return cached;
            Provider resolved = requireProvider("SUN", SUN_ML_DSA_CAPABILITIES);
            cachedSunMlDsaProvider = resolved;
            return resolved;
        }
    }

    static Provider bouncyCastle() {
        return BOUNCY_CASTLE;
    }

    /**
     * Returns the preferred provider when it offers every capability, otherwise the first match in
     * Security's provider order; throws when no provider qualifies, for example when none offers
     * ML-DSA-87.
     */
    private static Provider requireProvider(String preferredName, Capability... requiredCapabilities) {
        Provider preferredProvider = Security.getProvider(preferredName);
        if (supportsCapabilities(preferredProvider, requiredCapabilities)) return preferredProvider;

        // Fall back to any other registered provider, skipping this library's own providers.
        for (Provider provider : Security.getProviders()) {
            // The preferred name is skipped because that provider already failed the check above.
            if (provider == null || isMiviViaProvider(provider) || preferredName.equals(provider.getName())) continue;
            if (supportsCapabilities(provider, requiredCapabilities)) {
                LOG.log(Level.INFO, "Provider ''{0}'' unavailable for requested capabilities; falling back to ''{1}''",
                        new Object[]{preferredName, provider.getName()});
                return provider;
            }
        }

        throw new IllegalStateException("No provider found for required capabilities using preferred provider: " + preferredName);
    }

    /**
     * Every capability must be present: with SUN_JCE_CAPABILITIES, a provider that offers AES but
     * has no HmacSHA1 Mac is rejected.
     */
    private static boolean supportsCapabilities(Provider provider, Capability... requiredCapabilities) {
        if (provider == null) return false;
        for (Capability capability : requiredCapabilities) {
            if (provider.getService(capability.type(), capability.algorithm()) == null) return false;
        }
        return true;
    }

    private static boolean isMiviViaProvider(Provider provider) {
        String providerClassName = provider.getClass().getName();
        // Matching on the class package as well as the name also excludes this library's providers
        // that are registered under other names.
        if (providerClassName.startsWith("io.miviVia.")) return true;
        String providerName = provider.getName();
        return STANDARD_COMBINED_PROVIDER_NAME.equals(providerName) || HYBRID_PROVIDER_NAME.equals(providerName);
    }

    private static Capability capability(String type, String algorithm) {
        return new Capability(type, algorithm);
    }

    /**
     * Holds Provider.getService keys such as type Cipher with algorithm AES; a blank value would
     * fail during static initialization of the arrays above.
     */
    private record Capability(String type, String algorithm) {
        private Capability {
            if (type == null || type.isBlank()) throw new IllegalArgumentException("Capability type must not be blank");
            if (algorithm == null || algorithm.isBlank()) throw new IllegalArgumentException("Capability algorithm must not be blank");
        }
    }
}
