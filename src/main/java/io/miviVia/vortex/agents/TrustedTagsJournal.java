/*
 * Keeps a time-stamped record of which tags are trusted, so that add and remove events arriving in
 * any order settle on the latest one. addTrustedTag and removeTrustedTag compare each event's time
 * with the time stored in trustedTags or in the capped noLongerTrustedTags record, all under one
 * lock. A change made locally also marks the tag in dirtyMap, and that mark stays until clearDirty
 * removes it. toJSON and fromJSON convert the three maps to and from a JSON object under short
 * keys, and getCopy chains the two to build an independent copy.
 */
package io.miviVia.vortex.agents;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;
import io.miviVia.tag.TagID;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

public final class TrustedTagsJournal
{
    private static final String TRUSTED_TAGS = "a";
    private static final String NO_LONGER_TRUSTED_TAGS = "b";
    private static final String DIRTY_MAP = "c";
    
    /**
     * Maps each trusted tag to the time of the add event that currently holds it.
     */
    @Field(key = TRUSTED_TAGS,
            description = "Trusted tags")
    final ConcurrentMap<TagID, Long> trustedTags = new ConcurrentHashMap<>();
    /**
     * Guards noLongerTrustedTags, which is a plain LinkedHashMap, and makes the check-then-update
     * steps in addTrustedTag and removeTrustedTag happen as one step.
     */
    private final ReentrantLock LOCK = new ReentrantLock();
    
