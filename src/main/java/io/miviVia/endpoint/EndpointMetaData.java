package io.miviVia.endpoint;

import io.miviVia.MiviVia;
import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;
import io.miviVia.vortex.agents.DecisionPolicy;

/**
 * The MetaData class provides metadata for an endpoint relationship in the MiviVia Secure Conversation
 * system. It includes various attributes that track connection data, network usage, and decision policies.
 */
public final class EndpointMetaData {

    // JSON keys for serialization
    private static final String MUTED          = "a";
    /**
     * Keys are single letters to keep the JSON compact; changing one breaks reading of saved
     * metadata.
     */
    private static final String WHEN_FIRST_ASSOCIATED = "b";
    private static final String WHEN_LAST_CONNECTED   = "c";
    private static final String TOTAL_CONVERSATIONS   = "d";
    private static final String TOTAL_PACKETS_RX      = "e";
    private static final String TOTAL_PACKETS_TX      = "f";
    private static final String LAST_TIME_I_RECEIVED_A_PACKET = "g";
    private static final String LAST_TIME_I_SENT_A_PACKET     = "h";
    private static final String TAG_JOURNAL                   = "i";
    private static final String TOTAL_MESSAGES_RX             = "j";
    private static final String TOTAL_MESSAGES_TX             = "k";
    private static final String LAST_TIME_I_RECEIVED_A_MESSAGE= "l";
    private static final String LAST_TIME_I_SENT_A_MESSAGE    = "m";
    private static final String CONNECTION_DECISION_POLICY    = "n";
    private static final String CONVERSATION_DECISION_POLICY  = "o";

    @Field(
            key         = WHEN_FIRST_ASSOCIATED,
            description = "When first associated Milliseconds since epoch time.",
            example     = "1700000000000"
    )
    public long whenFirstAssociated = MiviVia.getSystemCurrentTimeMillis();


    @Field(
            key         = WHEN_LAST_CONNECTED,
            description = "When last connected Milliseconds since epoch time.",
            example     = "1700000000000"
    )
    public long whenLastConnected = 0;


    @Field(
            key         = MUTED,
            description = "Muted"
    )
    public boolean muted;


    /** Tally of total conversations with this endpoint. */
    @Field(
            key         = TOTAL_CONVERSATIONS,
            description = "Total conversations"
    )
    public long totalConversations = 0;


    /** Number of packets sent by the local party to this endpoint. */
    @Field(
            key         = TOTAL_PACKETS_TX,
            description = "Total packets sent"
    )
    public long totalPacketsSent = 0;


    /** Number of packets received from this endpoint. */
    @Field(
            key         = TOTAL_PACKETS_RX,
            description = "Total packets received",
            example     = "123"
    )
    public long totalPacketsReceived = 0;


    /** millisecond time of last packet received from this endpoint. */
    @Field(
            key         = LAST_TIME_I_RECEIVED_A_PACKET,
            description = "Last time ireceived apacket",
            example     = "123"
    )
    public long lastTimeIReceivedAPacket = 0;


    /** millisecond time of last packet sent to this endpoint. */
    @Field(
            key         = LAST_TIME_I_SENT_A_PACKET,
            description = "Last time isent apacket",
            example     = "123"
    )
    public long lastTimeISentAPacket     = 0;


    /** Number of messages sent to this endpoint. */
    @Field(
            key         = TOTAL_MESSAGES_TX,
            description = "Total messages sent"
    )
    public long totalMessagesSent = 0;


    /** Total number of messages received from this endpoint. */
    @Field(
            key         = TOTAL_MESSAGES_RX,
            description = "Total messages received",
            example     = "123"
    )
    public long totalMessagesReceived = 0;


    /** millisecond time of last message received from this endpoint. */
    @Field(
            key         = LAST_TIME_I_RECEIVED_A_MESSAGE,
            description = "Last time ireceived amessage",
            example     = "123"
    )
    public long lastTimeIReceivedAMessage = 0;


    /** Millisecond time of last message sent to this endpoint. */
    @Field(
            key         = LAST_TIME_I_SENT_A_MESSAGE,
            description = "Last time isent amessage",
            example     = "123"
    )
    public long lastTimeISentAMessage = 0;


    /** The endpoint ID associated with this metadata record. */
    public EndpointID counterPartyID;

    /** Whether the endpoint is a human or a thing. */
    private boolean counterPartyIsAHumanOrThing;


    @Field(
            key         = CONNECTION_DECISION_POLICY,
            description = "Connection decision policy",
            example     = "autonomic"
    )
    public DecisionPolicy connectionDecisionPolicy = DecisionPolicy.user;

    @Field(
            key         = CONVERSATION_DECISION_POLICY,
            description = "Conversation decision policy",
            example     = "autonomic"
    )
    public DecisionPolicy conversationDecisionPolicy = DecisionPolicy.autonomic;

