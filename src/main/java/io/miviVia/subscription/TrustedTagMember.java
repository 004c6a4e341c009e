package io.miviVia.subscription;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;

/**
 * This class holds information about trusted members of a tag
 */
public final class TrustedTagMember {
    /** Keys used for serialization */
    private static final String NAME = "a";
    /**
     * Keys are single letters and are written into stored json, so changing one breaks reading
     * saved members.
     */
    private static final String FEDERATION_ID = "b";
    private static final String APPLICATION_TYPE = "c";

    /** Name of the tag member */
    @Field(key= NAME, description = "Name", example = "example-name")
    public String name;

    /** Federation ID of the tag member */
    @Field(key= FEDERATION_ID, description = "Federation ID")
    public FederationID federationID;

    /** Application type of the tag member */
    @Field(key = APPLICATION_TYPE, description = "Application type")
    public String applicationType = WellKnownApplications.UNKNOWN;

    /** Required empty constructor */
    private TrustedTagMember() {
    }

    /** Constructor */
    public TrustedTagMember(String name, FederationID federationID, String applicationType) {
        // No checks here; a null federation id makes toJSON, equals and hashCode throw.
        this.name = name;
        this.federationID = federationID;
        this.applicationType = applicationType;
    }

    /** @return This trusted tag member as json */
    public JSONObject toJSON() {
        // Create the json data
        JSONObject result = new JSONObject();
        result.put(NAME, name);
        // The federation id must be set, or this throws on null.
        result.put(FEDERATION_ID, federationID.toString());
        result.put(APPLICATION_TYPE, applicationType);

        // We're done
        return result;
    }

    /** @return A trusted tag member extracted from the given json */
    public static TrustedTagMember fromJSON(JSONObject json) {
        // Extract the json data
        TrustedTagMember result = new TrustedTagMember();
        // Keys not present keep their defaults, so a missing application type stays unknown.
        json.keySet().forEach(key -> {
            switch (key) {
                case NAME -> result.name = json.getString(key);

                case FEDERATION_ID -> result.federationID = FederationID.fromString(json.getString(key));

                case APPLICATION_TYPE -> result.applicationType = json.getString(key);
            }
        });

        // We're done
        return result;
    }

    /** @return A byte array representing this data-structure */
    public byte[] toByteArray() {
        // Uses the platform default charset both here and in fromByteArray, so both ends must
        // share it.
        return toJSON().toString(0).getBytes();
    }

    /** @return A trusted tag member extracted from the given data */
    public static TrustedTagMember fromByteArray(byte[] byteArray) {
        return fromJSON(new JSONObject(new String(byteArray)));
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    @Override
    public boolean equals(Object o) {
        // Are we comparing with ourself?
        if (this == o) return true;

        // Is the other object null or of a different class
        if ((o == null) || (getClass() != o.getClass())) return false;

        // We'll use the federation id for comparison
        TrustedTagMember that = (TrustedTagMember) o;
        // Members are equal when their federation ids match, whatever their name or application
        // type.
        return federationID.equals(that.federationID);
    }

    @Override
    public int hashCode() {
        // We'll use the federation id to hash by
        return federationID.hashCode();
    }
}
