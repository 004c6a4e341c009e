/*
 * Geographic point with latitude, longitude and elevation, written to and read from a JSON object
 * under the short keys "a", "b" and "c". Every path, including fromJSON, goes through the
 * canonical constructor, which turns missing or placeholder values into null.
 */
package io.miviVia.common;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

public record GeoLocation(
		@Field(key = "a", description = "Latitude in decimal degrees", example = "37.7749")
		Double latitude,

		@Field(key = "b", description = "Longitude in decimal degrees", example = "-122.4194")
		Double longitude,

		@Field(key="c", description = "Elevation in meters", example = "15")
		Long elevation) {

	private static final String LATITUDE = "a";
	private static final String LONGITUDE = "b";
	private static final String ELEVATION = "c";

	public static GeoLocation UNKNOWN_GEO_LOCATION = new GeoLocation(null, null, null);

	/**
	 * NaN coordinates and an elevation of 0 become null, so an elevation of exactly 0 m cannot be
	 * told apart from an unknown one.
	 */
	public GeoLocation(final Double latitude, final Double longitude, final Long elevation) {
		this.latitude = latitude == null || Double.isNaN(latitude) ? null : latitude;
		this.longitude = longitude == null || Double.isNaN(longitude) ? null : longitude;
		this.elevation = elevation == null || elevation == 0 ? null : elevation;
	}

	public JSONObject toJSON() {
		final JSONObject result = new JSONObject();

		result.put(LATITUDE, latitude);
		result.put(LONGITUDE, longitude);
		result.put(ELEVATION, elevation);

		return result;
	}

	public static GeoLocation fromJSON(final JSONObject json) {
		// The looked-up values pass through the constructor, so any NaN or 0 they yield ends up as
		// null.
		return new GeoLocation(json.optDouble(LATITUDE), json.optDouble(LONGITUDE), json.optLong(ELEVATION));
	}

	@Override
	public String toString() {
		return toJSON().toString(0);
	}
}
