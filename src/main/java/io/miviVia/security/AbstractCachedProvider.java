package io.miviVia.security;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Base class for MiviVia security providers that want to reuse crypto objects.
 */
public abstract class AbstractCachedProvider extends Provider {

    private final boolean fipsCompliant;

    /**
     * Cache for cipher
     *      Key: transformation name
     *      Value: Available cipher's for that transformation
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<Cipher>> cipherCache =
            new ConcurrentHashMap<>();

    /**
     * Cache for keyGenerator
     *      Key: algorithm name
     *      Value: Available keyGenerator's for that algorithm
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<KeyGenerator>> keyGeneratorCache =
            new ConcurrentHashMap<>();

    /**
     * Cache for keyFactory
     *      Key: algorithm name
     *      Value: Available keyFactory's for that algorithm
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<KeyFactory>> keyFactoryCache =
            new ConcurrentHashMap<>();

    /**
     * Cache for keyPairGenerator
     *      Key: algorithm name
     *      Value: Available keyPairGenerator's for that algorithm
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<KeyPairGenerator>> keyPairGeneratorCache =
            new ConcurrentHashMap<>();

    /**
     * Cache for signature implementations.
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<Signature>> signatureCache =
            new ConcurrentHashMap<>();

    /**
     * Cache for message digest implementations.
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<MessageDigest>> messageDigestCache =
            new ConcurrentHashMap<>();

    private final AtomicLong cipherCacheHits = new AtomicLong();
    private final AtomicLong cipherCacheMisses = new AtomicLong();
    private final AtomicLong cipherCreates = new AtomicLong();
    private final AtomicLong cipherReleases = new AtomicLong();

    private final AtomicLong keyGeneratorCacheHits = new AtomicLong();
    private final AtomicLong keyGeneratorCacheMisses = new AtomicLong();
    private final AtomicLong keyGeneratorCreates = new AtomicLong();
    private final AtomicLong keyGeneratorReleases = new AtomicLong();

    private final AtomicLong keyFactoryCacheHits = new AtomicLong();
    private final AtomicLong keyFactoryCacheMisses = new AtomicLong();
    private final AtomicLong keyFactoryCreates = new AtomicLong();
    private final AtomicLong keyFactoryReleases = new AtomicLong();

    private final AtomicLong keyPairGeneratorCacheHits = new AtomicLong();
    private final AtomicLong keyPairGeneratorCacheMisses = new AtomicLong();
    private final AtomicLong keyPairGeneratorCreates = new AtomicLong();
    private final AtomicLong keyPairGeneratorReleases = new AtomicLong();

    private final AtomicLong signatureCacheHits = new AtomicLong();
    private final AtomicLong signatureCacheMisses = new AtomicLong();
    private final AtomicLong signatureCreates = new AtomicLong();
    private final AtomicLong signatureReleases = new AtomicLong();

    private final AtomicLong messageDigestCacheHits = new AtomicLong();
    private final AtomicLong messageDigestCacheMisses = new AtomicLong();
    private final AtomicLong messageDigestCreates = new AtomicLong();
    private final AtomicLong messageDigestReleases = new AtomicLong();

    /**
     * @param fipsCompliant true if provider is FIPS compliant
     */
    protected AbstractCachedProvider(String name, String version, String info, boolean fipsCompliant) {
        super(name, version, info);
        this.fipsCompliant = fipsCompliant;
    }

    /**
     * @return true if this provider is FIPS compliant
     */
    public final boolean isFipsCompliant() {
        return fipsCompliant;
    }

    /**
     * Acquires a cipher for the requested transformation.
     *
     * @param transformation cipher transformation name
     * @return cipher instance
     */
    public Cipher acquireCipher(String transformation) throws GeneralSecurityException {
        ConcurrentLinkedQueue<Cipher> queue = cipherCache.computeIfAbsent(
                Objects.requireNonNull(transformation, "transformation"),
                ignored -> new ConcurrentLinkedQueue<>());
        // poll() removes the instance, so each cached object is handed to at most one caller until
        // it is released again.
        Cipher cached = queue.poll();
        if (cached != null) {
            cipherCacheHits.incrementAndGet();
            return cached;
        }
        // A miss always counts one create; create may still throw, leaving the create counter
        // ahead of objects actually made.
        cipherCacheMisses.incrementAndGet();
        cipherCreates.incrementAndGet();
        // On a miss the new instance is not stored; it joins the cache only when the caller
        // releases it, so the cache size follows the peak number of concurrent users.
        return Cipher.getInstance(transformation, this);
    }

