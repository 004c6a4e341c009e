/*
 * Holds one voter's current vote and the time it last changed. castVote returns the score change a
 * new cast causes, so a caller can adjust a running tally. Both fields are guarded by a private
 * lock inside castVote, and toJSON and fromJSON persist them under one-letter keys.
 */
package io.miviVia.common;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

public final class VoteStateMachine {

    private static final String STATE        = "a";
    private static final String LAST_CHANGED = "b";

    @Field(key = STATE,        description = "Vote",         example = "none")
    public Vote vote = Vote.none;

    @Field(key = LAST_CHANGED, description = "Last changed", example = "123")
    public long lastChanged = 0;

    private final Object LOCK = new Object();

    public VoteStateMachine() {
    }
    /**
     * Copies both fields directly without taking either object's lock.
     */
    public VoteStateMachine(VoteStateMachine voteStateMachine) {
        this.vote = voteStateMachine.vote;
        this.lastChanged = voteStateMachine.lastChanged;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(STATE, this.vote.name());
        // A zero time is omitted, and fromJSON then leaves lastChanged at its default of 0.
        if (this.lastChanged > 0) {
            result.put(LAST_CHANGED, this.lastChanged);
        }
        return result;
    }
    public static VoteStateMachine fromJSON(JSONObject json) {
        VoteStateMachine result = new VoteStateMachine();
        json.keySet().forEach(key -> {
            switch (key) {
                case STATE -> {
                    try {
                        // A name that does not parse is swallowed, leaving the vote at none.
                        result.vote = Vote.valueOf(json.getString(key));
                    } catch (Exception ignored) {
                    }
                }
                case LAST_CHANGED -> result.lastChanged = json.getLong(key);
            }
        });
        return result;
    }

    /* Called each time there is a vote cast */
    public Long castVote(Vote vote, long when) {
        synchronized (LOCK) {
            // Casting none returns null and changes nothing, so this method never resets a vote to
            // none.
            if (Vote.none.equals(vote)) {
                return null;
            } else if (when >= this.lastChanged) {
                this.lastChanged = when;
                long result = 0;
                // Deltas traced: up then down gives -2, down then up gives 2, and the same vote
                // again gives 0. From none, up gives 1 and down gives -1.
                switch (this.vote) {
                    case Vote.up -> {
                        if (vote == Vote.down) {
                            result = -2;
                        }
                    }
                    case Vote.down -> {
                        if (vote == Vote.up) {
                            result = 2;
                        }
                    }
                    case Vote.none -> {
                        switch (vote) {
                            case Vote.up -> {
                                result = 1;
                                this.vote = vote;
                                return result;
                            }
                            case Vote.down -> {
                                result = -1;
                                this.vote = vote;
                                return result;
                            }
                            default -> {
                                this.vote = vote;
                                return result;
                            }
                        }
                    }
                }
                // Reached from a previous up or down. The new vote is stored even when the delta
                // is 0.
                this.vote = vote;
                return result;
            } else {
                return null;
            }
        }
    }

    @Override
    public String toString() {
        return this.toJSON().toString(0);
    }
}
