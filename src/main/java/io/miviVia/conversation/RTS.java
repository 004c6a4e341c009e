/*
 * Runs a real-time stream tied to one conversation, which has a control message and a data
 * message. Conversation, message, endpoint and connection callbacks become RTSEventContainer
 * events on a queue. A single thread started by begin() takes each event and acts on it according
 * to currentState. Control messages from other endpoints add or remove participants, and data
 * messages reach RTSListeners only while active. State, participants, tracked message IDs and
 * cached controls are saved through toJSON and ConversationFactory.writeBackRTS. A leave event
 * runs shutdown, which unregisters every listener, purges the stream and deletes its two messages.
 */
package io.miviVia.conversation;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.cli.Field;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.BodyPart;
import io.miviVia.content.HyperContent;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.Transporter;
import io.miviVia.policy.DistributionPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Real Time Stream - RTS - bound to a conversation with a control message and a data message.
 * Events are processed on a dedicated thread according to the current state (active, park, reject).
 */
public final class RTS implements ConversationChangeListener, MessageChangeListener, EndpointChangeListener,
        EndpointConnectionChangeListener {
    private static final Logger LOG = Logger.getLogger(RTS.class.getSimpleName());
    private static final String CONVERSATION_ID = "a";
    private static final String CONTROL_MESSAGE_ID = "b";
    private static final String DATA_MESSAGE_ID = "c";
    private static final String STATE = "d";
    private static final String PARTICIPANTS = "e";
    private static final String MESSAGE_ID_TO_CONTROL = "f";
    private static final String DATA_MESSAGE_IDS = "g";
    @Field(key = CONVERSATION_ID, description = "Rts conversation ID")
    public ConversationID rtsConversationID;
    @Field(key = CONTROL_MESSAGE_ID, description = "Control message ID")
    public MessageID controlMessageID;
    @Field(key = DATA_MESSAGE_ID, description = "Data message ID")
    public MessageID dataMessageID;
    @Field(key = PARTICIPANTS, description = "Participants")
    public final CopyOnWriteArrayList<EndpointID> participants = new CopyOnWriteArrayList<>();
    @Field(key = STATE, description = "Current state", example = "active")
    public RTSState currentState = RTSState.active;
    /**
     * Unbounded queue, so put never waits for space; the thread started in begin is its only
     * consumer.
     */
    private final BlockingQueue<RTSEventContainer> eventQueue = new LinkedBlockingQueue<>();
    /**
     * Loop condition of the event thread; only shutdown clears it, and the loop checks it again
     * after each event.
     */
    private boolean keepRunning = true;
    /**
     * Lets processControlMessage ignore control messages that this endpoint wrote itself.
     */
    private static final EndpointID MY_ENDPOINT_ID = EndpointFactory.getMyEndpointID();
    @Field(key = MESSAGE_ID_TO_CONTROL, description = "Message idto control")
    private final ConcurrentMap<MessageID, RTSControl> messageIDToControl = new ConcurrentHashMap<>();
    @Field(key = DATA_MESSAGE_IDS, description = "Listener message ids")
    private final CopyOnWriteArrayList<MessageID> listenerMessageIDs = new CopyOnWriteArrayList<>();
    /**
     * These three flags are not serialized; checkForBridgeMode derives them again from the
     * moderator status, the distribution policy and the cached controls.
     */
    private boolean bridgeModeEnabled = false;
    private EndpointID bridgeEndpointID = null;
    private boolean rollCallEnabled = false;
    private final CopyOnWriteArrayList<RTSListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Used only by fromJSON, which fills the fields from whichever keys are present.
     */
    private RTS() {
    }

    public RTS(ConversationID rtsConversationID, MessageID controlMessageID, MessageID dataMessageID) {
        // Rejects a null ID for the conversation, the control message or the data message; nothing
        // is registered until begin() is called.
        if (rtsConversationID == null || controlMessageID == null || dataMessageID == null)
            throw new MiviViaException("Invalid parameter in RTS control");
        this.rtsConversationID = rtsConversationID;
        this.controlMessageID = controlMessageID;
        this.dataMessageID = dataMessageID;
    }

    /**
     * Participants are written as strings and tracked message IDs as JSON objects; the control map
     * is keyed by messageID.toString(), which fromJSON reads back with MessageID.fromString.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(CONVERSATION_ID, rtsConversationID.toJSON());
        result.put(CONTROL_MESSAGE_ID, controlMessageID.toJSON());
        result.put(DATA_MESSAGE_ID, dataMessageID.toJSON());
        result.put(STATE, currentState.name());
        JSONArray array = new JSONArray();
        participants.forEach(endpointID -> array.put(endpointID.toString()));
        result.put(PARTICIPANTS, array);
        JSONObject map = new JSONObject();
        messageIDToControl.forEach((mid, control) -> map.put(mid.toString(), control.toJSON()));
        result.put(MESSAGE_ID_TO_CONTROL, map);
        JSONArray array2 = new JSONArray();
        listenerMessageIDs.forEach(messageID -> array2.put(messageID.toJSON()));
        result.put(DATA_MESSAGE_IDS, array2);
        return result;
    }

    public static io.miviVia.conversation.RTS fromJSON(JSONObject json) {
        io.miviVia.conversation.RTS result = new io.miviVia.conversation.RTS();
        // Keys that are missing leave the defaults in place (state active, ID fields null), and
        // unknown keys are ignored.
        json.keySet().forEach(key -> {
            switch (key) {
                case CONVERSATION_ID ->
                        result.rtsConversationID = ConversationID.fromJSON(json.getJSONObject(key));
                case CONTROL_MESSAGE_ID ->
                        result.controlMessageID = MessageID.fromJSON(json.getJSONObject(key));
                case DATA_MESSAGE_ID ->
                        result.dataMessageID = MessageID.fromJSON(json.getJSONObject(key));
                case STATE -> {
                    try {
                        // A state name that RTSState does not know is silently dropped, so the
                        // state stays active.
                        result.currentState = RTSState.valueOf(json.getString(key));
                    } catch (Exception e) {}
                }
                case PARTICIPANTS -> {
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        EndpointID endpointID = EndpointID.fromString(array.getString(i));
                        // A participant whose endpoint no longer resolves is left out and logged
                        // instead of being restored.
                        if (EndpointFactory.getEndpoint(endpointID) != null)
                            result.participants.add(endpointID);
                        else
                            LOG.log(Level.INFO, "Endpoint {0} deleted from rts {1}: No cohort found",
                                    new Object[]{endpointID, result.rtsConversationID});
                    }
                }
                case MESSAGE_ID_TO_CONTROL -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(key2 -> result.messageIDToControl.put(MessageID.fromString(key2),
                            RTSControl.fromJSON(map.getJSONObject(key2))));
                }
                case DATA_MESSAGE_IDS -> {
                    JSONArray array = json.getJSONArray(DATA_MESSAGE_IDS);
                    for (int i = 0; i < array.length(); i++)
                        result.listenerMessageIDs.add(MessageID.fromJSON(array.getJSONObject(i)));
                }
            }
        });
        return result;
    }

    public void addRTSListener(RTSListener listener) {
        // addIfAbsent, so registering the same listener twice still delivers each callback to it
        // only once.
        listeners.addIfAbsent(listener);
    }

    public void removeRTSListener(RTSListener listener) {
        listeners.remove(listener);
    }

    public boolean isBridgeModeEnabled() {
        return bridgeModeEnabled;
    }

    public EndpointID getBridgeEndpointID() {
        return bridgeEndpointID;
    }

    public void queueEvent(RTSEventContainer container) {
        // Any exception thrown by put, such as an interrupt, is swallowed and that event is lost.
        try {
            eventQueue.put(container);
        } catch (Exception e) {
        }
    }

    private void changeState(RTSEvent event, RTSState nextState) {
        LOG.log(Level.FINER, "RTS changed from state [{0}] to [{1}], event [{2}]",
                new Object[]{currentState, nextState, event});
        currentState = nextState;
        // Saves the new state at once, so a restore through fromJSON resumes in it.
        ConversationFactory.writeBackRTS(rtsConversationID);
    }

    private void unexpectedEvent(RTSEventContainer container) {
        LOG.log(Level.WARNING, "Unexpected event [{0}] in state [{1}]",
                new Object[]{container.event, currentState});
    }

    public void begin() {
        // Callbacks are registered before the stream subscribes to the root message references,
        // then the result is saved and the event thread is started.
        EndpointFactory.addEndpointChangeListener(this);
        ConversationFactory.addChangeListener(this);
        Transporter.getInstance().addEndpointConnectionChangeListener(this);
        listenerMessageIDs.addAllAbsent(ConversationFactory.getRootMessageReferences(rtsConversationID));
        listenerMessageIDs.forEach(messageID -> MessageFactory.addChangeListener(this, messageID));
        ConversationFactory.writeBackRTS(rtsConversationID);
        // The thread first runs checkForBridgeMode, so rollCallEnabled is known before the first
        // roll call is queued; setPriority applies to the thread after it has started.
        Thread.ofPlatform().name("RTS - " + rtsConversationID).start(() -> {
            checkForBridgeMode();
            if (rollCallEnabled)
                queueEvent(RTSEventContainer.rollCall());
            while (keepRunning) {
                try {
                    RTSEventContainer container = eventQueue.take();
                    // A shutdown event does nothing here; after shutdown has cleared keepRunning,
                    // the loop ends at its next check.
                    if (RTSEvent.shutdown.equals(container.event))
                        continue;
                    // active accepts every event. park drops receiveData, sendData, reject and
                    // rollCall as unexpected. reject accepts only auxiliary data, participant
                    // changes and leave, so it has no way back to active.
                    switch (currentState) {
                        case active -> {
                            switch (container.event) {
                                case receiveData -> listeners.forEach(listener -> listener.processData(rtsConversationID,
                                        container.federationID, container.data, container.when));
                                case sendAuxiliaryData ->
                                        doSendAuxiliaryData(RTSControl.withAuxiliaryData(RTSControlCommand.active, container.data));
                                case park -> {
                                    // The state is saved as park before the park control is sent
                                    // on the control message.
                                    changeState(container.event, RTSState.park);
                                    doSendAuxiliaryData(RTSControl.park());
                                }
                                case reject -> changeState(container.event, RTSState.reject);
                                // Outgoing data goes to the data message, stamped with the current
                                // system time.
                                case sendData -> MessageFactory.updateRTSData(this, container.data, MiviVia.getSystemCurrentTimeMillis());
                                case addParticipant -> doAddParticipant(container);
                                case removeParticipant -> doRemoveParticipant(container);
                                case leave -> shutdown();
                                // In active, resume sends the active control again and saves,
                                // without changing the state.
                                case resume -> {
                                    doSendAuxiliaryData(RTSControl.active());
                                    ConversationFactory.writeBackRTS(rtsConversationID);
                                }
                                case rollCall -> {
                                    // Checked again because roll call may have been turned off
                                    // after this event was queued.
                                    if (rollCallEnabled)
                                        ConversationFactory.writeBackRollCall(rtsConversationID);
                                }
                                default -> unexpectedEvent(container);
                            }
                        }
                        case park -> {
                            switch (container.event) {
                                case sendAuxiliaryData ->
                                        doSendAuxiliaryData(RTSControl.withAuxiliaryData(RTSControlCommand.park, container.data));
                                case addParticipant -> doAddParticipant(container);
                                case removeParticipant -> doRemoveParticipant(container);
                                case leave -> shutdown();
                                case resume -> {
                                    changeState(container.event, RTSState.active);
                                    doSendAuxiliaryData(RTSControl.active());
                                }
                                default -> unexpectedEvent(container);
                            }
                        }
                        case reject -> {
                            switch (container.event) {
                                case sendAuxiliaryData ->
                                        doSendAuxiliaryData(RTSControl.withAuxiliaryData(RTSControlCommand.reject, container.data));
                                case addParticipant -> doAddParticipant(container);
                                case removeParticipant -> doRemoveParticipant(container);
                                case leave -> shutdown();
                                default -> unexpectedEvent(container);
                            }
                        }
                    }
                } catch (Exception e) {}
            }
            LOG.log(Level.FINE, "RTS Event Thread Exited {0}", rtsConversationID);
        }).setPriority(6);
    }

    /**
     * Wraps the control in a single BodyPart and puts it on the control message, stamped with the
     * current time.
     */
    private void doSendAuxiliaryData(RTSControl rtsControl) {
        HyperContent hyperContent = new HyperContent(new BodyPart(rtsControl));
        MessageFactory.handlePutHyperContent(controlMessageID, hyperContent, MiviVia.getSystemCurrentTimeMillis(),true);
    }

    private void doAddParticipant(RTSEventContainer container) {
        // Bridge mode is checked again first, because processMessage has already cached the new
        // active control that determineBridgeEndpointID may now select.
        checkForBridgeMode();
        if (participants.addIfAbsent(container.rtsControl.endpointID)) {
            ConversationFactory.writeBackRTS(rtsConversationID);
            if (rollCallEnabled)
                queueEvent(RTSEventContainer.rollCall());
        }
        // Listeners are told about every add event, even when the endpoint was already a
        // participant and nothing was saved.
        listeners.forEach(listener -> listener.processControl(rtsConversationID, container.federationID, container.rtsControl, container.when));
    }

    private void doRemoveParticipant(RTSEventContainer container) {
        // Bridge mode is checked again only when the departing endpoint is the current bridge.
        if (Objects.equals(bridgeEndpointID, container.rtsControl.endpointID))
            checkForBridgeMode();
        if (participants.remove(container.rtsControl.endpointID)) {
            ConversationFactory.writeBackRTS(rtsConversationID);
            if (rollCallEnabled)
                queueEvent(RTSEventContainer.rollCall());
        }
        listeners.forEach(listener -> listener.processControl(rtsConversationID, container.federationID, container.rtsControl, container.when));
    }

    private void shutdown() {
        // The guard makes later leave events do nothing. Teardown order: stop the loop, drop
        // pending events, reset bridge and roll call, unregister everywhere, purge the stream,
        // then delete its two messages.
        if (keepRunning) { // Do this only once!
            keepRunning = false;
            eventQueue.clear();
            bridgeModeEnabled = false;
            bridgeEndpointID = null;
            // A pending roll call write-back is cancelled only when roll call was on.
            if (rollCallEnabled)
                ConversationFactory.cancelRollCallWriteBackOf(rtsConversationID);
            rollCallEnabled = false;
            queueEvent(RTSEventContainer.shutdown());
            EndpointFactory.removeEndpointChangeListener(this);
            ConversationFactory.removeChangeListener(this);
            Transporter.getInstance().removeEndpointConnectionChangeListener(this);
            listenerMessageIDs.forEach(messageID -> MessageFactory.removeChangeListener(this, messageID));
            ConversationFactory.purgeRTS(rtsConversationID);
            ArrayList<MessageID> messageIDs = new ArrayList<>();
            messageIDs.add(controlMessageID);
            messageIDs.add(dataMessageID);
            ConversationFactory.deleteMessagesFromConversation(rtsConversationID, messageIDs,
                    MiviVia.getSystemCurrentTimeMillis());
        }
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    private void processMessage(Message message) {
        // Control messages are cached before processing so the queued add event sees them in
        // bridge selection; a newly seen RTS message is subscribed to and saved; any other message
        // loses this listener.
        if (message != null) {
            final MessageID messageID = message.getMessageID();
            if (message.isRTSControl()) {
                RTSControl extractedControl = message.extractRTSControl();
                if (extractedControl != null)
                    messageIDToControl.put(messageID, extractedControl);
                if (listenerMessageIDs.addIfAbsent(messageID)) {
                    MessageFactory.addChangeListener(this, messageID);
                    ConversationFactory.writeBackRTS(rtsConversationID);
                }
                processControlMessage(message);
            } else if (message.isRTSData()) {
                if (listenerMessageIDs.addIfAbsent(messageID)) {
                    MessageFactory.addChangeListener(this, messageID);
                    ConversationFactory.writeBackRTS(rtsConversationID);
                }
                processDataMessage(message);
            } else
                MessageFactory.removeChangeListener(this, messageID);
        }
    }

    private void processControlMessage(Message message) {
        RTSControl rtsControl = message.extractRTSControl();
        // Control messages from this endpoint are skipped. Example: another endpoint's park
        // command queues removeParticipant, while a command that is neither active nor park is
        // saved and passed to listeners on the calling thread, without going through the queue.
        if (rtsControl != null && !rtsControl.endpointID.equals(MY_ENDPOINT_ID)) {
            switch (rtsControl.rtsControlCommand) {
                case active ->
                        queueEvent(RTSEventContainer.addParticipant(message.getOwner(), rtsControl, message.getLastChanged()));
                case park ->
                        queueEvent(RTSEventContainer.removeParticipant(message.getOwner(), rtsControl, message.getLastChanged()));
                default -> {
                    ConversationFactory.writeBackRTS(rtsConversationID);
                    listeners.forEach(listener -> listener.processControl(rtsConversationID, message.getOwner(),
                            rtsControl, message.getLastChanged()));
                }
            }
        }
    }

    private void processDataMessage(Message message) {
        // Data that arrives while the state is park or reject is dropped before it is queued.
        if (currentState.equals(RTSState.active))
            queueEvent(RTSEventContainer.receiveData(message.getOwner(), message.extractRTSData(), message.getLastChanged()));
    }

    @Override
    public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {
        // Only changes to this conversation matter: added messages go through processMessage, and
        // an update of the conversation itself runs the bridge-mode check again.
        if (rtsConversationID.equals(conversation.getConversationID())) {
            switch (changeType) {
                case add -> {
                    if (ChangeTarget.message.equals(changeTarget))
                        messageIDs.forEach(messageID -> processMessage(MessageFactory.getMessage(messageID)));
                }
                case update -> {
                    if (ChangeTarget.conversation.equals(changeTarget))
                        checkForBridgeMode();
                }
            }
        }
    }

    /**
     * Returns the sole candidate when the owner's federation has exactly one other member.
     * Otherwise it returns the first cached active control whose endpoint is a candidate;
     * ConcurrentHashMap iteration order is unspecified, so with several such endpoints the pick is
     * arbitrary. Example: candidates [X, Y] with cached {m1: Y active} gives Y.
     */
    private EndpointID determineBridgeEndpointID() {
        List<EndpointID> candidateIDs = EndpointFactory.getAllOtherFederationMemberIDs(rtsConversationID.getOwner());
        if (candidateIDs.size() == 1)
            return candidateIDs.get(0);
        for (RTSControl rtsControl : messageIDToControl.values()) {
            if (candidateIDs.contains(rtsControl.endpointID) &&
                    RTSControlCommand.active.equals(rtsControl.rtsControlCommand))
                return rtsControl.endpointID;
        }
        return null;
    }

    private void checkForBridgeMode() {
        // A non-moderator never does roll call, and becomes a bridge only when a policy and a
        // candidate both exist; bridgeModeEnabled then copies the replication flag, so the
        // endpoint can be set while the flag is false.
        if (!ConversationFactory.isModerator(rtsConversationID, EndpointFactory.getMyFederationID())) {
            rollCallEnabled = false;
            DistributionPolicy distributionPolicy = ConversationFactory.getDistributionPolicy(rtsConversationID);
            EndpointID endpointID = determineBridgeEndpointID();
            if (distributionPolicy != null && endpointID != null) {
                bridgeModeEnabled = distributionPolicy.isEnableReplication();
                bridgeEndpointID = endpointID;
                return;
            }
        } else {
            // A moderator does roll call only when the policy enables replication, and it falls
            // through to clear bridge mode.
            DistributionPolicy distributionPolicy = ConversationFactory.getDistributionPolicy(rtsConversationID);
            if (distributionPolicy != null && distributionPolicy.isEnableReplication())
                rollCallEnabled = true;
        }
        bridgeModeEnabled = false;
        bridgeEndpointID = null;
    }

    @Override
    public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
        // Only deletion of this conversation itself counts; leave is queued so that shutdown runs
        // on the event thread.
        if (ChangeTarget.conversation.equals(changeTarget) && rtsConversationID.equals(conversation.getConversationID()))
            queueEvent(RTSEventContainer.leave());
    }

    @Override
    public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
        // Handled like deletion: being outcasted from this conversation queues leave.
        if (ChangeTarget.conversation.equals(changeTarget) && rtsConversationID.equals(conversationID))
            queueEvent(RTSEventContainer.leave());
    }

    @Override
    public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) {
        processMessage(message);
    }

    @Override
    public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget) {
        // The subscription and the cached control are dropped separately; a cached control also
        // queues removeParticipant for the endpoint that control names.
        if (listenerMessageIDs.remove(messageID)) {
            MessageFactory.removeChangeListener(this, messageID);
            ConversationFactory.writeBackRTS(rtsConversationID);
        }
        if (messageIDToControl.remove(messageID) != null) {
            if (message != null && message.isRTSControl()) {
                RTSControl control = message.extractRTSControl();
                if (control != null)
                    queueEvent(RTSEventContainer.removeParticipant(message.getOwner(), control, message.getLastChanged()));
            }
            ConversationFactory.writeBackRTS(rtsConversationID);
        }
    }

    @Override
    public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
    }

    private void purge(Endpoint endpoint, boolean purgeFederation) {
        // Removes the first cached control that the endpoint's federation owns and that names this
        // endpoint, then stops looking. Because participants is updated here first, the queued
        // removeParticipant finds nothing to remove, so it saves nothing and queues no roll call,
        // yet listeners are still told.
        EndpointID endpointID = endpoint.getEndpointID();
        FederationID federationID = endpoint.getFederationID();
        for (MessageID messageID : messageIDToControl.keySet()) {
            if (!messageID.isOwner(federationID))
                continue;
            RTSControl rtsControl = messageIDToControl.get(messageID);
            if (rtsControl == null || !rtsControl.endpointID.equals(endpointID))
                continue;
            if (messageIDToControl.remove(messageID) != null)
                ConversationFactory.writeBackRTS(rtsConversationID);
            if (participants.remove(endpointID))
                queueEvent(RTSEventContainer.removeParticipant(federationID, rtsControl, endpoint.getLastChanged()));
            break;
        }
        if (purgeFederation) {
            // Removing inside the loop works because CopyOnWriteArrayList iterates over a
            // snapshot.
            for (MessageID messageID : listenerMessageIDs) {
                if (messageID.isOwner(federationID) && listenerMessageIDs.remove(messageID)) {
                    MessageFactory.removeChangeListener(this, messageID);
                    ConversationFactory.writeBackRTS(rtsConversationID);
                }
            }
        }
    }

    @Override
    public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {
        switch (changeTarget) {
            // Deleting a whole federation also unsubscribes from every tracked message that
            // federation owns; deleting a single endpoint only clears its control.
            case endpoint -> purge(endpoint, false);
            case federation -> purge(endpoint, true) ;
        }
    }

    @Override
    public void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType) {
        // Any connection change of a participant, whether connect or disconnect, queues a roll
        // call while roll call is on.
        if (rollCallEnabled && participants.contains(endpoint.getEndpointID()))
            queueEvent(RTSEventContainer.rollCall());
    }

    @Override
    public void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType) {
    }
}
