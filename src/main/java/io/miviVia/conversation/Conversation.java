/*
 * Holds the state of one conversation: its identity and owner, title and display data, feature
 * flags, life cycle and distribution policies, promotion and vote counters, an optional vault
 * tree, and journals of subscribers, messages and public tags. A constructor sets type-specific
 * features and policies. toJSON and fromJSON map every persisted field to a one-character key, and
 * toJSON leaves out values equal to their defaults so that a round trip restores them from the
 * field initialisers. The boolean setters return true only when the stored value actually changes,
 * and then stamp lastChanged; subscriber and tag updates use the later of the stored value and the
 * supplied mutation time. The policy getters fall back to the owner's primary endpoint when no
 * local policy is set, and getMetric folds promotion, subscribers, votes and message count into
 * one ranking number.
 */
package io.miviVia.conversation;

import io.miviVia.MiviVia;
import io.miviVia.cli.Field;
import io.miviVia.content.BodyPart;
import io.miviVia.content.BodyPartID;
import io.miviVia.content.ContentRating;
import io.miviVia.content.HyperContent;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.policy.WordPolicy;
import io.miviVia.tag.DotTagFactory;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagJournal;
import io.miviVia.tag.TagTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A conversation object.
 *
 */
public final class Conversation implements Comparable<Conversation> {

  /**
   * Weights used only by getMetric: each cached subscriber adds 10, each unit of net vote adds
   * 100, each vote cast adds 10, and each active message adds 1.
   */
  private static final long MEMBER_WEIGHT = 10;
  private static final long VOTE_WEIGHT = 100;
  private static final long TOTAL_VOTE_WEIGHT = 10;

  /**
   * Added to getMetric while promoted. A promoted conversation outranks any unpromoted one whose
   * other terms sum to less than this, and the sum stays within a long until those terms exceed
   * the same amount.
   */
  private static final long PROMOTION_METRIC = Long.MAX_VALUE / 2;

  private static final String LIFE_CYCLE_POLICY = "a";
  private static final String DISTRIBUTION_POLICY = "b";
  private static final String CONVERSATION_FEATURES = "c";
  private static final String CREATED = "d";
  private static final String LAST_CHANGED = "e";
  private static final String HYPER_CONTENT = "g";
  private static final String DEFAULT_LIFE_CYCLE_POLICY = "h";
  private static final String DEFAULT_DISTRIBUTION_POLICY = "i";
  private static final String CONVERSATION_ID = "l";
  private static final String TITLE = "m";
  private static final String IMAGE = "n";
  private static final String CONVERSATION_TYPE = "o";
  private static final String MESSAGE_REFERENCE_JOURNAL = "p";
  private static final String TAG_JOURNAL = "q";
  private static final String SUBSCRIBER_REFERENCE_JOURNAL = "r";
  private static final String PARENT_CONVERSATION_ID = "s";
  private static final String TOTAL_SUBSCRIBERS = "t";
  private static final String WHEN_PROMOTION_EXPIRES = "u";
  private static final String VOTE = "v";
  private static final String VAULT_FILE_SYSTEM = "w";
  private static final String TOTAL_VOTES = "x";
  private static final String TOTAL_POSTS = "y";
  private static final String PUBLIC_NAME = "z";
  private static final String PUBLIC_ICON = "A";
  private static final String WORD_POLICY = "B";
  private static final String ACTUATOR_COMMAND_PRIORITY = "C";
  private static final String SCENE_STATE = "D";
  private static final String SUBSCRIBER_TAG_JOURNAL = "E";
  private static final String MESSAGE_TAG_JOURNAL = "F";
  /**
   * Null unless one of the constructor's type branches, setDefaultLifeCyclePolicy or fromJSON sets
   * it; toJSON writes it only when it is non-null.
   */
  @Field(key = DEFAULT_LIFE_CYCLE_POLICY, description = "Default life cycle policy")
  private LifeCyclePolicy defaultLifeCyclePolicy;
  /**
   * A null value means the policy is delegated: getLifeCyclePolicy then answers with the owner's
   * primary endpoint policy or the library default.
   */
  @Field(key = LIFE_CYCLE_POLICY, description = "Life cycle policy")
  private LifeCyclePolicy lifeCyclePolicy;
  @Field(key = DEFAULT_DISTRIBUTION_POLICY, description = "Default distribution policy")
  private DistributionPolicy defaultDistributionPolicy;
  /**
   * Follows the same delegation rule as lifeCyclePolicy, resolved through getDistributionPolicy.
   */
  @Field(key = DISTRIBUTION_POLICY, description = "Distribution policy")
  private DistributionPolicy distributionPolicy;
  /**
   * Tree of message references with parent and child links; every message query and mutation
   * method further down delegates to it.
   */
  @Field(key = MESSAGE_REFERENCE_JOURNAL, description = "Message journal")
  protected MessageReferenceJournal messageJournal = new MessageReferenceJournal();
  /**
   * Holds subscriber, invitation and moderator state; the constructor enters the owner as the
   * first subscriber.
   */
  @Field(key = SUBSCRIBER_REFERENCE_JOURNAL, description = "Subscriber journal")
  private SubscriberReferenceJournal subscriberJournal = new SubscriberReferenceJournal();
  /**
   * Cached count for copies whose subscriberJournal was stripped. getStrippedConversation fills it
   * from the full journal, and getTotalSubscribers falls back to it when the journal reports zero.
   */
  @Field(key = TOTAL_SUBSCRIBERS, description = "Total subscribers")
  private long totalSubscribers;
  /**
   * Carries the owner's federation ID, so isOwner, getOwner, hashCode and equals all read from it.
   */
  @Field(key = CONVERSATION_ID, description = "Conversation ID")
  private ConversationID conversationID;
  /**
   * Clock milliseconds taken at construction; compareTo orders by this value alone.
   */
  @Field(key = CREATED, description = "Created")
  private long created;
  /**
   * Moved forward by each successful mutator: usually to the current clock, and for journal and
   * tag updates to the later of its old value and the mutation time.
   */
  @Field(key = LAST_CHANGED, description = "Last changed")
  private long lastChanged;
  @Field(key = TITLE, description = "Title")
  private String title;
  @Field(key = PARENT_CONVERSATION_ID, description = "Parent conversation ID")
  private ConversationID parentConversationID;
  @Field(key = IMAGE, description = "Image")
  private HyperContent image;
  /**
   * Body parts here feed getContentRating, getOverallContentRating and isRightToExport; all three
   * handle null.
   */
  @Field(key = HYPER_CONTENT, description = "Hyper content")
  private HyperContent hyperContent;
  /**
   * Three separate public tag journals, one per TagTarget (conversation, subscribers, messages).
   * The switch in getPublicTags, addPublicTag, deletePublicTag and containsPublicTag selects among
   * them.
   */
  @Field(key = TAG_JOURNAL, description = "Public tag journal")
  TagJournal publicTagJournal = new TagJournal();
  @Field(key = SUBSCRIBER_TAG_JOURNAL, description = "Public subscriber tag journal")
  TagJournal publicSubscriberTagJournal = new TagJournal();
  @Field(key = MESSAGE_TAG_JOURNAL, description = "Public message tag journal")
  TagJournal publicMessageTagJournal = new TagJournal();
  /**
   * Kept as the enum name rather than the enum. A name that ConversationType does not define
   * survives fromJSON and toJSON unchanged, while getConversationType reports it as unknown.
   * messaging is the default and is left out of JSON.
   */
  @Field(key = CONVERSATION_TYPE, description = "Conversation type")
  private String conversationType = ConversationType.messaging.name();
  /**
   * Copy-on-write list: iteration in toJSON, or by callers of getConversationFeatures, works on a
   * snapshot even while features are being added or removed.
   */
  @Field(key = CONVERSATION_FEATURES, description = "Conversation features")
  private CopyOnWriteArrayList<ConversationFeature> conversationFeatures = new CopyOnWriteArrayList<>();
  /**
   * Net sum of the deltas passed to updateVote; totalVotes counts the calls.
   */
  @Field(key = VOTE, description = "Vote")
  private long vote;
  @Field(key = TOTAL_VOTES, description = "Total votes")
  private long totalVotes;
  /**
   * Epoch milliseconds at which promotion ends. 0 means not promoted and keeps the key out of
   * JSON.
   */
  @Field(key = WHEN_PROMOTION_EXPIRES, description = "When promotion expires Milliseconds since epoch time.", example = "1700000000000")
  private long whenPromotionExpires;
  /**
   * Root of the vault tree. Only the vaultFileSystem type creates it in the constructor, and
   * isVaultFileSystem tests this field rather than the type.
   */
  @Field(key = VAULT_FILE_SYSTEM, description = "Vault file system")
  public VaultNode vaultFileSystem;
  /**
   * Changed by addPost, deletePost and setTotalPosts; written to JSON only when it is non-zero.
   */
  @Field(key = TOTAL_POSTS, description = "Total posts")
  public long totalPosts;
  @Field(key = PUBLIC_NAME, description = "Public name")
  public String publicName;
  /**
   * -1 means no icon and keeps the key out of JSON. The constructor copies the owner endpoint's
   * icon and public name.
   */
  @Field(key = PUBLIC_ICON, description = "Public icon")
  public long publicIcon = -1;
  /**
   * Written as a JSON array only when non-empty, and rebuilt element by element in fromJSON.
   */
  @Field(key = WORD_POLICY, description = "Word policies")
  public CopyOnWriteArrayList<WordPolicy> wordPolicies = new CopyOnWriteArrayList<>();
  /**
   * Left out of JSON while it is 0; setActuatorCommandPriority stamps lastChanged only when the
   * value changes.
   */
  @Field(key = ACTUATOR_COMMAND_PRIORITY, description = "Actuator command priority")
  public int actuatorCommandPriority = 0;
  /**
   * Starts active and is omitted from JSON while active; fromJSON maps an unrecognised name to
   * unknown.
   */
  @Field(key = SCENE_STATE, description = "Scene state", example = "unknown")
  public SceneState sceneState = SceneState.active;
  
  
  /**
   * Default constructor required for JSON.
   */
  private Conversation() {
  }

