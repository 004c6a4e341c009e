/*
 * Holds one MediaMarker per root chunk in a concurrent map. It is saved as a JSON object under key
 * "a" that maps each root chunk ID string to that marker's own JSON. setMediaMarker keeps
 * whichever marker has the larger lastChanged, so changes with distinct times end in the same map
 * whatever order they arrive in. Readers get either the bare marker value or an unmodifiable
 * snapshot of the whole map.
 */
package io.miviVia.message;

import io.miviVia.cli.Field;
import io.miviVia.content.RootChunkID;
import io.miviVia.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The media marker (for example the play position) of each file, keyed by its root chunk. The
 * newest change wins, so markers set on different nodes converge.
 */
public final class MediaMarkerJournal {
    private static final String MEDIA_MARKERS = "a";

    @Field(key = MEDIA_MARKERS, description = "Media markers by root chunk ID")
    final ConcurrentMap<RootChunkID, MediaMarker> mediaMarkers = new ConcurrentHashMap<>();

    public JSONObject toJSON() {
        JSONObject map = new JSONObject();
        mediaMarkers.forEach((rootChunkID, mediaMarker) -> map.put(rootChunkID.toString(), mediaMarker.toJSON()));
        return new JSONObject().put(MEDIA_MARKERS, map);
    }

    public static MediaMarkerJournal fromJSON(JSONObject json) {
        MediaMarkerJournal result = new MediaMarkerJournal();
        JSONObject map = json.optJSONObject(MEDIA_MARKERS);
        // If the key is missing, the result is an empty journal rather than an error.
        if (map != null)
            map.keySet().forEach(id -> result.mediaMarkers.put(RootChunkID.fromString(id), MediaMarker.fromJSON(map.getJSONObject(id))));
        return result;
    }

    /**
     * @return the marker, or 0 when none is set
     */
    public long getMediaMarker(RootChunkID rootChunkID) {
        MediaMarker mediaMarker = mediaMarkers.get(rootChunkID);
        return mediaMarker != null ? mediaMarker.marker : 0L;
    }

    /**
     * @return true if the marker was set, false if the one held is newer
     */
    public boolean setMediaMarker(RootChunkID rootChunkID, MediaMarker mediaMarker) {
        boolean[] changed = {false};
        mediaMarkers.compute(rootChunkID, (id, current) -> {
            // The comparison is strictly greater: on equal lastChanged the held marker stays and
            // false is returned. The one-element array lets the lambda report its choice out of
            // compute, which runs atomically for the key.
            changed[0] = current == null || mediaMarker.lastChanged > current.lastChanged;
            return changed[0] ? mediaMarker : current;
        });
        return changed[0];
    }

    public Map<RootChunkID, MediaMarker> getMediaMarkers() {
        // Returns an unmodifiable snapshot; later sets do not show in it.
        return Map.copyOf(mediaMarkers);
    }

    @Override
    public boolean equals(Object o) {
        // Compares each entry's marker and lastChanged directly rather than calling
        // MediaMarker.equals.
        return o instanceof MediaMarkerJournal other && mediaMarkers.size() == other.mediaMarkers.size()
                && mediaMarkers.entrySet().stream().allMatch(entry -> {
                    MediaMarker mediaMarker = other.mediaMarkers.get(entry.getKey());
                    return mediaMarker != null && mediaMarker.marker == entry.getValue().marker && mediaMarker.lastChanged == entry.getValue().lastChanged;
                });
    }

    @Override
    public int hashCode() {
        // Hashes keys only. This agrees with equals, since equal journals always have equal key
        // sets.
        return mediaMarkers.keySet().hashCode();
    }
}
