package io.miviVia.endpoint;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;

/**
 * Notified by the EndpointFactory dispatcher thread when an endpoint changes or is deleted.
 */
public interface EndpointChangeListener {
    void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget);

    /**
     * No ChangeType is passed for deletions; only the target tells what went.
     */
    void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget);
}
