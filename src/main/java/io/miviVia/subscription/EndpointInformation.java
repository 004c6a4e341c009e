/*
 * Tracks one endpoint's signet, current route (nextHopID) and connection statistics, and
 * serializes them to a JSONObject under one-letter keys. setNextHopID drives the statistics:
 * moving to a new non-null hop counts a connection and starts a session clock in startTime, and
 * clearing the hop closes the session into totalTimeOnline. While connected, toJSON also folds the
 * running session into totalTimeOnline, so serializing changes state. nextHopID is written only by
 * toJSON(true) under key "z", and fromJSON restores neither it nor startTime, so a deserialized
 * instance starts disconnected.
 */
package io.miviVia.subscription;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EndpointInformation implements Serializable  {
    private static final String SIGNET = "a";
    private static final String LAST_CONNECTED = "b";
    private static final String TOTAL_CONNECTIONS = "c";
    private static final String TOTAL_TIME_ONLINE = "d";
    private static final String API_VERSION = "f";
    private static final String HASHED_EMAIL_ADDRESSES = "g";
    private static final String ENDPOINT_FEATURES = "h";
    private static final String DEVICE_TYPE = "i";

    public EndpointID nextHopID;
    public Signet signet;
    public long lastConnected;
    public long totalConnections;
    public long startTime;
    public long totalTimeOnline;
    public long apiVersion;
    /**
     * Final so that the setters clear and refill these lists in place. CopyOnWriteArrayList lets
     * other threads iterate without ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<String> hashedEmailAddresses = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<EndpointFeature> endpointFeatures = new CopyOnWriteArrayList<>();
    public DeviceType deviceType;

    /**
     * Bypasses setNextHopID, so no session time is added to totalTimeOnline and startTime keeps
     * its value.
     */
    public void destroy() {
        this.signet = null;
        this.nextHopID = null;
    }

    public EndpointInformation() {
        // A new instance counts as connected just now; fromJSON overwrites this when key "b" is
        // present.
        lastConnected = MiviVia.getSystemCurrentTimeMillis();
    }

    public JSONObject toJSON(boolean includeTransientData) {
        var json = toJSON();

        // Both branches return the same object; the flag only decides whether key "z" is added.
        if (includeTransientData) {
            if (nextHopID != null) {
                json.put("z", nextHopID);
            }
            return json;
        } else {
            return json;
        }
    }

    public JSONObject toJSON() {
        var result = new JSONObject();

        // Adds the open session and restarts the clock so repeated calls don't count time twice.
        // With startTime 1000, a call at 4000 adds 3000 and sets startTime to 4000, and a call at
        // 5000 adds only 1000.
        if (nextHopID != null) {
            var now = MiviVia.getSystemCurrentTimeMillis();
            totalTimeOnline += now - startTime;
            startTime = now;
        }

        if (signet != null) {
            result.put(SIGNET, signet.toJSON());
        }

        result.put(LAST_CONNECTED, lastConnected);

        // Zero counters are omitted, and fromJSON leaves absent counters at 0, so a round trip
        // keeps them. lastConnected is always written.
        if (totalConnections > 0) {
            result.put(TOTAL_CONNECTIONS, totalConnections);
        }

        if (totalTimeOnline > 0) {
            result.put(TOTAL_TIME_ONLINE, totalTimeOnline);
        }

        if (apiVersion > 0) {
            result.put(API_VERSION, apiVersion);
        }

        if (!hashedEmailAddresses.isEmpty()) {
            var array = new JSONArray();
            hashedEmailAddresses.forEach(array::put);
            result.put(HASHED_EMAIL_ADDRESSES, array);
        }

        if (!endpointFeatures.isEmpty()) {
            var array = new JSONArray();
            // Features and device type are stored by enum name and parsed back with valueOf.
            endpointFeatures.forEach(endpointFeature -> array.put(endpointFeature.name()));
            result.put(ENDPOINT_FEATURES, array);
        }

        if (deviceType != null) {
            result.put(DEVICE_TYPE, deviceType.name());
        }

        return result;
    }

    public static EndpointInformation fromJSON(JSONObject json) {
        var result = new EndpointInformation();

        json.keySet().forEach(key -> {
            switch(key) {
                case SIGNET -> result.signet = Signet.fromJSON(json.getJSONObject(key));
                case LAST_CONNECTED -> result.lastConnected = json.getLong(key);
                case TOTAL_CONNECTIONS -> result.totalConnections = json.getLong(key);
                case TOTAL_TIME_ONLINE -> result.totalTimeOnline = json.getLong(key);
                case API_VERSION -> result.apiVersion = json.getLong(key);
                case HASHED_EMAIL_ADDRESSES -> {
                    var array = json.getJSONArray(key);
                    // The HashSet drops duplicate entries but does not keep the array's order.
                    var set = new HashSet<String>();
                    for(var ii = 0; ii < array.length(); ii++) {
                        set.add(array.getString(ii));
                    }
                    result.hashedEmailAddresses.addAll(set);
                }
                case ENDPOINT_FEATURES -> {
                    var array = json.getJSONArray(key);
                    var set = new HashSet<EndpointFeature>();
                    for(var ii = 0; ii < array.length(); ii++) {
                        try {
                            // Names that match no EndpointFeature constant are skipped instead of
                            // failing the whole parse.
                            set.add(EndpointFeature.valueOf(array.getString(ii)));
                        } catch (Exception ignored) {}
                    }
                    result.endpointFeatures.addAll(set);
                }
                case DEVICE_TYPE -> {
                    try {
                        // An unrecognised device type leaves deviceType null.
                        result.deviceType = DeviceType.valueOf(json.getString(key));
                    } catch (Exception ignored) {}
                }
            }
        });

        return result;
    }

    public EndpointInformation touch() {
        lastConnected = MiviVia.getSystemCurrentTimeMillis();
        return this;
    }

    /**
     * The argument is an absolute timestamp, not a duration. With threshold 1000, lastConnected
     * 1500 gives true and 1000 gives false.
     */
    public boolean isDiscoverable(long discoverableGraceTime) {
        return discoverableGraceTime < lastConnected;
    }

    /**
     * From a null hop with startTime 0, setting A at 100 gives totalConnections 1 and startTime
     * 100. Setting A again changes nothing. Setting B at 400 gives totalConnections 2, adds 300 to
     * totalTimeOnline and sets startTime to 400. Setting null at 500 adds 100 and sets startTime
     * to 0.
     */
    public EndpointInformation setNextHopID(EndpointID nextHopID) {
        var now = MiviVia.getSystemCurrentTimeMillis();

        if (nextHopID != null) {
            if (!Objects.equals(this.nextHopID, nextHopID)) {
                totalConnections++;

                // A startTime of 0 means no open session, so the first connection adds no time.
                if (startTime > 0) {
                    totalTimeOnline += now - startTime;
                }

                startTime = now;
            }
        } else if (startTime > 0) {
            totalTimeOnline += now - startTime;
            startTime = 0;
        }

        this.nextHopID = nextHopID;
        return this;
    }

    public boolean isConnected() {
        return this.nextHopID != null;
    }

    public EndpointInformation setSignet(Signet signet) {
        this.signet = signet;
        return this;
    }

    public EndpointID getNextHopID() {
        return nextHopID;
    }

    public Signet getSignet() {
        return signet;
    }

    /**
     * The list is cleared first, so the collection passed in replaces the current features.
     */
    public void setEndpointFeatures(Collection<EndpointFeature> endpointFeatures) {
        this.endpointFeatures.clear();
        this.endpointFeatures.addAll(endpointFeatures);
    }

    public FederationID getFederationID() {
        return signet != null ? signet.getFederationID() : null;
    }

    public EndpointInformation setLastConnected(long when) {
        this.lastConnected = when;
        return this;
    }

    public EndpointInformation setTotalConnections(long total) {
        this.totalConnections = total;
        return this;
    }

    public EndpointInformation setStartTime(long time) {
        this.startTime = time;
        return this;
    }

    public EndpointInformation setTotalOnline(long total) {
        this.totalTimeOnline = total;
        return this;
    }

    public EndpointInformation setApiVersion(long apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public void setHashedEmailAddresses(Collection<String> hashedEmailAddresses) {
        this.hashedEmailAddresses.clear();
        this.hashedEmailAddresses.addAll(hashedEmailAddresses);
    }

    public EndpointInformation setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    /**
     * This is the mirror of isDiscoverable. When graceTime equals lastConnected, both methods
     * return false.
     */
    public boolean isGracePeriodExpired(long graceTime) {
        return graceTime > lastConnected;
    }

    /**
     * Calls toJSON, so printing a connected instance also updates totalTimeOnline and startTime.
     */
    @Override public String toString() {
        return toJSON(true).toString(0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        var that = (EndpointInformation) o;

        // Two instances that both have signets are compared by signet. In every other case
        // equality falls back to object identity.
        if (this.signet != null && that.signet != null) {
            return this.signet.equals(that.signet);
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Matches equals: the signet's hash when one is set, otherwise the identity hash.
        if (this.signet != null) {
            return this.signet.hashCode();
        } else {
            return super.hashCode();
        }
    }
}
