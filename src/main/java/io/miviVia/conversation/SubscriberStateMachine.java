package io.miviVia.conversation;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

/**
 * State machine for a subscriber
 */
public final class SubscriberStateMachine {
    /**
     * Holds one member's state with last-writer-wins timestamps; an update is applied only if it
     * is not older than lastChanged.
     */
    private static final String STATE = "a";
    private static final String LAST_CHANGED = "b";
    private static final String TIME_JOINED = "c";

    @Field (key = STATE, description = "State", example = "deleted")
    SubscriberState state = SubscriberState.deleted;
    @Field (key = LAST_CHANGED, description = "Last changed", example = "123")
    long lastChanged = 0;
    @Field (key = TIME_JOINED, description = "Time joined", example = "123")
    long timeJoined = 0;

    /**
     * Guards the check-and-set in the transitions; the readers and the JSON methods do not take
     * it.
     */
    private final Object LOCK = new Object();

    JSONObject toJSON () {
        JSONObject result = new JSONObject();
        result.put(STATE, this.state.name());
        // A value of 0 is left out and comes back as 0, since the field defaults to 0.
        if (this.lastChanged > 0) {
            result.put(LAST_CHANGED, this.lastChanged);
        }
        if (this.timeJoined > 0) {
            result.put(TIME_JOINED, this.timeJoined);
        }
        return result;
    }

    static SubscriberStateMachine fromJSON (JSONObject json) {
        SubscriberStateMachine result = new SubscriberStateMachine();
        // Parse the elements generically so we don't break in the event of changes
        json.keySet()
            .forEach(key -> {
                switch (key) {
                    case STATE:
                        try {
                            // An unknown state name keeps the default deleted.
                            result.state = SubscriberState.valueOf(json.getString(key));
                            // In the event the state is not valid
                        } catch (Exception e) {
                            // Do nothing. Will use default.
                        }
                        break;
                    case LAST_CHANGED:
                        result.lastChanged = json.getLong(key);
                        break;
                    case TIME_JOINED:
                        result.timeJoined = json.getLong(key);
                        break;
                }
            });
        return result;
    }

    //-----------------------------------------------------------------------------
    // State of the entries
    //-----------------------------------------------------------------------------
    boolean isSubscriber () {
        // Moderators count as subscribers.
        return (SubscriberState.subscribed.equals(state)) || SubscriberState.moderator.equals(state);
    }

    boolean isModerator () {
        return (SubscriberState.moderator.equals(state));
    }

    boolean isInvited () {
        return SubscriberState.invited.equals(state);
    }

    boolean isDeleted () {
        return SubscriberState.deleted.equals(state);
    }

    boolean addModerator (long lastChanged) {
        synchronized (LOCK) {
            // Equal timestamps are accepted, so replaying the same update returns true again; the
            // journal's "changed" result is true even when nothing changed.
            if (lastChanged >= this.lastChanged) {
                this.lastChanged = lastChanged;
                // Don't change state if no need
                if (SubscriberState.moderator != this.state) {
                    // Set/reset the joined time
                    this.timeJoined = lastChanged;
                    // Set the new state
                    this.state = SubscriberState.moderator;
                }
                return true;
            }
            return false;
        }
    }

    boolean deleteModerator (long lastChanged) {
        synchronized (LOCK) {
            if (lastChanged >= this.lastChanged) {
                this.lastChanged = lastChanged;
                // Don't change state if no need, not accurate, but suitable
                // Preserve last joined time
                if (SubscriberState.deleted != this.state) {
                    // timeJoined is kept so a later re-add can be compared against it.
                    this.state = SubscriberState.deleted;
                }
                return true;
            }
            return false;
        }
    }

    boolean addSubscriber (long lastChanged) {
        synchronized (LOCK) {
            if (lastChanged >= this.lastChanged) {
                this.lastChanged = lastChanged;
                // Don't change state if no need
                if (SubscriberState.subscribed != this.state) {
                    // Set/reset the joined time
                    this.timeJoined = lastChanged;
                    // Set the new state
                    this.state = SubscriberState.subscribed;
                }
                return true;
            }
            return false;
        }
    }

    boolean deleteSubscriber (long lastChanged) {
        synchronized (LOCK) {
            if (lastChanged >= this.lastChanged) {
                this.lastChanged = lastChanged;
                // Don't change state if no need
                // Preserve last joined time
                if (SubscriberState.deleted != this.state) {
                    this.state = SubscriberState.deleted;
                }
                return true;
            }
            return false;
        }
    }

    boolean inviteSubscriber (long lastChanged) {
        synchronized (LOCK) {
            if (lastChanged >= this.lastChanged) {
                this.lastChanged = lastChanged;
                // Don't change state if no need
                if (SubscriberState.invited != this.state) {
                    // Set the new state
                    this.state = SubscriberState.invited;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Leaves the member in the same deleted state as a delete, so it is purged the same way.
     */
    boolean rejectInvitation (long lastChanged) {
        synchronized (LOCK) {
            if (lastChanged >= this.lastChanged) {
                this.lastChanged = lastChanged;
                // Don't change state if no need
                // Preserve last joined time
                if (SubscriberState.deleted != this.state) {
                    this.state = SubscriberState.deleted;
                }
                return true;
            }
            return false;
        }
    }

}
