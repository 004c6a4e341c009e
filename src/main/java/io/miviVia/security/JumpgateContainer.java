/*
 * Bundles an endpoint ID with two credential strings and converts them between object, JSONObject
 * and byte array forms. toByteArray serialises through toJSON and the JSON's string form.
 * fromByteArray reverses this by parsing the bytes back into a JSONObject and passing it to
 * fromJSON, so both directions depend on the same single-letter keys.
 */
package io.miviVia.security;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONObject;

import java.util.Objects;

public final class JumpgateContainer{
    
    private static final String ENDPOINT_ID = "a";
    private static final String SHARED_SECRET = "b";
    private static final String PASSWORD = "c";
    
    @Field(key = ENDPOINT_ID, description = "Endpoint ID")
    public EndpointID endpointID;
    @Field(key = SHARED_SECRET, description = "Shared secret")
    public String sharedSecret;
    @Field(key = PASSWORD, description = "Password")
    public String password;
    
    /**
     * Used only by fromJSON, which fills the public fields from whichever keys are present and
     * leaves absent ones null.
     */
    private JumpgateContainer(){}
    
    public JumpgateContainer(final EndpointID endpointID,final String sharedSecret,final String password){
        this.endpointID = endpointID;
        this.sharedSecret = sharedSecret;
        this.password = password;
    }
    
    public static JumpgateContainer fromJSON(final JSONObject json){
        final JumpgateContainer result = new JumpgateContainer();
        json.keySet().forEach(key -> {
            switch(key){
                case ENDPOINT_ID -> result.endpointID = EndpointID.fromString(json.getString(key));
                case SHARED_SECRET -> result.sharedSecret = json.getString(key);
                case PASSWORD -> result.password = json.getString(key);
            }
        });
        return result;
    }
    
    public JSONObject toJSON(){
        final JSONObject result = new JSONObject();
        // endpointID must be non-null here because toString is called on it; the endpoint is
        // stored as text and rebuilt with EndpointID.fromString when read back.
        result.put(ENDPOINT_ID, endpointID.toString());
        result.put(SHARED_SECRET, sharedSecret);
        result.put(PASSWORD, password);
        return result;
    }
    
    public byte[] toByteArray(){
        return toJSON().toString(0).getBytes();
    }
    
    public static JumpgateContainer fromByteArray(final byte[] bytes){
        final JSONObject json = new JSONObject(new String(bytes));
        return fromJSON(json);
    }

    @Override
    public int hashCode(){
        // Hashes only endpointID. Since equals also requires equal endpoint IDs, any two equal
        // containers get the same hash.
        int hash = 5;
        hash = 79 * hash + Objects.hashCode(this.endpointID);
        return hash;
    }

    @Override
    public boolean equals(final Object obj){
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final JumpgateContainer other = (JumpgateContainer) obj;
        if (!Objects.equals(this.sharedSecret, other.sharedSecret)) {
            return false;
        }
        if (!Objects.equals(this.endpointID, other.endpointID)) {
            return false;
        }
        return Objects.equals(this.password, other.password);
    }
}