    /**
     * Acquires a cipher and initializes it.
     *
     * @param transformation cipher transformation name
     * @param opmode cipher operation mode (ENCRYPT_MODE/DECRYPT_MODE)
     * @param key key used by the cipher
     * @return cipher instance
     */
    public Cipher acquireCipher(String transformation, int opmode, Key key) throws GeneralSecurityException {
        Cipher cipher = acquireCipher(transformation);
        // A reused cipher keeps its previous mode and key until init runs, so callers of the
        // single-argument overload must initialize it themselves.
        cipher.init(opmode, key);
        return cipher;
    }

    /**
     * Acquires a cipher and initializes it with parameters.
     *
     * @param transformation cipher transformation name
     * @param opmode cipher operation mode (ENCRYPT_MODE/DECRYPT_MODE)
     * @param key key used by the cipher
     * @param params algorithm parameters for the cipher
     * @return cipher instance
     */
    public Cipher acquireCipher(String transformation, int opmode, Key key, AlgorithmParameterSpec params)
            throws GeneralSecurityException {
        Cipher cipher = acquireCipher(transformation);
        cipher.init(opmode, key, params);
        return cipher;
    }

    /**
     * Releases a cipher back into the cache.
     *
     * @param cipher cipher instance to release
     */
    public void releaseCipher(Cipher cipher) {
        if (cipher == null) {
            return;
        }
        cipherReleases.incrementAndGet();
        // Releasing files the object under getAlgorithm(), which must match the name used to
        // acquire it; if a caller acquired with a different spelling or alias, the released
        // instance lands in a queue that lookup never polls.
        String transformation = Objects.requireNonNullElse(cipher.getAlgorithm(), "UNKNOWN");
        // Nothing bounds the queues, and a released object is not checked for having come from
        // this provider, so every release grows the cache until clearCache is called.
        cipherCache.computeIfAbsent(transformation, ignored -> new ConcurrentLinkedQueue<>()).offer(cipher);
    }

    /**
     * Acquires a key generator for the requested algorithm.
     *
     * @param algorithm key algorithm name
     * @return key generator instance
     */
    public KeyGenerator acquireKeyGenerator(String algorithm) throws GeneralSecurityException {
        ConcurrentLinkedQueue<KeyGenerator> queue = keyGeneratorCache.computeIfAbsent(
                Objects.requireNonNull(algorithm, "algorithm"),
                ignored -> new ConcurrentLinkedQueue<>());
        KeyGenerator cached = queue.poll();
        if (cached != null) {
            keyGeneratorCacheHits.incrementAndGet();
            return cached;
        }
        keyGeneratorCacheMisses.incrementAndGet();
        keyGeneratorCreates.incrementAndGet();
        return KeyGenerator.getInstance(algorithm, this);
    }

    /**
     * Releases a key generator back into the cache.
     *
     * @param keyGenerator key generator instance to release
     */
    public void releaseKeyGenerator(KeyGenerator keyGenerator) {
        if (keyGenerator == null) {
            return;
        }
        keyGeneratorReleases.incrementAndGet();
        String algorithm = Objects.requireNonNullElse(keyGenerator.getAlgorithm(), "UNKNOWN");
        keyGeneratorCache.computeIfAbsent(algorithm, ignored -> new ConcurrentLinkedQueue<>()).offer(keyGenerator);
    }

    /**
     * Acquires a key factory for the requested algorithm.
     *
     * @param algorithm key algorithm name
     * @return key factory instance
     */
    public KeyFactory acquireKeyFactory(String algorithm) throws GeneralSecurityException {
        ConcurrentLinkedQueue<KeyFactory> queue = keyFactoryCache.computeIfAbsent(
                Objects.requireNonNull(algorithm, "algorithm"),
                ignored -> new ConcurrentLinkedQueue<>());
        KeyFactory cached = queue.poll();
        if (cached != null) {
            keyFactoryCacheHits.incrementAndGet();
            return cached;
        }
        keyFactoryCacheMisses.incrementAndGet();
        keyFactoryCreates.incrementAndGet();
        return KeyFactory.getInstance(algorithm, this);
    }

