/*
 * Holds a distribution policy as flags and values: redistribution with a depth limit, an idle time
 * with sending after idle, send-to-all and send-to-any, read-only copies, annotation, replication
 * and an optional location. Fields start at defaults. toJSON writes only the settings that differ
 * from them, and fromJSON starts from a fresh default instance and overwrites whatever keys it
 * finds, so an omitted key restores the default. equals and hashCode cover every field.
 */
package io.miviVia.policy;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class DistributionPolicy {
    /**
     * 20 seconds, that is 20000 ms; toJSON leaves the idle time out when it equals this.
     */
    private static final long DEFAULT_IDLE_TIME = TimeUnit.SECONDS.toMillis(20);

    /**
     * The same one-letter constants name both the Field keys and the JSON keys, so each must stay
     * unique within the class.
     */
    private static final String LOCATION = "a";
    private static final String WHEN_NEAR_LOCATION = "b";

    private static final String ENABLE_REDISTRIBUTION = "c";
    private static final String MAX_REDISTRIBUTION_DEPTH = "d";
    private static final String IDLE_TIME = "e";
    private static final String ENABLE_SEND_AFTER_IDLE = "f";
    private static final String ENABLE_SEND_TO_ALL = "g";
    private static final String ENABLE_SEND_TO_ANY = "h";
    private static final String ENABLE_READ_ONLY_COPY = "i";
    private static final String ENABLE_ANNOTATION = "j";
    private static final String ENABLE_REPLICATION = "k";

    @Field(key = ENABLE_REDISTRIBUTION, description = "Enable redistribution", example = "true")
    private boolean enableRedistribution = false;

    /**
     * 0 is the default, and toJSON writes the depth only when it is above 0.
     */
    @Field(key = MAX_REDISTRIBUTION_DEPTH, description = "Max redistribution depth", example = "123")
    private Long maxRedistributionDepth = 0L;

    @Field(key = IDLE_TIME, description = "Idle time", example = "123")
    private Long idleTime = DEFAULT_IDLE_TIME;

    /**
     * Null means no location. toJSON then omits it, and equals treats two nulls as equal and a
     * null against an array as different.
     */
    @Field(key = LOCATION, description = "Location")
    private Long[] location;

    @Field(key = ENABLE_SEND_AFTER_IDLE, description = "Enable send after idle", example = "true")
    private boolean enableSendAfterIdle = true;

    @Field(key = ENABLE_SEND_TO_ALL, description = "Enable send to all", example = "true")
    private boolean enableSendToAll = true;

    @Field(key = ENABLE_SEND_TO_ANY, description = "Enable send to any", example = "true")
    private boolean enableSendToAny = false;

    @Field(key = WHEN_NEAR_LOCATION, description = "When near location Milliseconds since epoch time.", example = "1700000000000")
    private boolean whenNearLocation = false;

    @Field(key = ENABLE_READ_ONLY_COPY, description = "Enable read only copy", example = "true")
    private boolean enableReadOnlyCopy = false;

    @Field(key = ENABLE_ANNOTATION, description = "Enable annotation", example = "true")
    private boolean enableAnnotation = false;

    @Field(key = ENABLE_REPLICATION, description = "Enable replication", example = "true")
    private boolean enableReplication = false;


    /**
     * Built with every default, so its toJSON is an empty object.
     */
    public final static DistributionPolicy DEFAULT_DISTRIBUTION_POLICY = new DistributionPolicy();

    /**
     * Each setting is written only when it differs from its field default, so flags that default
     * to true appear only as false. For example, a policy with only redistribution on and a depth
     * of 3 yields just the keys c and d.
     */
    public JSONObject toJSON() {
        var json = new JSONObject();
        if(enableRedistribution) json.put(ENABLE_REDISTRIBUTION, enableRedistribution);
        if(maxRedistributionDepth > 0) json.put(MAX_REDISTRIBUTION_DEPTH, maxRedistributionDepth);
        // idleTime is a Long and DEFAULT_IDLE_TIME a primitive long, so this compares by value
        // after unboxing rather than by reference.
        if(idleTime != DEFAULT_IDLE_TIME) json.put(IDLE_TIME, idleTime);
        if(!enableSendAfterIdle) json.put(ENABLE_SEND_AFTER_IDLE, enableSendAfterIdle);
        if(!enableSendToAll) json.put(ENABLE_SEND_TO_ALL, enableSendToAll);
        if(enableSendToAny) json.put(ENABLE_SEND_TO_ANY, enableSendToAny);
        if(enableReadOnlyCopy) json.put(ENABLE_READ_ONLY_COPY, enableReadOnlyCopy);
        if(enableAnnotation) json.put(ENABLE_ANNOTATION, enableAnnotation);
        if(enableReplication) json.put(ENABLE_REPLICATION, enableReplication);
        if(location != null){
            var array = new JSONArray();
            // Elements are copied one by one in array order, and fromJSON rebuilds an array of the
            // same length from them.
            for (Long value : location) {
                array.put(value);
            }
            json.put(LOCATION, array);
        }
        if(whenNearLocation) json.put(WHEN_NEAR_LOCATION, whenNearLocation);
        return json;
    }
    /**
     * Any key not listed is ignored. Because the instance starts from defaults, the settings that
     * toJSON left out come back as their defaults.
     */
    public static DistributionPolicy fromJSON(JSONObject json) {
        var result = new DistributionPolicy();
        for (String key : json.keySet()) {
            switch (key) {
                case ENABLE_REDISTRIBUTION -> result.enableRedistribution = json.getBoolean(key);
                case MAX_REDISTRIBUTION_DEPTH -> result.maxRedistributionDepth = json.getLong(key);
                case IDLE_TIME -> result.idleTime = json.getLong(key);
                case ENABLE_SEND_AFTER_IDLE -> result.enableSendAfterIdle = json.getBoolean(key);
                case ENABLE_SEND_TO_ALL -> result.enableSendToAll = json.getBoolean(key);
                case ENABLE_SEND_TO_ANY -> result.enableSendToAny = json.getBoolean(key);
                case ENABLE_READ_ONLY_COPY -> result.enableReadOnlyCopy = json.getBoolean(key);
                case ENABLE_ANNOTATION -> result.enableAnnotation = json.getBoolean(key);
                case ENABLE_REPLICATION -> result.enableReplication = json.getBoolean(key);
                case LOCATION -> {
                    var array = json.getJSONArray(key);
                    // A fresh array sized to the JSON array replaces any earlier location, so an
                    // empty JSON array gives an empty, non-null location.
                    result.location = new Long[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        result.location[i] = array.getLong(i);
                    }
                }
                case WHEN_NEAR_LOCATION -> result.whenNearLocation = json.getBoolean(key);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Because the text goes through toJSON, only non-default settings show up in it.
        return toJSON().toString(0);
    }

    public boolean isEnableReplication() {
        return enableReplication;
    }

    /**
     * Setters return this, so several can be chained on one instance.
     */
    public DistributionPolicy setEnableReplication(boolean state) {
        this.enableReplication = state;
        return this;
    }

    /**
     * True when either redistribution or read-only copying is enabled; replication and annotation
     * do not count.
     */
    public boolean isRightToExport(){
        return isEnableRedistribution() || isEnableReadOnlyCopy();
    }

    public boolean isEnableAnnotation() {
        return enableAnnotation;
    }

    public DistributionPolicy setEnableAnnotation(boolean state) {
        this.enableAnnotation = state;
        return this;
    }

    public boolean isEnableReadOnlyCopy() {
        return enableReadOnlyCopy;
    }

    /**
     * Sets enableReadOnlyCopy, which also feeds isRightToExport.
     */
    public DistributionPolicy setEnableReadyOnlyCopy(boolean state) {
        this.enableReadOnlyCopy = state;
        return this;
    }

    public boolean isEnableRedistribution() {
        return enableRedistribution;
    }

    public DistributionPolicy setEnableRedistribution(boolean enableRedistribution) {
        this.enableRedistribution = enableRedistribution;
        return this;
    }

    public long getMaxRedistributionDepth() {
        return maxRedistributionDepth;
    }

    public DistributionPolicy setMaxRedistributionDepth(long maxRedistributionDepth) {
        this.maxRedistributionDepth = maxRedistributionDepth;
        return this;
    }

    public long getIdleTime() {
        return idleTime;
    }

    /**
     * Any value other than 20000 ms, including 0, is written out by toJSON.
     */
    public DistributionPolicy setIdleTime(long idleTime) {
        this.idleTime = idleTime;
        return this;
    }

    public boolean isEnableSendAfterIdle() {
        return enableSendAfterIdle;
    }

    public DistributionPolicy setEnableSendAfterIdle(boolean enableSendAfterIdle) {
        this.enableSendAfterIdle = enableSendAfterIdle;
        return this;
    }

    public boolean isEnableSendToAll() {
        return enableSendToAll;
    }

    public DistributionPolicy setEnableSendToAll(boolean enableSendToAll) {
        this.enableSendToAll = enableSendToAll;
        return this;
    }

    public boolean isEnableSendToAny() {
        return enableSendToAny;
    }

    public DistributionPolicy setEnableSendToAny(boolean enableSendToAny) {
        this.enableSendToAny = enableSendToAny;
        return this;
    }


    /**
     * Compares every field; location is compared element by element with Arrays.equals once the
     * null cases are settled.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DistributionPolicy that = (DistributionPolicy) o;

        if (enableRedistribution != that.enableRedistribution) return false;
        if (enableSendAfterIdle != that.enableSendAfterIdle) return false;
        if (enableSendToAll != that.enableSendToAll) return false;
        if (enableSendToAny != that.enableSendToAny) return false;
        if (whenNearLocation != that.whenNearLocation) return false;
        if (enableReadOnlyCopy != that.enableReadOnlyCopy) return false;
        if (enableAnnotation != that.enableAnnotation) return false;
        if (enableReplication != that.enableReplication) return false;
        if (!Objects.equals(maxRedistributionDepth, that.maxRedistributionDepth))
            return false;
        if (!Objects.equals(idleTime, that.idleTime)) return false;
        if(location != null && that.location != null){
            return Arrays.equals(location, that.location);
        }else if(location == null && that.location == null){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Folds each field into a running value with multiplier 31 in a fixed order, with booleans as
     * 1 or 0. Arrays.hashCode gives 0 for a null location, which is consistent with equals in the
     * null case.
     */
    @Override
    public int hashCode() {
        int result = (enableRedistribution ? 1 : 0);
        result = 31 * result + (maxRedistributionDepth != null ? maxRedistributionDepth.hashCode() : 0);
        result = 31 * result + (idleTime != null ? idleTime.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(location);
        result = 31 * result + (enableSendAfterIdle ? 1 : 0);
        result = 31 * result + (enableSendToAll ? 1 : 0);
        result = 31 * result + (enableSendToAny ? 1 : 0);
        result = 31 * result + (whenNearLocation ? 1 : 0);
        result = 31 * result + (enableReadOnlyCopy ? 1 : 0);
        result = 31 * result + (enableAnnotation ? 1 : 0);
        result = 31 * result + (enableReplication ? 1 : 0);
        return result;
    }
}
