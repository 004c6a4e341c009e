/*
 * Describes one endpoint so it can be found and identified: an optional alias, its network
 * addresses, endpoint and federation IDs, a base port, an application type and two public keys.
 * toJSON and fromJSON convert it to and from a compact JSON object keyed by the one-letter
 * constants, and toByteArray and fromByteArray wrap that JSON as bytes. Each setter returns true
 * only when the stored value actually changed. equals and hashCode look only at the endpoint ID,
 * while isDifferent compares every field.
 */
package io.miviVia.endpoint;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.Constants;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Everything needed in one file to make contact or identify someone in the network.
 * A signet may carry multiple network addresses, e.g. when an endpoint has several network interfaces
 * or several addresses on the same network interface.
 */
public final class Signet implements Serializable {

    private static final Logger LOG = Logger.getLogger(Signet.class.getSimpleName());

    private static final String NETWORK_ADDRESSES = "a";
    private static final String ALIAS = "c";
    private static final String ENDPOINT_ID = "d";
    private static final String FEDERATION_ID = "e";
    private static final String BASE_PORT = "f";
    private static final String APPLICATION_TYPE = "g";
    private static final String PQ_KEM_PUBLIC_KEY = "i";
    private static final String PQ_DSA_PUBLIC_KEY = "j";

    @Field(key = ALIAS, example = "123", description = "Alias")
    private Long alias;
    @Field(key = PQ_KEM_PUBLIC_KEY, description = "ML-KEM public key")
    private byte[] pqKemPublicKey;
    @Field(key = PQ_DSA_PUBLIC_KEY, description = "ML-DSA public key")
    private byte[] pqDsaPublicKey;
    @Field(key = BASE_PORT, description = "Base port", example = "42420")
    private int basePort = Constants.DEFAULT_BASE_PORT;
    @Field(key = NETWORK_ADDRESSES, description = "Network addresses")
    private final LinkedList<InetAddress> networkAddresses = new LinkedList<>();
    protected EndpointID endpointID;
    @Field(key = FEDERATION_ID, description = "Federation ID")
    FederationID federationID;
    @Field(key = APPLICATION_TYPE, description = "Application type")
    private String applicationType = "unknown";

    /**
     * Used only by fromJSON, which fills fields from whatever keys are present; missing keys leave
     * nulls or the field defaults.
     */
    private Signet() {
    }

    public Signet(FederationID federationID, EndpointID endpointID) {
        this.federationID = federationID;
        this.endpointID = endpointID;
    }

    /**
     * Copies every field into a new signet with its own address list; the key arrays are the same
     * array objects, not clones.
     */
    public Signet createCopy() {
        Signet result = new Signet(federationID, endpointID);
        result.alias = alias;
        result.networkAddresses.addAll(networkAddresses);
        result.applicationType = applicationType;
        result.basePort = basePort;
        result.pqKemPublicKey = pqKemPublicKey;
        result.pqDsaPublicKey = pqDsaPublicKey;
        return result;
    }

