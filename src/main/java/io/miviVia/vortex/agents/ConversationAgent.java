/*
 * Listens for conversations added to ConversationFactory and answers pending invitations on its
 * own executor, using the decision policy read from EndpointFactory when each decision runs.
 * conversationChanged only queues the conversation ID. decide looks it up again among the pending
 * conversations, so one already answered or gone is skipped. Acceptance and rejection are stamped
 * no earlier than the invitation time. Under the user policy, and for untrusted owners under
 * acceptTrustedRelationships, the invitation is left untouched.
 */
package io.miviVia.vortex.agents;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.SelectorScheduler;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers conversation invitations by my conversation decision policy: autonomic accepts them,
 * acceptTrustedRelationships accepts those from federations I have a relationship with, vortex
 * rejects them for lack of knowledge, and user leaves them pending for the user.
 */
public final class ConversationAgent implements ConversationChangeListener {
    private static final Logger LOG = Logger.getLogger(ConversationAgent.class.getSimpleName());

    private final ScheduledExecutorService executor = new SelectorScheduler("Conversation Agent", true);
    /**
     * Cleared once by shutdown; later change events are no longer queued.
     */
    private boolean keepRunning = true;

    private static class SingletonHelper {
        private static final ConversationAgent INSTANCE = new ConversationAgent();
    }

    public static ConversationAgent getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private ConversationAgent() {
        LOG.log(Level.INFO, "Starting Conversation Agent");
        ConversationFactory.addChangeListener(this);
    }

    public void shutdown() {
        LOG.log(Level.INFO, "Shut down");
        if (keepRunning) {
            keepRunning = false;
            // The listener is removed before the executor stops, so no new decisions are queued on
            // it afterwards.
            ConversationFactory.removeChangeListener(this);
            executor.shutdownNow();
        }
    }

    /**
     * Example for the timestamp: with the clock at 1000 and the invitation stamped 1200, the
     * answer is stamped 1200.
     */
    private void decide(ConversationID conversationID) {
        Conversation conversation = ConversationFactory.getPendingConversation(conversationID);
        // Null when the conversation is no longer pending, for example when it was already
        // answered.
        if (conversation == null) {
            return;
        }
        // Never earlier than the invitation, as when the user answers it
        long when = Math.max(MiviVia.getSystemCurrentTimeMillis(), conversation.getWhenInvited(EndpointFactory.getMyFederationID()));
        // The policy is read on each decision, so a change applies to invitations decided after
        // it.
        DecisionPolicy decisionPolicy = EndpointFactory.getConversationDecisionPolicy();
        switch (decisionPolicy) {
            case autonomic -> accept(conversation, when, decisionPolicy);
            case acceptTrustedRelationships -> {
                // The owner's relationship with me decides; otherwise the invitation stays pending
                // as under the user policy.
                if (EndpointFactory.doIHaveARelationshipWith(conversation.getOwner())) {
                    accept(conversation, when, decisionPolicy);
                } else {
                    LOG.log(Level.FINE, "User must decide about conversation {0}", conversationID);
                }
            }
            case vortex -> {
                LOG.log(Level.FINE, "Rejected conversation {0}, reason {1}", new Object[]{conversationID, Reason.lackOfKnowledge});
                ConversationFactory.rejectConversation(conversation, when);
            }
            case user -> LOG.log(Level.FINE, "User must decide about conversation {0}", conversationID);
        }
    }

    private void accept(Conversation conversation, long when, DecisionPolicy decisionPolicy) {
        LOG.log(Level.FINE, "Accepted conversation {0}, policy {1}", new Object[]{conversation.getConversationID(), decisionPolicy});
        ConversationFactory.acceptConversation(conversation, when);
    }

    /**
     * An invitation arrives as a conversation added while pending; it is answered on the agent's
     * thread.
     */
    @Override
    public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {
        // Only additions of the conversation itself count; message and other changes are ignored.
        if (keepRunning && ChangeType.add.equals(changeType) && ChangeTarget.conversation.equals(changeTarget)) {
            ConversationID conversationID = conversation.getConversationID();
            // Only the ID crosses to the executor; decide reloads the conversation when it runs.
            executor.execute(() -> decide(conversationID));
        }
    }

    @Override
    public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
    }

    @Override
    public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
    }
}
