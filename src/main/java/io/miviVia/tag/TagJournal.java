package io.miviVia.tag;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is used to sync tags so that a tag does not get added if it has recently been deleted.
 * The solution here is to keep an active List and a delete List.  We keep the time of the tags
 * we have deleted and refuse to add them if the deletion is newer than the addition.
 * This is important when synchronizing data across the mesh that has been independently added
 */
public final class TagJournal {
   /**
    * Single-letter keys keep the serialized journal compact; fromJSON matches on these exact
    * strings, so renaming one makes older stored journals lose that map on load.
    */
   private static final String ACTIVE_TAG_REFERENCES = "a";
   private static final String DELETED_TAG_REFERENCES = "b";

   private static final int MAXIMUM_DELETED_TAGS = 200;

   @Field(
         key = ACTIVE_TAG_REFERENCES,
         description = "Active tag references"
   )
   public final ConcurrentMap<Tag, Long> activeTagReferences = new ConcurrentHashMap<>();

   @Field(
         key = DELETED_TAG_REFERENCES,
         description = "Deleted tag references"
   )
   public final ConcurrentMap<Tag, Long> deletedTagReferences = new ConcurrentHashMap<>();

   private final ReentrantLock journalLock = new ReentrantLock();

   //=====================
   // construction

   public TagJournal() {
   }

   /**
    * Creates a journal from another journal
    *
    * @param journal the other journal
    */
   public TagJournal(TagJournal journal) {
      // The copy is taken without holding the source journal's lock, so a concurrent add or delete
      // on the source may be only partly reflected.
      activeTagReferences.putAll(journal.activeTagReferences);
      deletedTagReferences.putAll(journal.deletedTagReferences);
   }

   /**
    * Does this contain no data
    *
    * @return true if there is no data
    */
   public boolean isEmpty() {
      return activeTagReferences.isEmpty() && deletedTagReferences.isEmpty();
   }

   /**
    * Gets the tag journal in JSON form
    *
    * @return the json form of a tag journal
    */
   public JSONObject toJSON() {
      try {
         JSONObject result = new JSONObject();

         JSONObject activityMap = new JSONObject();
         journalLock.lock();
         // Each tag becomes a JSON key through its compact JSON text; fromJSON parses that text
         // back, so Tag.toJSON and Tag.fromJSON must round-trip.
         activeTagReferences.forEach((tag, when) -> activityMap.put(tag.toJSON().toString(0), when));
         result.put(ACTIVE_TAG_REFERENCES, activityMap);

         JSONObject deletedMap = new JSONObject();
         deletedTagReferences.forEach((tag, when) -> deletedMap.put(tag.toJSON().toString(0), when));
         result.put(DELETED_TAG_REFERENCES, deletedMap);

         return result;
      } finally {
         journalLock.unlock();
      }
   }

   /**
    * Creates a TagJournal from json
    *
    * @param json the json
    * @return the tag journal
    */
   public static TagJournal fromJSON(JSONObject json) {
      TagJournal result = new TagJournal();

      // Unknown keys are ignored, so a journal written with extra sections still loads.
      json.keySet().forEach(key -> {
         switch (key) {
            case ACTIVE_TAG_REFERENCES -> {
               JSONObject map = json.getJSONObject(key);
               map.keySet().forEach(tagString -> {
                  Tag tag = Tag.fromJSON(new JSONObject(tagString));
                  result.activeTagReferences.put(tag, map.getLong(tagString));
               });
            }

            case DELETED_TAG_REFERENCES -> {
               JSONObject map = json.getJSONObject(key);
               map.keySet().forEach(tagString -> {
                  Tag tag = Tag.fromJSON(new JSONObject(tagString));
                  result.deletedTagReferences.put(tag, map.getLong(tagString));
               });
            }
         }
      });

      return result;
   }

   //===================
   // basic tag management

   /**
    * Adds a new tag
    *
    * @param tag         the tag
    * @param lastChanged the time it changed
    * @return true if it is newer than the same tag we already have
    */
   public boolean addTag(Tag tag, long lastChanged) {
      // A tie in time between a delete and an add favours the add, because only a strictly older
      // add is refused, for example deleted at 100 and added at 100 comes back active.
      try {
         journalLock.lock();

         //-- if it is in the delete files and is newer then remove it
         Long deletedTime = deletedTagReferences.get(tag);
         if (deletedTime != null) {
            if (lastChanged < deletedTime) {
               return false;
            }
            // A newer or equal add cancels the deletion record, so a tag is never in both maps
            // after this method.
            deletedTagReferences.remove(tag);
         }

         //-- if it is in the active tag files and is newer then change the stamp
         Long activeTime = activeTagReferences.get(tag);
         // Returns true only when the stamp actually advances, so callers can use the result to
         // decide whether to propagate an update.
         if (activeTime != null) {
            if (lastChanged > activeTime) {
               activeTagReferences.remove(tag);
               activeTagReferences.put(tag, lastChanged);
               return true;
            }

            //-- else leave it alone
            else if (lastChanged < activeTime) {
               return false;
            } else {
               return false;   // if it is the same do not trigger system update
            }
         }

         //-- it is not in either map, so add it to the active tag map
         activeTagReferences.put(tag, lastChanged);
         return true;
      } finally {
         journalLock.unlock();
      }
   }

