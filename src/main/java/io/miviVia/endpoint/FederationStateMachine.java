/*
 * Holds one federation's state (associated, revoked or outcasted) along with the time of its last
 * accepted change, starting as revoked at 0. Each transition takes a timestamp and runs under a
 * per-instance lock. A transition with a timestamp older than the stored one is ignored. The
 * machine converts to and from a small JSON object.
 */
package io.miviVia.endpoint;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

public final class FederationStateMachine {
    private static final String STATE = "a";
    private static final String LAST_CHANGED = "b";

    @Field(key = STATE, description = "State", example = "revoked")
    public FederationStates state = FederationStates.revoked;

    @Field(key = LAST_CHANGED, description = "Last changed", example = "123")
    public long lastChanged = 0;

    private final Object LOCK = new Object();

    JSONObject toJSON() {
        var result = new JSONObject();
        result.put(STATE, state.name());
        // A lastChanged of 0 or less is left out, and fromJSON then keeps the default 0.
        if (lastChanged > 0)
            result.put(LAST_CHANGED, lastChanged);
        return result;
    }

    static FederationStateMachine fromJSON(JSONObject json) {
        var result = new FederationStateMachine();
        json.keySet().forEach(key -> {
            switch (key) {
                case STATE:
                    try {
                        result.state = FederationStates.valueOf(json.getString(key));
                    } catch (Exception e) {
                        // unknown state name keeps the default state
                    }
                    break;
                case LAST_CHANGED:
                    result.lastChanged = json.getLong(key);
                    break;
            }
        });
        return result;
    }

    /**
     * A timestamp equal to or later than the stored one is accepted and stored even when the state
     * is already associated, but only a real change returns true. E.g. with 100 stored:
     * associate(90) is ignored, associate(100) from revoked returns true, and associate(120)
     * afterwards moves the time to 120 and returns false.
     */
    public boolean associate(long lastChanged) {
        synchronized (LOCK) {
            if (lastChanged >= this.lastChanged) {
                this.lastChanged = lastChanged;
                if (!FederationStates.associated.equals(state)) {
                    state = FederationStates.associated;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Same timestamp rule as associate, so a revoke and an associate with equal times leave
     * whichever ran last.
     */
    boolean revoke(long lastChanged) {
        synchronized (LOCK) {
            if (lastChanged >= this.lastChanged) {
                this.lastChanged = lastChanged;
                if (!FederationStates.revoked.equals(state)) {
                    state = FederationStates.revoked;
                    return true;
                }
            }
            return false;
        }
    }

    boolean outcast(long lastChanged) {
        synchronized (LOCK) {
            if (lastChanged >= this.lastChanged) {
                this.lastChanged = lastChanged;
                if (!FederationStates.outcasted.equals(state)) {
                    state = FederationStates.outcasted;
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isOutcast() {
        return FederationStates.outcasted.equals(state);
    }

    public boolean isAssociated() {
        return FederationStates.associated.equals(state);
    }

    public boolean isRevoked() {
        return FederationStates.revoked.equals(state);
    }
}
