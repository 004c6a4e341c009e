package io.miviVia.subscription;

import io.miviVia.json.JSONObject;
import io.miviVia.tag.TagID;

import java.util.HashMap;
import java.util.Map;

/**
 * The names are sent and stored as application types; the mapping to tag ids is fixed so each side
 * finds the same tag id for a name.
 */
public final class WellKnownApplications {
    public static final String UNKNOWN = "unknown";
    public static final String TEST_CLIENT = "io.miviVia.testClient";
    public static final String THING = "Thing";
    public static final String WHITE_STAR_CORE = "MiviViaCore";
    public static final String WHITE_STAR_MCP = "io.miviVia.mcp";
    public static final String SOCIETY = "SOCIETY";
    public static final String WHITE_STAR_CHAT = "MiviViaChat";
    public static final String WHITE_STAR_SHELL = "MiviViaShell";
    public static final String WHITE_STAR_FILES = "MiviViaFiles";
    public static final String STAR_TALK = "io.miviVia.starTalk";
    public static final String STAR_DROP = "io.miviVia.starDrop";
    public static final String HYPER_SPACE_FEDERATION_AGENT = "io.miviVia.hyperspace.federationAgent";
    public static final String HYPER_SPACE_SERVICE_AGENT = "io.miviVia.hyperspace.serviceAgent";
    public static final String HYPER_SPACE_CONNECTION_AGENT = "io.miviVia.hyperspace.connectionAgent";
    public static final String HYPER_SPACE_PROXY_AGENT = "io.miviVia.hyperspace.proxyAgent";
    public static final String WHITE_STAR_REST_GATEWAY = "io.miviVia.restGateway";

    /** Our application types to tag id map */
    private static final Map<String, TagID> applicationTypeToTagID = new HashMap<>();

    /** Our Tag ID to application type map */
    private static final Map<TagID, String> tagIDToApplicationType = new HashMap<>();

    static {
        // Map the well known applications to their tag ids
        mapApplicationType(UNKNOWN, "bdbb552c-25b0-4836-8218-3c9d712968a1");
        // Each name gets its own id; a second mapping for the same id would send lookups by tag id
        // to the later name.
        mapApplicationType(WHITE_STAR_CORE, "45af3e04-1f3c-4d40-8809-84c5380611be");
        mapApplicationType(WHITE_STAR_MCP, "bc0953e3-5ed1-488c-b228-83990e02d4e1");
        mapApplicationType(TEST_CLIENT, "ee3447df-6ebb-4f45-86a8-f5600b7a6c8e");
        mapApplicationType(SOCIETY, "1623f477-95a1-4d15-9746-728690faa782");
        mapApplicationType(WHITE_STAR_CHAT, "4380141c-d93d-41fa-8f44-7aeb02933c84");
        mapApplicationType(WHITE_STAR_SHELL, "499430f6-3711-428a-9121-09f403d742a2");
        mapApplicationType(STAR_DROP, "403c22a0-f509-4642-ac4d-a66fa3fa244e");
        mapApplicationType(THING, "a1ec851c-dd24-41aa-8941-0e7c3de49fc8");
        mapApplicationType(STAR_TALK, "005c957a-bc6f-466f-8b87-28d9fac7e134");
        mapApplicationType(WHITE_STAR_FILES, "4701bf43-5bdd-4b14-934e-8562f2981202");
        mapApplicationType(HYPER_SPACE_FEDERATION_AGENT, "da9eb9ff-ff0d-4e83-b59e-e0f6bd050796");
        mapApplicationType(HYPER_SPACE_SERVICE_AGENT, "ef50584b-f51a-4922-a88d-59f3acb0760a");
        mapApplicationType(HYPER_SPACE_CONNECTION_AGENT, "5e2870a0-2f59-439c-a94b-1ff083b300a8");
        mapApplicationType(HYPER_SPACE_PROXY_AGENT, "8f436af4-6171-4e6c-806c-bf1d4e008378");
        mapApplicationType(WHITE_STAR_REST_GATEWAY, "6f24f93d-bf5b-4c89-8d22-012e2feaf1e8");
    }

    /** Map an application type to the specified tag id */
    public static void mapApplicationType(String applicationType, String tagIDString) {
        // Extract the tag id
        TagID tagID = TagID.fromString(tagIDString);

        // Map this application type to the given tag id
        applicationTypeToTagID.put(applicationType, tagID);

        // Map this tag id to the given application type
        tagIDToApplicationType.put(tagID, applicationType);
    }

    /** Map an application type to the specified tag id */
    public static void mapApplicationType(String applicationType, TagID tagID) {
        // Map this application type to the given tag id
        applicationTypeToTagID.put(applicationType, tagID);

        // Map this tag id to the given application type
        tagIDToApplicationType.put(tagID, applicationType);
    }

    /** @return the well known application type for the given tag id or unknown application type */
    public static String getApplicationType(TagID tagID)  {
        // Tag ids that are not mapped are reported as unknown and never as null.
        return tagIDToApplicationType.getOrDefault(tagID, UNKNOWN);
    }

    /** @return The tag id for the given application type or the Unknown tag id */
    public static TagID getTagID(String applicationType) {
        // Unmapped names fall back to the unknown tag id, which is always present after static
        // setup.
        return applicationTypeToTagID.getOrDefault(applicationType, applicationTypeToTagID.get(UNKNOWN));
    }

    /** @return true if this is a known tag id for an application type */
    public static boolean isWellKnownApplication(TagID tagID) {
        // True for the unknown tag id too, since it is mapped like the others.
        return tagIDToApplicationType.containsKey(tagID);
    }

    /** @return Get the application type to tag id map */
    public static Map<String, TagID> getApplicationTypeToTagID() {
        // Returns a copy so callers cannot change the lookups, though the tag ids themselves are
        // shared.
        return new HashMap<>(applicationTypeToTagID);
    }

    /** @return The application types to tag id map as json */
    public static JSONObject toJSON() {
        JSONObject result = new JSONObject();
        // The maps are plain HashMaps, so mapApplicationType calls while this or other lookups run
        // on other threads are not synchronized.
        applicationTypeToTagID.forEach((applicationType, tagID) -> result.put(applicationType, tagID.toString()));
        return result;
    }
}
