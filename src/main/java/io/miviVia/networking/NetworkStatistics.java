/*
 * Holds a snapshot of one connection's counters and addresses and converts it to and from a
 * compact JSON form keyed by one-letter strings, plus a readable one-line summary. toJSON writes
 * each field under its constant, and fromJSON reads it back through a switch on every key present,
 * so the two must use the same constant for each field. Optional values are left out when false or
 * null and come back as the field defaults when absent. Nothing changes the fields after
 * construction except fromJSON, which fills an instance made by the private constructor.
 */
package io.miviVia.networking;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONObject;
import io.miviVia.utils.TimeAgo;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

public final class NetworkStatistics {

    private static final String ENDPOINT_ID = "a";
    private static final String TYPE = "b";
    private static final String UP_TIME = "c";
    private static final String TX = "d";
    private static final String RX = "e";
    private static final String BACK_LOG = "f";
    private static final String CONNECTION_TYPE = "g";
    private static final String CONNECTION_ASSIST_REQUESTED = "h";
    private static final String PEAK_BACK_LOG = "i";
    private static final String LOCAL_IP_ADDRESS = "j";
    private static final String REMOTE_IP_ADDRESS = "k";

    @Field(key = ENDPOINT_ID, description = "Destination")
    private EndpointID destination;

    @Field(key = TYPE, description = "Type")
    private String type;

    @Field(key = UP_TIME, description = "Up time", example = "123")
    private long upTime;

    @Field(key = TX, example = "123", description = "Tx")
    private long tx;

    @Field(key = RX, example = "123", description = "Rx")
    private long rx;

    @Field(key = BACK_LOG, description = "Back log", example = "123")
    private long backLog;

    @Field(key = CONNECTION_TYPE, description = "Connection type", example = "server")
    private ConnectionType connectionType;

    @Field(key = CONNECTION_ASSIST_REQUESTED, description = "Connection assist requested", example = "true")
    private boolean connectionAssistRequested;

    @Field(key = PEAK_BACK_LOG, description = "Peak backlog", example = "123")
    private long peakBacklog;

    @Field(key = LOCAL_IP_ADDRESS, description = "Local inet address")
    private InetAddress localInetAddress;

    @Field(key = REMOTE_IP_ADDRESS, description = "Remote inet address")
    private InetAddress remoteInetAddress;

    /**
     * Used only by fromJSON, which assigns fields directly; any key missing from the input leaves
     * its field at the Java default of null, 0 or false.
     */
    private NetworkStatistics() {
    }

    public NetworkStatistics(EndpointID destination, String type, long upTime, long tx, long rx, long backLog,
                             ConnectionType connectionType, boolean connectionAssistRequested, long peakBacklog,
                             InetAddress localInetAddress, InetAddress remoteInetAddress) {
        this.destination = destination;
        this.type = type;
        this.upTime = upTime;
        this.tx = tx;
        this.rx = rx;
        this.backLog = backLog;
        this.connectionType = connectionType;
        this.connectionAssistRequested = connectionAssistRequested;
        this.peakBacklog = peakBacklog;
        this.localInetAddress = localInetAddress;
        this.remoteInetAddress = remoteInetAddress;
    }

    public JSONObject toJSON() {

        JSONObject result = new JSONObject();
        result.put(ENDPOINT_ID, destination.toString());
        result.put(TYPE, type);
        result.put(UP_TIME, upTime);
        result.put(TX, tx);
        result.put(RX, rx);
        result.put(BACK_LOG, backLog);
        result.put(CONNECTION_TYPE, connectionType.name());
        // The flag is written only when true; fromJSON leaves it false when the key is absent, so
        // both cases read back the same.
        if (connectionAssistRequested)
            result.put(CONNECTION_ASSIST_REQUESTED, true);
        result.put(PEAK_BACK_LOG, peakBacklog);
        // Addresses go out as the raw bytes from getAddress, 4 for IPv4 and 16 for IPv6, and are
        // omitted when null.
        if (localInetAddress != null)
            result.put(LOCAL_IP_ADDRESS, localInetAddress.getAddress());
        if (remoteInetAddress != null)
            result.put(REMOTE_IP_ADDRESS, remoteInetAddress.getAddress());
        return result;
    }

