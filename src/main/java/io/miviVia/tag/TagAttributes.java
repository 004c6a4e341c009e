/*
 * Defines the attribute key that holds a tag's flavor and the flavor values declared for it;
 * Tag.isTagFlavor looks up this key.
 */
package io.miviVia.tag;

public interface TagAttributes {
    String TAG_FLAVOR_KEY = "tagFlavor";
    String HYPER_SPACE_TAG_FLAVOR_VALUE = "io.miviVia.hyperspace";
    String REPLICATOR_TAG_FLAVOR_VALUE = "io.miviVia.replicator";
    String CHAT_TAG_FLAVOR_VALUE = "io.miviVia.chat";
    String SOCIETY_TAG_FLAVOR_VALUE = "io.miviVia.society";
    String STAR_DROP_TAG_FLAVOR_VALUE = "io.miviVia.starDrop";
    String FILES_TAG_FLAVOR_VALUE = "io.miviVia.files";
    String SHELL_TAG_FLAVOR_VALUE = "io.miviVia.shell";
    String SETTINGS_TAG_FLAVOR_VALUE = "io.miviVia.settings";
}