    /**
     * Converts this instance to a JSON object. Includes:
     * - When first associated
     * - When last connected
     * - Total conversations
     * - Muted status
     * - Packets and messages sent and received
     * - Timestamps for last received/sent packets and messages
     * - Connection and conversation decision policies
     *
     * @return A JSON object representing the MetaData instance.
     */
    public JSONObject toJSON() {

        JSONObject result = new JSONObject();
        result.put(WHEN_FIRST_ASSOCIATED, whenFirstAssociated);
        result.put(WHEN_LAST_CONNECTED, whenLastConnected);
        result.put(TOTAL_CONVERSATIONS, totalConversations);
        result.put(MUTED, muted);

        result.put(TOTAL_PACKETS_TX, totalPacketsSent);
        result.put(TOTAL_PACKETS_RX, totalPacketsReceived);
        result.put(LAST_TIME_I_RECEIVED_A_PACKET, lastTimeIReceivedAPacket);
        result.put(LAST_TIME_I_SENT_A_PACKET, lastTimeISentAPacket);

        result.put(TOTAL_MESSAGES_TX, totalMessagesSent);
        result.put(TOTAL_MESSAGES_RX, totalMessagesReceived);
        result.put(LAST_TIME_I_RECEIVED_A_MESSAGE, lastTimeIReceivedAMessage);
        result.put(LAST_TIME_I_SENT_A_MESSAGE, lastTimeISentAMessage);

        result.put( CONNECTION_DECISION_POLICY, connectionDecisionPolicy.name() );
        result.put( CONVERSATION_DECISION_POLICY, conversationDecisionPolicy.name() );

        return result;
    }


    /**
     * Creates a MetaData instance from a JSON object.
     *
     * @param json The JSON object to convert.
     * @return The MetaData instance.
     */
    public static EndpointMetaData fromJSON(JSONObject json) {

        // Keys absent from the JSON keep the field defaults, including a fresh
        // whenFirstAssociated.
        EndpointMetaData result = new EndpointMetaData();
        json.keySet().forEach(key -> {
            switch (key) {

                case CONNECTION_DECISION_POLICY -> {
                    // An unknown policy name leaves the default policy instead of failing the
                    // whole read.
                    try{
                        result.connectionDecisionPolicy = DecisionPolicy.valueOf( json.getString( key ) );
                    }catch (Exception ignored){}
                }

                case CONVERSATION_DECISION_POLICY -> {
                    try{
                        result.conversationDecisionPolicy = DecisionPolicy.valueOf( json.getString( key ) );
                    }catch (Exception ignored){}
                }

                // Unknown keys fall through without effect.
                case MUTED                      -> result.muted                    = json.getBoolean(key);
                case WHEN_FIRST_ASSOCIATED      -> result.whenFirstAssociated      = json.getLong(key);
                case WHEN_LAST_CONNECTED        -> result.whenLastConnected        = json.getLong(key);
                case TOTAL_CONVERSATIONS        -> result.totalConversations       = json.getLong(key);

                case TOTAL_PACKETS_TX           -> result.totalPacketsSent         = json.getLong(key);
                case TOTAL_PACKETS_RX           -> result.totalPacketsReceived     = json.getLong(key);
                case LAST_TIME_I_RECEIVED_A_PACKET -> result.lastTimeIReceivedAPacket = json.getLong(key);
                case LAST_TIME_I_SENT_A_PACKET     -> result.lastTimeISentAPacket     = json.getLong(key);

                case TOTAL_MESSAGES_TX          -> result.totalMessagesSent        = json.getLong(key);
                case TOTAL_MESSAGES_RX          -> result.totalMessagesReceived    = json.getLong(key);
                case LAST_TIME_I_RECEIVED_A_MESSAGE -> result.lastTimeIReceivedAMessage = json.getLong(key);
                case LAST_TIME_I_SENT_A_MESSAGE     -> result.lastTimeISentAMessage     = json.getLong(key);
            }
        });


        return result;
    }

    /**
     * Sets the endpoint ID associated with this metadata.
     *
     * @param counterPartyID The unique endpoint ID.
     */
    public void setEndpointID(EndpointID counterPartyID){

        this.counterPartyID = counterPartyID;

        // If no endpoint is found the flag keeps its previous value, false on a new record, so
        // updates are not saved.
        Endpoint endpoint = EndpointFactory.getEndpoint(counterPartyID);
        if(endpoint != null){
            this.counterPartyIsAHumanOrThing = (endpoint.isHuman() || endpoint.isThing());
        }
    }


    /**
     * Increments the total number of packets sent and updates the last sent timestamp.
     */
    public void incrementTotalPacketsSent(){

        // Packet counters never call updateMetaData, so they persist only when a later message
        // update or explicit save runs.
        totalPacketsSent = totalPacketsSent + 1;
        lastTimeISentAPacket = MiviVia.getSystemCurrentTimeMillis();
    }