    private static final int MAXIMUM_NO_LONGER_TRUSTED_TAGS = 200;
    /**
     * Removal times kept in insertion order and capped at 200: the put that makes the size 201
     * drops the entry inserted first. Re-putting an existing key does not move it in insertion
     * order. Once a tag is dropped, its removal time no longer blocks an older addTrustedTag.
     */
    public final LinkedHashMap<TagID, Long> noLongerTrustedTags = new LinkedHashMap<TagID, Long>(MAXIMUM_NO_LONGER_TRUSTED_TAGS, 0.75f, false)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<TagID, Long> eldest)
        {
            return MAXIMUM_NO_LONGER_TRUSTED_TAGS < size();
        }
    };
    
    /**
     * The kind of local change, add or remove, that is waiting to be handled for a tag.
     */
    public enum DirtyFlavor
    {
        add,
        remove;
    }
    
    /**
     * Tags changed with iDidThis set, with the flavor of their latest local change; a later change
     * of the other kind overwrites the flavor.
     */
    public final ConcurrentMap<TagID, DirtyFlavor> dirtyMap = new ConcurrentHashMap<>();
    
    /**
     * Marks every currently trusted tag as a pending add. It returns false only when there is
     * nothing to mark, and leaves remove marks on other tags in place.
     */
    public boolean dirtyAllTrustedTeams()
    {
        if (trustedTags.isEmpty())
        {
            return false;
        }
        
        trustedTags.forEach((tagID, time) -> dirtyMap.put(tagID, DirtyFlavor.add));
        return true;
    }
    
    /**
     * Removes the mark only if it still has the given flavor. If a tag flipped from add to remove
     * after a caller read it, clearing add leaves the newer remove mark in place.
     */
    boolean clearDirty(TagID tagID, DirtyFlavor dirtyFlavor)
    {
        return dirtyMap.remove(tagID, dirtyFlavor);
    }
    
    /**
     * Because the copy is rebuilt from JSON, it gets its own maps and lock and shares no state
     * with this journal.
     */
    public TrustedTagsJournal getCopy()
    {
        return fromJSON(toJSON());
    }
    
    /**
     * Empty maps are left out, so fromJSON leaves them empty. Only the LinkedHashMap needs the
     * lock while it is iterated; the concurrent maps can be walked without it.
     */
    public JSONObject toJSON()
    {
        JSONObject result = new JSONObject();
        if (!trustedTags.isEmpty())
        {
            JSONObject map = new JSONObject();
            trustedTags.forEach((tagID, time) -> map.put(tagID.toString(), time));
            result.put(TRUSTED_TAGS, map);
        }
        if (!noLongerTrustedTags.isEmpty())
        {
            JSONObject map = new JSONObject();
            try
            {
                LOCK.lock();
                noLongerTrustedTags.forEach((tagID, time) -> map.put(tagID.toString(), time));
            }
            finally
            {
                LOCK.unlock();
            }
            result.put(NO_LONGER_TRUSTED_TAGS, map);
        }
        if (!dirtyMap.isEmpty())
        {
            JSONObject map = new JSONObject();
            dirtyMap.forEach((tagID, dirtyFlavor) -> map.put(tagID.toString(), dirtyFlavor.name()));
            result.put(DIRTY_MAP, map);
        }
        return result;
    }
    
    /**
     * Keys other than the three known ones are ignored. Tags are parsed with TagID.fromString from
     * the strings toJSON wrote with toString, and flavors are read back by enum name.
     */
    public static TrustedTagsJournal fromJSON(JSONObject json)
    {
        TrustedTagsJournal result = new TrustedTagsJournal();
        json.keySet().forEach(key ->
        {
            switch (key)
            {
                case TRUSTED_TAGS:
                {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(tagText -> result.trustedTags.put(TagID.fromString(tagText), map.getLong(tagText)));
                    break;
                }
                case NO_LONGER_TRUSTED_TAGS:
                    try
                    {
                        result.LOCK.lock();
                        JSONObject map = json.getJSONObject(key);
                        // Each put goes through removeEldestEntry, so input with more than 200
                        // entries keeps only the last 200 it iterates.
                        map.keySet().forEach(tagText -> result.noLongerTrustedTags.put(TagID.fromString(tagText), map.getLong(tagText)));
                    }
                    finally
                    {
                        result.LOCK.unlock();
                    }
                    break;
                case DIRTY_MAP:
                {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(tagText -> result.dirtyMap.put(TagID.fromString(tagText), TrustedTagsJournal.DirtyFlavor.valueOf(map.getString(tagText))));
                    break;
                }
            }
        });
        return result;
    }
    
    @Override
    public String toString()
    {
        return toJSON().toString(0);
    }
    
    /**
     * Returns a snapshot list; later changes to the journal do not appear in it.
     */
    public List<TagID> getTrustedTags()
    {
        return new ArrayList<>(trustedTags.keySet());
    }
    
    public boolean isTagTrusted(TagID tagID)
    {
        return trustedTags.containsKey(tagID);
    }
    
    /**
     * Returns true when the tag's trusted time changed. For example, with a removal at 100, adding
     * at 90 returns false, while adding at 100 or later clears the removal and trusts the tag. A
     * tag already trusted at 100 is moved to a later time only by a strictly later add. Only a new
     * trust entry with iDidThis set is marked dirty.
     */
    public boolean addTrustedTag(TagID tagID, long when, boolean iDidThis)
    {
        try
        {
            LOCK.lock();
            if (noLongerTrustedTags.containsKey(tagID))
            {
                // On equal times the add wins here, whereas removeTrustedTag also lets a removal
                // win on a tie.
                long lastTime = noLongerTrustedTags.get(tagID);
                if (lastTime > when)
                {
                    return false;
                }
                else
                {
                    noLongerTrustedTags.remove(tagID);
                }
            }
            if (trustedTags.containsKey(tagID))
            {
                long lastTime = trustedTags.get(tagID);
                if (lastTime < when)
                {
                    trustedTags.put(tagID, when);
                    return true;
                }
                return false;
            }
            trustedTags.put(tagID, when);
            if (iDidThis)
            {
                dirtyMap.put(tagID, DirtyFlavor.add);
            }
            return true;
        }
        finally
        {
            LOCK.unlock();
        }
    }
    
    /**
     * Mirrors addTrustedTag. If the tag is trusted at 100, a removal at 90 returns false and
     * changes nothing, while a removal at 100 or later untrusts it. The removal time is then
     * recorded, or moved to a strictly later time, and only a fresh removal entry with iDidThis
     * set is marked dirty.
     */
    public boolean removeTrustedTag(TagID tagID, long when, boolean iDidThis)
    {
        try
        {
            LOCK.lock();
            if (trustedTags.containsKey(tagID))
            {
                long lastTime = trustedTags.get(tagID);
                if (lastTime > when)
                {
                    return false;
                }
                trustedTags.remove(tagID);
            }
            if (noLongerTrustedTags.containsKey(tagID))
            {
                long lastTime = noLongerTrustedTags.get(tagID);
                if (lastTime < when)
                {
                    noLongerTrustedTags.put(tagID, when);
                    return true;
                }
                return false;
            }
            noLongerTrustedTags.put(tagID, when);
            if (iDidThis)
            {
                dirtyMap.put(tagID, DirtyFlavor.remove);
            }
            return true;
        }
        finally
        {
            LOCK.unlock();
        }
    }
    
    /**
     * Equality and hash use only the two time maps; dirtyMap and the lock are not compared.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        TrustedTagsJournal that = (TrustedTagsJournal) o;
        return Objects.equals(trustedTags, that.trustedTags) &&
                Objects.equals(noLongerTrustedTags, that.noLongerTrustedTags);
    }
    
    @Override
    public int hashCode()
    {
        return Objects.hash(trustedTags, noLongerTrustedTags);
    }
}
