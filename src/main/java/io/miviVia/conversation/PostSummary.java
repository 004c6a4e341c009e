/*
 * Summarises a conversation for listing: the constructors copy fields from a Conversation and its
 * metadata, toJSON writes them under one-letter keys, and fromJSON/fromByteArray read them back.
 * Keys whose value equals the field default are left out of the JSON, and reading leaves those
 * defaults in place, so a round trip restores them. When built with isMCP, the accepted currencies
 * are looked up and the serialized bytes are cached in fieldValue. Sorting ranks promoted and
 * busier posts first, while equality and hashing use conversationID alone.
 */
package io.miviVia.conversation;

import io.miviVia.cli.Field;
import io.miviVia.content.ContentRating;
import io.miviVia.content.HyperContent;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.subscription.CurrencyType;
import io.miviVia.subscription.SubscriptionManager;

import java.util.HashSet;
import java.util.Set;

public final class PostSummary implements Comparable<PostSummary> {

  private static final String PARENT_CONVERSATION_ID = "a";

  private static final String TITLE = "b";

  private static final String IMAGE = "c";

  private static final String CONVERSATION_ID = "d";

  private static final String TOTAL_SUBSCRIBERS = "e";

  private static final String TOTAL_MESSAGES = "f";

  private static final String LAST_CHANGED = "g";

  private static final String WHEN_CREATED = "h";

  private static final String SUMMARY_OF_LAST_MESSAGE = "i";

  private static final String LAST_MESSAGE_TIME = "j";

  private static final String LAST_UPDATE_TIME = "k";

  private static final String WHEN_PROMOTION_EXPIRES = "l";

  private static final String VOTE = "m";

  private static final String CURRENCIES_ACCEPTED = "n";

  private static final String CONTENT_RATING = "o";

  private static final String HYPER_CONTENT = "p";

  private static final String TOTAL_VOTES = "q";

  private static final String ALLOWS_REPLIES = "r";

  private static final String ACCEPTS_PAYMENTS = "s";

  private static final String PUBLIC_NAME = "t";

  private static final String PUBLIC_ICON = "u";

  /**
   * Weights used by getMetric: subscribers count 10 each, the post's own vote 100 per unit, and
   * each of totalVotes 10; messages are added unweighted.
   */
  private static final long MEMBER_WEIGHT = 10;

  private static final long VOTE_WEIGHT = 100;

  private static final long TOTAL_VOTE_WEIGHT = 10;

  /**
   * This is 2^62 - 1, half of Long.MAX_VALUE, so a promoted post outranks an unpromoted one unless
   * the weighted counts reach that size.
   */
  private static final long PROMOTION_METRIC = 4611686018427387903L;

  @Field(key = PARENT_CONVERSATION_ID, description = "Parent conversation ID")
  public ConversationID parentConversationID;

  @Field(key = TITLE, description = "Title")
  public String title;

  @Field(key = IMAGE, description = "Image")
  public HyperContent image;

  @Field(key = HYPER_CONTENT, description = "Hyper content")
  public HyperContent hyperContent;

  @Field(key = CONVERSATION_ID, description = "Conversation ID")
  public ConversationID conversationID;

  @Field(key = TOTAL_SUBSCRIBERS, description = "Total subscribers", example = "123")
  public long totalSubscribers;

  @Field(key = TOTAL_MESSAGES, description = "Total messages", example = "123")
  public long totalMessages;

  @Field(
    key = WHEN_CREATED,
    description = "When created Milliseconds since epoch time.",
    example = "1700000000000"
  )
  public long whenCreated;

  @Field(key = LAST_CHANGED, description = "Last changed", example = "123")
  public long lastChanged;

  @Field(key = SUMMARY_OF_LAST_MESSAGE, description = "Summary of last message")
  public String summaryOfLastMessage;

  @Field(key = LAST_MESSAGE_TIME, description = "Last message time", example = "123")
  public long lastMessageTime;

  @Field(key = LAST_UPDATE_TIME, description = "Last update time", example = "123")
  public long lastUpdateTime;

  /**
   * Holds the bytes of toJSON().toString(0) captured at construction when isMCP is true, otherwise
   * null; later changes to the public fields are not reflected in it.
   */
  public final byte[] fieldValue;

  /**
   * Used only by fromJSON, which fills the fields afterwards; fieldValue stays null, so a summary
   * read back never carries cached bytes.
   */
  PostSummary() {
    fieldValue = null;
  }

  @Field(
    key = WHEN_PROMOTION_EXPIRES,
    description = "When promotion expires Milliseconds since epoch time.",
    example = "1700000000000"
  )
  public long whenPromotionExpires;

  @Field(key = VOTE, example = "123", description = "Vote")
  public long vote;

  @Field(key = TOTAL_VOTES, description = "Total votes", example = "123")
  public long totalVotes;

  /**
   * The defaults here (true, U, false, empty name, icon -1) are the values toJSON omits, so they
   * must match the checks there for a round trip to restore the same state.
   */
  @Field(key = ALLOWS_REPLIES, description = "Allows replies", example = "true")
  public boolean allowsReplies = true;

