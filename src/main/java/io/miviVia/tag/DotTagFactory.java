/*
 * Keeps tag journals in memory for federations, conversations and messages, and mirrors each
 * journal to its own virtual file in SecureFileSystem. Loading the class runs
 * restoreDotTagJournals, which rebuilds the five maps from their virtual directories and deletes
 * files that fail to parse. Add and delete calls create a journal on demand, let TagJournal decide
 * whether the change applies, and rewrite the whole journal file only when it reports a change.
 * Each conversation has three separate journals chosen by TagTarget. Purge calls drop the map
 * entry and the file together, and reads return empty results when no journal exists.
 */
package io.miviVia.tag;

import io.miviVia.cli.Field;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;
import io.miviVia.networking.Payload;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DotTagFactory {
  private static final Logger LOG = Logger.getLogger(DotTagFactory.class.getSimpleName());
  /**
   * Root directories that restore lists; the path builders below append the owner's file name (for
   * conversations and messages) and the ID's file name, so paths and roots must stay in step.
   */
  private static final String FEDERATION_VIRTUAL_DIRECTORY_NAME = "tags" + File.separator + "federation";
  private static final String CONVERSATION_VIRTUAL_DIRECTORY_NAME = "tags" + File.separator + "conversation";
  private static final String CONVERSATION_SUBSCRIBERS_VIRTUAL_DIRECTORY_NAME = "tags" + File.separator + "conversationSubscribers";
  private static final String CONVERSATION_MESSAGES_VIRTUAL_DIRECTORY_NAME = "tags" + File.separator + "conversationMessages";
  private static final String MESSAGE_VIRTUAL_DIRECTORY_NAME = "tags" + File.separator + "message";

  /**
   * Live journals keyed by federation; addDotTag and deleteDotTag mutate these objects in place
   * and then save them.
   */
  @Field(description = "Federation dot tags")
  private static final ConcurrentMap<FederationID, TagJournal> federationDotTags = new ConcurrentHashMap<>();
  @Field(description = "Conversation dot tags")
  private static final ConcurrentMap<ConversationID, TagJournal> conversationDotTags = new ConcurrentHashMap<>();
  /**
   * Subscriber and message journals of a conversation are kept apart from conversationDotTags,
   * each with its own map and directory.
   */
  private static final ConcurrentMap<ConversationID, TagJournal> conversationSubscribersDotTags = new ConcurrentHashMap<>();
  private static final ConcurrentMap<ConversationID, TagJournal> conversationMessagesDotTags = new ConcurrentHashMap<>();
  @Field(description = "Message dot tags")
  private static final ConcurrentMap<MessageID, TagJournal> messageDotTags = new ConcurrentHashMap<>();

  static {
    // Running restore in the static initializer means the first call to any method already sees
    // persisted journals.
    restoreDotTagJournals();
  }

  /**
   * Federation files sit one level deep, e.g. tags/federation/<federation file name>, with the
   * platform separator.
   */
  private static String getVirtualPath(FederationID federationID) {
    return FEDERATION_VIRTUAL_DIRECTORY_NAME + File.separator + federationID.getFileName();
  }

  private static String getVirtualPath(ConversationID conversationID) {
    // Nests under the owner, e.g. tags/conversation/<owner file name>/<conversation file name>;
    // the subscribers and messages paths use the same shape under their own roots.
    return CONVERSATION_VIRTUAL_DIRECTORY_NAME + File.separator + conversationID.getOwner().getFileName() + File.separator + conversationID.getFileName();
  }

  private static String getSubscribersVirtualPath(ConversationID conversationID) {
    return CONVERSATION_SUBSCRIBERS_VIRTUAL_DIRECTORY_NAME + File.separator + conversationID.getOwner().getFileName() + File.separator + conversationID.getFileName();
  }

  private static String getMessagesVirtualPath(ConversationID conversationID) {
    return CONVERSATION_MESSAGES_VIRTUAL_DIRECTORY_NAME + File.separator + conversationID.getOwner().getFileName() + File.separator + conversationID.getFileName();
  }

  private static String getVirtualPath(MessageID messageID) {
    return MESSAGE_VIRTUAL_DIRECTORY_NAME + File.separator + messageID.getOwner().getFileName() + File.separator + messageID.getFileName();
  }

  /**
   * For each of the five roots, reads every listed virtual file, parses its payload into a
   * TagJournal and keys it by an ID parsed from the listed path name. Files whose payload is null
   * are skipped and left on disk. Any exception while parsing the journal or the ID logs a warning
   * and deletes the file, so a bad file is dropped rather than retried on the next start.
   */
  private static void restoreDotTagJournals() {
    SecureFileSystem.getVirtualFiles(FEDERATION_VIRTUAL_DIRECTORY_NAME).forEach(virtualPathName -> {
      Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPathName);
      if (payload != null) {
        JSONObject json = payload.getJSONObject();
        try {
          TagJournal tagJournal = TagJournal.fromJSON(json);
          // The key comes from fromString on the listed path name, so that name must parse back to
          // the ID whose getVirtualPath produced it when saving.
          federationDotTags.put(FederationID.fromString(virtualPathName), tagJournal);
        } catch (Exception ignored) {
          LOG.log(Level.WARNING, "Failed to extract tagJournal from secureFile {0}", virtualPathName);
          SecureFileSystem.deleteVirtualFile(virtualPathName);
        }
      }
    });

    SecureFileSystem.getVirtualFiles(CONVERSATION_VIRTUAL_DIRECTORY_NAME).forEach(virtualPathName -> {
      Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPathName);
      if (payload != null) {
        JSONObject json = payload.getJSONObject();
        try {
          TagJournal tagJournal = TagJournal.fromJSON(json);
          conversationDotTags.put(ConversationID.fromString(virtualPathName), tagJournal);
        } catch (Exception ignored) {
          LOG.log(Level.WARNING, "Failed to extract tagJournal from secureFile {0}", virtualPathName);
          SecureFileSystem.deleteVirtualFile(virtualPathName);
        }
      }
    });

    SecureFileSystem.getVirtualFiles(CONVERSATION_SUBSCRIBERS_VIRTUAL_DIRECTORY_NAME).forEach(virtualPathName -> {
      Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPathName);
      if (payload != null) {
        JSONObject json = payload.getJSONObject();
        try {
          TagJournal tagJournal = TagJournal.fromJSON(json);
          conversationSubscribersDotTags.put(ConversationID.fromString(virtualPathName), tagJournal);
        } catch (Exception ignored) {
          LOG.log(Level.WARNING, "Failed to extract tagJournal from secureFile {0}", virtualPathName);
          SecureFileSystem.deleteVirtualFile(virtualPathName);
        }
      }
    });

    SecureFileSystem.getVirtualFiles(CONVERSATION_MESSAGES_VIRTUAL_DIRECTORY_NAME).forEach(virtualPathName -> {
      Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPathName);
      if (payload != null) {
        JSONObject json = payload.getJSONObject();
        try {
          TagJournal tagJournal = TagJournal.fromJSON(json);
          conversationMessagesDotTags.put(ConversationID.fromString(virtualPathName), tagJournal);
        } catch (Exception ignored) {
          LOG.log(Level.WARNING, "Failed to extract tagJournal from secureFile {0}", virtualPathName);
          SecureFileSystem.deleteVirtualFile(virtualPathName);
        }
      }
    });

    SecureFileSystem.getVirtualFiles(MESSAGE_VIRTUAL_DIRECTORY_NAME).forEach(virtualPathName -> {
      Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPathName);
      if (payload != null) {
        JSONObject json = payload.getJSONObject();
        try {
          TagJournal tagJournal = TagJournal.fromJSON(json);
          messageDotTags.put(MessageID.fromString(virtualPathName), tagJournal);
        } catch (Exception ignored) {
          LOG.log(Level.WARNING, "Failed to extract tagJournal from secureFile {0}", virtualPathName);
          SecureFileSystem.deleteVirtualFile(virtualPathName);
        }
      }
    });
    // Counts are logged at FINE only, after all five directories are processed.
    LOG.log(Level.FINE, "Restored {0} federationDotTags", federationDotTags.size());
    LOG.log(Level.FINE, "Restored {0} conversationDotTags", conversationDotTags.size());
    LOG.log(Level.FINE, "Restored {0} conversationSubscribersDotTags", conversationSubscribersDotTags.size());
    LOG.log(Level.FINE, "Restored {0} conversationMessagesDotTags", conversationMessagesDotTags.size());
    LOG.log(Level.FINE, "Restored {0} messageDotTags", messageDotTags.size());
  }

  /**
   * Copies the current entries into a new DotTagJournals, so later map changes are not reflected;
   * putAll copies references, so the TagJournal objects themselves are shared with live state.
   */
  public static DotTagJournals getDotTagJournals() {
    DotTagJournals result = new DotTagJournals();

    result.federationDotTags.putAll(DotTagFactory.federationDotTags);
    result.conversationDotTags.putAll(DotTagFactory.conversationDotTags);
    result.conversationSubscribersDotTags.putAll(DotTagFactory.conversationSubscribersDotTags);
    result.conversationMessagesDotTags.putAll(DotTagFactory.conversationMessagesDotTags);
    result.messageDotTags.putAll(DotTagFactory.messageDotTags);

    return result;
  }

  /**
   * Writes the full serialized journal on every change rather than appending the single change.
   */
  private static void saveTagJournal(FederationID federationID, TagJournal tagJournal) {
    Payload payload = Payload.putJSONObject(tagJournal.toJSON());
    SecureFileSystem.savePayloadToVirtualFile(payload, getVirtualPath(federationID));
  }

  /**
   * Removes the in-memory entry, then deletes the file; an unknown ID leaves the map unchanged.
   */
  public static void purgeDotTagJournal(FederationID federationID) {
    federationDotTags.remove(federationID);
    SecureFileSystem.deleteVirtualFile(getVirtualPath(federationID));
  }

  /**
   * computeIfAbsent keeps a new empty journal in the map even when addTag returns false, but that
   * journal is written only once a change succeeds. Returns true only when TagJournal reported a
   * change and the journal was saved.
   */
  public static boolean addDotTag(FederationID federationID, Tag tag, long when) {
    TagJournal tagJournal = federationDotTags.computeIfAbsent(federationID, k -> new TagJournal());
    if (tagJournal.addTag(tag, when)) {
      saveTagJournal(federationID, tagJournal);
      return true;
    }
    return false;
  }

  /**
   * Like addDotTag, an unknown ID gets an empty journal first; whether the deletion applies at
   * time when is decided by TagJournal.deleteTag.
   */
  public static boolean deleteDotTag(FederationID federationID, Tag tag, long when) {
    TagJournal tagJournal = federationDotTags.computeIfAbsent(federationID, k -> new TagJournal());
    if (tagJournal.deleteTag(tag, when)) {
      saveTagJournal(federationID, tagJournal);
      return true;
    }
    return false;
  }

  /**
   * Read paths use get rather than computeIfAbsent, so lookups never create map entries.
   */
  public static boolean containsDotTag(FederationID federationID, Tag tag) {
    TagJournal tagJournal = federationDotTags.get(federationID);
    if (tagJournal != null) {
      return tagJournal.containsTag(tag);
    }
    return false;
  }

  /**
   * Returns the list from getActiveTags, or the immutable empty list when no journal exists.
   */
  public static List<Tag> getDotTags(FederationID federationID) {
    TagJournal tagJournal = federationDotTags.get(federationID);
    if (tagJournal != null) {
      return tagJournal.getActiveTags();
    }
    return Collections.emptyList();
  }

  private static void saveTagJournal(ConversationID conversationID, TagJournal tagJournal) {
    Payload payload = Payload.putJSONObject(tagJournal.toJSON());
    SecureFileSystem.savePayloadToVirtualFile(payload, getVirtualPath(conversationID));
  }

  /**
   * Same write pattern as saveTagJournal but under the subscribers root, matching where restore
   * reads that map from.
   */
  private static void saveSubscribersTagJournal(ConversationID conversationID, TagJournal tagJournal) {
    Payload payload = Payload.putJSONObject(tagJournal.toJSON());
    SecureFileSystem.savePayloadToVirtualFile(payload, getSubscribersVirtualPath(conversationID));
  }

  private static void saveMessagesTagJournal(ConversationID conversationID, TagJournal tagJournal) {
    Payload payload = Payload.putJSONObject(tagJournal.toJSON());
    SecureFileSystem.savePayloadToVirtualFile(payload, getMessagesVirtualPath(conversationID));
  }

  /**
   * Clears all three conversation journals from memory first, then from disk.
   */
  public static void purgeDotTagJournals(ConversationID conversationID) {
    conversationDotTags.remove(conversationID);
    conversationSubscribersDotTags.remove(conversationID);
    conversationMessagesDotTags.remove(conversationID);
    SecureFileSystem.deleteVirtualFile(getVirtualPath(conversationID));
    SecureFileSystem.deleteVirtualFile(getSubscribersVirtualPath(conversationID));
    SecureFileSystem.deleteVirtualFile(getMessagesVirtualPath(conversationID));
  }

  /**
   * Counts only the conversation-target journal via its size(), not the subscribers or messages
   * journals; 0 when none exists.
   */
  public static long getNumberOfDotTags(ConversationID conversationID) {
    TagJournal tagJournal = conversationDotTags.get(conversationID);
    if (tagJournal != null) {
      return tagJournal.size();
    }
    return 0;
  }

  public static List<Tag> getDotTags(ConversationID conversationID) {
    TagJournal dotTagJournal = conversationDotTags.get(conversationID);
    if (dotTagJournal != null) {
      return dotTagJournal.getActiveTags();
    }
    return Collections.emptyList();
  }

  /**
   * Selects the map by tagTarget; the conversation case reuses the single-argument overload. The
   * return after the switch covers any target not listed, and a null tagTarget throws
   * NullPointerException at the switch.
   */
  public static List<Tag> getDotTags(ConversationID conversationID, TagTarget tagTarget) {
    switch (tagTarget) {
      case conversation: {
        return getDotTags(conversationID);
      }
      case subscribers: {
        TagJournal dotTagJournal = conversationSubscribersDotTags.get(conversationID);
        if (dotTagJournal != null) {
          return dotTagJournal.getActiveTags();
        }
        return Collections.emptyList();
      }
      case messages: {
        TagJournal dotTagJournal = conversationMessagesDotTags.get(conversationID);
        if (dotTagJournal != null) {
          return dotTagJournal.getActiveTags();
        }
        return Collections.emptyList();
      }
    }
    return Collections.emptyList();
  }

  /**
   * Each target pairs its own map with its own save method so the file lands under the root that
   * restore reads back into that same map.
   */
  public static boolean addDotTag(ConversationID conversationID, Tag tag, long when, TagTarget tagTarget) {
    switch (tagTarget) {
      case conversation: {
        TagJournal dotTagJournal = conversationDotTags.computeIfAbsent(conversationID, k -> new TagJournal());
        if (dotTagJournal.addTag(tag, when)) {
          saveTagJournal(conversationID, dotTagJournal);
          return true;
        }
        return false;
      }
      case subscribers: {
        TagJournal dotTagJournal = conversationSubscribersDotTags.computeIfAbsent(conversationID, k -> new TagJournal());
        if (dotTagJournal.addTag(tag, when)) {
          saveSubscribersTagJournal(conversationID, dotTagJournal);
          return true;
        }
        return false;
      }
      case messages: {
        TagJournal dotTagJournal = conversationMessagesDotTags.computeIfAbsent(conversationID, k -> new TagJournal());
        if (dotTagJournal.addTag(tag, when)) {
          saveMessagesTagJournal(conversationID, dotTagJournal);
          return true;
        }
        return false;
      }
    }
    return false;
  }

  /**
   * Mirrors addDotTag per target, including creating an empty journal for a conversation that has
   * none.
   */
  public static boolean deleteDotTag(ConversationID conversationID, Tag tag, long when, TagTarget tagTarget) {
    switch (tagTarget) {
      case conversation: {
        TagJournal dotTagJournal = conversationDotTags.computeIfAbsent(conversationID, k -> new TagJournal());
        if (dotTagJournal.deleteTag(tag, when)) {
          saveTagJournal(conversationID, dotTagJournal);
          return true;
        }
        return false;
      }
      case subscribers: {
        TagJournal dotTagJournal = conversationSubscribersDotTags.computeIfAbsent(conversationID, k -> new TagJournal());
        if (dotTagJournal.deleteTag(tag, when)) {
          saveSubscribersTagJournal(conversationID, dotTagJournal);
          return true;
        }
        return false;
      }
      case messages: {
        TagJournal dotTagJournal = conversationMessagesDotTags.computeIfAbsent(conversationID, k -> new TagJournal());
        if (dotTagJournal.deleteTag(tag, when)) {
          saveMessagesTagJournal(conversationID, dotTagJournal);
          return true;
        }
        return false;
      }
    }
    return false;
  }

  public static boolean containsDotTag(ConversationID conversationID, Tag tag) {
    TagJournal dotTagJournal = conversationDotTags.get(conversationID);
    if (dotTagJournal != null) {
      return dotTagJournal.containsTag(tag);
    }
    return false;
  }

  /**
   * Checks only the subscribers journal; false when the conversation has none.
   */
  public static boolean containsDotSubscriberTag(ConversationID conversationID, Tag tag) {
    TagJournal dotTagJournal = conversationSubscribersDotTags.get(conversationID);
    if (dotTagJournal != null) {
      return dotTagJournal.containsTag(tag);
    }
    return false;
  }

  /**
   * Checks only the messages journal; false when the conversation has none.
   */
  public static boolean containsDotMessagesTag(ConversationID conversationID, Tag tag) {
    TagJournal dotTagJournal = conversationMessagesDotTags.get(conversationID);
    if (dotTagJournal != null) {
      return dotTagJournal.containsTag(tag);
    }
    return false;
  }

  /**
   * Dispatches to the per-target checks above; any target not listed yields false.
   */
  public static boolean containsDotTag(ConversationID conversationID, Tag tag, TagTarget tagTarget) {
    switch (tagTarget) {
      case conversation: {
        return containsDotTag(conversationID, tag);
      }
      case subscribers: {
        return containsDotSubscriberTag(conversationID, tag);
      }
      case messages: {
        return containsDotMessagesTag(conversationID, tag);
      }
    }
    return false;
  }

  /**
   * Message files nest under the message owner's file name, like conversation files.
   */
  private static void saveTagJournal(MessageID messageID, TagJournal tagJournal) {
    Payload payload = Payload.putJSONObject(tagJournal.toJSON());
    SecureFileSystem.savePayloadToVirtualFile(payload, getVirtualPath(messageID));
  }

  /**
   * Drops the message journal from memory, then deletes its file.
   */
  public static void purgeDotTagJournal(MessageID messageID) {
    messageDotTags.remove(messageID);
    SecureFileSystem.deleteVirtualFile(getVirtualPath(messageID));
  }

  /**
   * Returns the immutable empty list when the message has no journal.
   */
  public static List<Tag> getDotTags(MessageID messageID) {
    TagJournal tagJournal = messageDotTags.get(messageID);
    if (tagJournal != null) {
      return tagJournal.getActiveTags();
    }
    return Collections.emptyList();
  }

  /**
   * Same create-then-save-on-change pattern as the federation and conversation overloads.
   */
  public static boolean addDotTag(MessageID messageID, Tag tag, long when) {
    TagJournal dotTagJournal = messageDotTags.computeIfAbsent(messageID, k -> new TagJournal());
    if (dotTagJournal.addTag(tag, when)) {
      saveTagJournal(messageID, dotTagJournal);
      return true;
    }
    return false;
  }

  /**
   * An unknown message gets an empty journal kept in the map; the file is written only if
   * deleteTag reports a change.
   */
  public static boolean deleteDotTag(MessageID messageID, Tag tag, long when) {
    TagJournal dotTagJournal = messageDotTags.computeIfAbsent(messageID, k -> new TagJournal());
    if (dotTagJournal.deleteTag(tag, when)) {
      saveTagJournal(messageID, dotTagJournal);
      return true;
    }
    return false;
  }

  /**
   * Uses get, so checking an unknown message creates no entry and returns false.
   */
  public static boolean containsDotTag(MessageID messageID, Tag tag) {
    TagJournal dotTagJournal = messageDotTags.get(messageID);
    if (dotTagJournal != null) {
      return dotTagJournal.containsTag(tag);
    }
    return false;
  }
}
