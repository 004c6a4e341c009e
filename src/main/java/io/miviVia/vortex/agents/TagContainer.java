/*
 * Pairs a Tag with a long when value and converts the pair to and from a two-key JSONObject;
 * toString prints that JSON.
 */
package io.miviVia.vortex.agents;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;
import io.miviVia.tag.Tag;

public final class TagContainer {
    private static final String TAG = "a";
    private static final String WHEN = "b";
    @Field(key = TAG, description = "Tag")
    public Tag tag;
    @Field(key = WHEN, example = "1700000000000", description = "When Milliseconds since epoch time.")
    public long when;
    private TagContainer() {
    }

    public TagContainer(Tag tag, long when) {
        this.tag = tag;
        this.when = when;
    }

    JSONObject toJSON() {
        JSONObject result = new JSONObject();
        // tag must be non-null here because its toJSON is called directly, and toString depends on
        // this as well.
        result.put(TAG, tag.toJSON());
        result.put(WHEN, when);
        return result;
    }
    static TagContainer fromJSON(JSONObject json) {
        TagContainer result = new TagContainer();
        // Both keys are read with no check for a missing one.
        result.tag = Tag.fromJSON(json.getJSONObject(TAG));
        result.when = json.getLong(WHEN);
        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }
}
