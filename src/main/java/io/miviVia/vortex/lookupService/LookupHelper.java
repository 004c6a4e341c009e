/*
 * Runs lookups for trusted tag members and for signets. Each public method builds a Projection of
 * ProjectionEntry items that carry match fields and one return field. It hands the projection to
 * LookupService.lookup with a ReplyHandler and blocks the caller on a zero-permit semaphore for up
 * to 25 seconds, until ack or nak releases it. The handler fills a result collection and an
 * AtomicBoolean failure flag that the waiting thread reads afterwards. Failure yields null,
 * whereas an empty match map or an endpoint without star tags yields an empty result.
 */
package io.miviVia.vortex.lookupService;

import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.Signet;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.Transporter;
import io.miviVia.subscription.TrustedTagMember;
import io.miviVia.subscription.WellKnownApplications;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LookupHelper {
  private static final LookupHelper INSTANCE = new LookupHelper();
  private static final Logger LOG = Logger.getLogger(LookupHelper.class.getSimpleName());

  public static LookupHelper getInstance() {
    return INSTANCE;
  }

  private LookupHelper() {
    init();
  }

  private void init() {
  }

  /**
   * Star tags whose IDs are not well-known applications; these are the tags queried for trusted
   * members.
   */
  private List<Tag> getStarTagsFrom(Endpoint endpoint) {
    List<Tag> result = new ArrayList<>();
    endpoint.getPublicTags().forEach(tag -> {
      if (tag.isStarTag() && !WellKnownApplications.isWellKnownApplication(tag.tagID))
        result.add(tag);
    });
    return result;
  }

  /**
   * Linear scan by tag ID; returns null when no tag matches.
   */
  private Tag extractTag(TagID tagID, List<Tag> tags) {
    for (Tag tag : tags) {
      if (Objects.equals(tag.tagID, tagID))
        return tag;
    }
    return null;
  }

  /**
   * Sends one entry per own star tag, labelled with that tag's ID string so each reply can be
   * mapped back to its tag. A nak or a non-success status returns null, but a timeout only logs,
   * so the map gathered so far is returned.
   */
  public Map<Tag, Set<TrustedTagMember>> lookupMyTrustedTagMembersByTag(List<String> applicationTypes) {
    final List<Tag> myStarTags = getStarTagsFrom(EndpointFactory.getMyEndpoint());
    final Map<Tag, Set<TrustedTagMember>> result = new HashMap<>();

    if (myStarTags.isEmpty()) {
      LOG.log(Level.SEVERE, "I have no StarTags");
      return result;
    }

    final Projection projection = new Projection()
        .setApplicationDefinedTag("lookup trusted federation members");
    myStarTags.forEach(tag -> projection.addProjectionEntry(new ProjectionEntry()
        .setApplicationDefinedTag(tag.tagID.toString())
        .addMatchAllField(FieldType.tagID, Collections.singletonList(tag.tagID.toString()))
        .addMatchAllField(FieldType.applicationType, applicationTypes)
        .addReturnField(FieldType.trustedTagMember)));

    final Semaphore semaphore = new Semaphore(0);
    final AtomicBoolean failed = new AtomicBoolean(false);
    LookupService.lookup(projection, new ReplyHandler() {
      @Override
      public void ack(Payload payload) {
        LookupResults lookupResults = payload.getLookupResults();
        // A null result set or any status other than success marks the whole lookup failed.
        if (lookupResults != null && lookupResults.lookupResultsStatus == LookupResultsStatus.success) {

          for (LookupResult lookupResult : lookupResults.lookupResults) {
            // An exception from one result, whether from parsing its label or converting a member,
            // is swallowed and affects only that result; since the set is put into the map first,
            // a tag can keep a partly filled set.
            try {
              TagID tagID = TagID.fromString(lookupResult.getApplicationDefinedTag());
              Tag starTag = extractTag(tagID, myStarTags);
              if (starTag != null) {
                Set<TrustedTagMember> set = new HashSet<>();
                result.put(starTag, set);

                // Only trustedTagMember values are read; other returned field types are ignored.
                lookupResult.getReturnValues().forEach((fieldType, list) -> {
                  if (FieldType.trustedTagMember.equals(fieldType))
                    list.forEach(byteArray -> set.add(TrustedTagMember.fromByteArray(byteArray)));
                });
              }
            } catch (Exception e) {}
          }
        } else {
          failed.set(true);
        }
        // The release happens on both success and failure, so any reply wakes the waiting caller.
        semaphore.release();
      }

      @Override
      public void nak() {
        LOG.log(Level.FINE, "NAK -> Failed tag lookup");
        failed.set(true);
        semaphore.release();
      }
    }, TimeUnit.SECONDS.toMillis(25));

    try {
      if (!semaphore.tryAcquire(25, TimeUnit.SECONDS)) {
        LOG.log(Level.FINE, "Failed to get results in time");
      }
    } catch (Exception e) {}

    return failed.get() ? null : result;
  }

  /**
   * Merges the members of all tags into one set, so a member found under two tags appears once; a
   * null from the lookup is passed on.
   */
  public Set<TrustedTagMember> lookupMyTrustedTagMembers(List<String> applicationTypes) {
    final Map<Tag, Set<TrustedTagMember>> map = lookupMyTrustedTagMembersByTag(applicationTypes);
    if (map == null)
      return null;
    Set<TrustedTagMember> result = new HashSet<>();
    map.values().forEach(result::addAll);
    return result;
  }

  public List<Signet> lookupSignetsByApplicationType(Map<TagID, List<String>> matchMap, boolean missingOnly) {
    // An empty map returns an empty list without a lookup, while a core that is not ready returns
    // null.
    if (matchMap.isEmpty()) {
      LOG.log(Level.FINE, "Match map is empty");
      return new ArrayList<>();
    }
    if (!Transporter.getInstance().isCoreReady()) {
      LOG.log(Level.FINE, "Core is not ready");
      return null;
    }

    final Projection projection = new Projection().setApplicationDefinedTag("lookup signets");
    // With missingOnly, the IDs of the other known endpoints are passed as exclusions.
    if (missingOnly)
      projection.addExclusions(EndpointFactory.getAllOtherEndpointIDs());

    // One entry per tag ID, each requiring that tag and its listed application types.
    matchMap.forEach((tagID, applicationTypes) -> projection.addProjectionEntry(new ProjectionEntry()
        .setApplicationDefinedTag(tagID.toString())
        .addMatchAllField(FieldType.tagID, Collections.singletonList(tagID.toString()))
        .addMatchAllField(FieldType.applicationType, applicationTypes)
        .addReturnField(FieldType.signet)));

    return processSignetLookup(projection);
  }

  /**
   * Shared by the signet lookups: appends every signet value from every result to one list in
   * reply order. Unlike the trusted-member lookup, a timeout returns null here, and an interrupted
   * wait falls through to return the list as it stands.
   */
  private List<Signet> processSignetLookup(Projection projection) {
    final AtomicBoolean failed = new AtomicBoolean(false);
    final ArrayList<Signet> result = new ArrayList<>();
    final Semaphore semaphore = new Semaphore(0);
    LookupService.lookup(projection, new ReplyHandler() {
      @Override
      public void ack(Payload payload) {
        LookupResults lookupResults = payload.getLookupResults();
        if (lookupResults != null && lookupResults.lookupResultsStatus == LookupResultsStatus.success) {

          for (LookupResult lookupResult : lookupResults.lookupResults) {
            try {
              // A conversion error drops the rest of that result's values but keeps the signets
              // already added.
              lookupResult.getReturnValues().forEach((fieldType, list) -> {
                if (FieldType.signet.equals(fieldType))
                  list.forEach(byteArray -> result.add(Signet.fromByteArray(byteArray)));
              });
            } catch (Exception e) {
            }
          }
        } else {
          failed.set(true);
        }
        semaphore.release();
      }

      @Override
      public void nak() {
        LOG.log(Level.FINE, "NAK -> Failed tag lookup");
        failed.set(true);
        semaphore.release();
      }
    }, TimeUnit.SECONDS.toMillis(25));

    try {
      if (!semaphore.tryAcquire(25, TimeUnit.SECONDS)) {
        LOG.log(Level.FINE, "Failed to get results in time");
        return null;
      }
      return failed.get() ? null : result;
    } catch (Exception e) {}
    return result;
  }

  public List<Signet> lookupPublicReplicators() {
    if (!Transporter.getInstance().isCoreReady()) {
      LOG.log(Level.INFO, "Lookup replicators is not ready");
      return null;
    }

    final Projection projection = new Projection().setApplicationDefinedTag("lookup public replicator signets");
    // Known replicator IDs are passed as exclusions.
    projection.addExclusions(EndpointFactory.getReplicatorIDs());
    projection.addProjectionEntry(new ProjectionEntry()
        .setApplicationDefinedTag("public replicators")
        .addMatchAnyField(FieldType.publicReplicator, new ArrayList<>())
        .addReturnField(FieldType.signet));

    return processSignetLookup(projection);
  }

  public List<Signet> lookupPrivateReplicators(List<TagID> tagIDs) {
    if (!Transporter.getInstance().isCoreReady()) {
      LOG.log(Level.INFO, "Lookup replicators is not ready");
      return null;
    }

    final Projection projection = new Projection().setApplicationDefinedTag("lookup private replicator signets");
    projection.addExclusions(EndpointFactory.getReplicatorIDs());

    ArrayList<String> tagIDStrings = new ArrayList<>();
    // Tag IDs become strings, used as the match-any values for privateReplicators.
    tagIDs.forEach(tagID -> tagIDStrings.add(tagID.toString()));

    projection.addProjectionEntry(new ProjectionEntry()
        .setApplicationDefinedTag("private replicators")
        .addMatchAnyField(FieldType.privateReplicators, tagIDStrings)
        .addReturnField(FieldType.signet));

    return processSignetLookup(projection);
  }
}
