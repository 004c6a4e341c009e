/*
 * Models one message: its ID, the public name and icon taken from the sending endpoint, content,
 * type, tag journal, policies, votes and promotion expiry, serialized to and from JSON under
 * one-letter keys. Most setters return whether the value changed and, when it did, move
 * lastChanged forward through updateLastChanged, which also pushes the new time into
 * MessageFactory's metadata for this message ID. View tracking, metadata and dot tags are not
 * stored here but looked up in MessageFactory and DotTagFactory by message ID. Policy getters fall
 * back to the owner's primary endpoint and then to defaults, and getMetric ranks messages by
 * promotion, youth and votes.
 */
package io.miviVia.message;

import io.miviVia.MiviVia;
import io.miviVia.cli.Field;
import io.miviVia.content.BodyPart;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.RTSControl;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.tag.DotTagFactory;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagJournal;
import io.miviVia.thing.ActuatorCommand;
import io.miviVia.thing.ActuatorType;
import io.miviVia.thing.SensorType;
import io.miviVia.thing.SensorValue;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * Represents a message.
 */
public final class Message
        implements
        Comparable<Message> {

    /**
     * Multipliers used by getMetric: each net vote point is worth 100 and each cast vote is worth
     * 10.
     */
    private final static long VOTE_WEIGHT = 100;
    private final static long TOTAL_VOTE_WEIGHT = 10;
    
    /**
     * Bonus added by getMetric while the message is younger than two days.
     */
    private final static long YOUNG_FACTOR = 100;
    private final static long YOUNG_THRESHOLD = TimeUnit.DAYS.toMillis(2);
    /**
     * Half of Long.MAX_VALUE, so a promoted message dominates the other metric terms for ordinary
     * vote counts while adding them does not overflow.
     */
    private final static long PROMOTION_METRIC = Long.MAX_VALUE / 2;

    /**
     * Keys written by toJSON and matched in fromJSON's switch; each must stay distinct, since
     * duplicate case labels would not compile.
     */
    private final static String LIFE_CYCLE_POLICY = "a";
    private final static String DISTRIBUTION_POLICY = "b";
    private final static String CREATED = "c";
    private final static String LAST_CHANGED = "d";
    private final static String MESSAGE_ID = "f";
    private final static String HYPER_CONTENT = "g";
    private final static String TRACK_VIEWS = "h";
    private final static String MESSAGE_TYPE = "j";
    private final static String TAG_JOURNAL = "l";
    private final static String VOTE = "m";
    private final static String WHEN_PROMOTION_EXPIRES = "o";
    private final static String TOTAL_VOTES = "p";
    private final static String PUBLIC_NAME = "q";
    private final static String PUBLIC_ICON = "r";


    @Field(key = LIFE_CYCLE_POLICY, description = "Life cycle policy")
    private LifeCyclePolicy lifeCyclePolicy;

    @Field(key = DISTRIBUTION_POLICY, description = "Distribution policy")
    private DistributionPolicy distributionPolicy;

    @Field(key = MESSAGE_ID, description = "Message ID")
    private MessageID messageID;

    @Field(key = CREATED, description = "Created")
    private long created;
    
    @Field(key = LAST_CHANGED, description = "Last changed")
    private long lastChanged;
    
    @Field(key = HYPER_CONTENT, description = "Hyper content")
    private HyperContent hyperContent;

    /**
     * Initialized here so toJSON can call isEmpty without a null check; fromJSON replaces it only
     * when the key is present.
     */
    @Field(key = TAG_JOURNAL, description = "Public tag journal")
    TagJournal publicTagJournal = new TagJournal();

    @Field(key = TRACK_VIEWS, description = "Track views")
    private boolean trackViews = true;

    /**
     * Stored as a name rather than the enum, so getMessageType can map names it does not recognize
     * to unknown instead of failing.
     */
    @Field(key = MESSAGE_TYPE, description = "Message type")
    private String messageType = MessageType.normal.name();
    
    @Field(key = VOTE, description = "Vote")
    private long vote;
    
    @Field(key = TOTAL_VOTES, description = "Total votes")
    private long totalVotes;
    
    /**
     * Zero means no promotion; toJSON writes it only when positive.
     */
    @Field(key = WHEN_PROMOTION_EXPIRES, description = "When promotion expires Milliseconds since epoch time.", example = "1700000000000")
    private long whenPromotionExpires;

    @Field(key = PUBLIC_NAME, description = "Public name")
    private String publicName;

    /**
     * -1 means no icon; toJSON omits it in that case, and the initializer restores -1 on read.
     */
    @Field(key = PUBLIC_ICON, description = "Public icon")
    private long publicIcon = -1;

    /**
     * lastChanged starts equal to created; without a conversation both policies stay null, so the
     * getters fall back to the owner's endpoint and then to defaults.
     */
    public Message(Conversation conversation, Endpoint endpoint, HyperContent hyperContent, MessageType messageType, boolean trackViews) {
        this.messageID = new MessageID(endpoint.getFederationID());
        this.created = MiviVia.getSystemCurrentTimeMillis();
        this.lastChanged = created;
        this.hyperContent = hyperContent;
        this.messageType = messageType.name();
        this.trackViews = trackViews;
        if (conversation != null) {
            this.lifeCyclePolicy = conversation.getDefaultLifeCyclePolicy();
            this.distributionPolicy = conversation.getDefaultDistributionPolicy();
        }
        this.publicIcon = endpoint.publicIcon;
        this.publicName = endpoint.publicName;
    }
    
    public Message(Endpoint endpoint, HyperContent hyperContent, MessageType messageType, boolean trackViews) {
        this(null, endpoint, hyperContent, messageType, trackViews);
    }

    /**
     * Leaves messageID null; callers must set it before toJSON or equals, which dereference it.
     */
    protected Message() {

    }

    /**
     * Placeholder carrying only an ID and the chunk type; other fields keep their defaults, such
     * as trackViews true and publicIcon -1.
     */
    protected static Message createDummyChunk(MessageID messageID) {
        Message message = new Message();
        message.messageID = messageID;
        message.messageType = MessageType.chunk.name();
        return message;
    }

    /**
     * The new MessageID for the same owner makes the copy a distinct message under equals and
     * hashCode; content and tag journal are duplicated, policies are shared by reference, and
     * votes and promotion expiry start at zero.
     */
    Message createCopy() {
        Message message = new Message();
        message.messageID = new MessageID(messageID.getOwner());
        message.created = created;
        message.lastChanged = lastChanged;
        if (hyperContent != null) {
            message.hyperContent = hyperContent.createCopy();
        }
        message.messageType = messageType;
        message.trackViews = trackViews;
        message.publicTagJournal = new TagJournal(publicTagJournal);
        message.distributionPolicy = distributionPolicy;
        message.lifeCyclePolicy = lifeCyclePolicy;
        message.publicName = publicName;
        message.publicIcon = publicIcon;
        return message;
    }

    /**
     * Round-trips through serialized JSON text, so the clone has an equal messageID but is rebuilt
     * from scratch rather than sharing objects.
     */
    public Message getClone() {
        return Message.fromJSON(new JSONObject(toJSON().toString(0)));
    }

    private void updateLastChanged() {
        updateLastChanged(MiviVia.getSystemCurrentTimeMillis());
    }

    /**
     * Only moves lastChanged forward: with lastChanged 1000, a call with 900 or 1000 changes
     * nothing and skips the metadata update.
     */
    private void updateLastChanged(long when) {
        if (when > lastChanged) {
            lastChanged = when;
            MessageFactory.updateMetaDataLastChanged(this, messageID);
        }
    }

    /**
     * Objects.equals covers null on either side, so clearing or setting a name from null still
     * counts as a change.
     */
    boolean setPublicName(String publicName) {
        if (!Objects.equals(this.publicName, publicName)) {
            this.publicName = publicName;
            updateLastChanged();
            return true;
        }
        return false;
    }

    public String getPublicName() {
        return publicName;
    }

    boolean setPublicIcon(long publicIcon) {
        if (this.publicIcon != publicIcon) {
            this.publicIcon = publicIcon;
            updateLastChanged();
            return true;
        }
        return false;
    }
    
    public long getPublicIcon() {
        return publicIcon;
    }
    
    /**
     * Null, zero, -1 and empty values are left out; fromJSON keeps field defaults for absent keys,
     * so they read back unchanged, except an empty publicName, which reads back as null.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        if (lifeCyclePolicy != null) {
            result.put(LIFE_CYCLE_POLICY, lifeCyclePolicy.toJSON());
        }

        if (distributionPolicy != null) {
            result.put(DISTRIBUTION_POLICY, distributionPolicy.toJSON());
        }

        result.put(MESSAGE_ID, messageID.toJSON());
        result.put(CREATED, created);
        result.put(LAST_CHANGED, lastChanged);

        if (hyperContent != null) {
            result.put(HYPER_CONTENT, hyperContent.toJSON());
        }
        
        if (!publicTagJournal.isEmpty()) {
            result.put(TAG_JOURNAL, publicTagJournal.toJSON());
        }

        result.put(TRACK_VIEWS, trackViews);
        result.put(MESSAGE_TYPE, messageType);
        
        if (whenPromotionExpires > 0) {
            result.put(WHEN_PROMOTION_EXPIRES, whenPromotionExpires);
        }

        if (vote != 0) {
            result.put(VOTE, vote);
        }
        
        if (totalVotes != 0) {
            result.put(TOTAL_VOTES, totalVotes);
        }

        if (publicName != null && !publicName.isEmpty()) {
            result.put(PUBLIC_NAME, publicName);
        }
        
        if (publicIcon != -1) {
            result.put(PUBLIC_ICON, publicIcon);
        }
        
        return result;
    }
    
    public static Message fromJSON(JSONObject json) {
        
        return fromJSON(new Message(), json);
    }
    
    /**
     * Overwrites only the fields whose keys appear in json and ignores unknown keys, so the
     * target's existing values survive for anything missing.
     */
    public static Message fromJSON(Message result, JSONObject json) {

        for (String key : json.keySet()) {

            switch (key) {

                case MESSAGE_TYPE:
                    result.messageType = json.getString(key);
                    break;
                    
                case TRACK_VIEWS:
                    result.trackViews = json.getBoolean(key);
                    break;
                    
                case TAG_JOURNAL:
                    result.publicTagJournal = TagJournal.fromJSON(json.getJSONObject(key));
                    break;
                    
                case LIFE_CYCLE_POLICY:
                    result.lifeCyclePolicy = LifeCyclePolicy.fromJSON(json.getJSONObject(key));
                    break;

                case DISTRIBUTION_POLICY:
                    result.distributionPolicy = DistributionPolicy.fromJSON(json.getJSONObject(key));
                    break;

                case MESSAGE_ID:
                    result.messageID = MessageID.fromJSON(json.getJSONObject(key));
                    break;

                case CREATED:
                    result.created = json.getLong(key);
                    break;

                case LAST_CHANGED:
                    result.lastChanged = json.getLong(key);
                    break;
                    
                case HYPER_CONTENT:
                    result.hyperContent = HyperContent.fromJSON(json.getJSONArray(key));
                    break;
                    
                case VOTE:
                    result.vote = json.getLong(key);
                    break;
                    
                case TOTAL_VOTES:
                    result.totalVotes = json.getLong(key);
                    break;
                    
                case WHEN_PROMOTION_EXPIRES:
                    result.whenPromotionExpires = json.getLong(key);
                    break;
                    
                case PUBLIC_NAME:
                    result.publicName = json.getString(key);
                    break;
                    
                case PUBLIC_ICON:
                    result.publicIcon = json.getLong(key);
                    break;

                default:
                    break;
            }
        }
        return result;
    }
    
    @Override
    public String toString() {
        return toJSON().toString(0);
    }
    
    public boolean isNormalMessage() {
        return MessageType.normal.name().equals(messageType);
    }

    public boolean isNotificationMessage() {
        return MessageType.notification.name().equals(messageType);
    }

    public boolean isFileMessage() {
        return MessageType.file.name().equals(messageType);
    }

    public boolean isRTSControl() {
        return MessageType.rtsControl.name().equals(messageType);
    }

    public boolean isRTSData() {
        return MessageType.rtsData.name().equals(messageType);
    }

    public boolean isChunk() {
        return MessageType.chunk.name().equals(messageType);
    }

    /**
     * Compares by enum name, matching how messageType is stored.
     */
    boolean setMessageType(MessageType messageType) {
        if (!this.messageType.equals(messageType.name())) {
            this.messageType = messageType.name();
            updateLastChanged();
            return true;
        }
        return false;
    }
    
    /**
     * valueOf throws for a name not in MessageType; the catch turns that into unknown.
     */
    public MessageType getMessageType() {
        try {
            return MessageType.valueOf(messageType);
        } catch (Exception ex) {
            return MessageType.unknown;
        }
    }
    
    public long getVote() {
        return vote;
    }
    
    public long getTotalVotes() {
        return totalVotes;
    }

    /**
     * Synchronized so concurrent votes do not lose increments; vote sums the signed values while
     * totalVotes counts calls, e.g. +1, -1, +1 gives vote 1 and totalVotes 3.
     */
    synchronized void updateVote(long vote) {
        this.vote += vote;
        this.totalVotes += 1;
        updateLastChanged();
    }
    
    /**
     * True only while now is strictly before the expiry; with no promotion (0) it is false for any
     * positive now.
     */
    public boolean isPromoted(long now) {
        return (now < whenPromotionExpires);
    }

    /**
     * Clears an expired promotion to 0 and returns true only on that transition; an expiry equal
     * to now is not cleared, though isPromoted already reports it as false.
     */
    public boolean checkPromotionExpiration(long now) {
        if (whenPromotionExpires > 0 && whenPromotionExpires < now) {
            whenPromotionExpires = 0;
            updateLastChanged();
            return true;
        }
        return false;
    }

    public long getWhenPromotionExpires() {
        return whenPromotionExpires;
    }

    /**
     * updateLastChanged runs first so lastChanged serves as the current time; a running promotion
     * is extended, otherwise one starts from lastChanged. E.g. expiry 5000, lastChanged 4000, add
     * 1000 gives 6000; expiry 3000 gives 4000 + 1000 = 5000.
     */
    boolean addPromotionalTime(long timeToAdd) {
        if (timeToAdd > 0) {
            updateLastChanged();
            if (whenPromotionExpires != 0 && whenPromotionExpires >= lastChanged) {
                whenPromotionExpires += timeToAdd;
            } else {
                whenPromotionExpires = lastChanged + timeToAdd;
            }
            return true;
        }
        return false;
    }

    boolean setWhenPromotionExpires(long whenPromotionExpires) {
        if (this.whenPromotionExpires != whenPromotionExpires) {
            this.whenPromotionExpires = whenPromotionExpires;
            updateLastChanged();
            return true;
        }
        return false;
    }

    public boolean isTrackViews() {
        return trackViews;
    }

    boolean setTrackViews(boolean state) {
        if (trackViews != state) {
            trackViews = state;
            updateLastChanged();
            return true;
        }
        return false;
    }
    
    /**
     * View data lives in MessageFactory metadata keyed by messageID.
     */
    public List<FederationID> getViewedByList() {
        return MessageFactory.getMetaData(messageID).getViewedByList();
    }
    
    public ConcurrentMap<FederationID, Long> getViewedByMap() {
        return MessageFactory.getMetaData(messageID).getViewedByMap();
    }
    
    public boolean isViewedBy(FederationID federationID) {
        return MessageFactory.getMetaData(messageID).isViewedBy(federationID);
    }

    public boolean isViewedByAll(List<FederationID> federationIDS) {
        return MessageFactory.getMetaData(messageID).isViewedByAll(federationIDS);
    }
    
    void setLastChanged(long when) {
        updateLastChanged(when);
    }
    
    public MessageMetaData getMetaData() {
        return MessageFactory.getMetaData(messageID);
    }
    
    public MessageID getMessageID() {
        return messageID;
    }
    
    public FederationID getOwner() {
        return messageID.getOwner();
    }
    
    public long getCreated() {
        return created;
    }
    
    public long getLastChanged() {
        return lastChanged;
    }
    
    /**
     * An endpoint with no known federation ID is treated as not the owner.
     */
    public boolean isOwner(EndpointID endpointID) {
        FederationID federationID = EndpointFactory.getFederationID(endpointID);
        if (federationID != null) {
            return isOwner(federationID);
        }
        return false;
    }
    
    public boolean isOwner(FederationID federationID) {
        return messageID.isOwner(federationID);
    }
    
    public long getNumberOfPublicTags() {
        return getPublicTags().size();
    }

    /**
     * Only active tags count here and in getNumberOfPublicTags.
     */
    public List<Tag> getPublicTags() {
        return publicTagJournal.getActiveTags();
    }
    
    public List<Tag> getDotTags() {
        return DotTagFactory.getDotTags(messageID);
    }

    /**
     * Raises lastChanged to when directly rather than through updateLastChanged, so
     * MessageFactory's metadata time is not touched here; an earlier when leaves lastChanged as
     * is.
     */
    boolean addPublicTag(Tag tag, long when) {
        if (publicTagJournal.addTag(tag, when)) {
            lastChanged = Math.max(lastChanged, when);
            return true;
        }
        return false;
    }

    /**
     * Same lastChanged handling as addPublicTag.
     */
    public boolean deletePublicTag(Tag tag, long when) {
        if (publicTagJournal.deleteTag(tag, when)) {
            lastChanged = Math.max(lastChanged, when);
            return true;
        }
        return false;
    }

    public boolean containsPublicTag(Tag tag) {
        return publicTagJournal.containsTag(tag);
    }
    
    public boolean containsDotTag(Tag tag) {
        return DotTagFactory.containsDotTag(messageID, tag);
    }

    // Falls back to the owner's policy, then to the default policy.
    public LifeCyclePolicy getLifeCyclePolicy() {
        if (lifeCyclePolicy != null) {
            return lifeCyclePolicy;
        }
        Endpoint owner = EndpointFactory.getPrimaryEndpoint(getOwner());
        if (owner != null) {
            return owner.getLifeCyclePolicy();
        }
        return LifeCyclePolicy.DEFAULT_LIFE_CYCLE_POLICY;
    }

    /**
     * Compares against the effective policy, including the fallbacks, so setting a value equal to
     * the inherited one stores nothing, returns false and keeps following the owner.
     */
    boolean setLifeCyclePolicy(LifeCyclePolicy lifeCyclePolicy) {
        if (!getLifeCyclePolicy().equals(lifeCyclePolicy)) {
            this.lifeCyclePolicy = lifeCyclePolicy;
            updateLastChanged();
            return true;
        }
        return false;
    }

    public DistributionPolicy getDistributionPolicy() {
        if (distributionPolicy != null) {
            return distributionPolicy;
        }
        Endpoint owner = EndpointFactory.getPrimaryEndpoint(getOwner());
        if (owner != null) {
            return owner.getDistributionPolicy();
        }
        return DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY;
    }

    /**
     * Same comparison as setLifeCyclePolicy, so a policy equal to the inherited one is not stored.
     */
    boolean setDistributionPolicy(DistributionPolicy distributionPolicy) {
        if (!getDistributionPolicy().equals(distributionPolicy)) {
            this.distributionPolicy = distributionPolicy;
            updateLastChanged();
            return true;
        }
        return false;
    }

    public HyperContent getHyperContent() {
        return hyperContent;
    }

    /**
     * Uses the caller's time, so lastChanged moves only if that time is later than the current
     * value.
     */
    boolean setHyperContent(HyperContent hyperContent, long time) {
        if (!Objects.equals(this.hyperContent, hyperContent)) {
            this.hyperContent = hyperContent;
            updateLastChanged(time);
            return true;
        }
        return false;
    }

    /**
     * Changes the content in place and requires hyperContent to be non-null.
     */
    void replaceByURI(String uri, BodyPart bodyPart, long time) {
        hyperContent.replaceByURI(uri, bodyPart);
        updateLastChanged(time);
    }
    
    /**
     * Joins the text of the parts matching those MIME type arguments with no separator; returns
     * null when there is no content or no part matches.
     */
    public String extractTextFromMessage() {
        HyperContent hyperContent = getHyperContent();
        if (hyperContent != null) {
            List<BodyPart> bodyParts = hyperContent
                    .getBodyPartsByMIMEType("0", "1");
            if (!bodyParts.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                bodyParts.forEach((bodyPart) -> {
                    sb.append(bodyPart.getText());
                });
                return sb.toString();
            }
        }
        return null;
    }

    /**
     * Returns the first sensor value of the requested type among the selected parts, or null.
     */
    public SensorValue extractSensorValueFromMessage(SensorType sensorType) {
        HyperContent hyperContent = getHyperContent();
        if (hyperContent != null) {
            List<BodyPart> bodyParts = hyperContent
                    .getBodyPartsByMIMEType("4");
            if (!bodyParts.isEmpty()) {
                for (BodyPart bodyPart : bodyParts) {
                    SensorValue sensorValue = bodyPart.getSensorValue();
                    if (sensorValue != null && (sensorValue.sensorType.equals(sensorType))) {
                        return sensorValue;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first command for the requested actuator type among the selected parts, or null.
     */
    public ActuatorCommand extractActuatorCommandFromMessage(ActuatorType actuatorType) {
        HyperContent hyperContent = getHyperContent();
        if (hyperContent != null) {
            List<BodyPart> bodyParts = hyperContent
                    .getBodyPartsByMIMEType("3");
            if (!bodyParts.isEmpty()) {
                for (BodyPart bodyPart : bodyParts) {
                    ActuatorCommand actuatorCommand = bodyPart.getActuatorCommand();
                    if (actuatorCommand != null && actuatorCommand.actuatorType.equals(actuatorType)) {
                        return actuatorCommand;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null unless the content reports itself as RTS control; the two RTS data extractors below
     * follow the same rule.
     */
    public RTSControl extractRTSControl() {
        HyperContent hyperContent = getHyperContent();
        if (hyperContent != null) {
            if (hyperContent.isRTSControl()) {
                return hyperContent.getRTSControl();
            }
        }
        return null;
    }

    public byte[] extractRTSData() {
        HyperContent hyperContent = getHyperContent();
        if (hyperContent != null) {
            if (hyperContent.isRTSData()) {
                return hyperContent.getRTSData();
            }
        }
        return null;
    }

    public char[] extractRTSDataAsCharArray() {
        HyperContent hyperContent = getHyperContent();
        if (hyperContent != null) {
            if (hyperContent.isRTSData()) {
                return hyperContent.getRTSDataAsCharArray();
            }
        }
        return null;
    }
    
    /**
     * Equality rests on messageID alone, and hashCode hashes only that field so the two agree.
     */
    @Override
    public boolean equals(Object other) {
        if (! (other instanceof Message)) {
            return false;
        }
        return messageID.equals(((Message)other).getMessageID());
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 43 * hash + Objects.hashCode(this.messageID);
        return hash;
    }

    /**
     * Orders by creation time; distinct messages created in the same millisecond compare as 0.
     */
    @Override
    public int compareTo(Message o) {
        return Long.compare(created, o.created);
    }

    /**
     * Reads the clock on each call, so the metric can drop once a promotion ends.
     */
    private long getPromotionFactor() {
        if (isPromoted(MiviVia.getSystemCurrentTimeMillis())) {
            return PROMOTION_METRIC;
        }
        return 0;
    }

    /**
     * Age is measured from created at call time, so the bonus ends two days after creation.
     */
    private long getYoungFactor() {
        if ((MiviVia.getSystemCurrentTimeMillis() - created) < YOUNG_THRESHOLD) {
            return YOUNG_FACTOR;
        }
        return 0;
    }

    /**
     * E.g. not promoted, one day old, vote 3 and totalVotes 5 give 0 + 100 + 300 + 50 = 450;
     * negative votes can push the sum below zero.
     */
    public long getMetric() {
        return getPromotionFactor()
                + getYoungFactor()
                + vote * VOTE_WEIGHT
                + totalVotes * TOTAL_VOTE_WEIGHT;
    }
}
