package io.miviVia.message;

import io.miviVia.common.ChangeType;

/**
 * Each callback reports one message and the queue depth alongside it.
 */
public interface MessageWriteBackListener {
    /**
     * changeType add means the message was queued for saving, delete that it was saved. depth is
     * the number of messages still waiting.
     */
    void writeBackQueueUpdate(MessageID messageID, ChangeType changeType, long depth);
}
