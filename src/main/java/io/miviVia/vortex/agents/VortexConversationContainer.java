/*
 * Pairs a conversation with a map of reasons, each carrying a long weight, and converts the pair
 * to and from a JSON object under the keys "a" and "b". Reasons are stored by their name() and
 * restored with Reason.valueOf.
 */
package io.miviVia.vortex.agents;

import io.miviVia.cli.Field;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class VortexConversationContainer
{
    private static final String CONVERSATION = "a";
    private static final String REASONING = "b";
    
    @Field(key = CONVERSATION,
            description = "Conversation")
    public Conversation conversation;
    
    @Field(key = REASONING,
            description = "Reasoning")
    public final ConcurrentMap<Reason, Long> reasoning = new ConcurrentHashMap<>();
    
    /**
     * Used only by fromJSON, which fills the fields afterwards. If the input has no conversation
     * key, conversation stays null.
     */
    private VortexConversationContainer(){}
    
    public VortexConversationContainer(Conversation conversation)
    {
        this.conversation = conversation;
    }
    
    /**
     * The given map's entries are copied into this object's own concurrent map, so later changes
     * to the argument do not reach it.
     */
    public VortexConversationContainer(Conversation conversation, Map<Reason, Long> reasoning)
    {
        this.conversation = conversation;
        this.reasoning.putAll(reasoning);
    }
    
    /**
     * Keeps an existing weight rather than replacing it. It returns true only when the reason was
     * not present before.
     */
    public boolean addReason(Reason reason, long weight)
    {
        return reasoning.putIfAbsent(reason, weight) == null;
    }
    
    /**
     * Returns true only when the reason was present and has been removed.
     */
    public boolean removeReasoning(Reason reason)
    {
        return reasoning.remove(reason) != null;
    }
    
    /**
     * The conversation must be set, since its toJSON is called directly. The reasoning key is
     * written even when the map is empty.
     */
    public JSONObject toJSON()
    {
        JSONObject result = new JSONObject();
        result.put(CONVERSATION, conversation.toJSON());
        JSONObject map = new JSONObject();
        reasoning.forEach((reason, weight) -> map.put(reason.name(), weight));
        result.put(REASONING, map);
        return result;
    }
    
    public static VortexConversationContainer fromJSON(JSONObject json)
    {
        VortexConversationContainer result = new VortexConversationContainer();
        json.keySet().forEach(key ->
        {
            switch (key)
            {
                case CONVERSATION:
                    result.conversation = Conversation.fromJSON(json.getJSONObject(key));
                    break;
                case REASONING:
                    JSONObject map = json.getJSONObject(key);
                    // Weights are read back as longs keyed by the reason looked up from its stored
                    // name.
                    map.keySet().forEach(reasonName -> result.reasoning.put(Reason.valueOf(reasonName), map.getLong(reasonName)));
                    break;
            }
        });
        return result;
    }
    
    public boolean isConversation(ConversationID conversationID)
    {
        return conversation.getConversationID().equals(conversationID);
    }
    
    public io.miviVia.conversation.ConversationID getConversationID()
    {
        return conversation.getConversationID();
    }
    
    public io.miviVia.conversation.Conversation getConversation()
    {
        return conversation;
    }
    
    /**
     * Returns the live map, so changes made through it alter this container.
     */
    public ConcurrentMap<Reason, Long> getReasoning()
    {
        return reasoning;
    }
}
