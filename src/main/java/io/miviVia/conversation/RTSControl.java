/*
 * Holds one control message: a command, the sender's endpoint ID, a reject reason and optional
 * auxiliary bytes, carried as a JSON object with one-letter keys. The public factories stamp the
 * local endpoint ID on every message. toJSON writes the fields, and fromJSON reads them back from
 * whichever keys are present. The reject reason defaults to reject and is written only when it
 * differs, so a message without it reads back as reject.
 */
package io.miviVia.conversation;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONObject;

public final class RTSControl {
    private static final String COMMAND = "a";
    private static final String ENDPOINT_ID = "b";
    private static final String REJECT_REASON = "c";
    private static final String AUXILIARY_DATA = "d";

    @Field (key = COMMAND, description = "Rts control command", example = "active")
    public RTSControlCommand rtsControlCommand;
    @Field (key = ENDPOINT_ID, description = "Endpoint ID")
    public EndpointID endpointID;
    @Field (key = REJECT_REASON, description = "Rts reject reason", example = "reject")
    public RTSRejectReason rtsRejectReason = RTSRejectReason.reject;
    @Field (key = AUXILIARY_DATA, description = "Auxiliary data")
    public byte[] auxiliaryData;

    /**
     * Used only by fromJSON, which fills the fields from whatever keys are present.
     */
    private RTSControl () {
    }

    /**
     * Every public factory goes through here, so each message it builds carries the local endpoint
     * ID from EndpointFactory.
     */
    private RTSControl (RTSControlCommand command) {
        this.rtsControlCommand = command;
        this.endpointID = EndpointFactory.getMyEndpointID();
    }

    /**
     * The reject reason stays at its default reject, so toJSON omits it.
     */
    public static RTSControl withAuxiliaryData (RTSControlCommand rtsControlCommand, byte[] auxiliaryData) {
        RTSControl result = new RTSControl(rtsControlCommand);
        result.auxiliaryData = auxiliaryData;
        return result;
    }

    public static RTSControl active () {
        return new RTSControl(RTSControlCommand.active);
    }

    public static RTSControl reject (RTSRejectReason rtsRejectReason) {
        RTSControl result = new RTSControl(RTSControlCommand.reject);
        result.rtsRejectReason = rtsRejectReason;
        return result;
    }

    public static RTSControl park () {
        return new RTSControl(RTSControlCommand.park);
    }

    public JSONObject toJSON () {
        JSONObject result = new JSONObject();
        result.put(COMMAND, this.rtsControlCommand.toString());
        result.put(ENDPOINT_ID, this.endpointID.toString());
        // Skipping the default keeps messages short; fromJSON restores reject when the key is
        // missing.
        if (!RTSRejectReason.reject.equals(this.rtsRejectReason)) {
            result.put(REJECT_REASON, this.rtsRejectReason);
        }
        // isAuxiliaryData uses the same null test, so a receiver sees auxiliary data exactly when
        // key d was sent.
        if (this.auxiliaryData != null) {
            result.put(AUXILIARY_DATA, this.auxiliaryData);
        }
        return result;
    }

    public static RTSControl fromJSON (JSONObject json) {
        // Parse the elements generically so we don't break in the event of changes
        RTSControl result = new RTSControl();
        // Only keys present are visited, so absent ones keep the no-arg defaults and unknown keys
        // fall through the switch.
        json.keySet()
            .forEach(key -> {
                switch (key) {
                    case COMMAND:
                        try {
                            // Enum valueOf throws for a name this build does not know; the catch
                            // leaves the command as it was.
                            result.rtsControlCommand = RTSControlCommand.valueOf(json.getString(key));
                            // Get rid of incompatible commands
                        } catch (Exception e) {
/* Ignore for compatibility */
                        }
                        break;
                    case REJECT_REASON:
                        try {
                            result.rtsRejectReason = RTSRejectReason.valueOf(json.getString(key));
                            // In the event the reject reason is not valid
                        } catch (Exception e) {
/* Do nothing. Will use default. */
                        }
                        break;
                    case ENDPOINT_ID:
                        result.endpointID = EndpointID.fromString(json.getString(key));
                        break;
                    case AUXILIARY_DATA:
                        result.auxiliaryData = json.getByteArray(key);
                }
            });
        return result;
    }

    public boolean isAuxiliaryData () {
        return this.auxiliaryData != null;
    }

    public RTSControlCommand getRTSCommand () {
        return this.rtsControlCommand;
    }

    public EndpointID getEndpointID () {
        return this.endpointID;
    }

    public RTSRejectReason getRejectReason () {
        return this.rtsRejectReason;
    }

    public byte[] toByteArray () {
        // Compact JSON (indent 0), encoded by String.getBytes() with the platform default charset.
        return this.toJSON().toString(0).getBytes();
    }

    @Override
    public String toString () {
        return this.toJSON().toString(0);
    }

}
