/*
 * Registers a security provider whose services are this project's Bouncy Castle-backed engines:
 * AES cipher and key generator, ML-DSA-87 signatures and keys, ML-KEM keys and KEM, SHA-1, SHA-256
 * and SHA-512 digests, and PBKDF2 with HMAC-SHA256. The constructor passes the name, version and
 * info to AbstractCachedProvider and then fills the service table in initialize. A single shared
 * instance is available through getInstance.
 */
package io.miviVia.security.bouncyCastle;

import io.miviVia.security.AbstractCachedProvider;

public final class BouncyCastleCachedProvider
	extends AbstractCachedProvider
{
	// <editor-fold defaultstate="collapsed" desc="Variables">
	public static final String PROVIDER_NAME = "BouncyCastleCached";
	private static final String PROVIDER_INFO = "Bouncy Castle wrapper provider with cipher caching";
	private static final String PROVIDER_VERSION = "1.0";
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="public BouncyCastleCachedProvider()">
	public BouncyCastleCachedProvider()
	{
		super(
			BouncyCastleCachedProvider.PROVIDER_NAME,
			BouncyCastleCachedProvider.PROVIDER_VERSION,
			BouncyCastleCachedProvider.PROVIDER_INFO,
			false);
		this.initialize();
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="private initialize()">
	private void initialize()
	{
		BouncyCastleTLSCapabilities.advertiseOn(this);

		this.put("Cipher.AES", BouncyCastleAESCipher.class.getName());

		this.put("Signature.ML-DSA-87", BouncyCastleMLDSASignature.class.getName());
		// Alias entries point alternate names at the canonical one, so
		// Signature.getInstance("MLDSA", provider) resolves to the ML-DSA-87 entry above.
		this.put("Alg.Alias.Signature.ML-DSA", "ML-DSA-87");
		this.put("Alg.Alias.Signature.MLDSA", "ML-DSA-87");
		this.put("Alg.Alias.Signature.MLDSA87", "ML-DSA-87");

		this.put("KeyPairGenerator.ML-KEM", BouncyCastleMLKEMKeyPairGenerator.class.getName());
		this.put("Alg.Alias.KeyPairGenerator.MLKEM", "ML-KEM");
		// All three ML-KEM parameter-set names alias the one generic ML-KEM entry. Requests for
		// ML-KEM-512, ML-KEM-768 and ML-KEM-1024 therefore all reach
		// BouncyCastleMLKEMKeyPairGenerator.
		this.put("Alg.Alias.KeyPairGenerator.ML-KEM-512", "ML-KEM");
		this.put("Alg.Alias.KeyPairGenerator.ML-KEM-768", "ML-KEM");
		this.put("Alg.Alias.KeyPairGenerator.ML-KEM-1024", "ML-KEM");
		this.put("KeyPairGenerator.ML-DSA-87", BouncyCastleMLDSAKeyPairGenerator.class.getName());
		this.put("Alg.Alias.KeyPairGenerator.ML-DSA", "ML-DSA-87");
		this.put("Alg.Alias.KeyPairGenerator.MLDSA", "ML-DSA-87");
		this.put("Alg.Alias.KeyPairGenerator.MLDSA87", "ML-DSA-87");

		this.put("KeyGenerator.AES", BouncyCastleAESKeyGenerator.class.getName());

		this.put("KeyFactory.ML-KEM", BouncyCastleMLKEMKeyFactory.class.getName());
		this.put("Alg.Alias.KeyFactory.MLKEM", "ML-KEM");
		this.put("Alg.Alias.KeyFactory.ML-KEM-512", "ML-KEM");
		this.put("Alg.Alias.KeyFactory.ML-KEM-768", "ML-KEM");
		this.put("Alg.Alias.KeyFactory.ML-KEM-1024", "ML-KEM");
		this.put("KeyFactory.ML-DSA-87", BouncyCastleMLDSAKeyFactory.class.getName());
		this.put("Alg.Alias.KeyFactory.ML-DSA", "ML-DSA-87");
		this.put("Alg.Alias.KeyFactory.MLDSA", "ML-DSA-87");
		this.put("Alg.Alias.KeyFactory.MLDSA87", "ML-DSA-87");

		this.put("KEM.ML-KEM", BouncyCastleMLKEMKEM.class.getName());
		this.put("Alg.Alias.KEM.MLKEM", "ML-KEM");
		this.put("Alg.Alias.KEM.ML-KEM-512", "ML-KEM");
		this.put("Alg.Alias.KEM.ML-KEM-768", "ML-KEM");
		this.put("Alg.Alias.KEM.ML-KEM-1024", "ML-KEM");

		this.put("MessageDigest.SHA-256", BouncyCastleSHA256Digest.class.getName());
		// Digests are registered directly under both the dashed and the undashed name instead of
		// through an alias, so both spellings map to the same class.
		this.put("MessageDigest.SHA256", BouncyCastleSHA256Digest.class.getName());
		this.put("MessageDigest.SHA-512", BouncyCastleSHA512Digest.class.getName());
		this.put("MessageDigest.SHA512", BouncyCastleSHA512Digest.class.getName());
		this.put("MessageDigest.SHA-1", BouncyCastleSHA1Digest.class.getName());
		this.put("MessageDigest.SHA1", BouncyCastleSHA1Digest.class.getName());

		this.put("SecretKeyFactory.PBKDF2WithHmacSHA256", BouncyCastlePBKDF2SecretKeyFactory.class.getName());
		this.put("Alg.Alias.SecretKeyFactory.PBKDF2", "PBKDF2WithHmacSHA256");
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="SingletonHolder">
	private static class SingletonHolder
	{
		/**
		 * The holder class is loaded on the first getInstance call, so the JVM's class
		 * initialization creates the shared instance lazily and exactly once. The public
		 * constructor can still create further instances.
		 */
		private static final BouncyCastleCachedProvider INSTANCE = new BouncyCastleCachedProvider();
	}

	public static BouncyCastleCachedProvider getInstance()
	{
		return BouncyCastleCachedProvider.SingletonHolder.INSTANCE;
	}
	// </editor-fold>
}