    /**
     * Adds to the total number of packets sent and updates the last sent timestamp.
     *
     * @param delta The number of packets to add to the total packets sent.
     */
    public void addPacketsSent(long delta){

        totalPacketsSent = totalPacketsSent + delta;
        lastTimeISentAPacket = MiviVia.getSystemCurrentTimeMillis();
    }

    /**
     * Increments the total number of packets received and updates the last received timestamp.
     */
    public void incrementTotalPacketsReceived(){

        totalPacketsReceived = totalPacketsReceived + 1;
        lastTimeIReceivedAPacket = MiviVia.getSystemCurrentTimeMillis();
    }


    /**
     * Adds to the total number of packets received and updates the last received timestamp.
     *
     * @param delta The number of packets to add to the total packets received.
     */
    public void addPacketsReceived(long delta){

        totalPacketsReceived = totalPacketsReceived + delta;
        lastTimeIReceivedAPacket = MiviVia.getSystemCurrentTimeMillis();
    }


    /**
     * Sets the last connected timestamp and saves the metadata if the endpoint is a human or known thing.
     */
    public void setLastConnected(){

        this.whenLastConnected = MiviVia.getSystemCurrentTimeMillis();
        // Only humans and things get an immediate save; other endpoint types keep changes in
        // memory only.
        if(counterPartyIsAHumanOrThing){
            EndpointFactory.updateMetaData(this);
        }
    }

    /**
     * Increments the total number of messages sent and updates the last sent timestamp.
     * If the endpoint is a human or known thing, this update is saved immediately.
     */
    public void incrementTotalMessagesSent(){

        totalMessagesSent     = totalMessagesSent     + 1;
        lastTimeISentAMessage = MiviVia.getSystemCurrentTimeMillis();

        if(counterPartyIsAHumanOrThing){
            EndpointFactory.updateMetaData(this);
        }
    }

    /**
     * Increments the total number of messages received and updates the last received timestamp.
     * If the endpoint is a human or known thing, this update is saved immediately.
     */
    public void incrementTotalMessagesReceived(){

        totalMessagesReceived          = totalMessagesReceived + 1;
        lastTimeIReceivedAMessage      = MiviVia.getSystemCurrentTimeMillis();

        if( counterPartyIsAHumanOrThing ){
            EndpointFactory.updateMetaData(this);
        }
    }

    /**
     * Increments the total number of messages received by a given delta and updates the last received timestamp.
     * If the endpoint is a human or known thing, this update is saved immediately.
     *
     * @param delta The number of messages to add to the total messages received.
     */
    public void incrementTotalMessagesReceivedBy(long delta){

        totalMessagesReceived          = totalMessagesReceived + delta;
        lastTimeIReceivedAMessage      = MiviVia.getSystemCurrentTimeMillis();

        if( counterPartyIsAHumanOrThing ){
            EndpointFactory.updateMetaData(this);
        }
    }


    /**
     * Clears all network-related statistics, resetting total packets sent and received.
     * If this is a human or known thing, it saves the updated metadata.
     */
    public void clearNetworkStatistics(){

        // Packet timestamps and message counters are left untouched.
        totalPacketsReceived = 0;
        totalPacketsSent     = 0;

        if( counterPartyIsAHumanOrThing ){
            EndpointFactory.updateMetaData(this);
        }
    }


    // Getters

    public long getWhenFirstAssociated() { return whenFirstAssociated; }
    public long getWhenLastConnected() { return whenLastConnected; }
    public boolean isMuted() { return muted; }
    public long getTotalConversations() { return totalConversations; }
    /**
     * These four message getters return the packet fields, not the message fields.
     */
    public long getTotalMessagesSent() { return totalPacketsSent; }
    public long getTotalMessagesReceived() { return totalPacketsReceived; }
    public long getLastTimeIReceivedAMessage() { return lastTimeIReceivedAPacket; }
    public long getLastTimeISentAMessage() { return lastTimeISentAPacket; }

    public long getTotalPacketsSent() { return totalPacketsSent; }
    public long getTotalPacketsReceived() { return totalPacketsReceived; }
    public long getLastTimeIReceivedAPacket() { return lastTimeIReceivedAPacket; }
    public long getLastTimeISentAPacket() { return lastTimeISentAPacket; }

    public EndpointID getCounterPartyID() { return counterPartyID; }

    public boolean isCounterPartyIsAHumanOrThing() { return counterPartyIsAHumanOrThing; }

    public DecisionPolicy getConnectionDecisionPolicy() { return connectionDecisionPolicy; }

    public DecisionPolicy getConversationDecisionPolicy() { return conversationDecisionPolicy; }

    /**
     * Returns a string representation of the MetaData instance.
     *
     * @return A string representation of the MetaData instance.
     */
    @Override
    public String toString(){
        return toJSON().toString(0);
    }

}
