/*
 * Keeps the ordered body parts of one piece of content in a copy-on-write list, so readers iterate
 * a snapshot while writers add or replace parts. Each lookup scans the parts in order and returns
 * the first match or null, and getOverallContentRating folds the ratings of every part. JSON
 * conversion goes part by part through BodyPart, and createCopy is a round trip through that JSON.
 */
package io.miviVia.content;

import io.miviVia.conversation.RTSControl;
import io.miviVia.json.JSONArray;
import io.miviVia.security.JumpgateContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The content of a message, conversation or endpoint: an ordered list of body parts. Its JSON
 * form is an array of the parts.
 */
public final class HyperContent {

    /**
     * A CopyOnWriteArrayList lets the stream lookups run while another thread adds a part. Each
     * write copies the backing array, which suits a list that is read far more often than it is
     * changed.
     */
    private final List<BodyPart> bodyParts = new CopyOnWriteArrayList<>();

    public HyperContent() {
    }

    public HyperContent(String text) {
        add(new BodyPart(text));
    }

    public HyperContent(BodyPart bodyPart) {
        add(bodyPart);
    }

    public JSONArray toJSON() {
        JSONArray result = new JSONArray();
        bodyParts.forEach(bodyPart -> result.put(bodyPart.toJSON()));
        return result;
    }

    public static HyperContent fromJSON(JSONArray array) {
        HyperContent result = new HyperContent();
        for (int i = 0; i < array.length(); i++)
            result.add(BodyPart.fromJSON(array.getJSONObject(i)));
        return result;
    }

    /**
     * A deep copy made by a JSON round trip; the parts keep their body part IDs.
     */
    public HyperContent createCopy() {
        return fromJSON(toJSON());
    }

    public HyperContent add(BodyPart bodyPart) {
        bodyParts.add(bodyPart);
        // Returns this so that calls can be chained, as in new HyperContent().add(a).add(b).
        return this;
    }

    public HyperContent add(Chunk chunk) {
        return add(new BodyPart(chunk));
    }

    public List<BodyPart> getBodyParts() {
        // A new list: changes to it do not reach this content, but the BodyPart objects in it are
        // shared.
        return new ArrayList<>(bodyParts);
    }

    public List<BodyPart> getBodyPartsByMIMEType(String... mimeTypes) {
        List<String> types = Arrays.asList(mimeTypes);
        // Keeps the parts' order. Stream.toList gives an unmodifiable list.
        return bodyParts.stream().filter(bodyPart -> types.contains(bodyPart.mimeType)).toList();
    }

    public BodyPart getBodyPartByURI(String uri) {
        // Objects.equals lets a null uri match the first part that has no URI, such as a text
        // part.
        return bodyParts.stream().filter(bodyPart -> Objects.equals(uri, bodyPart.uri)).findFirst().orElse(null);
    }

    public BodyPart getBodyPartByBodyPartID(BodyPartID bodyPartID) {
        return bodyParts.stream().filter(bodyPart -> bodyPart.bodyPartID.equals(bodyPartID)).findFirst().orElse(null);
    }

    /**
     * Replaces the first part with this URI; the part is appended when no part has it.
     */
    public synchronized void replaceByURI(String uri, BodyPart bodyPart) {
        // The lock is taken only by replaceByURI, so two replacements cannot both append the same
        // URI. add and set on the list do not take it.
        for (int i = 0; i < bodyParts.size(); i++) {
            if (Objects.equals(uri, bodyParts.get(i).uri)) {
                bodyParts.set(i, bodyPart);
                return;
            }
        }
        bodyParts.add(bodyPart);
    }

    /**
     * The text parts joined in order, or an empty string when there are none.
     */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        bodyParts.forEach(bodyPart -> {
            // Parts are joined with no separator: text parts "Hi " and "there" give "Hi there". A
            // RICH_TEXT part is appended like plain text.
            if (bodyPart.isText() && bodyPart.getText() != null)
                sb.append(bodyPart.getText());
        });
        return sb.toString();
    }

    public Chunk getChunk() {
        return bodyParts.stream().map(BodyPart::getChunk).filter(Objects::nonNull).findFirst().orElse(null);
    }

    public JumpgateContainer getJumpgateContainer() {
        return bodyParts.stream().map(BodyPart::getJumpgateContainer).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * The most restrictive rating among the rating parts and the files (root chunks); U if none.
     */
    public ContentRating getOverallContentRating() {
        // Starting from U, the rating kept is the one that compareTo orders highest, that is, the
        // constant declared latest in ContentRating.
        ContentRating result = ContentRating.U;
        for (BodyPart bodyPart : bodyParts) {
            // Parts that are neither ratings nor root chunks give null and are skipped, as is a
            // root chunk without a fileContentRating.
            ContentRating rating = bodyPart.isContentRating() ? bodyPart.getContentRating()
                    : bodyPart.isRootChunk() ? bodyPart.getRootChunk().fileContentRating : null;
            if (rating != null && rating.compareTo(result) > 0)
                result = rating;
        }
        return result;
    }

    public boolean isRTSControl() {
        return bodyParts.stream().anyMatch(BodyPart::isRTSControl);
    }

    public RTSControl getRTSControl() {
        return bodyParts.stream().map(BodyPart::getRTSControl).filter(Objects::nonNull).findFirst().orElse(null);
    }

    public boolean isRTSData() {
        return bodyParts.stream().anyMatch(BodyPart::isRTSData);
    }

    public byte[] getRTSData() {
        return bodyParts.stream().map(BodyPart::getRTSData).filter(Objects::nonNull).findFirst().orElse(null);
    }

    public char[] getRTSDataAsCharArray() {
        return bodyParts.stream().map(BodyPart::getRTSDataAsCharArray).filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public boolean equals(Object o) {
        // Compares parts in order with BodyPart.equals, so the same parts in another order make
        // the contents unequal.
        return o instanceof HyperContent other && bodyParts.equals(other.bodyParts);
    }

    @Override
    public int hashCode() {
        return bodyParts.hashCode();
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
