/*
 * Lists the kinds of field a lookup projection can match, exclude or return, and three static
 * predicates say which kinds each of those roles accepts.
 */
package io.miviVia.vortex.lookupService;

public enum FieldType {
  email,
  signet,
  endpointID,
  federationID,
  url,
  jpeg,
  gif,
  gifMetaData,
  gifCategory,
  png,
  trending,
  trendingMetaData,
  online,
  nextHopID,
  lastConnected,
  postSummary,
  conversationID,
  conversationType,
  conversation,
  community,
  hashTag,
  starTag,
  messageID,
  postSummaryID,
  title,
  postReplyReference,
  affiliateCode,
  text,
  parentConversationID,
  publicKey,
  trustedTagMember,
  applicationType,
  geoLocation,
  ipAddress,
  tagID,
  publicReplicator,
  privateReplicators,
  unknown;

  /**
   * Kinds allowed in a matcher; every kind not listed, unknown included, returns false, and a null
   * argument throws NullPointerException at the switch, as in the other two predicates.
   */
  public static boolean canBeUsedForMatcher(FieldType fieldType) {
    switch (fieldType) {
      case email:
      case endpointID:
      case federationID:
      case url:
      case gif:
      case gifMetaData:
      case gifCategory:
      case trending:
      case trendingMetaData:
      case conversationID:
      case conversationType:
      case postSummaryID:
      case postReplyReference:
      case affiliateCode:
      case text:
      case parentConversationID:
      case applicationType:
      case ipAddress:
      case tagID:
      case publicReplicator:
      case privateReplicators:
        return true;
      default:
        return false;
    }
  }

  /**
   * Only three kinds qualify, each also accepted by canBeUsedForMatcher; LookupHelper builds its
   * match-all fields from tagID and applicationType.
   */
  public static boolean canBeUsedForMatchAllMatcher(FieldType fieldType) {
    switch (fieldType) {
      case federationID:
      case applicationType:
      case tagID:
        return true;
      default:
        return false;
    }
  }

  /**
   * hashTag, starTag and messageID are accepted here but not by canBeUsedForMatcher.
   */
  public static boolean canBeUsedForExclusions(FieldType fieldType) {
    switch (fieldType) {
      case email:
      case endpointID:
      case federationID:
      case conversationID:
      case hashTag:
      case starTag:
      case messageID:
        return true;
      default:
        return false;
    }
  }
}
