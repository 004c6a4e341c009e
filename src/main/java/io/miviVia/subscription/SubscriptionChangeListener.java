package io.miviVia.subscription;

import java.util.List;

/**
 * Callbacks for subscription changes; featuresChanged has an empty default so listeners may ignore
 * it.
 */
public interface SubscriptionChangeListener {
    /** Executed when the subscriptions have changed */
    void subscriptionsChanged(List<String> subscriptions);

    /** Executed when the available subscription features change */
    default void featuresChanged(List<SubscriptionFeature> features) {
    }
}
