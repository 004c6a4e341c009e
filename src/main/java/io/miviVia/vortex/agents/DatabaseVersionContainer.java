/*
 * Pairs an origin and a destination database version and converts the pair to and from a two-key
 * JSONObject.
 */
package io.miviVia.vortex.agents;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

public final class DatabaseVersionContainer {
    private static final String ORIGIN_VERSION = "a";
    private static final String DESTINATION_VERSION = "b";
    @Field(key = ORIGIN_VERSION, description = "Origin version", example = "123")
    public long originVersion;
    @Field(key = DESTINATION_VERSION, description = "Destination version", example = "123")
    public long destinationVersion;

    public DatabaseVersionContainer(long originVersion, long destinationVersion) {
        this.originVersion = originVersion;
        this.destinationVersion = destinationVersion;
    }

    public JSONObject toJSON() {
        // Both keys are always written, even when a version is 0.
        return new JSONObject().put(ORIGIN_VERSION, originVersion).put(DESTINATION_VERSION, destinationVersion);
    }

    public static DatabaseVersionContainer fromJSON(JSONObject json) {
        // Reads both keys with getLong, with no fallback value for a missing key.
        return new DatabaseVersionContainer(json.getLong(ORIGIN_VERSION), json.getLong(DESTINATION_VERSION));
    }
}
