/*
 * Describes a replicator node, the minimum API version it requires for each SoftwareDistribution,
 * and the signet of the core node behind it, with conversion to and from JSON under keys "1" to
 * "4". The public constructor derives the default minimum as the smallest per-distribution value
 * and takes the core signet from the local endpoint. fromJSON instead restores every field as
 * found in the JSON. getMinimumAPIVersion falls back to the default for distributions that have no
 * entry of their own.
 */
package io.miviVia.common;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class RecommendedReplicator {
	private static final String REPLICATOR_SIGNET             = "1";
	private static final String DEFAULT_MINIMUM_API_VERSION = "2";
	private static final String MINIMUM_API_VERSIONS = "3";
	private static final String CORE_SIGNET = "4";

	@Field(key = REPLICATOR_SIGNET, description = "Replicator signet")
	public Signet replicatorSignet;

	@Field(key = DEFAULT_MINIMUM_API_VERSION, description = "Default minimum apiversion", example = "123")
	public long defaultMinimumAPIVersion;

	@Field(key = MINIMUM_API_VERSIONS, description = "Minimum apiversions")
	public HashMap<SoftwareDistribution, Long> minimumAPIVersions;

	@Field(key = CORE_SIGNET, description = "Core signet")
	public Signet coreSignet;

	/**
	 * Used only by fromJSON, which fills the fields afterwards. The map is created here so
	 * fromJSON can add to it; fields whose keys are absent stay null or 0.
	 */
	private RecommendedReplicator() {
		minimumAPIVersions = new HashMap<>();
	}

	/**
	 * Create an instance of the recommended replicator node
	 *
	 * @param replicatorSignet    Replicator's signet
	 * @param minimumAPIVersions  Minimum APIVersion for each supported SoftwareDistribution of the replicator
	 */
	public RecommendedReplicator(Signet replicatorSignet,
								 Map<SoftwareDistribution, Long> minimumAPIVersions) {
		this.replicatorSignet = replicatorSignet;
		// Copying the map keeps later changes to the caller's map out of this instance.
		this.minimumAPIVersions = new HashMap<>(minimumAPIVersions);
		// Starting at Long.MAX_VALUE makes the loop keep the smallest value: {A:5, B:3} gives 3.
		// An empty map leaves the default at Long.MAX_VALUE.
		this.defaultMinimumAPIVersion = Long.MAX_VALUE;
		for(SoftwareDistribution softwareDistribution : this.minimumAPIVersions.keySet()) {
			// Map values must not be null, because unboxing here would throw.
			long value = this.minimumAPIVersions.get(softwareDistribution);
			if (value < this.defaultMinimumAPIVersion) {
				this.defaultMinimumAPIVersion = value;
			}
		}
		// The core signet is always the local endpoint's, whatever arguments are passed.
		this.coreSignet = EndpointFactory.getMyEndpoint().getSignet();
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();

		// Both signets must be non-null here, since toJSON is called on them; a fromJSON result
		// lacking key "1" or "4" does not meet this.
		json.put(REPLICATOR_SIGNET, replicatorSignet.toJSON());
		json.put(DEFAULT_MINIMUM_API_VERSION, defaultMinimumAPIVersion);
		JSONObject map = new JSONObject();
		// Distributions are keyed by enum name(), which is the form valueOf in fromJSON reads
		// back.
		minimumAPIVersions.forEach((softwareDistribution, minimumAPIVersion) -> map.put(softwareDistribution.name(), minimumAPIVersion));
		json.put(MINIMUM_API_VERSIONS, map);
		json.put(CORE_SIGNET, coreSignet.toJSON());

		return json;
	}

	public static RecommendedReplicator fromJSON(final JSONObject json) {
		RecommendedReplicator result = new RecommendedReplicator();

		// Keys other than the four constants match no case and are ignored.
		json.keySet().forEach(key -> {
			switch (key) {
				case REPLICATOR_SIGNET:
					result.replicatorSignet = Signet.fromJSON(json.getJSONObject(key));
					break;

				case DEFAULT_MINIMUM_API_VERSION:
					result.defaultMinimumAPIVersion = json.getLong(key);
					break;

				case MINIMUM_API_VERSIONS:
					JSONObject map = json.getJSONObject(key);
					map.keySet().forEach(softwareDistributionName -> {
						try {
							// valueOf throws for a name that is not a constant of the enum. The
							// catch then skips that entry, and likewise skips one whose value
							// getLong rejects.
							SoftwareDistribution softwareDistribution = SoftwareDistribution.valueOf(softwareDistributionName);
							result.minimumAPIVersions.put(softwareDistribution, map.getLong(softwareDistributionName));
						} catch (Exception e) {
							// Unknown software distributions are ignored
						}
					});
					break;

				case CORE_SIGNET:
					result.coreSignet = Signet.fromJSON(json.getJSONObject(key));
					break;
			}
		});

		return result;
	}

	/**
	 * @return Replicator's signet
	 */
	public Signet getReplicatorSignet() {
		return replicatorSignet;
	}

	/**
	 * @return Default minimum APIVersion
	 * @see #getMinimumAPIVersion(SoftwareDistribution)
	 */
	public long getDefaultMinimumAPIVersion() {
		return defaultMinimumAPIVersion;
	}

	/**
	 * @param softwareDistribution The software-distribution in use
	 * @return Minimum APIVersion if the software distribution has one, otherwise the default minimum APIVersion
	 * @see #getDefaultMinimumAPIVersion()
	 */
	public long getMinimumAPIVersion(SoftwareDistribution softwareDistribution) {
		return minimumAPIVersions.getOrDefault(softwareDistribution, defaultMinimumAPIVersion);
	}

	/**
	 * @return Signet of the actual core node behind the replicator
	 */
	public Signet getCoreSignet() {
		return coreSignet;
	}

	@Override
	public String toString() {
		return toJSON().toString(0);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Equality uses all four fields, and hashCode hashes the same four, so equal instances
		// hash alike.
		if (o != null && getClass() == o.getClass()) {
			RecommendedReplicator that = (RecommendedReplicator) o;
			return defaultMinimumAPIVersion == that.defaultMinimumAPIVersion
					&& Objects.equals(replicatorSignet, that.replicatorSignet)
					&& Objects.equals(minimumAPIVersions, that.minimumAPIVersions)
					&& Objects.equals(coreSignet, that.coreSignet);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(replicatorSignet, defaultMinimumAPIVersion, minimumAPIVersions, coreSignet);
	}
}
