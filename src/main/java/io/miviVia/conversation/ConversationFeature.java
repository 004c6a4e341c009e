package io.miviVia.conversation;

/**
 * Features of a conversation. Stored by name(), so constants must not be renamed.
 */
public enum ConversationFeature {
  /**
   * The names are the stored values, so their case matters too.
   */
  openIntroduction,
  noIntroduction,
  moderatedIntroduction,
  noRepliesAllowed,
  freezeReplies,
  anyoneCanPost,
  acceptsPayments,
  sticky
}