  /**
   * Delegates to the full constructor with no hyper content.
   */
  public Conversation(Endpoint endpoint, String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType, List<ConversationFeature> conversationFeatures) {
    this(endpoint, title, parentConversationID, image, conversationType, conversationFeatures, null);
  }
  
  /**
   * Creates a conversation owned by the endpoint. The conversation type
   * determines the default features and policies.
   */
  public Conversation(Endpoint endpoint, String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType, List<ConversationFeature> conversationFeatures, HyperContent hyperContent) {
    // The ID is derived from the owner's federation ID; isOwner and getOwner read it back from
    // there.
    this.conversationID = new ConversationID(endpoint.getFederationID());
    this.created = MiviVia.getSystemCurrentTimeMillis();
    // A new conversation starts with lastChanged equal to created.
    this.lastChanged = this.created;
    this.title = title;
    this.parentConversationID = parentConversationID;
    this.image = image;
    this.conversationType = conversationType.name();
    this.hyperContent = hyperContent;
    // The owner becomes the first subscriber, stamped with the creation time.
    subscriberJournal.addSubscriber(endpoint.getFederationID(), created);
    publicIcon = endpoint.publicIcon;
    publicName = endpoint.publicName;
    // Caller features go in first. The type's introduction feature is then added with addIfAbsent,
    // which does not remove conflicting introduction features the way addConversationFeature does.
    if (conversationFeatures != null) {
      this.conversationFeatures.addAllAbsent(conversationFeatures);
    }
    // Each type picks an introduction feature. Every branch except messaging and default also
    // installs a local life cycle policy; those two keep lifeCyclePolicy null and so inherit the
    // owner's policy.
    switch (conversationType) {
      case messaging -> {
        this.conversationFeatures.addIfAbsent(ConversationFeature.openIntroduction);
      }
      case post -> {
        this.conversationFeatures.addIfAbsent(ConversationFeature.openIntroduction);
        // setDeath receives 180 days in milliseconds, which is 15,552,000,000.
        lifeCyclePolicy = new LifeCyclePolicy()
                .setDeath(TimeUnit.DAYS.toMillis(180));
      }
      case community -> {
        this.conversationFeatures.addIfAbsent(ConversationFeature.noIntroduction);
        // A fresh policy with relative death disabled, owned by this conversation alone.
        lifeCyclePolicy = new LifeCyclePolicy();
        lifeCyclePolicy.setEnableRelativeDeath(false);
      }
      case jumpGate -> {
        this.conversationFeatures.addIfAbsent(ConversationFeature.noIntroduction);
        lifeCyclePolicy = new LifeCyclePolicy();
        lifeCyclePolicy.setEnableRelativeDeath(false);
        // Here defaultLifeCyclePolicy is the same object as lifeCyclePolicy, so a change made
        // through either reference shows in both. The same holds for loadBalancer and settings.
        defaultLifeCyclePolicy = lifeCyclePolicy;
      }
      case loadBalancer -> {
        this.conversationFeatures.addIfAbsent(ConversationFeature.noIntroduction);
        lifeCyclePolicy = new LifeCyclePolicy();
        lifeCyclePolicy.setEnableRelativeDeath(false);
        defaultLifeCyclePolicy = lifeCyclePolicy;
      }
      case settings -> {
        this.conversationFeatures.addIfAbsent(ConversationFeature.noIntroduction);
        lifeCyclePolicy = new LifeCyclePolicy();
        lifeCyclePolicy.setEnableRelativeDeath(false);
        defaultLifeCyclePolicy = lifeCyclePolicy;
      }
      case vaultFileSystem -> {
        // Root directory named "/" with no conversation ID; the addVaultNode overloads that take
        // no directory attach their nodes under it.
        vaultFileSystem = new VaultNode("/", null);
        this.conversationFeatures.addIfAbsent(ConversationFeature.noIntroduction);
        lifeCyclePolicy = new LifeCyclePolicy();
        lifeCyclePolicy.setEnableRelativeDeath(false);
      }
      case scif -> {
        // scif conversations start with moderated introduction.
        this.conversationFeatures.addIfAbsent(ConversationFeature.moderatedIntroduction);
        lifeCyclePolicy = new LifeCyclePolicy();
        lifeCyclePolicy.setEnableRelativeDeath(false);
      }
      case dashboard, scene, scheduledScene -> {
        this.conversationFeatures.addIfAbsent(ConversationFeature.openIntroduction);
        lifeCyclePolicy = new LifeCyclePolicy();
        lifeCyclePolicy.setEnableRelativeDeath(false);
        // These types get a separate default policy with relative death enabled and death set to 5
        // days, 432,000,000 ms, while their own policy keeps relative death off.
        defaultLifeCyclePolicy = new LifeCyclePolicy();
        defaultLifeCyclePolicy.setEnableRelativeDeath(true);
        defaultLifeCyclePolicy.setDeath(TimeUnit.DAYS.toMillis(5));
      }
      default -> {
        this.conversationFeatures.addIfAbsent(ConversationFeature.noIntroduction);
      }
    }
  }

