/*
 * Tracks per-destination traffic counts and link state for a hyper-net endpoint and carries them
 * as compact JSON. A live instance is built from a destination address and a via endpoint. Its
 * counters are bumped from any thread through atomic field updaters, while setters and up/down
 * calls record backlog and link state. toJSON snapshots every field under one-letter keys and
 * computes up time at that moment. fromJSON rebuilds an instance whose up time is then fixed at
 * the snapshot value rather than counted live. Each @Field annotation pairs a public field with
 * its JSON key, a description and an example.
 */
package io.miviVia.hyperSpace.service;

import inet.ipaddr.IPAddress;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.ConnectionType;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

public final class HyperNetEndpointStatistics {

    /**
     * Updaters for the four volatile counters below, giving atomic increments without locks so
     * that concurrent senders and receivers never lose counts. Each name string must match a
     * volatile long field of this class, or newUpdater throws while the class initializes.
     */
    private static final AtomicLongFieldUpdater<HyperNetEndpointStatistics> TX_UPDATER = AtomicLongFieldUpdater.newUpdater(HyperNetEndpointStatistics.class, "tx");
    private static final AtomicLongFieldUpdater<HyperNetEndpointStatistics> TX_BYTES_UPDATER = AtomicLongFieldUpdater.newUpdater(HyperNetEndpointStatistics.class, "txBytes");
    private static final AtomicLongFieldUpdater<HyperNetEndpointStatistics> RX_UPDATER = AtomicLongFieldUpdater.newUpdater(HyperNetEndpointStatistics.class, "rx");
    private static final AtomicLongFieldUpdater<HyperNetEndpointStatistics> RX_BYTES_UPDATER = AtomicLongFieldUpdater.newUpdater(HyperNetEndpointStatistics.class, "rxBytes");

    private static final String VIA_ENDPOINT_ID = "a";
    private static final String TYPE = "b";
    private static final String UP_TIME = "c";
    private static final String TX = "d";
    private static final String RX = "e";
    private static final String BACK_LOG = "f";
    private static final String CONNECTION_TYPE = "g";
    private static final String DESTINATION_IP_ADDRESS = "h";
    private static final String PEAK_BACK_LOG = "i";
    private static final String LOCAL_IP_ADDRESS = "j";
    private static final String REMOTE_IP_ADDRESS = "k";
    private static final String DNS_ENTRY_NAME = "l";
    private static final String VIA_DNS_ENTRY_NAME = "m";
    private static final String VIA_APPLICATION_TYPE = "n";
    private static final String ACTIVE = "o";
    private static final String PROXIED_DEVICE = "p";
    private static final String TAG_NAMES = "q";
    private static final String TX_BYTES = "r";
    private static final String RX_BYTES = "s";

    @Field(key = VIA_ENDPOINT_ID, description = "Via this destination endpointID")
    public EndpointID viaEndpointID;

    @Field(key = TYPE, description = "Type")
    public String type;

    /**
     * Fixed up time in seconds, set from JSON or by setUpTime. While it is 0, getUpTime computes
     * the value live from startTime.
     */
    @Field(key = UP_TIME, description = "Up time", example = "123")
    public long upTime;

    /**
     * Volatile is required by AtomicLongFieldUpdater. The plain writes in fromJSON happen before
     * that method returns the object.
     */
    @Field(key = TX, example = "123", description = "Tx")
    public volatile long tx;

    @Field(key = TX_BYTES, example = "123", description = "Tx bytes")
    public volatile long txBytes;

    @Field(key = RX, example = "123", description = "Rx")
    public volatile long rx;

    @Field(key = RX_BYTES, example = "123", description = "Rx bytes")
    public volatile long rxBytes;

    @Field(key = BACK_LOG, description = "Back log", example = "123")
    public long backLog;

    @Field(key = CONNECTION_TYPE, description = "Connection type", example = "server")
    public ConnectionType connectionType;

    @Field(key = DESTINATION_IP_ADDRESS, description = "Destination IP address")
    public String destinationIPAddress;

    @Field(key = PEAK_BACK_LOG, description = "Peak backlog", example = "123")
    public long peakBacklog;

