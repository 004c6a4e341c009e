package io.miviVia.hyperSpace.service;

import io.miviVia.tag.Tag;
import io.miviVia.tag.TagAttributes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Device settings pushed to this endpoint as the attributes of tags whose flavor is
 * "io.miviVia.settings". The flavor attribute itself is left out; when two settings tags hold the
 * same key, the first tag in the list wins.
 */
public final class SettingsTagConfiguration {
    static final String REMOTE_MANAGEMENT = "io.miviVia.remoteManagement";

    private SettingsTagConfiguration() {
    }

    public static Map<String, String> readSettingsFromTags(List<Tag> tags) {
        LinkedHashMap<String, String> settings = new LinkedHashMap<>();
        tags.forEach(tag -> {
            if (tag.isTagFlavor(TagAttributes.SETTINGS_TAG_FLAVOR_VALUE)) {
                tag.attributes.forEach((key, value) -> {
                    // Null values are skipped before putIfAbsent, so a null in an earlier tag does
                    // not block a later tag's value for that key.
                    if (!TagAttributes.TAG_FLAVOR_KEY.equals(key) && value != null) {
                        settings.putIfAbsent(key, value);
                    }
                });
            }
        });
        return settings;
    }

    public static boolean isRemoteManagementEnabled(Map<String, String> settings) {
        // parseBoolean is true only for "true" in any letter case; an absent key, "yes" or "1" all
        // read as false.
        return Boolean.parseBoolean(settings.get(REMOTE_MANAGEMENT));
    }
}
