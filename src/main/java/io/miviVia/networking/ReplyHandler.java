package io.miviVia.networking;

/**
 * Receives the outcome of a request: ack with the reply payload, or nak on a negative reply or
 * a timeout.
 */
public interface ReplyHandler {
    /**
     * When called through Transaction.ack this runs on its own virtual thread, never on the
     * caller's thread.
     */
    void ack(Payload payload);

    /**
     * Through the timeout path this runs after the Transporter has been told of the failed
     * request.
     */
    void nak();
}
