/*
 * Holds a snapshot of a service's status (initialization, login, replicator discovery, versions,
 * endpoint identity, tunnel and settings) and converts it to and from a JSON object keyed by
 * single letters. Values come in through the full constructor, through direct writes to the public
 * fields, or through fromJSON, which starts from the no-argument defaults and overwrites only the
 * keys present. toJSON always writes four booleans and four strings and skips the other values
 * when they are null, false, non-positive or empty, so a round trip restores each skipped field to
 * its default. Two static helpers turn a report, or a null one, into short display text. equals
 * and hashCode cover the same twenty fields.
 */
package io.miviVia.hyperSpace.service;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.ReplicatorDiscoveryHint;
import io.miviVia.security.ZeroizationHint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SystemStatusReport {
    private static final String IS_INITIALIZED = "a";
    private static final String IS_LOGGED_IN = "b";
    private static final String REPLICATOR_DISCOVERY_HINT = "c";
    private static final String IS_DEVELOPMENT_MODE = "d";
    private static final String APPLICATION_VERSION = "e";
    private static final String WHITE_STAR_VERSION = "f";
    private static final String ENDPOINT_NAME = "g";
    private static final String EMAIL_ADDRESS = "h";
    private static final String TIMEOUT = "j";
    private static final String ENDPOINT_TYPE = "l";
    private static final String SHUTDOWN = "o";
    private static final String ENDPOINT_ID = "p";
    private static final String FEDERATION_ID = "q";
    private static final String REPLICATOR_ID = "r";
    private static final String TUNNEL_START_TIME = "s";
    private static final String ZEROIZATION_HINT = "t";
    private static final String MY_HYPERSPACE_IP = "u";
    private static final String SETTINGS = "v";
    private static final String HYPER_NET_ENDPOINT_STATISTICS = "w";
    private static final String REPLICATOR_IP_ADDRESS = "x";


    /**
     * Written to JSON only when true, so an absent key reads back as the default false.
     */
    @Field(description = "Service is shutting down", example = "false", key = SHUTDOWN)
    public boolean shutdown = false;

    @Field(description = "HyperSpace is initialized", example = "true", key = IS_INITIALIZED)
    public boolean isInitialized = false;

    @Field(description = "User is logged in", example = "true", key = IS_LOGGED_IN)
    public boolean isLoggedIn = false;

    @Field(description = "Replicator discovery hint", example = "found", key = REPLICATOR_DISCOVERY_HINT)
    public ReplicatorDiscoveryHint replicatorDiscoveryHint;

    @Field(description = "Development mode enabled", example = "false", key = IS_DEVELOPMENT_MODE)
    public boolean isDevelopmentMode = false;

    @Field(description = "Application version", example = "5.2.045", key = APPLICATION_VERSION)
    public String applicationVersion;

    @Field(description = "MiviVia version", example = "5.2.021", key = WHITE_STAR_VERSION)
    public String miviViaVersion;

    @Field(description = "Endpoint name", example = "hyperSpace-node", key = ENDPOINT_NAME)
    public String endpointName;

    @Field(description = "Email address", example = "user@example.com", key = EMAIL_ADDRESS)
    public String emailAddress;

    /**
     * Final and never null. The constructor and fromJSON append into it rather than replace it,
     * and toJSON omits it when it is empty.
     */
    @Field(description = "HyperNet endpoint statistics", key = HYPER_NET_ENDPOINT_STATISTICS)
    public final List<HyperNetEndpointStatistics> hyperNetEndpointStatistics = new ArrayList<>();

    @Field(description = "Operation timed out", example = "false", key = TIMEOUT)
    public boolean timeout = false;

    @Field(description = "Endpoint type", example = "thing", key = ENDPOINT_TYPE)
    public EndpointType endpointType;

    @Field(description = "Endpoint ID", key = ENDPOINT_ID)
    public EndpointID endpointID;

    @Field(description = "Federation ID", key = FEDERATION_ID)
    public FederationID federationID;

    @Field(description = "Replicator ID", key = REPLICATOR_ID)
    public EndpointID replicatorID;

    @Field(description = "Replicator IP address", key = REPLICATOR_IP_ADDRESS)
    public String replicatorIPAddress;

    /**
     * Zero means unset: toJSON writes it only when positive, so a zero or negative value reads
     * back as 0. For example, -5 becomes 0 after a round trip.
     */
    @Field(description = "Tunnel start time (ms)", example = "1700000000000", key = TUNNEL_START_TIME)
    public long tunnelStartTime = 0;

    @Field(description = "Zeroization hint", example = "none", key = ZEROIZATION_HINT)
    public ZeroizationHint zeroizationHint;

    @Field(description = "My HyperSpace IP", example = "192.168.1.1", key = MY_HYPERSPACE_IP)
    public String myHyperSpaceIP;

    /**
     * Final like the statistics list. Values are strings on both sides, since fromJSON reads each
     * one with getString.
     */
    @Field(description = "Device settings", key = SETTINGS)
    public final Map<String, String> settings = new LinkedHashMap<>();

    /**
     * fromJSON depends on this constructor leaving every field at its declared default, because
     * keys missing from the JSON are never assigned.
     */
    public SystemStatusReport() {

    }

    /**
     * Parameter order differs from field order: the discovery hint is third, and timeout and
     * shutdown come after endpointType. Positional callers must follow this signature. The list
     * and map are copied entry by entry into the report's own final collections, so later changes
     * to the caller's collections do not show here, and a null collection leaves the report's one
     * empty.
     */
    public SystemStatusReport(boolean isInitialized, boolean isLoggedIn, ReplicatorDiscoveryHint hint, boolean isDevelopmentMode, String applicationVersion, String miviViaVersion, String endpointName, String emailAddress, List<HyperNetEndpointStatistics> hyperNetEndpointStatistics, EndpointType endpointType, boolean timeout, boolean shutdown, EndpointID endpointID, FederationID federationID, EndpointID replicatorID, String replicatorIPAddress, long tunnelStartTime, ZeroizationHint zeroizationHint, String myHyperSpaceIP, Map<String, String> settings) {
        this.isInitialized = isInitialized;
        this.isLoggedIn = isLoggedIn;
        this.replicatorDiscoveryHint = hint;
        this.isDevelopmentMode = isDevelopmentMode;
        this.applicationVersion = applicationVersion;
        this.miviViaVersion = miviViaVersion;
        this.endpointName = endpointName;
        this.emailAddress = emailAddress;
        this.tunnelStartTime = tunnelStartTime;
        if (hyperNetEndpointStatistics != null) {
            this.hyperNetEndpointStatistics.addAll(hyperNetEndpointStatistics);
        }
        this.endpointType = endpointType;
        this.timeout = timeout;
        this.shutdown = shutdown;
        this.endpointID = endpointID;
        this.federationID = federationID;
        this.replicatorID = replicatorID;
        this.replicatorIPAddress = replicatorIPAddress;
        this.zeroizationHint = zeroizationHint;
        this.myHyperSpaceIP = myHyperSpaceIP;
        if (settings != null) {
            this.settings.putAll(settings);
        }
    }

    /**
     * Builds a fresh JSONObject on each call. Enums are written by name() and IDs by toString(),
     * which fromJSON reverses with valueOf and fromString.
     */
    public JSONObject toJSON() {
        var result = new JSONObject();
        result.put(IS_INITIALIZED, this.isInitialized);
        result.put(IS_LOGGED_IN, this.isLoggedIn);
        if (replicatorDiscoveryHint != null) result.put(REPLICATOR_DISCOVERY_HINT, this.replicatorDiscoveryHint.name());
        result.put(IS_DEVELOPMENT_MODE, this.isDevelopmentMode);
        result.put(APPLICATION_VERSION, this.applicationVersion);
        result.put(WHITE_STAR_VERSION, this.miviViaVersion);
        result.put(ENDPOINT_NAME, this.endpointName);
        result.put(EMAIL_ADDRESS, this.emailAddress);
        // Each statistics entry is written through its own toJSON and read back in the same order
        // by HyperNetEndpointStatistics.fromJSON.
        if (!hyperNetEndpointStatistics.isEmpty()) {
            var array = new JSONArray();
            hyperNetEndpointStatistics.forEach(stat -> array.put(stat.toJSON()));
            result.put(HYPER_NET_ENDPOINT_STATISTICS, array);
        }
        // endpointType is written only when set, like every other enum field here.
        if (endpointType != null) result.put(ENDPOINT_TYPE, this.endpointType.name());
        result.put(TIMEOUT, this.timeout);
        if (shutdown) result.put(SHUTDOWN, true);
        if (endpointID != null) result.put(ENDPOINT_ID, this.endpointID.toString());
        if (federationID != null) result.put(FEDERATION_ID, this.federationID.toString());
        if (replicatorID != null) result.put(REPLICATOR_ID, this.replicatorID.toString());
        if (replicatorIPAddress != null) result.put(REPLICATOR_IP_ADDRESS, this.replicatorIPAddress);
        if (tunnelStartTime > 0) result.put(TUNNEL_START_TIME, this.tunnelStartTime);
        if (zeroizationHint != null) result.put(ZEROIZATION_HINT, this.zeroizationHint.name());
        if (myHyperSpaceIP != null) result.put(MY_HYPERSPACE_IP, this.myHyperSpaceIP);
        if (!settings.isEmpty()) {
            var map = new JSONObject();
            this.settings.forEach(map::put);
            result.put(SETTINGS, map);
        }
        return result;
    }

    /**
     * Walks only the keys actually present, so their order in the payload does not matter. The
     * switch has no default branch, so unknown keys are ignored. An enum name that matches no
     * constant makes valueOf throw IllegalArgumentException, which ends the whole parse.
     */
    public static SystemStatusReport fromJSON(JSONObject json) {
        var result = new SystemStatusReport();
        json.keySet().forEach(key -> {
            switch (key) {
                case IS_INITIALIZED -> {
                    result.isInitialized = json.getBoolean(key);
                }
                case IS_LOGGED_IN -> result.isLoggedIn = json.getBoolean(key);
                case REPLICATOR_DISCOVERY_HINT -> {
                    result.replicatorDiscoveryHint = ReplicatorDiscoveryHint.valueOf(json.getString(key));
                }
                case IS_DEVELOPMENT_MODE -> {
                    result.isDevelopmentMode = json.getBoolean(key);
                }
                case APPLICATION_VERSION -> {
                    result.applicationVersion = json.getString(key);
                }
                case WHITE_STAR_VERSION -> {
                    result.miviViaVersion = json.getString(key);
                }
                case ENDPOINT_NAME -> {
                    result.endpointName = json.getString(key);
                }
                case EMAIL_ADDRESS -> {
                    result.emailAddress = json.getString(key);
                }
                // Entries are appended in array order to the list that the no-argument constructor
                // left empty.
                case HYPER_NET_ENDPOINT_STATISTICS -> {
                    var array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        result.hyperNetEndpointStatistics.add(HyperNetEndpointStatistics.fromJSON(array.getJSONObject(i)));
                    }
                }
                case TIMEOUT -> {
                    result.timeout = json.getBoolean(key);
                }
                case ENDPOINT_TYPE -> {
                    result.endpointType = EndpointType.valueOf(json.getString(key));
                }
                case SHUTDOWN -> result.shutdown = json.getBoolean(key);
                case ENDPOINT_ID -> result.endpointID = EndpointID.fromString(json.getString(key));
                case FEDERATION_ID -> result.federationID = FederationID.fromString(json.getString(key));
                case REPLICATOR_ID -> result.replicatorID = EndpointID.fromString(json.getString(key));
                case REPLICATOR_IP_ADDRESS -> result.replicatorIPAddress = json.getString(key);
                case TUNNEL_START_TIME -> result.tunnelStartTime = json.getLong(key);
                case ZEROIZATION_HINT -> result.zeroizationHint = ZeroizationHint.valueOf(json.getString(key));
                case MY_HYPERSPACE_IP -> result.myHyperSpaceIP = json.getString(key);
                // Each key of the nested object becomes one entry in the initially empty settings
                // map.
                case SETTINGS -> {
                    var map = json.getJSONObject(key);
                    map.keySet().forEach(k -> result.settings.put(k, map.getString(k)));
                }
            }
        });
        return result;
    }

    /**
     * A null report and a report with no discovery hint both read as "Service Unavailable". The
     * switch expression has no default, so it must name every hint constant, and adding a constant
     * to ReplicatorDiscoveryHint needs a matching case here. For example, connected gives "Core
     * Network Secured" and startingConnection gives "Securing Core Network".
     */
    public static String getCoreNetworkDescription(SystemStatusReport report) {
        if (report == null || report.replicatorDiscoveryHint == null) {
            return "Service Unavailable";
        }
        return switch (report.replicatorDiscoveryHint) {
            case connected -> "Core Network Secured";
            case disconnected -> "Disconnected";
            case offLine -> "Offline";
            case backoffDelay -> "Backoff Delay";
            case startingConnection -> "Securing Core Network";
            case askingForReplicator -> "Asking for Replicator";
            case startingSalutations -> "Starting Salutations";
            case waitingForIPAddress -> "Waiting for IP Address";
        };
    }

    /**
     * Counts the statistics entries and picks singular or plural text: 0 gives "No HyperNet
     * Endpoints", 1 gives "1 HyperNet Endpoint" and 3 gives "3 HyperNet Endpoints". A null report
     * gives "Service Unavailable".
     */
    public static String getHyperNetStatusDescription(SystemStatusReport report) {
        if (report == null) {
            return "Service Unavailable";
        }
        long totalEndpoints = report.hyperNetEndpointStatistics.size();
        if (totalEndpoints == 0) {
            return "No HyperNet Endpoints";
        } else if (totalEndpoints == 1) {
            return "1 HyperNet Endpoint";
        } else {
            return String.format("%d HyperNet Endpoints", totalEndpoints);
        }
    }

    @Override
    public String toString() {
        // Renders the letter-keyed JSON form, so the text shows single-letter keys rather than
        // field names.
        return toJSON().toString(0);
    }

    @Override
    public boolean equals(Object o) {
        // The pattern match makes null and other types return false. Enums compare by identity,
        // other references through Objects.equals, and the statistics list compares element by
        // element in order.
        if (!(o instanceof SystemStatusReport that)) return false;
        return shutdown == that.shutdown && isInitialized == that.isInitialized && isLoggedIn == that.isLoggedIn && isDevelopmentMode == that.isDevelopmentMode && timeout == that.timeout && tunnelStartTime == that.tunnelStartTime && replicatorDiscoveryHint == that.replicatorDiscoveryHint && Objects.equals(applicationVersion, that.applicationVersion) && Objects.equals(miviViaVersion, that.miviViaVersion) && Objects.equals(endpointName, that.endpointName) && Objects.equals(emailAddress, that.emailAddress) && Objects.equals(hyperNetEndpointStatistics, that.hyperNetEndpointStatistics) && endpointType == that.endpointType && Objects.equals(endpointID, that.endpointID) && Objects.equals(federationID, that.federationID) && Objects.equals(replicatorID, that.replicatorID) && Objects.equals(replicatorIPAddress, that.replicatorIPAddress) && zeroizationHint == that.zeroizationHint && Objects.equals(myHyperSpaceIP, that.myHyperSpaceIP) && Objects.equals(settings, that.settings);
    }

    @Override
    public int hashCode() {
        // Hashes the same twenty fields that equals compares, so equal reports get equal hashes.
        // Because the fields are public and mutable, a report changed after being stored as a hash
        // key is no longer found under it.
        return Objects.hash(shutdown, isInitialized, isLoggedIn, replicatorDiscoveryHint, isDevelopmentMode, applicationVersion, miviViaVersion, endpointName, emailAddress, hyperNetEndpointStatistics, timeout, endpointType, endpointID, federationID, replicatorID, replicatorIPAddress, tunnelStartTime, zeroizationHint, myHyperSpaceIP, settings);
    }
}