    /**
     * Create a signet - JSONObject
     *
     * @return signet as JSONObject
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        if (alias != null) {
            result.put(ALIAS, alias);
        }
        if (!networkAddresses.isEmpty()) {
            JSONArray array = new JSONArray();
            // Each address is written as the Base64 of its raw bytes (4 for IPv4, 16 for IPv6),
            // not as a host name.
            networkAddresses.forEach(address -> {
                array.put(Base64.getEncoder().encodeToString(address.getAddress()));
            });
            result.put(NETWORK_ADDRESSES, array);
        }
        if (endpointID != null) {
            result.put(ENDPOINT_ID, endpointID.toString());
        }
        if (federationID != null) {
            result.put(FEDERATION_ID, federationID.toString());
        }
        // Omitting the default port keeps the JSON short; fromJSON then keeps the field default.
        if (basePort != Constants.DEFAULT_BASE_PORT) {
            result.put(BASE_PORT, basePort);
        }
        // Written unconditionally, so every serialized signet has an application type, at least
        // "unknown".
        result.put(APPLICATION_TYPE, applicationType);
        if (pqKemPublicKey != null) {
            result.put(PQ_KEM_PUBLIC_KEY, Base64.getEncoder().encodeToString(pqKemPublicKey));
        }
        if (pqDsaPublicKey != null) {
            result.put(PQ_DSA_PUBLIC_KEY, Base64.getEncoder().encodeToString(pqDsaPublicKey));
        }
        return result;
    }

    public byte[] toByteArray() {
        // fromByteArray turns these bytes back into a String and then into JSON.
        return toJSON().toString(0).getBytes();
    }

    public static Signet fromByteArray(byte[] byteArray) {
        return fromJSON(new JSONObject(new String(byteArray)));
    }

    public static Signet fromJSON(JSONObject json) {
        Signet result = new Signet();
        // Keys are handled one at a time, and keys that match no case are ignored.
        for (String key : json.keySet()) {
            try {
                switch (key) {
                    case ALIAS -> result.alias = json.getLong(key);
                    case NETWORK_ADDRESSES -> {
                        JSONArray array = json.getJSONArray(key);
                        // Clearing first means the JSON list replaces, rather than extends, any
                        // addresses.
                        result.networkAddresses.clear();
                        for (int i = 0; i < array.length(); i++) {
                            try {

                                // InetAddress.getByAddress throws UnknownHostException when the
                                // byte length is neither 4 nor 16, so such an entry is dropped and
                                // the rest of the array is still read.
                                InetAddress address = InetAddress.getByAddress(array.getByteArray(i));
                                result.networkAddresses.add(address);
                            } catch (UnknownHostException e) {
                                // ignore invalid addresses
                            }
                        }
                    }

                    case ENDPOINT_ID -> result.endpointID = EndpointID.fromString(json.getString(key));
                    case FEDERATION_ID -> result.federationID = FederationID.fromString(json.getString(key));
                    case BASE_PORT -> result.basePort = json.getInt(key);
                    case APPLICATION_TYPE -> result.applicationType = json.getString(key);
                    case PQ_KEM_PUBLIC_KEY -> result.pqKemPublicKey = json.getByteArray(key);
                    case PQ_DSA_PUBLIC_KEY -> result.pqDsaPublicKey = json.getByteArray(key);
                }
            } catch (Exception ex) {
                // A malformed value only loses that one field, which keeps its default; the signet
                // is still returned.
                LOG.log(Level.FINE, "Fault reading signet", ex);
            }
        }
        return result;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public boolean setApplicationType(String applicationType) {
        if (!Objects.equals(this.applicationType, applicationType)) {
            this.applicationType = applicationType;
            return true;
        }
        return false;
    }

    public int getBasePort() {
        return basePort;
    }

    public boolean setBasePort(int basePort) {
        // Both ints are boxed for Objects.equals, which here is a plain value comparison.
        if (!Objects.equals(basePort, this.basePort)) {
            this.basePort = basePort;
            return true;
        }
        return false;
    }

    public Long getAlias() {
        return alias;
    }

    public boolean setAlias(Long alias) {
        if (!Objects.equals(alias, this.alias)) {
            this.alias = alias;
            return true;
        }
        return false;
    }

    public byte[] getEncodedPQKEMPublicKey() {
        return pqKemPublicKey;
    }

    public boolean setEncodedPQKEMPublicKey(byte[] pqKemPublicKey) {
        // Arrays.equals compares contents, so setting an equal but separate array returns false
        // and keeps the old array.
        if (!Arrays.equals(pqKemPublicKey, this.pqKemPublicKey)) {
            this.pqKemPublicKey = pqKemPublicKey;
            return true;
        }
        return false;
    }

    public byte[] getEncodedPQDSAPublicKey() {
        return pqDsaPublicKey;
    }

    public boolean setEncodedPQDSAPublicKey(byte[] pqDsaPublicKey) {
        if (!Arrays.equals(pqDsaPublicKey, this.pqDsaPublicKey)) {
            this.pqDsaPublicKey = pqDsaPublicKey;
            return true;
        }
        return false;
    }

    public LinkedList<InetAddress> getNetworkAddresses() {
        // Returns a copy, so callers can't change the signet's list through it.
        return new LinkedList<>(networkAddresses);
    }

    /**
     * Treats two lists as the same when both are null, or when they have equal size and the first
     * contains every element of the second, so order is ignored: [A, B] and [B, A] match.
     */
    public boolean areListsTheSame(LinkedList<InetAddress> first, LinkedList<InetAddress> second) {
        if (first == null && second != null) {
            return false;
        }
        if (first != null && second == null) {
            return false;
        }
        if (first == null) {
            return true;
        }
        if (first.size() != second.size()) {
            return false;
        }
        return first.containsAll(second);
    }

    /**
     * Returns false without touching the list when areListsTheSame holds, so reordering alone is
     * not reported as a change.
     */
    public boolean setNetworkAddresses(LinkedList<InetAddress> networkAddresses) {
        if (areListsTheSame(this.networkAddresses, networkAddresses)) {
            return false;
        }
        this.networkAddresses.clear();
        this.networkAddresses.addAll(networkAddresses);
        return true;
    }

    public EndpointID getEndpointID() {
        return endpointID;
    }

    public boolean setEndpointID(EndpointID endpointID) {
        if (!Objects.equals(this.endpointID, endpointID)) {
            this.endpointID = endpointID;
            return true;
        }
        return false;
    }

    public FederationID getFederationID() {
        return federationID;
    }

    public boolean setFederationID(FederationID federationID) {
        if (!Objects.equals(this.federationID, federationID)) {
            this.federationID = federationID;
            return true;
        }
        return false;
    }

    public boolean isOwner(EndpointID endpointID) {
        return Objects.equals(this.endpointID, endpointID);
    }

    public boolean isOwner(FederationID federationID) {
        return Objects.equals(this.federationID, federationID);
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    /**
     * Unlike equals, compares every field; the address lists are compared in order here, so [A, B]
     * against [B, A] counts as different.
     */
    public boolean isDifferent(Object o) {
        if (this == o) {
            return false;
        }
        if (o == null || getClass() != o.getClass()) {
            return true;
        }
        Signet that = (Signet) o;
        return basePort != that.basePort || !Objects.equals(alias, that.alias) ||
                !Arrays.equals(pqKemPublicKey, that.pqKemPublicKey) ||
                !Arrays.equals(pqDsaPublicKey, that.pqDsaPublicKey) ||
                !Objects.equals(networkAddresses, that.networkAddresses) ||
                !Objects.equals(endpointID, that.endpointID) ||
                !Objects.equals(federationID, that.federationID) ||
                !Objects.equals(applicationType, that.applicationType);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Uses only endpointID to stay consistent with equals: a signet whose ID hashes to h gets
        // 67 * 5 + h = 335 + h, and a null ID gives 335.
        hash = 67 * hash + Objects.hashCode(this.endpointID);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Signet other = (Signet) obj;
        // Identity is the endpoint ID alone, so signets with different addresses or keys but the
        // same ID are equal; use isDifferent to detect content changes.
        return Objects.equals(endpointID, other.endpointID);
    }
}
