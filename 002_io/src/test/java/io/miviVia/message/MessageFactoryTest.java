package io.miviVia.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.endpoint.FederationID;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MessageFactoryTest {

    @Test
    void pasteBufferHoldsEachMessageOnceAndReportsChanges() throws InterruptedException {
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        PasteBufferListener listener = (ready, count) -> events.add(ready + "/" + count);
        MessageFactory.addPasteBufferListener(listener);
        MessageID first = new MessageID(new FederationID());
        MessageID second = new MessageID(new FederationID());
        try {
            MessageFactory.addToPasteBuffer(List.of(first, second, first));
            MessageFactory.addToPasteBuffer(List.of(second));
            assertTrue(MessageFactory.isPasteBufferReady());
            assertEquals(2, MessageFactory.getPastBufferCount());
            MessageFactory.clearPasteBuffer();
            assertFalse(MessageFactory.isPasteBufferReady());
            assertEquals("true/2", events.poll(5, TimeUnit.SECONDS));
            assertEquals("true/2", events.poll(5, TimeUnit.SECONDS));
            assertEquals("false/0", events.poll(5, TimeUnit.SECONDS));
        } finally {
            MessageFactory.removePasteBufferListener(listener);
        }
    }
}
