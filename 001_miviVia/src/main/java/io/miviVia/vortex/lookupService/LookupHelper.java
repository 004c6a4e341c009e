/*
 * Runs blocking queries against the lookup service and decodes the replies into trusted tag
 * members or signets. Each query is a projection with one entry per tag, matching that tag ID and
 * a list of application types, and each entry is labelled with the tag ID string. The calling
 * thread then waits up to 25 seconds on a semaphore that the reply handler releases on ack or nak.
 * The per-tag member lookup also feeds the flattened set variant, while the signet lookup first
 * requires a connected replicator and can exclude known endpoint IDs. One shared instance is
 * created at class load through the private constructor.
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
    private static final LookupHelper INSTANCE;
    static {
        INSTANCE = new LookupHelper();
    }
    public static LookupHelper getInstance() {
        return INSTANCE;
    }

    
    private static final Logger LOG = Logger.getLogger(LookupHelper.class.getSimpleName());

    private LookupHelper() {
        init();
    }

    private void init() {

    }

    /**
     * Keeps only the star tags among the endpoint's public tags and drops any whose ID belongs to
     * a well-known application; the result follows the order of getPublicTags.
     */
    private List<Tag> getStarTagsFrom(Endpoint endpoint) {
        List<Tag> result = new ArrayList<>();
        endpoint.getPublicTags().forEach(tag -> {
            if(tag.isStarTag() && !WellKnownApplications.isWellKnownApplication(tag.tagID))
                result.add(tag);
        });
        return result;
    }
    /**
     * Linear search by tag ID that returns the first match or null; the ack handler uses null to
     * ignore results for tags outside our own star tags.
     */
    private Tag extractTag(TagID tagID, List<Tag> tags) {
        for(Tag tag : tags)
            if(Objects.equals(tag.tagID, tagID))
                return tag;
        return null;
    }
    /**
     * Returns an empty map without sending any request when our endpoint has no qualifying star
     * tags. On nak or timeout it returns whatever the handler has filled so far, which may be
     * empty.
     */
    public Map<Tag, Set<TrustedTagMember>> lookupMyTrustedTagMembersByTag(List<String> applicationTypes) {
        List<Tag> myStarTags = getStarTagsFrom(EndpointFactory.getMyEndpoint());
        Map<Tag, Set<TrustedTagMember>> result = new HashMap<>();
        if(myStarTags.isEmpty())
            return result;

        // perform lookup
        Projection projection = new Projection()
                                .setApplicationDefinedTag("lookup trusted federation members");
        myStarTags.forEach( tag -> projection.addProjectionEntry( new ProjectionEntry()
                                                                        .setApplicationDefinedTag(tag.tagID.toString())
                                                                        .addMatchAllField(FieldType.tagID, Collections.singletonList(tag.tagID.toString()))
                                                                        .addMatchAllField(FieldType.applicationType, applicationTypes)
                                                                        .addReturnField(FieldType.trustedTagMember) ));
        // Starts with zero permits, so tryAcquire below blocks until ack or nak releases one.
        Semaphore semaphore = new Semaphore(0);
        LookupService.lookup(projection, new ReplyHandler() {
            @Override public void ack(Payload lookupReply) {
                LookupResults lookupResults = lookupReply.getLookupResults();
                if(lookupResults != null) {
                    for (LookupResult lookupResult : lookupResults.lookupResults) {
                        try {
                            // The entry label is the tag ID string, which maps the reply back to a
                            // tag; a label that fails to parse, or a failing decode, throws and is
                            // skipped by the catch below.
                            TagID tagID = TagID.fromString( lookupResult.getApplicationDefinedTag() );
                            Tag starTag = extractTag(tagID, myStarTags);
                            if( starTag != null ) {
                                Set<TrustedTagMember> set = new HashSet<>();
                                // If two results carry the same tag, the later one replaces the
                                // earlier set.
                                result.put( starTag, set );
                                lookupResult.getReturnValues().forEach((fieldType, list) -> {
                                    if (FieldType.trustedTagMember.equals(fieldType))
                                        list.forEach(byteArray -> set.add(TrustedTagMember.fromByteArray(byteArray)));
                                });
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
                // Released only after every result is processed, so the waiting thread sees the
                // filled map.
                semaphore.release();
            }

            @Override public void nak() {
                LOG.log(Level.FINE, "NAK -> Failed tag lookup");
                semaphore.release();
            }
        }, TimeUnit.SECONDS.toMillis(25) );
        try {
            // Waits as long as the 25 second request timeout passed to lookup; on timeout only a
            // log line is written and the map is still returned.
            if(!semaphore.tryAcquire(25, TimeUnit.SECONDS))
                LOG.log(Level.FINE, "Failed to get results in time");
        } catch (Exception ignore) {
        }
        return result;
    }
    /**
     * Merges all per-tag sets; a member found under two tags appears once, because HashSet keeps
     * equal elements only once.
     */
    public Set<TrustedTagMember> lookupMyTrustedTagMembers(List<String> applicationTypes) {
        Map<Tag, Set<TrustedTagMember>> map = lookupMyTrustedTagMembersByTag(applicationTypes);
        Set<TrustedTagMember> result = new HashSet<>();
        map.values().forEach(result::addAll);
        return result;
    }
    /**
     * Returns an empty list for an empty matchMap, and null when the replicator is not connected,
     * on nak, or on timeout, so callers must tell null (failed) apart from empty (nothing found).
     */
    public List<Signet> lookupSignetsByApplicationType(Map<TagID, List<String>> matchMap, boolean missingOnly) {
        List<Signet> result = new ArrayList<>();
        if(matchMap.isEmpty())
            return result;

        // check if we have connect to our replicator
        if( !Transporter.getInstance().isReplicatorConnected() )
            return null;

        // Set only by nak and checked after the wait, because a released semaphore alone cannot
        // tell ack from nak.
        AtomicBoolean failed = new AtomicBoolean(false);

        // perform lookup
        Projection projection = new Projection().setApplicationDefinedTag("lookup signets");
        // With missingOnly, the IDs from getAllOtherEndpointIDs are sent as exclusions so their
        // signets are left out of the reply.
        if(missingOnly)
            projection.addExclusions(EndpointFactory.getAllOtherEndpointIDs());
        matchMap.forEach((tagID, applicationTypes) -> projection.addProjectionEntry( new ProjectionEntry()
                .setApplicationDefinedTag(tagID.toString())
                .addMatchAllField(FieldType.tagID, Collections.singletonList(tagID.toString()))
                .addMatchAllField(FieldType.applicationType, applicationTypes)
                .addReturnField(FieldType.signet) ));

        Semaphore semaphore = new Semaphore(0);
        LookupService.lookup(projection, new ReplyHandler() {
            @Override public void ack(Payload lookupReply) {
                LookupResults lookupResults = lookupReply.getLookupResults();
                if(lookupResults != null) {
                    for (LookupResult lookupResult : lookupResults.lookupResults) {
                        try {
                            // Signets are not grouped by tag; those from all entries go into one
                            // list, and duplicates are kept.
                            lookupResult.getReturnValues().forEach( (field, list) -> {
                                if( FieldType.signet.equals(field))
                                    list.forEach(byteArray -> result.add(Signet.fromByteArray(byteArray)));
                            });
                        } catch (Exception ignore) {
                        }
                    }
                }
                semaphore.release();
            }

            @Override public void nak() {
                LOG.log(Level.FINE, "NAK -> Failed tag lookup");
                failed.set(true);
                semaphore.release();
            }
        }, TimeUnit.SECONDS.toMillis(25) );
        try {
            if(!semaphore.tryAcquire(25, TimeUnit.SECONDS)) {
                LOG.log(Level.FINE, "Failed to get results in time");
                return null;
            }
            if(failed.get())
                return null;
        } catch (Exception ignore) {
            // An interrupted or failed wait returns the partial list instead of null.
            return result;
        }
        return result;
    }
}