    /**
     * Releases a key factory back into the cache.
     *
     * @param keyFactory key factory instance to release
     */
    public void releaseKeyFactory(KeyFactory keyFactory) {
        if (keyFactory == null) {
            return;
        }
        keyFactoryReleases.incrementAndGet();
        String algorithm = Objects.requireNonNullElse(keyFactory.getAlgorithm(), "UNKNOWN");
        keyFactoryCache.computeIfAbsent(algorithm, ignored -> new ConcurrentLinkedQueue<>()).offer(keyFactory);
    }

    /**
     * Acquires a key pair generator for the requested algorithm.
     *
     * @param algorithm key pair algorithm name
     * @return key pair generator instance
     */
    public KeyPairGenerator acquireKeyPairGenerator(String algorithm) throws GeneralSecurityException {
        ConcurrentLinkedQueue<KeyPairGenerator> queue = keyPairGeneratorCache.computeIfAbsent(
                Objects.requireNonNull(algorithm, "algorithm"),
                ignored -> new ConcurrentLinkedQueue<>());
        KeyPairGenerator cached = queue.poll();
        if (cached != null) {
            keyPairGeneratorCacheHits.incrementAndGet();
            return cached;
        }
        keyPairGeneratorCacheMisses.incrementAndGet();
        keyPairGeneratorCreates.incrementAndGet();
        return KeyPairGenerator.getInstance(algorithm, this);
    }

    /**
     * Releases a key pair generator back into the cache.
     *
     * @param keyPairGenerator key pair generator instance to release
     */
    public void releaseKeyPairGenerator(KeyPairGenerator keyPairGenerator) {
        if (keyPairGenerator == null) {
            return;
        }
        keyPairGeneratorReleases.incrementAndGet();
        String algorithm = Objects.requireNonNullElse(keyPairGenerator.getAlgorithm(), "UNKNOWN");
        keyPairGeneratorCache.computeIfAbsent(algorithm, ignored -> new ConcurrentLinkedQueue<>())
                .offer(keyPairGenerator);
    }

    /**
     * Acquires a signature instance for the requested algorithm.
     *
     * @param algorithm signature algorithm name
     * @return signature instance
     */
    public Signature acquireSignature(String algorithm) throws GeneralSecurityException {
        ConcurrentLinkedQueue<Signature> queue = signatureCache.computeIfAbsent(
                Objects.requireNonNull(algorithm, "algorithm"),
                ignored -> new ConcurrentLinkedQueue<>());
        Signature cached = queue.poll();
        if (cached != null) {
            signatureCacheHits.incrementAndGet();
            return cached;
        }
        signatureCacheMisses.incrementAndGet();
        signatureCreates.incrementAndGet();
        return Signature.getInstance(algorithm, this);
    }

    /**
     * Releases a signature instance back into the cache.
     *
     * @param signature signature instance to release
     */
    public void releaseSignature(Signature signature) {
        if (signature == null) {
            return;
        }
        signatureReleases.incrementAndGet();
        String algorithm = Objects.requireNonNullElse(signature.getAlgorithm(), "UNKNOWN");
        signatureCache.computeIfAbsent(algorithm, ignored -> new ConcurrentLinkedQueue<>()).offer(signature);
    }

    /**
     * Acquires a message digest instance for the requested algorithm.
     *
     * @param algorithm digest algorithm name
     * @return message digest instance
     */
    public MessageDigest acquireMessageDigest(String algorithm) throws GeneralSecurityException {
        ConcurrentLinkedQueue<MessageDigest> queue = messageDigestCache.computeIfAbsent(
                Objects.requireNonNull(algorithm, "algorithm"),
                ignored -> new ConcurrentLinkedQueue<>());
        MessageDigest cached = queue.poll();
        if (cached != null) {
            messageDigestCacheHits.incrementAndGet();
            // Digests are reset on both acquire and release, so a cached digest starts empty even
            // if it was modified after being released.
            cached.reset();
            return cached;
        }
        messageDigestCacheMisses.incrementAndGet();
        messageDigestCreates.incrementAndGet();
        return MessageDigest.getInstance(algorithm, this);
    }