  /**
   * Optional fields are written only when they differ from their defaults, so fromJSON, starting
   * from the field initialisers, gives back the same state. The three tag journals, both reference
   * journals, the ID, both timestamps, the title and the subscriber count are always put.
   */
  public JSONObject toJSON() {
    JSONObject result = new JSONObject();
    if (!conversationFeatures.isEmpty()) {
      JSONArray array = new JSONArray();
      // Features are written by enum name, matching the valueOf lookup in fromJSON.
      conversationFeatures.forEach(feature -> {
        array.put(feature.name());
      });
      result.put(CONVERSATION_FEATURES, array);
    }
    if (defaultLifeCyclePolicy != null) {
      result.put(DEFAULT_LIFE_CYCLE_POLICY, defaultLifeCyclePolicy.toJSON());
    }
    if (lifeCyclePolicy != null) {
      result.put(LIFE_CYCLE_POLICY, lifeCyclePolicy.toJSON());
    }
    if (defaultDistributionPolicy != null) {
      result.put(DEFAULT_DISTRIBUTION_POLICY, defaultDistributionPolicy.toJSON());
    }
    if (distributionPolicy != null) {
      result.put(DISTRIBUTION_POLICY, distributionPolicy.toJSON());
    }
    result.put(MESSAGE_REFERENCE_JOURNAL, messageJournal.toJSON());
    result.put(SUBSCRIBER_REFERENCE_JOURNAL, subscriberJournal.toJSON());
    result.put(CONVERSATION_ID, conversationID.toJSON());
    result.put(CREATED, created);
    result.put(LAST_CHANGED, lastChanged);
    result.put(TAG_JOURNAL, publicTagJournal.toJSON());
    result.put(SUBSCRIBER_TAG_JOURNAL, publicSubscriberTagJournal.toJSON());
    result.put(MESSAGE_TAG_JOURNAL, publicMessageTagJournal.toJSON());
    if (hyperContent != null) {
      result.put(HYPER_CONTENT, hyperContent.toJSON());
    }
    if (image != null) {
      result.put(IMAGE, image.toJSON());
    }
    result.put(TITLE, title);
    // messaging is the field's initial value, so it is left out here and restored by the
    // initializer on read.
    if (!ConversationType.messaging.name().equals(conversationType)) {
      result.put(CONVERSATION_TYPE, conversationType);
    }
    if (parentConversationID != null) {
      result.put(PARENT_CONVERSATION_ID, parentConversationID.toJSON());
    }
    result.put(TOTAL_SUBSCRIBERS, totalSubscribers);
    // Only a positive expiry is written; 0 or a negative value leaves the key out and reads back
    // as 0.
    if (whenPromotionExpires > 0) {
      result.put(WHEN_PROMOTION_EXPIRES, whenPromotionExpires);
    }
    if (vote != 0) {
      result.put(VOTE, vote);
    }
    if (totalVotes != 0) {
      result.put(TOTAL_VOTES, totalVotes);
    }
    if (vaultFileSystem != null) {
      result.put(VAULT_FILE_SYSTEM, vaultFileSystem.toJSON());
    }
    if (totalPosts != 0) {
      result.put(TOTAL_POSTS, totalPosts);
    }
    if (publicName != null && !publicName.isEmpty()) {
      result.put(PUBLIC_NAME, publicName);
    }
    // -1 is the initializer value and stands for no icon.
    if (publicIcon != -1) {
      result.put(PUBLIC_ICON, publicIcon);
    }
    if (!wordPolicies.isEmpty()) {
      JSONArray array = new JSONArray();
      wordPolicies.forEach(wordPolicy -> {
        array.put(wordPolicy.toJSON());
      });
      result.put(WORD_POLICY, array);
    }
    if (actuatorCommandPriority != 0) {
      result.put(ACTUATOR_COMMAND_PRIORITY, actuatorCommandPriority);
    }
    // active is the initializer value, so only other states are written.
    if (!sceneState.equals(SceneState.active)) {
      result.put(SCENE_STATE, sceneState.name());
    }
    return result;
  }

  /**
   * Starts from the private constructor, so each field keeps its initializer unless its key is
   * present. Keys are handled in whatever order keySet yields, and keys the switch does not list
   * are ignored.
   */
  public static Conversation fromJSON(JSONObject json) {
    Conversation result = new Conversation();
    json.keySet().forEach(key -> {
      switch (key) {
        case WORD_POLICY -> {
          JSONArray array = json.getJSONArray(key);
          for (int i = 0; i < array.length(); i++) {
            result.wordPolicies.add(WordPolicy.fromJSON(array.getJSONObject(i)));
          }
        }
        case CONVERSATION_FEATURES -> {
          JSONArray array = json.getJSONArray(key);
          List<ConversationFeature> list = new ArrayList<>();
          for (int i = 0; i < array.length(); i++) {
            // A name that valueOf rejects is skipped silently, so unknown feature names do not
            // stop the rest from loading.
            try {
              list.add(ConversationFeature.valueOf(array.getString(i)));
            } catch (Exception ex) {
            }
          }
          result.conversationFeatures.addAll(list);
        }
        case CONVERSATION_TYPE -> {
          // Stored as the raw string; getConversationType does the enum mapping.
          result.conversationType = json.getString(key);
        }
        case TOTAL_SUBSCRIBERS -> {
          result.totalSubscribers = json.getLong(key);
        }
        case TITLE -> {
          result.title = json.getString(key);
        }
        case PARENT_CONVERSATION_ID -> {
          result.parentConversationID = ConversationID.fromJSON(json.getJSONObject(key));
        }
        case IMAGE -> {
          result.image = HyperContent.fromJSON(json.getJSONArray(key));
        }
        case TAG_JOURNAL -> {
          result.publicTagJournal = TagJournal.fromJSON(json.getJSONObject(key));
        }
        case SUBSCRIBER_TAG_JOURNAL -> {
          result.publicSubscriberTagJournal = TagJournal.fromJSON(json.getJSONObject(key));
        }
        case MESSAGE_TAG_JOURNAL -> {
          result.publicMessageTagJournal = TagJournal.fromJSON(json.getJSONObject(key));
        }
        case DEFAULT_LIFE_CYCLE_POLICY -> {
          result.defaultLifeCyclePolicy = LifeCyclePolicy.fromJSON(json.getJSONObject(key));
        }
        case LIFE_CYCLE_POLICY -> {
          result.lifeCyclePolicy = LifeCyclePolicy.fromJSON(json.getJSONObject(key));
        }
        case DEFAULT_DISTRIBUTION_POLICY -> {
          result.defaultDistributionPolicy = DistributionPolicy.fromJSON(json.getJSONObject(key));
        }
        case DISTRIBUTION_POLICY -> {
          result.distributionPolicy = DistributionPolicy.fromJSON(json.getJSONObject(key));
        }
        case MESSAGE_REFERENCE_JOURNAL -> {
          result.messageJournal = MessageReferenceJournal.fromJSON(json.getJSONObject(key));
        }
        case SUBSCRIBER_REFERENCE_JOURNAL -> {
          result.subscriberJournal = SubscriberReferenceJournal.fromJSON(json.getJSONObject(key));
        }
        case CONVERSATION_ID -> {
          result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
        }
        case CREATED -> {
          result.created = json.getLong(key);
        }
        case LAST_CHANGED -> {
          result.lastChanged = json.getLong(key);
        }
        case HYPER_CONTENT -> {
          result.hyperContent = HyperContent.fromJSON(json.getJSONArray(key));
        }
        case WHEN_PROMOTION_EXPIRES -> {
          result.whenPromotionExpires = json.getLong(key);
        }
        case VOTE -> {
          result.vote = json.getLong(key);
        }
        case TOTAL_VOTES -> {
          result.totalVotes = json.getLong(key);
        }
        case TOTAL_POSTS -> {
          result.totalPosts = json.getLong(key);
        }
        case VAULT_FILE_SYSTEM -> {
          result.vaultFileSystem = VaultNode.fromJSON(json.getJSONObject(key));
        }
        case PUBLIC_NAME -> {
          result.publicName = json.getString(key);
        }
        case PUBLIC_ICON -> {
          result.publicIcon = json.getLong(key);
        }
        case ACTUATOR_COMMAND_PRIORITY -> {
          result.actuatorCommandPriority = json.getInt(key);
        }
        case SCENE_STATE -> {
          // An unrecognised state name becomes SceneState.unknown instead of failing the whole
          // parse.
          try {
            result.sceneState = SceneState.valueOf(json.getString(key));
          } catch (Exception ex) {
            result.sceneState = SceneState.unknown;
          }
        }
      }
    });
    return result;
  }

