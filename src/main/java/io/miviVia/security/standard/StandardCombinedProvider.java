package io.miviVia.security.standard;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.miviVia.security.AbstractCachedProvider;

/**
 * Combines the JDK providers (SunJCE, SUN) behind one cached provider. Digests use the
 * StandardSHA*Digest classes; every other service hands out the SPI of the provider that
 * StandardProviderSupport resolves at creation time, with Bouncy Castle as the last resort when
 * that provider lacks the algorithm.
 */
public final class StandardCombinedProvider extends AbstractCachedProvider {

    private static final Logger LOG = Logger.getLogger(StandardCombinedProvider.class.getSimpleName());
    public static final String PROVIDER_NAME = "StandardCombined";
    private static final String PROVIDER_INFO = "JDK standard providers combined, with caching";
    private static final String PROVIDER_VERSION = "1.0";

    private StandardCombinedProvider() {
        // The only provider flagged FIPS compliant: FIPS-only mode keeps the JDK's (possibly
        // FIPS-configured) providers and drops the Bouncy Castle and OpenSSL wrappers.
        super(PROVIDER_NAME, PROVIDER_VERSION, PROVIDER_INFO, true);
        initialize();
    }

    /**
     * Legacy provider entries: "MessageDigest.<name>" maps a name to a class, and
     * "Alg.Alias.MessageDigest.<alias>" maps an extra name to a standard one.
     */
    private void initialize() {
        put("MessageDigest.SHA-256", StandardSHA256Digest.class.getName());
        // Makes "SHA256", without the hyphen, resolve to the SHA-256 entry.
        put("Alg.Alias.MessageDigest.SHA256", "SHA-256");
        put("MessageDigest.SHA-512", StandardSHA512Digest.class.getName());
        put("Alg.Alias.MessageDigest.SHA512", "SHA-512");
        put("MessageDigest.SHA-1", StandardSHA1Digest.class.getName());
        put("Alg.Alias.MessageDigest.SHA1", "SHA-1");

        delegate("Cipher", "AES", "AES", StandardProviderSupport::sunJce);
        delegate("KeyGenerator", "AES", "AES", StandardProviderSupport::sunJce);
        // "PBKDF2" is only an alias; it always gives the HmacSHA256 variant.
        delegate("SecretKeyFactory", "PBKDF2WithHmacSHA256", "PBKDF2WithHmacSHA256", StandardProviderSupport::sunJce,
                "PBKDF2");

        // Key generation and import are pinned to ML-KEM-1024, like the other providers' key factories.
        delegate("KeyPairGenerator", "ML-KEM", "ML-KEM-1024", StandardProviderSupport::sunJce,
                "MLKEM", "ML-KEM-512", "ML-KEM-768", "ML-KEM-1024");
        // As with the generator above, every ML-KEM alias, ML-KEM-512 and ML-KEM-768 included,
        // resolves to the ML-KEM-1024 source service.
        delegate("KeyFactory", "ML-KEM", "ML-KEM-1024", StandardProviderSupport::sunJce,
                "MLKEM", "ML-KEM-512", "ML-KEM-768", "ML-KEM-1024");
        // KEM uses the generic "ML-KEM" source service, not ML-KEM-1024 as the generator and key
        // factory do.
        delegate("KEM", "ML-KEM", "ML-KEM", StandardProviderSupport::sunJce,
                "MLKEM", "ML-KEM-512", "ML-KEM-768", "ML-KEM-1024");

        // ML-DSA services come from sunMlDsa, not sunJce, and every alias maps to the 87 parameter
        // set.
        delegate("KeyPairGenerator", "ML-DSA-87", "ML-DSA-87", StandardProviderSupport::sunMlDsa,
                "ML-DSA", "MLDSA", "MLDSA87");
        delegate("KeyFactory", "ML-DSA-87", "ML-DSA-87", StandardProviderSupport::sunMlDsa,
                "ML-DSA", "MLDSA", "MLDSA87");
        delegate("Signature", "ML-DSA-87", "ML-DSA-87", StandardProviderSupport::sunMlDsa,
                "ML-DSA", "MLDSA", "MLDSA87");
    }

    /**
     * Registers a service whose instances are the SPI objects of the source provider's
     * sourceAlgorithm service; the JCA engine classes still report this provider.
     */
    private void delegate(String type, String algorithm, String sourceAlgorithm, Supplier<Provider> source,
                          String... aliases) {
        // newInstance is overridden, so this class name is what getClassName reports but is never
        // instantiated; the service has no attributes.
        putService(new Service(this, type, algorithm, StandardCombinedProvider.class.getName(), List.of(aliases), null) {
            @Override
            public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
                // The source is looked up on every newInstance call, so each new SPI comes from
                // whatever provider the supplier returns at that moment.
                Service service = null;
                try {
                    // Only an IllegalStateException from the supplier or getService leads to the
                    // fallback; any other exception reaches the JCA caller.
                    service = source.get().getService(type, sourceAlgorithm);
                } catch (IllegalStateException e) {
                    LOG.log(Level.INFO, "No JDK provider for {0}.{1}; using Bouncy Castle", new Object[]{type, sourceAlgorithm});
                }
                // Also reached when the JDK provider exists but has no such service.
                if (service == null) service = StandardProviderSupport.bouncyCastle().getService(type, sourceAlgorithm);
                if (service == null) throw new NoSuchAlgorithmException(type + "." + sourceAlgorithm + " unavailable");
                // The SPI object belongs to the source provider; only the engine object built
                // around it reports this provider.
                return service.newInstance(constructorParameter);
            }
        });
    }

    /**
     * Holder idiom: the provider is built on the first getInstance call, and class initialisation
     * makes that thread-safe.
     */
    private static final class SingletonHolder {
        private static final StandardCombinedProvider INSTANCE = new StandardCombinedProvider();
    }

    public static StandardCombinedProvider getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
