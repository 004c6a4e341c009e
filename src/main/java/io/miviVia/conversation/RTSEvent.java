package io.miviVia.conversation;

/**
 * <p>
 * Subscriber events for the state machine.
 */
public enum RTSEvent {
    // Park a queue
    park,
    // Resume a parked queue
    resume,
    // Reject a request to subscribe
    reject,
    // Send data on the queue
    sendData,
    // Add a participant
    addParticipant,
    // Remove a participant
    removeParticipant,
    // Leave the conversation
    leave,
    // Shutdown
    shutdown,
    // Send Auxiliary data
    sendAuxiliaryData,
    // Receive data
    receiveData,
    // Send a rollcall message
    rollCall;

}
