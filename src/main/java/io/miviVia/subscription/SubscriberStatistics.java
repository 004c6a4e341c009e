package io.miviVia.subscription;

/**
 * Statistics from the Subscriber for this system
 */
public record SubscriberStatistics(long totalSubscriberEntriesExpired, long totalSignetSearches,
                                   long totalPacketsProcessed) {
    /** @return The amount of subscriber entries we've expired */
    public long getTotalEndpointsExpired() {
        // Same value as the totalSubscriberEntriesExpired component, under the older name that
        // toString also uses.
        return totalSubscriberEntriesExpired;
    }

    @Override
    public String toString() {
        return "SubscriberStatistics{" +
                "totalEndpointsExpired=" + totalSubscriberEntriesExpired +
                ", totalSignetSearches=" + totalSignetSearches +
                ", totalPacketsProcessed=" + totalPacketsProcessed +
                '}';
    }
}