  public ConversationID getConversationID() {
    return conversationID;
  }

  /**
   * True if this entity is the original owner.
   *
   * @param owner Id of the entity in question
   * @return TRUE if the id entity is the owner.
   */
  public boolean isOwner(FederationID owner) {
    // Ownership is decided by the conversation ID alone, not by the subscriber journal.
    return conversationID.isOwner(owner);
  }
  
  public boolean isOwnerOrModerator(FederationID owner) {
    return conversationID.isOwner(owner) || isModerator(owner);
  }

  /**
   * The owner of this conversation
   *
   * @return FederationID of the owner
   */
  public FederationID getOwner() {
    return conversationID.getOwner();
  }
  
  /**
   * Returns the journal's moderators, with the owner appended at the end when that list does not
   * already contain it.
   */
  public List<FederationID> getModerators() {
    List<FederationID> result = subscriberJournal.getModerators();
    if (!result.contains(conversationID.getOwner())) {
      result.add(conversationID.getOwner());
    }
    return result;
  }

  /**
   * Created timestamp in UNIX time
   *
   * @return Timestamp UNIX format
   */
  public long getCreated() {
    return created;
  }

  /**
   * Last changed timestamp in UNIX time
   *
   * @return Timestamp UNIX format
   */
  public long getLastChanged() {
    return lastChanged;
  }

  /**
   * Takes the five journal objects from the other conversation by reference, so both instances
   * share them afterwards. All other fields of this conversation are left as they were.
   */
  void applyJournalsFrom(Conversation coreVersionOfConversation) {
    subscriberJournal = coreVersionOfConversation.subscriberJournal;
    messageJournal = coreVersionOfConversation.messageJournal;
    publicTagJournal = coreVersionOfConversation.publicTagJournal;
    publicMessageTagJournal = coreVersionOfConversation.publicMessageTagJournal;
    publicSubscriberTagJournal = coreVersionOfConversation.publicSubscriberTagJournal;
  }

  @Override
  public String toString() {
    // One-line JSON text produced through toString(0).
    return toJSON().toString(0);
  }
  
  /**
   * Maps the stored name back to the enum. A name ConversationType does not define, including one
   * read from JSON, yields unknown.
   */
  public ConversationType getConversationType() {
    try {
      return ConversationType.valueOf(conversationType);
    } catch (Exception ex) {
      return ConversationType.unknown;
    }
  }
  
  /**
   * Compares through getConversationType, so an unrecognised stored name counts as unknown.
   * lastChanged is not touched here.
   */
  boolean setConversationType(ConversationType conversationType) {
    if (getConversationType() != conversationType) {
      this.conversationType = conversationType.name();
      return true;
    } else {
      return false;
    }
  }
  
  public List<String> getSubscriberNames() {
    // Only active subscribers are listed, so getSyntheticTitle skips deleted ones.
    return subscriberJournal.getActiveSubscriberNames();
  }

  public String getTitle() {
    return title;
  }
  
  /**
   * The title, or a list of subscriber names when no title is set.
   *
   * @param max Index of the last name listed
   * @return Title
   */
  public String getSyntheticTitle(int max) {
    // A non-empty title wins. Otherwise active subscriber names are joined with ", ", and "No
    // title" is returned when there are none.
    if (title != null && !title.isEmpty()) {
      return title;
    }
    List<String> subscribers = getSubscriberNames();
    if (subscribers.isEmpty()) {
      return "No title";
    }
    // remainder is size minus max. With five names and max 2, the names at count 0, 1 and 2 are
    // appended, the check count++ == max fires on the third, and ", + 3" is added before the loop
    // breaks. When max is at least the number of names, the loop ends without a suffix.
    long remainder = subscribers.size() - max;
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    long count = 0;
    for (String name : subscribers) {
      if (!first) {
        sb.append(", ");
      }
      first = false;
      sb.append(name);
      if (count++ == max) {
        if (remainder > 0) {
          sb.append(", + ").append(remainder);
        }
        break;
      }
    }
    return sb.toString();
  }

  boolean setTitle(String title) {
    // Objects.equals treats two nulls as equal and handles null on either side. On a change the
    // title and lastChanged are updated together; otherwise the method returns false and changes
    // nothing.
    if (!Objects.equals(this.title, title)) {
      this.title = title;
      this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    } else {
      return false;
    }
  }
  
  boolean setPublicName(String publicName) {
    // Same change test as setTitle; the constructor's value came from the owner endpoint.
    if (!Objects.equals(this.publicName, publicName)) {
      this.publicName = publicName;
      this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    } else {
      return false;
    }
  }
  
  public String getPublicName() {
    return publicName;
  }
  
  boolean setPublicIcon(long publicIcon) {
    // -1 is a valid argument and hides the icon from JSON.
    if (this.publicIcon != publicIcon) {
      this.publicIcon = publicIcon;
      this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    } else {
      return false;
    }
  }
  
  public long getPublicIcon() {
    return publicIcon;
  }
  
  public ConversationMetaData getMetaData() {
    // Metadata is looked up in ConversationFactory by this conversation's ID rather than stored on
    // this object.
    return ConversationFactory.getMetaData(conversationID);
  }
  
  public boolean isScif() {
    return ConversationType.scif.name().equals(conversationType);
  }
  
  public boolean isVaultFileSystem() {
    // True whenever a vault root exists, including one restored from JSON, whatever
    // conversationType says.
    return vaultFileSystem != null;
  }
  
  public boolean isJumpgate() {
    return ConversationType.jumpGate.name().equals(conversationType);
  }
  
  public boolean isSettings() {
    return ConversationType.settings.name().equals(conversationType);
  }
  
  VaultNode addVaultNode(VaultNode vaultNode) {
    // Overloads without a directory use vaultFileSystem as the parent. That field is null unless
    // the conversation was created as the vaultFileSystem type or loaded with a vault key.
    return addVaultNode(vaultFileSystem, vaultNode);
  }
  
  VaultNode addVaultNode(VaultNode directory, String name, ConversationID conversationID) {
    return addVaultNode(directory, new VaultNode(name, conversationID));
  }
  
  VaultNode addVaultNode(String name, ConversationID conversationID) {
    return addVaultNode(vaultFileSystem, new VaultNode(name, conversationID));
  }
  
  VaultNode addVaultNode(VaultNode directory, VaultNode child) {
    // The child is returned only when addChild accepted it, otherwise null; lastChanged moves only
    // on success.
    if (directory.addChild(child)) {
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return child;
    }
    return null;
  }
  
  boolean removeVaultNode(VaultNode vaultNode) {
    // The root has no parent, so this method returns false for it. lastChanged is not updated on
    // this path.
    if (vaultNode.getParent() != null) {
      return vaultNode.getParent().removeChild(vaultNode);
    }
    return false;
  }
  
  VaultNode removeVaultNodeRecursively(ConversationID conversationID) {
    // Removes the first node below the root that refers to the given conversation ID; null means
    // nothing matched and lastChanged stays put.
    VaultNode vaultNode = vaultFileSystem.removeFirstChildRecursively(conversationID);
    if (vaultNode != null) {
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
    }
    return vaultNode;
  }
  
  boolean renameVaultNode(VaultNode vaultNode, String toName) {
    // Renaming to the current name returns false without stamping lastChanged.
    if (!Objects.equals(vaultNode.name, toName)) {
      this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
      vaultNode.name = toName;
      return true;
    } else {
      return false;
    }
  }
  
  boolean moveVaultNode(VaultNode vaultNodeToMove, VaultNode toParent) {
    // Success depends solely on toParent.addChild; this method does nothing with the node's
    // current parent.
    if (toParent.addChild(vaultNodeToMove)) {
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    } else {
      return false;
    }
  }
  
  VaultNode getRoot() {
    return vaultFileSystem;
  }

  public boolean isMessaging() {
    // The type checks compare the stored name string with each constant's name, so an unrecognised
    // stored type matches none of them.
    return ConversationType.messaging.name().equals(conversationType);
  }
  