   /**
    * Deletes a tag.  A deleted tag goes through these stages
    * <appLi>not there</appLi>
    * <appLi>in active and newer times)</appLi>
    * <appLi>in deleted, newer times</appLi>
    *
    * @param tag         the tag
    * @param lastChanged the last changed time
    * @return true if it deleted it or if was deleted again later on
    */
   public boolean deleteTag(Tag tag, long lastChanged) {
      // Symmetric to addTag, but here a tie between add and delete favours the delete, because
      // only a strictly older delete is refused.
      try {
         journalLock.lock();

         //-- first check if it is active
         Long activeTime = activeTagReferences.get(tag);

         //-- in active and deleted before, so remove active if older deletion file
         if (activeTime != null) {
            if (lastChanged < activeTime) {
               return false;
            }
            // Leaving the active entry in place would let it win on later merges, so it is removed
            // before the deletion is recorded.
            activeTagReferences.remove(tag);
         }

         //-- if it is in the deleted tag references then use a new time or do nothing
         Long deleteTime = deletedTagReferences.get(tag);
         if (deleteTime != null) {
            if (lastChanged > deleteTime) {
               deletedTagReferences.remove(tag);
               deletedTagReferences.put(tag, lastChanged);
               return true;
            } else if (lastChanged < deleteTime)   // otherwise leave it alone
            {
               return false;
            } else {
               return false;
            }
         }

         //-- it is not in the deleted map, so add it there and drop the oldest deletion if over the limit
         deletedTagReferences.put(tag, lastChanged);
         // The deleted map is capped at 200 entries by dropping the entry with the smallest time;
         // once a deletion is dropped, an older add of that tag can be accepted again.
         if (deletedTagReferences.size() > MAXIMUM_DELETED_TAGS) {
            long oldest = Long.MAX_VALUE;
            Tag oldestTag = null;
            // A linear scan per overflow is cheap because the map never holds more than 201
            // entries here.
            for (Map.Entry<Tag, Long> entry : deletedTagReferences.entrySet()) {
               if (entry.getValue() < oldest) {
                  oldest = entry.getValue();
                  oldestTag = entry.getKey();
               }
            }
            deletedTagReferences.remove(oldestTag);
         }
         return true;
      } finally {
         journalLock.unlock();
      }
   }

   /**
    * Non-short-circuit OR makes sure every tag is applied even after one already returned true;
    * the result is true if any tag changed.
    */
   public boolean addTags(List<Tag> list, long time) {
      boolean changed = false;
      return list.stream()
            .map(tag -> addTag(tag, time))
            .reduce(changed, (accumulator1, item) -> {
               return accumulator1 | item;
            });
   }

   /**
    * As in addTags, every tag is processed and the result is true if any deletion took effect.
    */
   public boolean deleteTags(List<Tag> list, long time) {
      boolean changed = false;
      return list.stream()
            .map(tag -> deleteTag(tag, time))
            .reduce(changed, (accumulator1, item) -> {
               return accumulator1 | item;
            });
   }

   /**
    * Gets all the active tags
    *
    * @return a list of active tags in the system
    */
   public List<Tag> getActiveTags() {
      // Returns a snapshot without the lock; concurrent changes may or may not appear.
      return new ArrayList<>(activeTagReferences.keySet());
   }

   public List<Tag> getTagsByteType(TagType tagType) {
      try {
         journalLock.lock();

         ArrayList<Tag> result = new ArrayList<>();
         activeTagReferences.forEach((tag, time) -> {
            if (tagType.equals(tag.tagType)) {
               result.add(tag);
            }
         });
         return result;

      } finally {
         journalLock.unlock();
      }
   }

   public List<Tag> getDotTags() {
      return getTagsByteType(TagType.dot);
   }

   public List<Tag> getHashTags() {
      return getTagsByteType(TagType.hash);
   }

   public List<Tag> getStarTags() {
      return getTagsByteType(TagType.star);
   }

   public List<Tag> getTapBacks() {
      return getTagsByteType(TagType.tapBack);
   }

   /**
    * Does this contain the tag
    *
    * @param tag the tag we are queering
    * @return true if it contains the tag
    */
   public boolean containsTag(Tag tag) {
      // Only active tags count; a deleted tag returns false even though it is still journaled.
      return activeTagReferences.containsKey(tag);
   }

   public boolean containsTagOwner(FederationID ownerID) {
      try {
         journalLock.lock();
         for (Tag tag : activeTagReferences.keySet()) {
            if (tag.isOwner(ownerID)) {
               return true;
            }
         }
         return false;
      } finally {
         journalLock.unlock();
      }
   }

   /**
    * Gets the number of tags we are keeping
    *
    * @return the number tags in the journal
    */
   public long size() {
      // Counts active tags only, not the deletion records.
      return activeTagReferences.size();
   }

   /**
    * Applies another journal to this journal
    *
    * @param tagJournal the journal we want to add
    */
   public void applyJournalFrom(TagJournal tagJournal) {
      // Adds are applied before deletes so that, at equal times, the incoming deletion wins as
      // deleteTag favours deletes on ties.
      tagJournal.activeTagReferences.forEach(this::addTag);
      tagJournal.deletedTagReferences.forEach(this::deleteTag);
   }

}
