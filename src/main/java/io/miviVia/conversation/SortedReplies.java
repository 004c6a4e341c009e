package io.miviVia.conversation;

import io.miviVia.message.MessageID;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of sorted reply IDs; next is the start of the following page, or -1 when none.
 */
public final class SortedReplies {
  public final List<MessageID> replyIDs = new ArrayList<>();
  /**
   * Because -1 is the default, a page that never sets next reads as the last page.
   */
  public long next = -1;
}
