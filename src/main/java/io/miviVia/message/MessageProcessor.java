package io.miviVia.message;

/**
 * Work done on a message once MessageFactory.processMessage has it.
 */
@FunctionalInterface
public interface MessageProcessor {
    /**
     * Implementations receive each message that MessageFactory.processMessage hands over.
     */
    void process(Message message);
}
