/*
 * Keeps a process-wide, two-way lookup between application type strings and TagIDs. A static
 * initializer fills it, and mapApplicationType can extend it at runtime. Each mapping call updates
 * both maps together, so lookups in either direction agree. Lookups fall back to UNKNOWN instead
 * of returning null, and isWellKnownApplication tells a caller whether a TagID was actually
 * registered. The table can be read out as a copied map or as a JSON object of type to TagID
 * string.
 */
package io.miviVia.subscription;

import io.miviVia.json.JSONObject;
import io.miviVia.tag.TagID;

import java.util.HashMap;
import java.util.Map;

/**
 * Provide 'cache' for well known applications.
 * It allows simple representation (like string or TagID) to common application type.
 * (mapping should be the same for all applications)
 *
 * This class is designed to be used by each of the application to resolve application type.
 */
public final class WellKnownApplications {
    public static final String UNKNOWN = "unknown";
    public static final String TEST_CLIENT = "io.miviVia.testClient";
    public static final String THING = "Thing";

    public static final String WHITE_STAR_CORE = "MiviViaCore";
    public static final String SOCIETY = "SOCIETY";
    public static final String WHITE_STAR_CHAT = "MiviViaChat";
    public static final String WHITE_STAR_SHELL = "MiviViaShell";
    public static final String WHITE_STAR_FILES = "MiviViaFiles";
    public static final String STAR_TALK = "io.miviVia.starTalk";
    public static final String STAR_DROP = "io.miviVia.starDrop";

    public static final String HYPER_SPACE_FEDERATION_AGENT = "io.miviVia.hyperspace.federationAgent";
    public static final String HYPER_SPACE_SERVICE_AGENT = "io.miviVia.hyperspace.serviceAgent";
    public static final String HYPER_SPACE_CONNECTION_AGENT = "io.miviVia.hyperspace.connectionAgent";

    /**
     * This is the forward direction, keyed by type string; tagIDToApplicationType holds the same
     * pairs reversed.
     */
    private final static Map<String, TagID> applicationTypeToTagID = new HashMap<>();
    private final static Map<TagID, String> tagIDToApplicationType = new HashMap<>();

    static {
        // getTagID's fallback reads the UNKNOWN entry, so that entry must stay mapped.
        mapApplicationType(UNKNOWN, "bdbb552c-25b0-4836-8218-3c9d712968a1");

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
    }

    /**
     * Parses the string with TagID.fromString, then stores the pair in both maps. A repeated type
     * or TagID replaces the earlier value under that key.
     */
    public static void mapApplicationType(String applicationType, String tagIDString) {
        TagID tagID = TagID.fromString(tagIDString);
        applicationTypeToTagID.put(applicationType, tagID);
        tagIDToApplicationType.put(tagID, applicationType);
    }

    public static void mapApplicationType(String applicationType, TagID tagID) {
        applicationTypeToTagID.put(applicationType, tagID);
        tagIDToApplicationType.put(tagID, applicationType);
    }

    public static String getApplicationType(TagID tagID) {
        // An unregistered TagID yields the string UNKNOWN, never null.
        return tagIDToApplicationType.getOrDefault(tagID, UNKNOWN);
    }

    public static TagID getTagID(String applicationType) {
        // The default argument is evaluated on every call. A type with no entry, such as
        // WHITE_STAR_CORE, which the static block never maps, gets the TagID registered for
        // UNKNOWN.
        return applicationTypeToTagID.getOrDefault(applicationType, applicationTypeToTagID.get(UNKNOWN));
    }

    public static boolean isWellKnownApplication(TagID tagID) {
        return tagIDToApplicationType.containsKey(tagID);
    }

    public static Map<String, TagID> getApplicationTypeToTagID() {
        // Returns a new HashMap, so changes a caller makes to it do not alter the table.
        return new HashMap<>(applicationTypeToTagID);
    }

    public static JSONObject toJSON() {
        JSONObject result = new JSONObject();
        // Each entry becomes a key whose value is the TagID's toString form; HashMap iteration
        // gives no defined key order.
        applicationTypeToTagID.forEach((applicationType, tagID) -> result.put(applicationType, tagID.toString()));
        return result;
    }
}
