/*
 * Holds the numbers and flags shown for one conversation and converts them to and from a compact
 * JSON object. toJSON writes only the fields that have a short key: last message time, summary,
 * first join time, both markers, mute, pin and the vote. fromJSON rebuilds an instance from
 * whichever of those keys are present. The count fields and the last update time therefore never
 * appear in the JSON form.
 */
package io.miviVia.conversation;

import io.miviVia.cli.Field;
import io.miviVia.common.VoteStateMachine;
import io.miviVia.json.JSONObject;

/**
 * Local view of a conversation: counts refreshed by ConversationFactory on each read, plus the
 * state only this federation keeps (join time, last message, markers, mute, pin and my vote).
 * Only the local state is serialised.
 */
public final class ConversationMetaData {
  /**
   * These one-letter keys are the stored names, and fromJSON matches on them exactly, so changing
   * one makes values already saved under the old key unreadable.
   */
  private static final String LAST_MESSAGE_TIME = "a";
  private static final String SUMMARY_OF_LAST_MESSAGE = "b";
  private static final String WHEN_FIRST_JOINED = "c";
  private static final String CURRENT_MARKER = "d";
  private static final String PREVIOUS_MARKER = "e";
  private static final String MUTED = "f";
  private static final String PINNED = "g";
  private static final String MY_VOTE = "h";
  /**
   * Fields without a key are not written by toJSON, so after a fromJSON round trip they come back
   * as 0.
   */
  @Field(description = "Total subscribers")
  public long totalSubscribers;
  @Field(description = "Total messages")
  public long totalMessages;
  @Field(key = LAST_MESSAGE_TIME, description = "Last message time")
  public long lastMessageTime;
  @Field(description = "Last update time")
  public long lastUpdateTime;
  @Field(description = "Total anonymous")
  public long totalAnonymous;
  @Field(description = "Total outcasts")
  public long totalOutcasts;
  @Field(key = WHEN_FIRST_JOINED, description = "When first joined")
  public long whenFirstJoined;
  @Field(key = SUMMARY_OF_LAST_MESSAGE, description = "Summary of last message")
  public String summaryOfLastMessage;
  @Field(key = CURRENT_MARKER, description = "Current marker")
  public long currentMarker;
  @Field(key = PREVIOUS_MARKER, description = "Previous marker")
  public long previousMarker;
  @Field(key = MUTED, description = "Muted")
  public boolean muted;
  @Field(key = PINNED, description = "Pinned")
  public boolean pinned;
  @Field(key = MY_VOTE, description = "My vote")
  public VoteStateMachine myVote = new VoteStateMachine();

  public JSONObject toJSON() {
    JSONObject result = new JSONObject();
    result.put(LAST_MESSAGE_TIME, lastMessageTime);
    // A null summary is left out rather than written, so fromJSON keeps it null.
    if (summaryOfLastMessage != null) {
      result.put(SUMMARY_OF_LAST_MESSAGE, summaryOfLastMessage);
    }
    result.put(WHEN_FIRST_JOINED, whenFirstJoined);
    result.put(CURRENT_MARKER, currentMarker);
    result.put(PREVIOUS_MARKER, previousMarker);
    result.put(MUTED, muted);
    result.put(PINNED, pinned);
    result.put(MY_VOTE, myVote.toJSON());
    return result;
  }

  public static ConversationMetaData fromJSON(JSONObject json) {
    ConversationMetaData result = new ConversationMetaData();
    // Unknown keys fall through the switch and are ignored. Missing keys keep their defaults: 0,
    // false, null, or the fresh VoteStateMachine from the field initializer.
    json.keySet().forEach(key -> {
      switch (key) {
        case LAST_MESSAGE_TIME -> result.lastMessageTime = json.getLong(key);
        case SUMMARY_OF_LAST_MESSAGE -> result.summaryOfLastMessage = json.getString(key);
        case WHEN_FIRST_JOINED -> result.whenFirstJoined = json.getLong(key);
        case CURRENT_MARKER -> result.currentMarker = json.getLong(key);
        case PREVIOUS_MARKER -> result.previousMarker = json.getLong(key);
        case MUTED -> result.muted = json.getBoolean(key);
        case PINNED -> result.pinned = json.getBoolean(key);
        // Replaces the default vote instance with the stored one.
        case MY_VOTE -> result.myVote = VoteStateMachine.fromJSON(json.getJSONObject(key));
      }
    });
    return result;
  }
}