  @Field(key = CURRENCIES_ACCEPTED, description = "Currencies accepted")
  public Set<CurrencyType> currenciesAccepted;

  @Field(key = CONTENT_RATING, description = "Content rating", example = "U")
  public ContentRating contentRating = ContentRating.U;

  @Field(key = ACCEPTS_PAYMENTS, description = "Accepts payments", example = "true")
  public boolean acceptsPayments = false;

  @Field(key = PUBLIC_NAME, description = "Public name", example = "example-name")
  public String publicName = "";

  @Field(key = PUBLIC_ICON, description = "Public icon", example = "123")
  public long publicIcon = -1L;

  public long getWhenCreated() {
    return whenCreated;
  }

  public String getTitle() {
    return title;
  }

  public boolean isAcceptsPayments() {
    return acceptsPayments;
  }

  /**
   * Any nonzero expiry counts as promoted here, while getPromotionFactor and toJSON act only on
   * positive values.
   */
  public boolean isPromoted() {
    return whenPromotionExpires != 0;
  }

  public boolean isAllowsReplies() {
    return allowsReplies;
  }

  public PostSummary(Conversation conversation) {
    this(conversation, false);
  }

  /**
   * isMCP chooses whether currenciesAccepted is looked up and fieldValue is filled; with false
   * both stay null.
   */
  public PostSummary(Conversation conversation, boolean isMCP) {
    this.title = conversation.getTitle();
    this.parentConversationID = conversation.getParentConversationID();
    this.image = conversation.getImage();
    this.hyperContent = conversation.getHyperContent();
    this.whenCreated = conversation.getCreated();
    this.lastChanged = conversation.getLastChanged();
    this.conversationID = conversation.getConversationID();
    // Counts and last-message details come from the metadata object, so getMetaData must not
    // return null.
    ConversationMetaData conversationMetaData = conversation.getMetaData();
    this.totalSubscribers = conversationMetaData.totalSubscribers;
    this.totalMessages = conversationMetaData.totalMessages;
    this.summaryOfLastMessage = conversationMetaData.summaryOfLastMessage;
    this.lastMessageTime = conversationMetaData.lastMessageTime;
    this.lastUpdateTime = conversationMetaData.lastUpdateTime;
    this.whenPromotionExpires = conversation.getWhenPromotionExpires();
    this.vote = conversation.getVote();
    this.totalVotes = conversation.getTotalVotes();
    this.publicName = conversation.publicName;
    this.publicIcon = conversation.publicIcon;
    // Without hyper content the rating stays at the default U, which toJSON then omits.
    if (hyperContent != null) {
      contentRating = hyperContent.getOverallContentRating();
    }
    // Currencies are looked up by the owner of conversationID, so this needs conversationID
    // already set above.
    if (isMCP) {
      this.currenciesAccepted = SubscriptionManager
        .getInstance()
        .getCurrenciesAccepted(conversationID.getOwner());
    }
    // The field starts as true, so this can only switch replies off.
    if (!conversation.isAllowsReplies()) {
      this.allowsReplies = false;
    }
    this.acceptsPayments = conversation.isAcceptsPayments();
    // Serialization runs last so that every field, including currenciesAccepted, is present in the
    // cached bytes; both branches assign the final field.
    if (isMCP) {
      fieldValue = toJSON().toString(0).getBytes();
    } else {
      fieldValue = null;
    }
  }

  /**
   * Only a positive expiry earns the bonus; zero or negative gives 0.
   */
  private long getPromotionFactor() {
    if (whenPromotionExpires > 0) {
      return PROMOTION_METRIC;
    }
    return 0;
  }

  /**
   * Example: 3 subscribers, vote 2, 5 total votes, 7 messages give 30 + 200 + 50 + 7 = 287, and a
   * positive promotion expiry adds PROMOTION_METRIC on top.
   */
  private long getMetric() {
    return (
      getPromotionFactor() +
      totalSubscribers *
      MEMBER_WEIGHT +
      vote *
      VOTE_WEIGHT +
      totalVotes *
      TOTAL_VOTE_WEIGHT +
      totalMessages
    );
  }