    @Field(key = LOCAL_IP_ADDRESS, description = "Local inet address")
    public String localIPAddress;

    @Field(key = REMOTE_IP_ADDRESS, description = "Remote inet address")
    public String remoteIPAddress;

    @Field(key = DNS_ENTRY_NAME, description = "DNS entry name")
    public String dnsEntryName;

    @Field(key = VIA_DNS_ENTRY_NAME, description = "Reachable via DNS entry name")
    public String viaDNSEntryName;

    @Field(key = VIA_APPLICATION_TYPE, description = "Reachable via application type")
    public String viaApplicationType;

    @Field(key = ACTIVE, description = "Endpoint is active", example = "true")
    public boolean active;

    @Field(key = PROXIED_DEVICE, description = "Endpoint is a proxied device", example = "false")
    public boolean proxiedDevice;

    @Field(key = TAG_NAMES, description = "Tag names")
    public String tagNames;

    /**
     * Start of the current up period in milliseconds since the epoch, and whether the link is up.
     * Both drive the live up time, and up() resets both.
     */
    public long startTime;
    public boolean up;

    /**
     * Used by fromJSON. The clock starts now, but a positive up time read from JSON takes
     * precedence in getUpTime.
     */
    private HyperNetEndpointStatistics() {
        this.startTime = System.currentTimeMillis();
        this.up = true;
    }

    public HyperNetEndpointStatistics(final IPAddress destination,
                               final EndpointID viaEndpointID) {
        this.startTime = System.currentTimeMillis();
        this.up = true;
        this.destinationIPAddress = destination.withoutPrefixLength().toString();
        this.viaEndpointID = viaEndpointID;
    }

    public void incrementSendCount() {
        // Counts one message carrying no bytes, so the byte total is unchanged.
        incrementSendCount(0);
    }

    public void incrementSendCount(final long bytes) {
        TX_UPDATER.incrementAndGet(this);
        TX_BYTES_UPDATER.addAndGet(this, bytes);
    }

    public void incrementReceiveCount() {
        incrementReceiveCount(0);
    }

    public void incrementReceiveCount(final long bytes) {
        RX_UPDATER.incrementAndGet(this);
        RX_BYTES_UPDATER.addAndGet(this, bytes);
    }

    /**
     * Adds a batch of messages at once; for example, a count of 5 raises rx by 5.
     */
    public void incrementReceiveCountBy(final long count) {
        incrementReceiveCountBy(count, 0);
    }

    public void incrementReceiveCountBy(final long count, final long bytes) {
        RX_UPDATER.addAndGet(this, count);
        RX_BYTES_UPDATER.addAndGet(this, bytes);
    }

    public void setType(final EndpointType type) {
        // Keeps the enum constant's name, or null when no type is given.
        this.type = type != null ? type.name() : null;
    }

    public void setBackLog(final long backLog) {
        this.backLog = backLog;
    }

