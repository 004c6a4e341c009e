/*
 * Immutable snapshot of five cache counters that round-trips through a JSONObject, with toString
 * returning its JSON text.
 */
package io.miviVia.security;

import io.miviVia.json.JSONObject;

public record CacheStatistics(
    long cacheHits,
    long cacheMisses,
    long creates,
    long releases,
    long cachedInstances
){
    
    private static final String CACHE_HITS = "a";
    private static final String CACHE_MISSES = "b";
    private static final String CREATES = "c";
    private static final String RELEASES = "d";
    private static final String CACHED_INSTANCES = "e";
    
    public JSONObject toJSON(){
        final JSONObject json= new JSONObject();
        json.put(CACHE_HITS, cacheHits);
        json.put(CACHE_MISSES, cacheMisses);
        json.put(CREATES, creates);
        json.put(RELEASES, releases);
        json.put(CACHED_INSTANCES, cachedInstances);
        return json;
    }
    
    /**
     * Each counter is read with a default of 0L. A JSON object holding only "a" therefore still
     * yields a record, with the other four counters set to zero.
     */
    public static CacheStatistics fromJSON(final JSONObject json){
        return new CacheStatistics(
            json.optLong(CACHE_HITS, 0L),
            json.optLong(CACHE_MISSES, 0L),
            json.optLong(CREATES, 0L),
            json.optLong(RELEASES, 0L),
            json.optLong(CACHED_INSTANCES, 0L)
        );
    }
    
    @Override
    public String toString(){
        return toJSON().toString(0);
    }
}
