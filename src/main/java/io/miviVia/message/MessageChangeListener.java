package io.miviVia.message;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;

/**
 * Notified by the MessageFactory dispatcher thread, either for every message or for one message ID.
 */
public interface MessageChangeListener {
    /**
     * changeTarget names what changed: message, content, metaData or tag. A removed tag also
     * arrives here, as delete.
     */
    void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget);

    /**
     * message is null when only the ID is known.
     */
    void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget);
}
