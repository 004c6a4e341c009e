/*
 * Finds and caches, per algorithm family, a provider able to supply ML-KEM-1024 keys and KEM or
 * ML-DSA-87 keys and signatures. Candidates are probed in a fixed order: SUN, SunJCE, SunPKCS11,
 * registered BC, then a private BouncyCastleProvider instance. Each lookup re-probes the cached
 * provider, uses double-checked locking around the search, and throws IllegalStateException when
 * no candidate qualifies.
 */
package io.miviVia.security.miviViaSSL;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KEM;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Probes the installed security providers and remembers which one can currently
 * service ML-KEM and ML-DSA-87 delegate operations.
 */
final class OpenSSLPQProviderSupport {
    private static final Logger LOG = Logger.getLogger(OpenSSLPQProviderSupport.class.getSimpleName());
    /**
     * This unregistered instance is the last resort; addIfPresent drops it when a provider named
     * like it is already listed.
     */
    private static final Provider BOUNCY_CASTLE_FALLBACK = new BouncyCastleProvider();

    private static volatile Provider mlKemProvider;
    private static volatile Provider mlDsaProvider;

    private OpenSSLPQProviderSupport() {
    }

    static List<Provider> candidateProviders() {
        List<Provider> candidates = new ArrayList<>();
        addIfPresent(candidates, Security.getProvider("SUN"));
        addIfPresent(candidates, Security.getProvider("SunJCE"));
        addIfPresent(candidates, Security.getProvider("SunPKCS11"));
        addIfPresent(candidates, Security.getProvider("BC"));
        addIfPresent(candidates, BOUNCY_CASTLE_FALLBACK);
        return candidates;
    }

    static Provider mlKemProvider() {
        Provider cached = mlKemProvider;
        // The cached provider is probed again on every call, so one that has lost the capability
        // is replaced by a new search.
        if (supportsMlKem(cached)) {
            return cached;
        }
        synchronized (OpenSSLPQProviderSupport.class) {
            // Re-read under the lock so that threads waiting here reuse a provider another thread
            // has just found.
            Provider synchronizedCached = mlKemProvider;
            if (supportsMlKem(synchronizedCached)) {
                return synchronizedCached;
            }
            for (Provider provider : candidateProviders()) {
                if (supportsMlKem(provider)) {
                    mlKemProvider = provider;
                    return provider;
                }
            }
        }
        throw new IllegalStateException("No ML-KEM-capable delegate provider available for OpenSSLProvider");
    }

    static Provider mlDsaProvider() {
        Provider cached = mlDsaProvider;
        if (supportsMlDsa(cached)) {
            return cached;
        }
        synchronized (OpenSSLPQProviderSupport.class) {
            Provider synchronizedCached = mlDsaProvider;
            if (supportsMlDsa(synchronizedCached)) {
                return synchronizedCached;
            }
            for (Provider provider : candidateProviders()) {
                if (supportsMlDsa(provider)) {
                    mlDsaProvider = provider;
                    return provider;
                }
            }
        }
        throw new IllegalStateException("No ML-DSA-87-capable delegate provider available for OpenSSLProvider");
    }

    private static boolean supportsMlKem(Provider provider) {
        if (provider == null) {
            return false;
        }
        try {
            // All three lookups must succeed; the first GeneralSecurityException makes the
            // provider unsupported.
            KeyPairGenerator.getInstance("ML-KEM-1024", provider);
            KeyFactory.getInstance("ML-KEM-1024", provider);
            KEM.getInstance("ML-KEM", provider);
            return true;
        } catch (GeneralSecurityException failure) {
            LOG.log(Level.FINEST, "ML-KEM unavailable for provider " + provider.getName(), failure);
            return false;
        }
    }

    private static boolean supportsMlDsa(Provider provider) {
        if (provider == null) {
            return false;
        }
        try {
            KeyPairGenerator.getInstance("ML-DSA-87", provider);
            KeyFactory.getInstance("ML-DSA-87", provider);
            Signature.getInstance("ML-DSA-87", provider);
            return true;
        } catch (GeneralSecurityException failure) {
            LOG.log(Level.FINEST, "ML-DSA-87 unavailable for provider " + provider.getName(), failure);
            return false;
        }
    }

    private static void addIfPresent(List<Provider> candidates, Provider provider) {
        if (provider == null) {
            return;
        }
        for (Provider current : candidates) {
            // Deduplication is by provider name, not identity, so the earlier entry in the order
            // wins.
            if (current.getName().equals(provider.getName())) {
                return;
            }
        }
        candidates.add(provider);
    }
}