    /**
     * Releases a message digest instance back into the cache.
     *
     * @param messageDigest message digest instance to release
     */
    public void releaseMessageDigest(MessageDigest messageDigest) {
        if (messageDigest == null) {
            return;
        }
        messageDigestReleases.incrementAndGet();
        messageDigest.reset();
        String algorithm = Objects.requireNonNullElse(messageDigest.getAlgorithm(), "UNKNOWN");
        messageDigestCache.computeIfAbsent(algorithm, ignored -> new ConcurrentLinkedQueue<>())
                .offer(messageDigest);
    }

    /**
     * Clearing empties the queues but keeps their keys, and leaves all hit, miss, create and
     * release counters unchanged.
     */
    public void clearCache() {
        // Empty every cached queue; the map keys stay in place.
        for (Map.Entry<String, ConcurrentLinkedQueue<Cipher>> entry : cipherCache.entrySet()) {
            ConcurrentLinkedQueue<Cipher> queue = entry.getValue();
            if (queue != null) {
                queue.clear();
            }
        }
        for (Map.Entry<String, ConcurrentLinkedQueue<KeyGenerator>> entry : keyGeneratorCache.entrySet()) {
            ConcurrentLinkedQueue<KeyGenerator> queue = entry.getValue();
            if (queue != null) {
                queue.clear();
            }
        }
        for (Map.Entry<String, ConcurrentLinkedQueue<KeyFactory>> entry : keyFactoryCache.entrySet()) {
            ConcurrentLinkedQueue<KeyFactory> queue = entry.getValue();
            if (queue != null) {
                queue.clear();
            }
        }
        for (Map.Entry<String, ConcurrentLinkedQueue<KeyPairGenerator>> entry : keyPairGeneratorCache.entrySet()) {
            ConcurrentLinkedQueue<KeyPairGenerator> queue = entry.getValue();
            if (queue != null) {
                queue.clear();
            }
        }
        for (Map.Entry<String, ConcurrentLinkedQueue<Signature>> entry : signatureCache.entrySet()) {
            ConcurrentLinkedQueue<Signature> queue = entry.getValue();
            if (queue != null) {
                queue.clear();
            }
        }
        for (Map.Entry<String, ConcurrentLinkedQueue<MessageDigest>> entry : messageDigestCache.entrySet()) {
            ConcurrentLinkedQueue<MessageDigest> queue = entry.getValue();
            if (queue != null) {
                queue.clear();
            }
        }
    }

    /**
     * The sum reflects idle cached objects only; instances currently held by callers are not
     * counted, so creates minus this value approximates those outstanding.
     */
    private static long getCacheCount(Map<?, ? extends ConcurrentLinkedQueue<?>> cache) {
        long total = 0;
        for (ConcurrentLinkedQueue<?> queue : cache.values()) {
            if (queue != null) {
                total += queue.size();
            }
        }
        return total;
    }

    public ProviderStatistics getStatistics() {
        // Each counter and queue is read separately without a lock, so the figures in one snapshot
        // may not be mutually consistent under concurrent use.
        return new ProviderStatistics(
                getName(),
                isFipsCompliant(),
                new CacheStatistics(
                        cipherCacheHits.get(),
                        cipherCacheMisses.get(),
                        cipherCreates.get(),
                        cipherReleases.get(),
                        getCacheCount(cipherCache)),
                new CacheStatistics(
                        keyGeneratorCacheHits.get(),
                        keyGeneratorCacheMisses.get(),
                        keyGeneratorCreates.get(),
                        keyGeneratorReleases.get(),
                        getCacheCount(keyGeneratorCache)),
                new CacheStatistics(
                        keyFactoryCacheHits.get(),
                        keyFactoryCacheMisses.get(),
                        keyFactoryCreates.get(),
                        keyFactoryReleases.get(),
                        getCacheCount(keyFactoryCache)),
                new CacheStatistics(
                        keyPairGeneratorCacheHits.get(),
                        keyPairGeneratorCacheMisses.get(),
                        keyPairGeneratorCreates.get(),
                        keyPairGeneratorReleases.get(),
                        getCacheCount(keyPairGeneratorCache)),
                new CacheStatistics(
                        signatureCacheHits.get(),
                        signatureCacheMisses.get(),
                        signatureCreates.get(),
                        signatureReleases.get(),
                        getCacheCount(signatureCache)),
                new CacheStatistics(
                        messageDigestCacheHits.get(),
                        messageDigestCacheMisses.get(),
                        messageDigestCreates.get(),
                        messageDigestReleases.get(),
                        getCacheCount(messageDigestCache)));
    }
}
