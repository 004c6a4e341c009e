/*
 * Immutable snapshot of one security provider: its name, a FIPS-compliance flag, and a
 * CacheStatistics entry for each of six service kinds (cipher, key generator, key factory,
 * key-pair generator, signature and message digest). toJSON nests each CacheStatistics under its
 * own one-letter key, and fromJSON rebuilds the record from that same shape.
 */
package io.miviVia.security;

import io.miviVia.json.JSONObject;

public record ProviderStatistics(String providerName,
	boolean fipsCompliant,
	CacheStatistics cipher,
	CacheStatistics keyGenerator,
	CacheStatistics keyFactory,
	CacheStatistics keyPairGenerator,
	CacheStatistics signature,
	CacheStatistics messageDigest)
{
	// <editor-fold defaultstate="collapsed" desc="Keys">
	private static final String PROVIDER_NAME = "a";
	private static final String FIPS_COMPLIANT = "b";
	private static final String CIPHER = "c";
	private static final String KEY_GENERATOR = "d";
	private static final String KEY_FACTORY = "e";
	private static final String KEY_PAIR_GENERATOR = "f";
	private static final String SIGNATURE = "g";
	private static final String MESSAGE_DIGEST = "h";
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="public JSONObject toJSON()">
	public JSONObject toJSON()
	{
		JSONObject result = new JSONObject();
		result.put(ProviderStatistics.PROVIDER_NAME, this.providerName);
		result.put(ProviderStatistics.FIPS_COMPLIANT, this.fipsCompliant);
		// Each of the six CacheStatistics components must be non-null, because toJSON is called on
		// each one directly.
		result.put(ProviderStatistics.CIPHER, this.cipher.toJSON());
		result.put(ProviderStatistics.KEY_GENERATOR, this.keyGenerator.toJSON());
		result.put(ProviderStatistics.KEY_FACTORY, this.keyFactory.toJSON());
		result.put(ProviderStatistics.KEY_PAIR_GENERATOR, this.keyPairGenerator.toJSON());
		result.put(ProviderStatistics.SIGNATURE, this.signature.toJSON());
		result.put(ProviderStatistics.MESSAGE_DIGEST, this.messageDigest.toJSON());
		return result;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="public static ProviderStatistics fromJSON(JSONObject json)">
	public static ProviderStatistics fromJSON(JSONObject json)
	{
		// Only the name and the flag are optional: a JSON object without key "a" yields
		// providerName "unknown", and one without "b" yields false. The six nested objects are
		// read with getJSONObject and have no fallback.
		return new ProviderStatistics(
			json.optString(ProviderStatistics.PROVIDER_NAME, "unknown"),
			json.optBoolean(ProviderStatistics.FIPS_COMPLIANT, false)
			, CacheStatistics.fromJSON(json.getJSONObject(ProviderStatistics.CIPHER))
			, CacheStatistics.fromJSON(json.getJSONObject(ProviderStatistics.KEY_GENERATOR))
			, CacheStatistics.fromJSON(json.getJSONObject(ProviderStatistics.KEY_FACTORY))
			, CacheStatistics.fromJSON(json.getJSONObject(ProviderStatistics.KEY_PAIR_GENERATOR))
			, CacheStatistics.fromJSON(json.getJSONObject(ProviderStatistics.SIGNATURE))
			, CacheStatistics.fromJSON(json.getJSONObject(ProviderStatistics.MESSAGE_DIGEST)));
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="public String toString()">
	@Override
	public String toString()
	{
		// The text form is the same JSON that toJSON builds, so it includes the nested cache
		// statistics as well.
		return this.toJSON().toString(0);
	}
	// </editor-fold>
}