    public static NetworkStatistics fromJSON(JSONObject json) {

        NetworkStatistics result = new NetworkStatistics();
        // Keys that match no case are ignored, so extra entries in the input do not fail the
        // parse.
        json.keySet().forEach(key -> {
            switch (key) {
                case ENDPOINT_ID:
                    result.destination = EndpointID.fromString(json.getString(key));
                    break;
                case TYPE:
                    result.type = json.getString(key);
                    break;
                case UP_TIME:
                    result.upTime = json.getLong(key);
                    break;
                case TX:
                    result.tx = json.getLong(key);
                    break;
                case RX:
                    result.rx = json.getLong(key);
                    break;
                case BACK_LOG:
                    result.backLog = json.getLong(key);
                    break;
                case CONNECTION_TYPE:
                    // A name that matches no ConnectionType constant falls back to none instead of
                    // failing the whole parse.
                    try {
                        result.connectionType = ConnectionType.valueOf(json.getString(key));
                    } catch (Exception ex) {
                        result.connectionType = ConnectionType.none;
                    }
                    break;
                case CONNECTION_ASSIST_REQUESTED:
                    result.connectionAssistRequested = json.getBoolean(key);
                    break;
                case PEAK_BACK_LOG:
                    result.peakBacklog = json.getLong(key);
                    break;
                case LOCAL_IP_ADDRESS:
                    // InetAddress.getByAddress rejects arrays whose length is neither 4 nor 16;
                    // the exception is swallowed and the address stays null.
                    try {
                        result.localInetAddress = InetAddress.getByAddress(json.getByteArray(key));
                    } catch (Exception ignored) {
                    }
                    break;
                case REMOTE_IP_ADDRESS:
                    try {
                        result.remoteInetAddress = InetAddress.getByAddress(json.getByteArray(key));
                    } catch (Exception ignored) {
                    }
                    break;
            }
        });
        return result;
    }

    public EndpointID getDestination() {
        return destination;
    }

    public String getType() {
        return type;
    }

    public long getUpTime() {
        return upTime;
    }

    public long getTx() {
        return tx;
    }

    public long getRx() {
        return rx;
    }

    public long getBackLog() {
        return backLog;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public boolean isConnectionAssistRequested() {
        return connectionAssistRequested;
    }

    public long getPeakBacklog() {
        return peakBacklog;
    }

    public InetAddress getLocalInetAddress() {
        return localInetAddress;
    }

    public InetAddress getRemoteInetAddress() {
        return remoteInetAddress;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("dest=").append(destination);
        sb.append(", type=").append(type);
        // upTime is read as a count of seconds when rendered as a relative time.
        sb.append(", upTime=").append(TimeAgo.toRelative(upTime, TimeUnit.SECONDS, false, false));
        // %,d groups digits using the default locale, e.g. 1234567 becomes 1,234,567.
        sb.append(", tx=").append(String.format("%,d", tx));
        sb.append(", rx=").append(String.format("%,d", rx));
        // Prints current and peak backlog together, e.g. backLog 5 and peakBacklog 12 give
        // bl=5/12.
        sb.append(", bl=").append(String.format("%,d", backLog)).append("/").append(String.format("%,d", peakBacklog));
        sb.append(", ").append(connectionType.name()).append(", ").append(connectionAssistRequested);
        // Addresses are shown only when the connection type is not none, and each only when it is
        // set.
        if (!connectionType.equals(ConnectionType.none)) {
            if (localInetAddress != null)
                sb.append(", L=").append(localInetAddress.getHostAddress());
            if (remoteInetAddress != null)
                sb.append(", R=").append(remoteInetAddress.getHostAddress());
        }
        return sb.toString();
    }
}
