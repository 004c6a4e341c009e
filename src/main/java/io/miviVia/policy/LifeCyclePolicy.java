package io.miviVia.policy;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

import java.util.Objects;

/**
 * When something governed by the policy dies. A null death means it never dies. A relative death
 * counts from the last change of the governed item; otherwise death is a delay from when it is
 * scheduled (see DelayedMessageID.getDelay). Only values that differ from the defaults are
 * written to JSON, so the default policy is an empty object.
 */
public final class LifeCyclePolicy {
    private static final String DEATH = "a";
    private static final String ENABLE_RELATIVE_DEATH = "b";

    /**
     * Null means never. setDeath cannot set it back to null.
     */
    @Field(key = DEATH, description = "Time to death in milliseconds; absent means never", example = "15552000000")
    private Long death;

    /**
     * Defaults to true, which is why toJSON writes it only when false.
     */
    @Field(key = ENABLE_RELATIVE_DEATH, description = "Count death from the last change", example = "true")
    private boolean enableRelativeDeath = true;

    /**
     * A shared instance: never dies. The setters change an instance in place, so do not call them
     * on this one.
     */
    public static final LifeCyclePolicy DEFAULT_LIFE_CYCLE_POLICY = new LifeCyclePolicy();

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        if (death != null)
            result.put(DEATH, death);
        if (!enableRelativeDeath)
            result.put(ENABLE_RELATIVE_DEATH, false);
        return result;
    }

    public static LifeCyclePolicy fromJSON(JSONObject json) {
        LifeCyclePolicy result = new LifeCyclePolicy();
        // Starts from the defaults and ignores unknown keys, so an empty object gives the default
        // policy.
        for (String key : json.keySet()) {
            switch (key) {
                case DEATH -> result.death = json.getLong(key);
                case ENABLE_RELATIVE_DEATH -> result.enableRelativeDeath = json.getBoolean(key);
            }
        }
        return result;
    }

    public Long getDeath() {
        return death;
    }

    public LifeCyclePolicy setDeath(long death) {
        this.death = death;
        return this;
    }

    public boolean isEnableRelativeDeath() {
        return enableRelativeDeath;
    }

    public LifeCyclePolicy setEnableRelativeDeath(boolean enableRelativeDeath) {
        this.enableRelativeDeath = enableRelativeDeath;
        return this;
    }

    /**
     * True when the governed item never dies: no death, or a non-relative death that is not
     * positive (getDelay gives such a death no time to wait for).
     */
    public boolean isPersistent() {
        // For example, death null, or death 0 with relative death off, is persistent. Death 0 with
        // relative death on is not.
        return death == null || (!enableRelativeDeath && death <= 0);
    }

    @Override
    public boolean equals(Object o) {
        // LifeCycleManager restarts an item's watch when this comparison fails, so a new field
        // belongs here and in hashCode.
        return o instanceof LifeCyclePolicy other && Objects.equals(death, other.death) && enableRelativeDeath == other.enableRelativeDeath;
    }

    @Override
    public int hashCode() {
        return Objects.hash(death, enableRelativeDeath);
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