  public boolean isDashboard() {
    return ConversationType.dashboard.name().equals(conversationType);
  }
  
  public boolean isScene() {
    return ConversationType.scene.name().equals(conversationType);
  }
  
  public boolean isScheduledScene() {
    return ConversationType.scheduledScene.name().equals(conversationType);
  }
  
  public boolean isSceneOrScheduledScene() {
    return isScene() || isScheduledScene();
  }
  
  public boolean isStarDrop() {
    return ConversationType.starDrop.name().equals(conversationType);
  }
  
  public boolean isPost() {
    return ConversationType.post.name().equals(conversationType);
  }
  
  public boolean isCommunity() {
    return ConversationType.community.name().equals(conversationType);
  }
  
  public boolean isPostOrCommunity() {
    return isPost() || isCommunity();
  }
  
  public long getTotalPosts() {
    return totalPosts;
  }

  /**
   * Create a conversation that is stripped based on the subscriber's
   * federationID.
   *
   * @param federationID FederationID of the subscriber. Can be null to eliminate
   * all subscribers.
   * @return Conversation object
   */
  public Conversation getStrippedConversation(FederationID federationID) {
    // Builds a shallow copy: journals, policies, features and content are assigned by reference
    // and shared with this conversation. Fields not assigned here, such as whenPromotionExpires,
    // vaultFileSystem, wordPolicies, actuatorCommandPriority and sceneState, keep their
    // initializer values in the copy.
    Conversation conversation = new Conversation();
    conversation.defaultLifeCyclePolicy = this.defaultLifeCyclePolicy;
    conversation.lifeCyclePolicy = this.lifeCyclePolicy;
    conversation.defaultDistributionPolicy = this.defaultDistributionPolicy;
    conversation.distributionPolicy = this.distributionPolicy;
    conversation.messageJournal = this.messageJournal;
    conversation.conversationID = this.conversationID;
    conversation.created = this.created;
    conversation.lastChanged = this.lastChanged;
    conversation.title = this.title;
    conversation.parentConversationID = this.parentConversationID;
    conversation.image = this.image;
    conversation.hyperContent = this.hyperContent;
    conversation.publicTagJournal = this.publicTagJournal;
    conversation.publicSubscriberTagJournal = this.publicSubscriberTagJournal;
    conversation.publicMessageTagJournal = this.publicMessageTagJournal;
    conversation.conversationType = this.conversationType;
    conversation.conversationFeatures = this.conversationFeatures;
    // Subscriber
    conversation.totalSubscribers = this.subscriberJournal.getTotalSubscribers();
    if (federationID != null) {
      conversation.subscriberJournal = subscriberJournal.strip(federationID);
    }
    conversation.vote = vote;
    conversation.totalVotes = totalVotes;
    conversation.totalPosts = totalPosts;
    conversation.publicName = publicName;
    conversation.publicIcon = publicIcon;
    return conversation;
  }

  /**
   * Creates a clone of this conversation
   *
   * @return Cloned copy of this conversation
   */
  public Conversation getClone() {
    // Serialises to text and parses it back, so the clone is built entirely by fromJSON and keeps
    // only what toJSON writes.
    return Conversation.fromJSON(new JSONObject(this.toJSON().toString(0)));
  }

  public long getVote() {
    return vote;
  }

  public long getTotalVotes() {
    return totalVotes;
  }
  
  /**
   * Adds a signed delta and counts the call: deltas +1, +1 and -1 leave vote at 1 and totalVotes
   * at 3. Synchronised on this instance.
   */
  synchronized void updateVote(long vote) {
    this.vote += vote;
    this.totalVotes += 1;
    this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
  }

  void addPost() {
    // addPost and deletePost move the count by one and always stamp lastChanged, with no
    // comparison against the message journal.
    totalPosts += 1;
    lastChanged = MiviVia.getSystemCurrentTimeMillis();
  }

  void deletePost() {
    totalPosts -= 1;
    lastChanged = MiviVia.getSystemCurrentTimeMillis();
  }

