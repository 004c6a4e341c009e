/*
 * A notification is built by one of the static factories, turned into JSON by toJSON and read back
 * by fromJSON. The stored form uses single-letter keys and constant names. toJSON writes only the
 * fields that are set, and fromJSON leaves absent fields null, so a notification comes back
 * unchanged as long as its names are still known. The type is the only key that toJSON always
 * writes.
 */
package io.miviVia.notification;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.vortex.agents.Reason;

/**
 * A system notification: what happened, why, and the endpoint or federation concerned. Each
 * factory sets only the fields its type uses; the others stay null.
 */
public final class Notification {
    private static final String NOTIFICATION_TYPE = "a";
    private static final String REASON = "b";
    private static final String ENDPOINT_ID = "c";
    private static final String FEDERATION_ID = "d";

    /**
     * Stored by name(), so constants must not be renamed; an unknown name is read as unknown.
     */
    public enum NotificationType {
        unknown,
        /** Fraud was detected on this endpoint. */
        fraud,
        /** Someone tried to recover the password of endpointID with a wrong recovery password. */
        passwordRecoveryFraud,
        /** The sentinel dropped an outgoing connection. */
        sentinelAbandonedConnection,
        /** The sentinel refused an incoming connection from endpointID. */
        sentinelRejectedConnection,
        /** This endpoint is forming or joining a federation. */
        vortexFederating,
        vortexFailedToFederate,
        vortexRejectedFederation,
        vortexAcceptConnection,
        vortexCanNotAcceptConnection,
        vortexRejectedConnection
    }

    /**
     * Because of this default, a JSON object without key "a" still reads back with a non-null
     * type.
     */
    @Field(key = NOTIFICATION_TYPE, description = "Notification type", example = "unknown")
    public NotificationType notificationType = NotificationType.unknown;

    @Field(key = REASON, description = "Reason", example = "unknown")
    public Reason reason;

    @Field(key = ENDPOINT_ID, description = "Endpoint ID")
    public EndpointID endpointID;

    @Field(key = FEDERATION_ID, description = "Federation ID")
    public FederationID federationID;

    /**
     * The constructor is private, so instances come only from the factories and fromJSON.
     */
    private Notification() {}

    private static Notification create(NotificationType notificationType, Reason reason) {
        Notification result = new Notification();
        result.notificationType = notificationType;
        result.reason = reason;
        return result;
    }

    /**
     * This builds on the two-argument create, so every federation-scoped factory sets type and
     * reason the same way and only adds the federation ID.
     */
    private static Notification create(NotificationType notificationType, FederationID federationID, Reason reason) {
        Notification result = create(notificationType, reason);
        result.federationID = federationID;
        return result;
    }

    public static Notification fraud(Reason reason) {
        return create(NotificationType.fraud, reason);
    }

    public static Notification passwordRecoveryFraud(EndpointID endpointID) {
        // This is the one factory with no reason, so toJSON writes no "b" key for it and fromJSON
        // reads reason back as null, not unknown.
        Notification result = create(NotificationType.passwordRecoveryFraud, null);
        result.endpointID = endpointID;
        return result;
    }

    public static Notification sentinelAbandonedConnection(Reason reason) {
        return create(NotificationType.sentinelAbandonedConnection, reason);
    }

    public static Notification sentinelRejectedConnection(EndpointID endpointID, Reason reason) {
        Notification result = create(NotificationType.sentinelRejectedConnection, reason);
        result.endpointID = endpointID;
        return result;
    }

    public static Notification vortexFederating(Reason reason) {
        return create(NotificationType.vortexFederating, reason);
    }

    public static Notification vortexFailedToFederate(Reason reason) {
        return create(NotificationType.vortexFailedToFederate, reason);
    }

    public static Notification vortexRejectedFederation(FederationID federationID, Reason reason) {
        return create(NotificationType.vortexRejectedFederation, federationID, reason);
    }

    public static Notification vortexAcceptConnection(FederationID federationID, Reason reason) {
        return create(NotificationType.vortexAcceptConnection, federationID, reason);
    }

    public static Notification vortexCanNotAcceptConnection(FederationID federationID, Reason reason) {
        return create(NotificationType.vortexCanNotAcceptConnection, federationID, reason);
    }

    public static Notification vortexRejectedConnection(FederationID federationID, Reason reason) {
        return create(NotificationType.vortexRejectedConnection, federationID, reason);
    }

    /**
     * For example, fraud(reason) gives an object with "a" set to "fraud" and "b" set to the
     * reason's name, with no "c" or "d" keys.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(NOTIFICATION_TYPE, notificationType.name());
        if (reason != null)
            result.put(REASON, reason.name());
        if (endpointID != null)
            result.put(ENDPOINT_ID, endpointID.toString());
        if (federationID != null)
            result.put(FEDERATION_ID, federationID.toString());
        return result;
    }

    /**
     * Unknown keys are ignored; an unknown type or reason name reads as unknown.
     */
    public static Notification fromJSON(JSONObject json) {
        Notification result = new Notification();
        // The switch has no default, so any key other than the four is skipped rather than
        // refused.
        json.keySet().forEach(key -> {
            switch (key) {
                case NOTIFICATION_TYPE -> {
                    // The catch covers a name that valueOf does not know
                    // (IllegalArgumentException) as well as any failure reading the value, and
                    // maps both to unknown.
                    try {
                        result.notificationType = NotificationType.valueOf(json.getString(key));
                    } catch (Exception ex) {
                        result.notificationType = NotificationType.unknown;
                    }
                }
                case REASON -> {
                    try {
                        result.reason = Reason.valueOf(json.getString(key));
                    } catch (Exception ex) {
                        result.reason = Reason.unknown;
                    }
                }
                // Unlike the type and reason, these two are read without a catch, so any exception
                // from reading or parsing the ID escapes fromJSON.
                case ENDPOINT_ID -> result.endpointID = EndpointID.fromString(json.getString(key));
                case FEDERATION_ID -> result.federationID = FederationID.fromString(json.getString(key));
            }
        });
        return result;
    }

    @Override
    public String toString() {
        // Logging shows the same single-letter-key JSON that is stored.
        return toJSON().toString(0);
    }
}