  /**
   * parentConversationID and conversationID are written unconditionally and dereferenced, so both
   * must be non-null; the remaining optional keys are written only when they differ from their
   * defaults.
   */
  public JSONObject toJSON() {
    JSONObject result = new JSONObject();
    result.put(PARENT_CONVERSATION_ID, parentConversationID.toJSON());
    result.put(TITLE, title);
    result.put(CONVERSATION_ID, conversationID.toJSON());
    result.put(TOTAL_SUBSCRIBERS, totalSubscribers);
    result.put(TOTAL_MESSAGES, totalMessages);
    result.put(WHEN_CREATED, whenCreated);
    result.put(LAST_CHANGED, lastChanged);
    result.put(SUMMARY_OF_LAST_MESSAGE, summaryOfLastMessage);
    result.put(LAST_MESSAGE_TIME, lastMessageTime);
    result.put(LAST_UPDATE_TIME, lastUpdateTime);
    if (publicName != null && !publicName.isEmpty()) {
      result.put(PUBLIC_NAME, publicName);
    }
    // -1 marks no icon, matching the field default.
    if (publicIcon != -1) {
      result.put(PUBLIC_ICON, publicIcon);
    }
    if (image != null) {
      result.put(IMAGE, image.toJSON());
    }
    // Zero or negative expiries are not written, so fromJSON leaves such a value at 0.
    if (whenPromotionExpires > 0) {
      result.put(WHEN_PROMOTION_EXPIRES, whenPromotionExpires);
    }
    if (vote != 0) {
      result.put(VOTE, vote);
    }
    if (totalVotes != 0) {
      result.put(TOTAL_VOTES, totalVotes);
    }
    if (currenciesAccepted != null) {
      JSONArray array = new JSONArray();
      // Currencies are stored by enum name, which fromJSON turns back with valueOf.
      currenciesAccepted.forEach(currencyType -> array.put(currencyType.name()));
      result.put(CURRENCIES_ACCEPTED, array);
    }
    if (!ContentRating.U.equals(contentRating)) {
      result.put(CONTENT_RATING, contentRating.name());
    }
    if (hyperContent != null) {
      result.put(HYPER_CONTENT, hyperContent.toJSON());
    }
    if (!allowsReplies) {
      result.put(ALLOWS_REPLIES, false);
    }
    if (acceptsPayments) {
      result.put(ACCEPTS_PAYMENTS, true);
    }
    return result;
  }

  /**
   * Both this decoding and the getBytes call in the constructor use the platform default charset.
   */
  public static PostSummary fromByteArray(byte[] byteArray) {
    return fromJSON(new JSONObject(new String(byteArray)));
  }

  /**
   * Keys are applied in whatever order keySet returns; unknown keys are skipped and absent keys
   * leave the defaults from the no-argument constructor.
   */
  public static PostSummary fromJSON(JSONObject json) {
    PostSummary result = new PostSummary();
    json
      .keySet()
      .forEach(key -> {
        switch (key) {
          case PARENT_CONVERSATION_ID:
            result.parentConversationID =
              ConversationID.fromJSON(json.getJSONObject(key));
            break;
          case TITLE:
            result.title = json.getString(key);
            break;
          case IMAGE:
            result.image = HyperContent.fromJSON(json.getJSONArray(key));
            break;
          case CONVERSATION_ID:
            result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
            break;
          case TOTAL_SUBSCRIBERS:
            result.totalSubscribers = json.getLong(key);
            break;
          case TOTAL_MESSAGES:
            result.totalMessages = json.getLong(key);
            break;
          case SUMMARY_OF_LAST_MESSAGE:
            result.summaryOfLastMessage = json.getString(key);
            break;
          case LAST_MESSAGE_TIME:
            result.lastMessageTime = json.getLong(key);
            break;
          case LAST_UPDATE_TIME:
            result.lastUpdateTime = json.getLong(key);
            break;
          case LAST_CHANGED:
            result.lastChanged = json.getLong(key);
            break;
          case WHEN_CREATED:
            result.whenCreated = json.getLong(key);
            break;
          case WHEN_PROMOTION_EXPIRES:
            result.whenPromotionExpires = json.getLong(key);
            break;
          case VOTE:
            result.vote = json.getLong(key);
            break;
          case TOTAL_VOTES:
            result.totalVotes = json.getLong(key);
            break;
          case HYPER_CONTENT:
            result.hyperContent = HyperContent.fromJSON(json.getJSONArray(key));
            break;
          case CURRENCIES_ACCEPTED:
            {
              JSONArray array = json.getJSONArray(key);
              result.currenciesAccepted = new HashSet<>();
              for (int i = 0; i < array.length(); i++) {
                // A name that is not a CurrencyType constant is dropped on its own, so the other
                // entries still load; the set is non-null even if every entry fails.
                try {
                  result.currenciesAccepted.add(CurrencyType.valueOf(array.getString(i)));
                } catch (Exception e) {
                  // Ignore invalid currency types
                }
              }
            }
            break;
          case CONTENT_RATING:
            // An unrecognised rating name leaves the default U.
            try {
              result.contentRating = ContentRating.valueOf(json.getString(key));
            } catch (Exception e) {
              // Ignore invalid content rating
            }
            break;
          case ALLOWS_REPLIES:
            result.allowsReplies = json.getBoolean(key);
            break;
          case ACCEPTS_PAYMENTS:
            result.acceptsPayments = json.getBoolean(key);
            break;
          case PUBLIC_NAME:
            result.publicName = json.getString(key);
            break;
          case PUBLIC_ICON:
            result.publicIcon = json.getLong(key);
            break;
        }
      });
    return result;
  }

  @Override
  public int compareTo(PostSummary otherPostSummary) {
    // The arguments are swapped so larger metrics sort first; a summary with metric 287 comes
    // before one with 30.
    return Long.compare(otherPostSummary.getMetric(), getMetric());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PostSummary postSummary = (PostSummary) o;
    // Only the conversation identity counts, matching hashCode; two summaries of the same
    // conversation with different counts are equal, and conversationID must be non-null.
    return conversationID.equals(postSummary.conversationID);
  }

  @Override
  public int hashCode() {
    return conversationID.hashCode();
  }
}
