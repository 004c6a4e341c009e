/*
 * Represents one tag of a given kind (star, dot, hash or tap-back). A tag has an optional owner,
 * name, signature, tap-back kind and ordered string attributes, and converts to and from a JSON
 * object with short keys. The constructor is private, so instances come only from the static
 * factories or from fromJSON. Signed star tags are built by turning a target ID plus the
 * attributes into bytes, signing them with the local key through SecurityManager, and storing the
 * signature with the local federation ID as owner. equals and hashCode rest on tagID alone, while
 * isDifferent compares the other fields.
 */
package io.miviVia.tag;

import io.miviVia.cli.Field;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class Tag {
    private static final String OWNER_ID = "a";
    private static final String TAG_ID = "d";
    private static final String TAG_NAME = "e";
    private static final String TAG_TYPE = "f";
    private static final String SIGNATURE = "g";
    private static final String TAP_BACK_TYPE = "h";
    private static final String ATTRIBUTES = "j";

    @Field (
            key = OWNER_ID,
            description = "Owner ID"
    )
    public FederationID ownerID;
    @Field (
            key = TAG_ID,
            description = "Tag ID"
    )
    public TagID tagID;
    @Field (
            key = TAG_NAME,
            description = "Tag name"
    )
    public String tagName;
    /**
     * Defaults to star, so a tag whose type is never set, or one read from JSON without this key,
     * counts as a star tag.
     */
    @Field (
            key = TAG_TYPE,
            description = "Tag type",
            example = "unknown"
    )
    public TagType tagType = TagType.star;
    @Field (
            key = SIGNATURE,
            description = "Signature"
    )
    public byte[] signature;
    /**
     * Stays unknown unless set. toJSON omits the key while it is unknown, and fromJSON keeps this
     * default when the key is absent.
     */
    @Field (
            key = TAP_BACK_TYPE,
            description = "Tap back type",
            example = "unknown"
    )
    public TapBackType tapBackType = TapBackType.unknown;
    /**
     * Insertion order matters here because signing data appends attributes in iteration order: the
     * same pairs in another order give different bytes.
     */
    @Field (
            key = ATTRIBUTES,
            description = "Attributes"
    )
    public LinkedHashMap<String, String> attributes;

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        result.put(TAG_TYPE, tagType.name());
        if (ownerID != null) {
            result.put(OWNER_ID, ownerID.toString());
        }
        if (tagName != null) {
            result.put(TAG_NAME, tagName);
        }
        if (signature != null) {
            result.put(SIGNATURE, signature);
        }
        if (!TapBackType.unknown.equals(tapBackType)) {
            result.put(TAP_BACK_TYPE, tapBackType.name());
        }
        if (tagID != null) {
            result.put(TAG_ID, tagID.toString());
        }
        // An empty attribute map is not written, so after a round trip it comes back null.
        // isDifferent counts null and empty as different.
        if (attributes != null && !attributes.isEmpty()) {
            final JSONObject map = new JSONObject();
            attributes.forEach(map::put);
            result.put(ATTRIBUTES, map);
        }
        return result;
    }

    public static Tag fromJSON(JSONObject json) {
        final Tag result = new Tag();
        for (final String key : json.keySet()) {
            switch (key) {
                case TAG_TYPE:
                    // A name matching no TagType constant makes valueOf throw. The tag then
                    // becomes unknown instead of failing the whole read.
                    try {
                        result.tagType = TagType.valueOf(json.getString(key));
                    } catch (Exception ex) {
                        result.tagType = TagType.unknown;
                    }
                    break;
                case OWNER_ID:
                    result.ownerID = FederationID.fromString(json.getString(key));
                    break;
                case TAG_ID:
                    result.tagID = TagID.fromString(json.getString(key));
                    break;
                case TAG_NAME:
                    result.tagName = json.getString(key);
                    break;
                case SIGNATURE:
                    result.signature = json.getByteArray(key);
                    break;
                case TAP_BACK_TYPE:
                    try {
                        result.tapBackType = TapBackType.valueOf(json.getString(key));
                    } catch (Exception ex) {
                        result.tapBackType = TapBackType.unknown;
                    }
                    break;
                case ATTRIBUTES:
                    final JSONObject map = json.getJSONObject(key);
                    result.attributes = new LinkedHashMap<>();
                    map.keySet().forEach(
                            k -> result.attributes.put(k, map.getString(k))
                    );
                    break;
            }
        }
        return result;
    }

    /**
     * Builds the bytes a signature covers: the target ID's string, then each attribute key and
     * value in iteration order, with no separators. For example, a message ID string M with
     * attributes {tagFlavor=io.miviVia.chat} gives the bytes of "MtagFlavorio.miviVia.chat". These
     * instance versions read the tag's stored attributes, so they match what was signed at
     * creation while the map is unchanged.
     */
    public byte[] getSigningData(FederationID counterPartyFederationID) {
        final StringBuilder sb = new StringBuilder();
        sb.append(counterPartyFederationID.toString());
        return addAttributesToSigningData(attributes, sb);
    }

    public byte[] getSigningData(ConversationID conversationID) {
        final StringBuilder sb = new StringBuilder();
        sb.append(conversationID.toString());
        return addAttributesToSigningData(attributes, sb);
    }

    public byte[] getSigningData(MessageID messageID) {
        final StringBuilder sb = new StringBuilder();
        sb.append(messageID.toString());
        return addAttributesToSigningData(attributes, sb);
    }

    /**
     * These static versions take the attributes as an argument because the starTag factories sign
     * before any Tag exists.
     */
    private static byte[] getSigningData(
            FederationID counterPartyFederationID, Map<String, String> attributes
    ) {
        final StringBuilder sb = new StringBuilder();
        sb.append(counterPartyFederationID.toString());
        return addAttributesToSigningData(attributes, sb);
    }

    private static byte[] getSigningData(
            ConversationID conversationID, Map<String, String> attributes
    ) {
        final StringBuilder sb = new StringBuilder();
        sb.append(conversationID.toString());
        return addAttributesToSigningData(attributes, sb);
    }

    private static byte[] getSigningData(
            MessageID messageID, Map<String, String> attributes
    ) {
        final StringBuilder sb = new StringBuilder();
        sb.append(messageID.toString());
        return addAttributesToSigningData(attributes, sb);
    }

    /**
     * Null attributes add nothing, so the signed data is then the ID string alone.
     */
    private static byte[] addAttributesToSigningData(Map<String, String> attributes, StringBuilder sb) {
        if (attributes != null) {
            attributes.forEach((key, value) -> sb.append(key).append(value));
        }
        return sb.toString().getBytes();
    }

    /**
     * Shared end of the three signing starTag factories: it fills a star tag with the given values
     * and sets the local federation ID as owner.
     */
    private static Tag createStarTag(TagID tagID, String tagName, byte[] signature, LinkedHashMap<String, String> attributes) {
        final Tag result = new Tag();
        result.tagID = tagID;
        result.tagType = TagType.star;
        result.tagName = tagName;
        result.ownerID = EndpointFactory.getMyFederationID();
        result.attributes = attributes;
        result.signature = signature;
        return result;
    }

    /**
     * Sets only the ID: the type keeps its star default, and owner, name, signature and attributes
     * stay null. The result still equals any tag with the same ID, because equals looks only at
     * tagID.
     */
    public static Tag starTag(TagID tagID) {
        final Tag result = new Tag();
        result.tagID = tagID;
        return result;
    }

    public static Tag starTag(
            TagID tagID,
            String tagName,
            FederationID counterPartyFederationID,
            LinkedHashMap<String, String> attributes
    ) {
        // The static getSigningData computes the signature over the counter-party ID and the
        // attributes before the tag exists; that same map object is then stored on the tag.
        return createStarTag(
                tagID,
                tagName,
                io.miviVia.security.SecurityManager.getInstance().signDataWithMyKey(
                        getSigningData(counterPartyFederationID, attributes)
                ),
                attributes
        );
    }

    public static Tag starTag(
            TagID tagID,
            String tagName,
            ConversationID conversationID,
            LinkedHashMap<String, String> attributes
    ) {
        return createStarTag(
                tagID,
                tagName,
                io.miviVia.security.SecurityManager.getInstance().signDataWithMyKey(
                        getSigningData(conversationID, attributes)
                ),
                attributes
        );
    }

    public static Tag starTag(
            TagID tagID,
            String tagName,
            MessageID messageID,
            LinkedHashMap<String, String> attributes
    ) {
        return createStarTag(
                tagID,
                tagName,
                io.miviVia.security.SecurityManager.getInstance().signDataWithMyKey(
                        getSigningData(messageID, attributes)
                ),
                attributes
        );
    }

    /**
     * Dot tags carry only ID, type and name, with no owner or signature, so toJSON writes just
     * those three keys. hashTag below works the same way.
     */
    public static Tag dotTag(TagID tagID, String tagName) {
        final Tag result = new Tag();
        result.tagType = TagType.dot;
        result.tagID = tagID;
        result.tagName = tagName;
        return result;
    }

    public static Tag hashTag(TagID tagID, String tagName) {
        final Tag result = new Tag();
        result.tagType = TagType.hash;
        result.tagID = tagID;
        result.tagName = tagName;
        return result;
    }

    public static Tag tabBack(TagID tagID, TapBackType tapBackType) {
        final Tag result = new Tag();
        result.tagID = tagID;
        result.tagType = TagType.tapBack;
        result.tapBackType = tapBackType;
        result.ownerID = EndpointFactory.getMyFederationID();
        return result;
    }

    public String toString() {
        return toJSON().toString(0);
    }

    private Tag() {

    }

    public boolean isOwner(FederationID federationID) {
        return ownerID.equals(federationID);
    }

    public TagType getTagType() {
        return tagType;
    }

    public boolean isStarTag() {
        return TagType.star.equals(tagType);
    }

    public boolean isHashTag() {
        return TagType.hash.equals(tagType);
    }

    public boolean isDotTag() {
        return TagType.dot.equals(tagType);
    }

    public boolean isTabBack() {
        return TagType.tapBack.equals(tagType);
    }

    /**
     * For example, attributes {tagFlavor=io.miviVia.chat} with CHAT_TAG_FLAVOR_VALUE gives true.
     * Objects.equals also makes a null flavor match a map that lacks the key.
     */
    public boolean isTagFlavor(String flavor) {
        if (attributes == null) {
            return false;
        }
        return Objects.equals(flavor, attributes.get(TagAttributes.TAG_FLAVOR_KEY));
    }

    /**
     * Unlike equals, which uses only tagID, this compares ID, type, owner, tap-back kind, name and
     * attributes. The signature is not compared, so tags that differ only in signature count as
     * the same.
     */
    public boolean isDifferent(Tag otherTag) {
        if (otherTag == null) {
            return true;
        }
        if (!tagID.equals(otherTag.tagID)) {
            return true;
        }
        if (!tagType.equals(otherTag.tagType)) {
            return true;
        }
        if (!Objects.equals(ownerID, otherTag.ownerID)) {
            return true;
        }
        if (!tapBackType.equals(otherTag.tapBackType)) {
            return true;
        }
        if (!Objects.equals(tagName, otherTag.tagName)) {
            return true;
        }
        return !Objects.equals(attributes, otherTag.attributes);
    }

    /**
     * Uses tagID only, so as a set member or map key, a tag with a changed name or attributes
     * still finds or replaces the old entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Tag tag = (Tag) o;
        return tagID.equals(tag.tagID);
    }

    @Override
    public int hashCode() {
        return tagID.hashCode();
    }
}
