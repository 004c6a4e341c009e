package io.miviVia;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.notification.Notification;

/**
 * Receives the system notifications sent to this endpoint.
 */
public interface SystemNotificationListener {
    /**
     * The origin endpoint is passed beside the notification, not inside it.
     */
    void systemNotification(EndpointID originID, Notification notification);
}