  boolean setTotalPosts(long totalPosts) {
    // Used to overwrite the counter outright; it stamps lastChanged only when the value differs.
    if (this.totalPosts != totalPosts) {
      this.totalPosts = totalPosts;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }
  
  /**
   * Is this conversation promoted?
   *
   * @return TRUE if it is
   */
  public boolean isPromoted(long now) {
    // True strictly before the expiry. With whenPromotionExpires at 0, any positive now gives
    // false.
    return (now < whenPromotionExpires);
  }

  public boolean checkPromotionExpiration(long now) {
    // Clears an expiry that has passed, so isPromoted and toJSON then see 0; returns true only
    // when it cleared one. With expiry 1000 and now 1500 the field resets to 0; with expiry 0
    // nothing happens.
    if (whenPromotionExpires > 0 && whenPromotionExpires < now) {
      whenPromotionExpires = 0;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    } else {
      return false;
    }
  }

  public long getWhenPromotionExpires() {
    return whenPromotionExpires;
  }

  /**
   * Add promotional time to this conversation.
   *
   * @param timeToAdd Milliseconds to add
   * @return TRUE if time was added
   */
  boolean addPromotionalTime(long timeToAdd) {
    // Non-positive amounts are rejected. After stamping, lastChanged also serves as the current
    // time. With no promotion or a lapsed one, the new expiry is now plus the amount; otherwise
    // the amount extends the existing expiry. Example: now 1000 and expiry 0 with 500 added gives
    // 1500; expiry 3000 instead gives 3500.
    if (timeToAdd > 0) {
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      if (whenPromotionExpires == 0 || whenPromotionExpires < lastChanged) {
        whenPromotionExpires = lastChanged + timeToAdd;
      } else {
        whenPromotionExpires += timeToAdd;
      }
      return true;
    }
    return false;
  }

  boolean setWhenPromotionExpires(long whenPromotionExpires) {
    // Sets an absolute expiry, with 0 meaning no promotion; it skips the positivity check that
    // addPromotionalTime applies.
    if (this.whenPromotionExpires != whenPromotionExpires) {
      this.whenPromotionExpires = whenPromotionExpires;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }
  
  boolean setParentConversationID(ConversationID parentConversationID) {
    // A null parent is allowed; toJSON then leaves the key out.
    if (!Objects.equals(this.parentConversationID, parentConversationID)) {
      this.parentConversationID = parentConversationID;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    } else {
      return false;
    }
  }
  
  public ConversationID getParentConversationID() {
    return parentConversationID;
  }
  
  boolean setImage(HyperContent image) {
    // HyperContent equality decides whether the image counts as changed.
    if (!Objects.equals(this.image, image)) {
      this.image = image;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    } else {
      return false;
    }
  }
  
  public HyperContent getImage() {
    return image;
  }

  public HyperContent getHyperContent() {
    return hyperContent;
  }

  boolean setHyperContent(HyperContent hyperContent, long time) {
    // lastChanged takes the supplied time as it is, not the later of old and new as the journal
    // mutators do, so it can move backwards.
    if (!Objects.equals(this.hyperContent, hyperContent)) {
      this.hyperContent = hyperContent;
      lastChanged = time;
      return true;
    } else {
      return false;
    }
  }
  
  public ContentRating getContentRating() {
    // Returns the rating of the first body part that carries one; no hyper content, or no such
    // part, gives ContentRating.U.
    if (hyperContent != null) {
      for (BodyPart bodyPart : hyperContent.getBodyParts()) {
        if (bodyPart.isContentRating()) {
          return bodyPart.getContentRating();
        }
      }
    }
    return ContentRating.U;
  }
  
  public ContentRating getOverallContentRating() {
    if (hyperContent != null) {
      // Delegates the combining of body part ratings to HyperContent, with U when there is no
      // content.
      return hyperContent.getOverallContentRating();
    } else {
      return ContentRating.U;
    }
  }

  public boolean isNoIntroduction() {
    return conversationFeatures.contains(ConversationFeature.noIntroduction);
  }

  public boolean isModeratedIntroduction() {
    return conversationFeatures.contains(ConversationFeature.moderatedIntroduction);
  }

  public boolean isOpenIntroduction() {
    return conversationFeatures.contains(ConversationFeature.openIntroduction);
  }

  public boolean isAnyoneCanPost() {
    return conversationFeatures.contains(ConversationFeature.anyoneCanPost);
  }

  public boolean isAllowsReplies() {
    // Replies are allowed unless either noRepliesAllowed or freezeReplies is present.
    return !conversationFeatures.contains(ConversationFeature.noRepliesAllowed) && !conversationFeatures.contains(ConversationFeature.freezeReplies);
  }

  public boolean isSticky() {
    return conversationFeatures.contains(ConversationFeature.sticky);
  }

  public boolean isAcceptsPayments() {
    return conversationFeatures.contains(ConversationFeature.acceptsPayments);
  }

  /**
   * Adds a feature, removing the features that conflict with it.
   *
   * @param feature Feature to add
   * @return TRUE if added
   */
  public boolean addConversationFeature(ConversationFeature feature) {
    // Introduction features form one mutually exclusive group, and the two reply-blocking features
    // form another; conflicting features are removed first, each removal stamping lastChanged.
    // Example: adding noIntroduction to a list holding openIntroduction removes it, appends
    // noIntroduction and returns true. Other features fall through the switch. If the feature was
    // already present the result is false, even when a conflict was removed.
    switch (feature) {
      case noIntroduction -> {
        removeConversationFeature(ConversationFeature.moderatedIntroduction);
        removeConversationFeature(ConversationFeature.openIntroduction);
      }
      case moderatedIntroduction -> {
        removeConversationFeature(ConversationFeature.noIntroduction);
        removeConversationFeature(ConversationFeature.openIntroduction);
      }
      case openIntroduction -> {
        removeConversationFeature(ConversationFeature.moderatedIntroduction);
        removeConversationFeature(ConversationFeature.noIntroduction);
      }
      case noRepliesAllowed -> {
        removeConversationFeature(ConversationFeature.freezeReplies);
      }
      case freezeReplies -> {
        removeConversationFeature(ConversationFeature.noRepliesAllowed);
      }
    }
    if (conversationFeatures.addIfAbsent(feature)) {
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }
  
  public boolean removeConversationFeature(ConversationFeature feature) {
    // Returns true only when the feature was present; a missing feature changes nothing.
    if (conversationFeatures.remove(feature)) {
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }
  
  public List<ConversationFeature> getConversationFeatures() {
    // Returns the live list, so a caller that modifies it bypasses the conflict handling and
    // lastChanged updates of addConversationFeature.
    return conversationFeatures;
  }

  public SubscriberReferenceJournal getSubscriberReferenceJournal() {
    return subscriberJournal;
  }

  public List<FederationID> getSubscriberReferences() {
    return subscriberJournal.getSubscriberReferences();
  }

  public List<FederationID> getDeletedSubscriberReferences() {
    return subscriberJournal.getDeletedSubscriberReferences();
  }

  public List<FederationID> getOtherSubscriberReferences() {
    return subscriberJournal.getOtherSubscriberReferences();
  }

  /**
   * Gets the total number of subscribers.
   *
   * @return Total subscribers
   */
  public long getTotalSubscribers() {
    // Prefers the journal count. When the journal reports 0 but the cached totalSubscribers is
    // non-zero, as in a stripped copy, the cached value is returned.
    long result = subscriberJournal.getTotalSubscribers();
    if (result == 0 && totalSubscribers != 0) {
      return totalSubscribers;
    } else {
      return result;
    }
  }
  
  boolean addModeratorReferences(List<FederationID> federationIDs, long time) {
    // The subscriber, moderator and invitation mutators share one pattern: the journal decides
    // whether anything changed, and lastChanged moves to the later of its old value and the
    // mutation time. Example: lastChanged 2000 and time 1500 leave 2000; time 2500 sets it to
    // 2500.
    if (subscriberJournal.addModerators(federationIDs, time)) {
      lastChanged = Math.max(lastChanged, time);
      return true;
    } else {
      return false;
    }
  }
  
  boolean addModeratorReference(FederationID federationID, long time) {
    if (subscriberJournal.addModerator(federationID, time)) {
      lastChanged = Math.max(lastChanged, time);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Adds subscriber references to the subscriber journal.
   *
   * @param federationIDs References to add
   * @param time Time stamp of this mutation
   * @return TRUE if added
   */
  boolean addSubscriberReferences(List<FederationID> federationIDs, long time) {
    if (subscriberJournal.addSubscribers(federationIDs, time)) {
      lastChanged = Math.max(lastChanged, time);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Adds a subscriber reference to the subscriber journal
   *
   * @param federationID Reference to add
   * @param time Time stamp of this mutation
   * @return TRUE if added
   */
  boolean addSubscriberReference(FederationID federationID, long time) {
    if (subscriberJournal.addSubscriber(federationID, time)) {
      lastChanged = Math.max(lastChanged, time);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Deletes subscriber references from the subscriber journal.
   *
   * @param federationIDs References to delete
   * @param time Time stamp of this mutation
   * @return TRUE if deleted
   */
  boolean deleteSubscriberReferences(List<FederationID> federationIDs, long time) {
    if (subscriberJournal.deleteSubscribers(federationIDs, time)) {
      lastChanged = Math.max(lastChanged, time);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Deletes a subscriber reference from the subscriber journal
   *
   * @param federationID Reference to delete
   * @param time Time stamp of this mutation
   * @return TRUE if deleted
   */
  boolean deleteSubscriberReference(FederationID federationID, long time) {
    if (subscriberJournal.deleteSubscriber(federationID, time)) {
      lastChanged = Math.max(lastChanged, time);
      return true;
    } else {
      return false;
    }
  }

  boolean isSubscriber(FederationID federationID) {
    return subscriberJournal.isSubscriber(federationID);
  }
  
  boolean isModerator(FederationID federationID) {
    // The owner counts as a moderator even when the journal does not list it.
    return subscriberJournal.isModerator(federationID) || conversationID.isOwner(federationID);
  }

  /**
   * 
   * @param federationIDS 
   * @return True if any of the FederationIDs in the list are subscribers.
   */
  boolean isSubscribers(List<FederationID> federationIDS) {
    // Maps every ID through isSubscriber and ORs the results without short-circuiting, so all IDs
    // are checked; an empty list yields false.
    return federationIDS.stream().map(this::isSubscriber).reduce(false, ( accumulator, item) -> accumulator | item);
  }

  /**
   * Invite subscribers
   *
   * @param federationIDs List of federation IDs
   * @param time Now. The time of the invitation.
   * @return TRUE if successfully invited
   */
  boolean inviteSubscribers(List<FederationID> federationIDs, long time) {
    if (subscriberJournal.inviteSubscribers(federationIDs, time)) {
      lastChanged = Math.max(lastChanged, time);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Invite a subscriber
   *
   * @param federationID Federation ID
   * @param time Now. The time of the invitation.
   * @return TRUE if successfully invited
   */
  boolean inviteSubscriber(FederationID federationID, long time) {
    if (subscriberJournal.inviteSubscriber(federationID, time)) {
      lastChanged = Math.max(lastChanged, time);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Reject invitation.
   *
   * @param federationID ID of rejectee
   * @param time Now
   * @return TRUE if rejected
   */
  boolean rejectInvitation(FederationID federationID, long time) {
    if (subscriberJournal.rejectInvitation(federationID, time)) {
      lastChanged = Math.max(lastChanged, time);
      return true;
    } else {
      return false;
    }
  }

  public boolean isInvited(FederationID federationID) {
    // Invitation state lives in the subscriber journal, separate from subscription;
    // isSubscriberOrInvited accepts either.
    return subscriberJournal.isInvited(federationID);
  }
  
  public boolean isSubscriberOrInvited(FederationID federationID) {
    return isSubscriber(federationID) || isInvited(federationID);
  }

  public long getTotalInvited() {
    return subscriberJournal.getTotalInvited();
  }
  
  public long getWhenInvited(FederationID federationID) {
    return subscriberJournal.getWhenInvited(federationID);
  }
  
  public long getWhenSubscribed(FederationID federationID) {
    return subscriberJournal.getWhenSubscribed(federationID);
  }
  
  public long getWhenFirstSubscribed(FederationID federationID) {
    return subscriberJournal.getWhenFirstSubscribed(federationID);
  }
  
  public long getTimeJoined(FederationID federationID) {
    // For posts the join time comes from the shared metadata and ignores federationID; other types
    // use the journal's first subscription time for that ID.
    if (isPost()) {
      return getMetaData().whenFirstJoined;
    } else {
      return subscriberJournal.getWhenFirstSubscribed(federationID);
    }
  }
  
  public List<FederationID> getInvitedFederationIDs() {
    return subscriberJournal.getInvitedFederationIDs();
  }
  
  public long getTotalOutcasts() {
    // Outcast and anonymous counts come from ConversationFactory metadata, not from this object.
    return getMetaData().totalOutcasts;
  }

  public long getTotalAnonymous() {
    return getMetaData().totalAnonymous;
  }

  /**
   * Checks if a default life cycle policy is set.
   *
   * @return TRUE if the default life cycle policy is set
   */
  public boolean isDefaultLifeCyclePolicy() {
    return defaultLifeCyclePolicy != null;
  }
  
  /**
   * Get the default life cycle policy
   *
   * @return Life Cycle Policy
   */
  public LifeCyclePolicy getDefaultLifeCyclePolicy() {
    return defaultLifeCyclePolicy;
  }

  /**
   * Set the Life Cycle Policy.
   *
   * @param defaultLifeCyclePolicy
   * @return TRUE if set successfully
   */
  boolean setDefaultLifeCyclePolicy(LifeCyclePolicy defaultLifeCyclePolicy) {
    // Compares the stored field directly, with no delegation, so null is an ordinary value here
    // and clears the default.
    if (!Objects.equals(this.defaultLifeCyclePolicy, defaultLifeCyclePolicy)) {
      this.defaultLifeCyclePolicy = defaultLifeCyclePolicy;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Get the default distribution policy
   *
   * @return Distribution Policy
   */
  public DistributionPolicy getDefaultDistributionPolicy() {
    return defaultDistributionPolicy;
  }

  /**
   * Set the default Distribution Policy.
   *
   * @param defaultDistributionPolicy
   * @return TRUE if set successfully
   */
  boolean setDefaultDistributionPolicy(DistributionPolicy defaultDistributionPolicy) {
    if (!Objects.equals(this.defaultDistributionPolicy, defaultDistributionPolicy)) {
      this.defaultDistributionPolicy = defaultDistributionPolicy;
      this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }
    
  /**
   * Check if the lifecycle policy is delegated to the owner's endpoint.
   *
   * @return TRUE if delegated
   */
  public boolean isDelegatedLifeCyclePolicy() {
    // Delegated means there is no local policy, and getLifeCyclePolicy resolves it from the owner.
    return lifeCyclePolicy == null;
  }
  
  /**
   * Get the life cycle policy
   *
   * @return Life Cycle Policy
   */
  public LifeCyclePolicy getLifeCyclePolicy() {
    // Resolution order: the local policy, then the owner's primary endpoint policy when
    // EndpointFactory finds that endpoint, then LifeCyclePolicy.DEFAULT_LIFE_CYCLE_POLICY.
    if (lifeCyclePolicy != null) {
      return lifeCyclePolicy;
    } else {
      Endpoint owner = EndpointFactory.getPrimaryEndpoint(getOwner());
      if (owner != null) {
        return owner.getLifeCyclePolicy();
      } else {
        return LifeCyclePolicy.DEFAULT_LIFE_CYCLE_POLICY;
      }
    }
  }

  /**
   * Set the Life Cycle Policy.
   *
   * @param lifeCyclePolicy
   * @return TRUE if set successfully
   */
  boolean setLifeCyclePolicy(LifeCyclePolicy lifeCyclePolicy) {
    // Compares against the effective policy, which may be inherited. Passing a policy equal to the
    // inherited one returns false and the field stays null. Passing null yields true under the
    // equals contract and clears the field, which restores delegation.
    if (!getLifeCyclePolicy().equals(lifeCyclePolicy)) {
      this.lifeCyclePolicy = lifeCyclePolicy;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Get the Distribution Policy
   *
   * @return Distribution Policy
   */
  public DistributionPolicy getDistributionPolicy() {
    // Same three-step resolution as getLifeCyclePolicy, ending at
    // DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY.
    if (distributionPolicy != null) {
      return distributionPolicy;
    } else {
      Endpoint owner = EndpointFactory.getPrimaryEndpoint(getOwner());
      if (owner != null) {
        return owner.getDistributionPolicy();
      } else {
        return DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY;
      }
    }
  }

  /**
   * Set the Distribution Policy.
   *
   * @param distributionPolicy
   * @return TRUE if set successfully
   */
  boolean setDistributionPolicy(DistributionPolicy distributionPolicy) {
    // Same effective-value comparison as setLifeCyclePolicy; null restores delegation to the
    // owner.
    if (!getDistributionPolicy().equals(distributionPolicy)) {
      this.distributionPolicy = distributionPolicy;
      this.lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  public boolean isDelegatedDistributionPolicy() {
    return distributionPolicy == null;
  }
  
  public boolean isRightToExport(BodyPartID bodyPartID) {
    // Owners may always export; others need an export right on the body part's own distribution
    // policy. Without hyper content a non owner has no export right.
    if (isOwner(EndpointFactory.getMyFederationID())) {
      return true;
    } else if (hyperContent == null) {
      return false;
    } else {
      BodyPart bodyPart = hyperContent.getBodyPartByBodyPartID(bodyPartID);
      if (bodyPart != null) {
        return bodyPart.distributionPolicy != null && bodyPart.distributionPolicy.isRightToExport();
      } else {
        return false;
      }
    }      
  }

  public long getMessageDepth(MessageID messageID) {
    return messageJournal.getDepth(messageID);
  }
  
  public boolean containsMessages() {
    return !messageJournal.isEmpty();
  }
  
  public long getTotalMessages() {
    // Counts active messages only; getMetric adds this number one for one.
    return messageJournal.getTotalActiveMessages();
  }
  
  /**
   * Adds message references to the message journal.
   *
   * @param parentMessageID ID of parent message or null for root messages
   * @param messageIDs References to add
   * @param time Time stamp of this mutation
   * @return TRUE if added
   */
  boolean addMessageReferences(MessageID parentMessageID, List<MessageID> messageIDs, long time) {
    // The message reference mutators return the journal's result directly. Unlike the subscriber
    // and tag mutators, they do not touch lastChanged.
    return messageJournal.addMessageReferences(parentMessageID, messageIDs, time);
  }

  /**
   * Adds message reference to the message journal
   *
   * @param parentMessageID ID of parent message or null for root messages
   * @param childMessageID Reference to add
   * @param time Time stamp of this mutation
   * @return TRUE if added
   */
  boolean addMessageReference(MessageID parentMessageID, MessageID childMessageID, long time) {
    return messageJournal.addMessageReference(parentMessageID, childMessageID, time);
  }
  
  /**
   * Delete multiple message references.
   *
   * @param messageIDs MessageIDs
   * @param time Time of mutation
   * @return The IDs we deleted
   */
  List<MessageID> deleteMessageReferences(List<MessageID> messageIDs, long time) {
    // Returns the journal's list of deleted IDs rather than echoing the input.
    return messageJournal.deleteMessageReferences(messageIDs, time);
  }

  /**
   * Delete message reference.
   *
   * @param messageID MessageID
   * @param time Time of mutation
   * @return The IDs we deleted
   */
  List<MessageID> deleteMessageReference(MessageID messageID, long time) {
    return messageJournal.deleteMessageReference(messageID, time);
  }

  public boolean referencesMessage(MessageID messageID) {
    return messageJournal.referencesMessage(messageID);
  }
  
  public List<MessageID> getMessagesOwnedBy(FederationID subscriberID) {
    return messageJournal.getMessagesOwnedBy(subscriberID);
  }

  public List<MessageID> getRootMessageReferences() {
    return messageJournal.getRootMessageReferences();
  }

  public List<MessageID> getAllMessageReferences() {
    return messageJournal.getAllMessageReferences();
  }

  public List<Message> getRootMessages() {
    return messageJournal.getRootMessages();
  }

  public List<Message> getAllActiveMessages() {
    return messageJournal.getAllActiveMessages();
  }
  
  public MessageReferenceJournal getMessageReferenceJournal() {
    // Hands out a new MessageReferenceJournal built from the field, not the field itself.
    return new MessageReferenceJournal(messageJournal);
  }
  
  /**
   * Gets the Children of the parent message id.
   * @param parentMessageID
   * @return The children of this parentMessageID.
   */
  public List<MessageID> getChildrenOf(MessageID parentMessageID) {
    return messageJournal.getChildrenOf(parentMessageID);
  }
  
  /**
   * Gets the descendant Children of the parent message id.
   * @param parentMessageID
   * @return The descendants of this parentMessageID.
   */
  public List<MessageID> getDescendantsOf(MessageID parentMessageID) {
    return messageJournal.getDescendantsOf(parentMessageID);
  }
  
  /**
   * Gets the parent of the child message id.
   * @param childMessageID
   * @return The parent MessageID
   */
  public MessageID getParentOf(MessageID childMessageID) {
    return messageJournal.getParentOf(childMessageID);
  }
  
  /**
   * The total children
   * @param parentMessageID Parent message ID
   * @return Total children
   */
  public long getTotalChildrenOf(MessageID parentMessageID) {
    return messageJournal.getTotalChildrenOf(parentMessageID);
  }
  
  /**
   * True if the message has children.
   * @param parentMessageID
   * @return True if found
   */
  public boolean hasChildren(MessageID parentMessageID) {
    return messageJournal.hasChildren(parentMessageID);
  }
  
  public long getNumberOfPublicTags() {
    // Counts active tags on the conversation target only.
    return getPublicTags().size();
  }
  
  public List<Tag> getPublicTags() {
    return publicTagJournal.getActiveTags();
  }
  
  public List<Tag> getDotTags() {
    // Dot tags come from DotTagFactory, keyed by conversation ID, not from the journals held here.
    return DotTagFactory.getDotTags(conversationID);
  }
  
  public List<Tag> getDotTags(TagTarget tagTarget) {
    return DotTagFactory.getDotTags(conversationID, tagTarget);
  }
  
  public List<Tag> getSubscribersDotTags() {
    return DotTagFactory.getDotTags(conversationID, TagTarget.subscribers);
  }
  
  public List<Tag> getMessagesDotTags() {
    return DotTagFactory.getDotTags(conversationID, TagTarget.messages);
  }

  public List<Tag> getPublicTags(TagTarget tagTarget) {
    // Each TagTarget has its own journal; any other target yields an empty list.
    switch (tagTarget) {
      case conversation -> {
        return publicTagJournal.getActiveTags();
      }
      case subscribers -> {
        return publicSubscriberTagJournal.getActiveTags();
      }
      case messages -> {
        return publicMessageTagJournal.getActiveTags();
      }
      default -> {
        return Collections.emptyList();
      }
    }
  }
  
  boolean addPublicTag(Tag tag, long when, TagTarget tagTarget) {
    // Same journal-then-Math.max pattern as the subscriber mutators, applied per target; an
    // unsupported target returns false with no change.
    switch (tagTarget) {
      case conversation -> {
        if (publicTagJournal.addTag(tag, when)) {
          lastChanged = Math.max(lastChanged, when);
          return true;
        }
        return false;
      }
      case subscribers -> {
        if (publicSubscriberTagJournal.addTag(tag, when)) {
          lastChanged = Math.max(lastChanged, when);
          return true;
        }
        return false;
      }
      case messages -> {
        if (publicMessageTagJournal.addTag(tag, when)) {
          lastChanged = Math.max(lastChanged, when);
          return true;
        }
        return false;
      }
      default -> {
        return false;
      }
    }
  }
  
  public boolean deletePublicTag(Tag tag, long when, TagTarget tagTarget) {
    // Mirrors addPublicTag: the chosen journal records the deletion, and lastChanged moves only
    // when it reports a change.
    switch (tagTarget) {
      case conversation -> {
        if (publicTagJournal.deleteTag(tag, when)) {
          lastChanged = Math.max(lastChanged, when);
          return true;
        }
        return false;
      }
      case subscribers -> {
        if (publicSubscriberTagJournal.deleteTag(tag, when)) {
          lastChanged = Math.max(lastChanged, when);
          return true;
        }
        return false;
      }
      case messages -> {
        if (publicMessageTagJournal.deleteTag(tag, when)) {
          lastChanged = Math.max(lastChanged, when);
          return true;
        }
        return false;
      }
      default -> {
        return false;
      }
    }
  }
  
  public boolean containsPublicSubscriberTag(Tag tag) {
    return publicSubscriberTagJournal.containsTag(tag);
  }

  public boolean containsPublicMessageTag(Tag tag) {
    return publicMessageTagJournal.containsTag(tag);
  }

  public boolean containsPublicTag(Tag tag, TagTarget tagTarget) {
    switch (tagTarget) {
      case conversation -> {
        return publicTagJournal.containsTag(tag);
      }
      case subscribers -> {
        return publicSubscriberTagJournal.containsTag(tag);
      }
      case messages -> {
        return publicMessageTagJournal.containsTag(tag);
      }
      default -> {
        return false;
      }
    }
  }

  @Override
  public int hashCode() {
    int hash = 7;
    // hashCode and equals use only conversationID, so a clone or stripped copy equals its source
    // whatever its other fields hold.
    hash = 41 * hash + Objects.hashCode(this.conversationID);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Conversation other = (Conversation) obj;
    return Objects.equals(this.conversationID, other.conversationID);
  }

  @Override
  public int compareTo(Conversation otherConversation) {
    // Orders by creation time only; two different conversations created in the same millisecond
    // compare as 0 although equals is false.
    return Long.compare(this.created, otherConversation.created);
  }

  private long getPromotionFactor() {
    // Reads the clock itself, so getMetric drops the bonus once promotion lapses, even before
    // checkPromotionExpiration clears the field.
    if (isPromoted(MiviVia.getSystemCurrentTimeMillis())) {
      return PROMOTION_METRIC;
    } else {
      return 0;
    }
  }

  public long getMetric() {
    // Example without promotion: 3 cached subscribers, vote 2, 4 votes and 5 active messages give
    // 30 + 200 + 40 + 5 = 275. A negative vote lowers the result. The totalSubscribers field is
    // read here, not getTotalSubscribers, and this class sets that field only in fromJSON and
    // getStrippedConversation.
    return getPromotionFactor()
            + (totalSubscribers * MEMBER_WEIGHT)
            + (vote * VOTE_WEIGHT)
            + (totalVotes * TOTAL_VOTE_WEIGHT)
            + getTotalMessages();
  }
  
  public int getActuatorCommandPriority() {
    return actuatorCommandPriority;
  }
  
  boolean setActuatorCommandPriority(int priority) {
    if (actuatorCommandPriority != priority) {
      actuatorCommandPriority = priority;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    } else {
      return false;
    }
  }
  
  public SceneState getSceneState() {
    return sceneState;
  }
  
  boolean setSceneState(SceneState state) {
    // Stamps lastChanged only on an actual change; toJSON then writes the state unless it is
    // active.
    if (!sceneState.equals(state)) {
      sceneState = state;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    } else {
      return false;
    }
  }
}
