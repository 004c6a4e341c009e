/*
 * Wraps one RTSEvent together with the payload that kind of event needs: a byte array, a
 * timestamp, a control message and a target federation ID. The constructor is private, and each
 * static factory sets only the fields its event uses. Unused fields stay null or 0, so a consumer
 * should read the fields according to the event. Only the event is final; the other fields are
 * public and can be reassigned after construction.
 */
package io.miviVia.conversation;

import io.miviVia.endpoint.FederationID;

import java.util.Arrays;

/**
 * <p>
 * Container for an RTSEvent.
 */
public final class RTSEventContainer {
    // The event
    public final RTSEvent event;
    // The data associated with the event
    public byte[] data;
    // The time associated with the event
    public long when;
    // The RTSControl associated with the event
    public RTSControl rtsControl;
    // The targeted FID
    public FederationID federationID;

    /**
     * Fixes the event; every other field keeps its default until a factory sets it.
     */
    private RTSEventContainer (RTSEvent event) {
        this.event = event;
    }

    public static RTSEventContainer shutdown () {
        return new RTSEventContainer(RTSEvent.shutdown);
    }

    public static RTSEventContainer park () {
        return new RTSEventContainer(RTSEvent.park);
    }

    public static RTSEventContainer resume () {
        return new RTSEventContainer(RTSEvent.resume);
    }

    public static RTSEventContainer reject () {
        return new RTSEventContainer(RTSEvent.reject);
    }

    public static RTSEventContainer rollCall () {
        return new RTSEventContainer(RTSEvent.rollCall);
    }

    /**
     * Shares the data field with sendData; only the event tells the two payloads apart.
     */
    public static RTSEventContainer sendAuxiliaryData (byte[] auxiliaryData) {
        RTSEventContainer result = new RTSEventContainer(RTSEvent.sendAuxiliaryData);
        result.data = auxiliaryData;
        return result;
    }

    public static RTSEventContainer sendData (byte[] data) {
        RTSEventContainer result = new RTSEventContainer(RTSEvent.sendData);
        result.data = data;
        return result;
    }

    /**
     * Stores the caller's federation ID, bytes and time unchanged; no timestamp is taken here.
     */
    public static RTSEventContainer receiveData (FederationID federationID, byte[] data, long when) {
        RTSEventContainer result = new RTSEventContainer(RTSEvent.receiveData);
        result.federationID = federationID;
        result.data = data;
        result.when = when;
        return result;
    }

    /**
     * Sets the same three fields as removeParticipant; the two differ only in their event.
     */
    public static RTSEventContainer addParticipant (FederationID federationID, RTSControl rtsControl, long when) {
        RTSEventContainer result = new RTSEventContainer(RTSEvent.addParticipant);
        result.federationID = federationID;
        result.rtsControl = rtsControl;
        result.when = when;
        return result;
    }

    public static RTSEventContainer removeParticipant (FederationID federationID, RTSControl rtsControl, long when) {
        RTSEventContainer result = new RTSEventContainer(RTSEvent.removeParticipant);
        result.federationID = federationID;
        result.rtsControl = rtsControl;
        result.when = when;
        return result;
    }

    public static RTSEventContainer leave () {
        return new RTSEventContainer(RTSEvent.leave);
    }

    @Override
    public String toString () {
        // Arrays.toString prints the byte values, or "null" when the event carries no data.
        return "RTSEventContainer{" +
                "event=" + event +
                ", data=" + Arrays.toString(data) +
                ", federationID=" + federationID +
                ", rtsControl=" + rtsControl +
                ", when=" + when +
                '}';
    }

}