    /**
     * The order of checks matters: a stored positive up time wins, then a live count while up,
     * else 0. For example, when up with startTime 90,500 ms ago, the result is 90, since toSeconds
     * truncates.
     */
    public long getUpTime() {
        if (upTime > 0)
            return upTime;
        if (up) {
            return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime);
        }
        return 0;
    }

    public void setUpTime(final long upTime) {
        // Negative values clamp to 0, which makes getUpTime fall back to the live computation.
        this.upTime = Math.max(0, upTime);
    }

    /**
     * Marks the link down, so getUpTime reports 0 unless a fixed up time is stored. startTime is
     * kept until up() is called.
     */
    public void down() {
        up = false;
    }

    public void up() {
        // Restarts the clock, so up time counts from this call rather than from the first start.
        startTime = System.currentTimeMillis();
        up = true;
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        // Null IDs and address or name strings are left out rather than written, and fromJSON then
        // leaves those fields null.
        if (viaEndpointID != null) {
            result.put(VIA_ENDPOINT_ID, viaEndpointID.toString());
        }
        result.put(TYPE, type);
        // Writes up time as computed at this moment, so a copy deserialized from this JSON holds
        // the snapshot value.
        result.put(UP_TIME, getUpTime());
        result.put(TX, tx);
        result.put(TX_BYTES, txBytes);
        result.put(RX, rx);
        result.put(RX_BYTES, rxBytes);
        result.put(BACK_LOG, backLog);
        // A missing connection type is written as none, so this key is always present.
        result.put(CONNECTION_TYPE, connectionType == null ? ConnectionType.none.name() : connectionType.name());
        if (destinationIPAddress != null) {
            result.put(DESTINATION_IP_ADDRESS, destinationIPAddress);
        }
        result.put(PEAK_BACK_LOG, peakBacklog);
        if (localIPAddress != null) {
            result.put(LOCAL_IP_ADDRESS, localIPAddress);
        }
        if (remoteIPAddress != null) {
            result.put(REMOTE_IP_ADDRESS, remoteIPAddress);
        }
        if (dnsEntryName != null) {
            result.put(DNS_ENTRY_NAME, dnsEntryName);
        }
        if (viaDNSEntryName != null) {
            result.put(VIA_DNS_ENTRY_NAME, viaDNSEntryName);
        }
        if (viaApplicationType != null) {
            result.put(VIA_APPLICATION_TYPE, viaApplicationType);
        }
        result.put(ACTIVE, active);
        result.put(PROXIED_DEVICE, proxiedDevice);
        if (tagNames != null) {
            result.put(TAG_NAMES, tagNames);
        }
        return result;
    }

    public static HyperNetEndpointStatistics fromJSON(final JSONObject json) {
        final HyperNetEndpointStatistics result = new HyperNetEndpointStatistics();
        // Unknown keys are ignored, and absent keys keep their defaults (0, false or null).
        json.keySet().forEach(key -> {
            switch (key) {
                case VIA_ENDPOINT_ID:
                    result.viaEndpointID = EndpointID.fromString(json.getString(key));
                    break;
                case TYPE:
                    result.type = json.getString(key);
                    break;
                case UP_TIME:
                    result.upTime = json.getLong(key);
                    break;
                case RX:
                    result.rx = json.getLong(key);
                    break;
                case RX_BYTES:
                    result.rxBytes = json.getLong(key);
                    break;
                case TX:
                    result.tx = json.getLong(key);
                    break;
                case TX_BYTES:
                    result.txBytes = json.getLong(key);
                    break;
                case BACK_LOG:
                    result.backLog = json.getLong(key);
                    break;
                case CONNECTION_TYPE:
                    try {
                        // An unrecognized name makes valueOf throw, and the field falls back to
                        // none instead of failing the whole parse.
                        result.connectionType = ConnectionType.valueOf(json.getString(key));
                    } catch (Exception t) {
                        result.connectionType = ConnectionType.none;
                    }
                    break;
                case DESTINATION_IP_ADDRESS:
                    result.destinationIPAddress = json.getString(key);
                    break;
                case PEAK_BACK_LOG:
                    result.peakBacklog = json.getLong(key);
                    break;
                case LOCAL_IP_ADDRESS:
                    try {
                        // A read failure here is swallowed, leaving the address null while the
                        // other keys still load.
                        result.localIPAddress = json.getString(key);
                    } catch (Exception ignored) {
                    }
                    break;
                case REMOTE_IP_ADDRESS:
                    try {
                        result.remoteIPAddress = json.getString(key);
                    } catch (Exception ignored) {
                    }
                    break;
                case DNS_ENTRY_NAME:
                    result.dnsEntryName = json.getString(key);
                    break;
                case VIA_DNS_ENTRY_NAME:
                    result.viaDNSEntryName = json.getString(key);
                    break;
                case VIA_APPLICATION_TYPE:
                    result.viaApplicationType = json.getString(key);
                    break;
                case ACTIVE:
                    result.active = json.getBoolean(key);
                    break;
                case PROXIED_DEVICE:
                    result.proxiedDevice = json.getBoolean(key);
                    break;
                case TAG_NAMES:
                    result.tagNames = json.getString(key);
                    break;
            }
        });
        return result;
    }

    @Override
    public String toString() {
        return this.toJSON().toString(0);
    }
}
