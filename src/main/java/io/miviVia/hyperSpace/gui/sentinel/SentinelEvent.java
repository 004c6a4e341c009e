/*
 * Holds one security event (a severity type, a description and a creation time in epoch
 * milliseconds) and converts it to and from a JSON object with single-letter keys. Events older
 * than one day report themselves expired, and equality and hashing use all three fields.
 */
package io.miviVia.hyperSpace.gui.sentinel;

import io.miviVia.json.JSONObject;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class SentinelEvent {

    /**
     * One day is 86,400,000 ms.
     */
    public static final long MAXIMUM_EVENT_AGE = TimeUnit.DAYS.toMillis(1);

    private static final String EVENT_DESCRIPTION_KEY = "a";
    private static final String EVENT_TIMESTAMP_KEY = "b";
    private static final String EVENT_TYPE_KEY = "c";


    public String eventDescription;
    public long eventTimestamp;
    public SentinelEventType sentinelEventType;

    /**
     * Used only by fromJson, which fills in every field itself instead of stamping the current
     * time.
     */
    private SentinelEvent() {}

    /**
     * Strictly greater, so an event exactly 24 hours old is not yet expired, while one 25 hours
     * old (90,000,000 ms) is. An event read from JSON with no timestamp gets 0 and so is always
     * expired.
     */
    public boolean isExpired() {
        return (System.currentTimeMillis() - eventTimestamp) > MAXIMUM_EVENT_AGE;
    }

    public SentinelEvent(SentinelEventType sentinelEventType, String eventDescription) {
        this.sentinelEventType = sentinelEventType;
        this.eventDescription = eventDescription;
        this.eventTimestamp = System.currentTimeMillis();
    }


    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        result.put(EVENT_DESCRIPTION_KEY, eventDescription);
        result.put(EVENT_TIMESTAMP_KEY, eventTimestamp);
        // The type key is left out when the type is null, and fromJson then leaves the type null
        // again.
        if (sentinelEventType != null) result.put(EVENT_TYPE_KEY, sentinelEventType.name());
        return result;
    }

    public static SentinelEvent fromJson(JSONObject jsonObject) {
        SentinelEvent result = new SentinelEvent();
        result.eventDescription = jsonObject.optString(EVENT_DESCRIPTION_KEY, null);
        result.eventTimestamp = jsonObject.optLong(EVENT_TIMESTAMP_KEY, 0);
        // A type name that matches no constant, for example one in different case, gives a null
        // type instead of an exception.
        String event_type_value = jsonObject.optString(EVENT_TYPE_KEY, null);
        if (event_type_value != null) {
            try {
                result.sentinelEventType = SentinelEventType.valueOf(event_type_value);
            } catch (IllegalArgumentException exception) {
                result.sentinelEventType = null;
            }
        }
        return result;
    }


    @Override
    public boolean equals(Object object) {
        if (object instanceof SentinelEvent that) {
            return (this.eventTimestamp == that.eventTimestamp) &&
                    Objects.equals(this.eventDescription, that.eventDescription) &&
                    (this.sentinelEventType == that.sentinelEventType);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventDescription, eventTimestamp, sentinelEventType);
    }

    @Override
    public String toString() {
        return toJson().toString(0);
    }
}
