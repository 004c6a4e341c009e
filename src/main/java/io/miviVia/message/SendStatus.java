/*
 * Tracks how far one root chunk of a conversation's root message has been sent to each federation
 * ID, as running chunk and byte totals kept in two concurrent maps. A byte total of -1 marks that
 * peer's transfer as aborted, and a total at or above the root chunk's file size marks it
 * complete. Building an instance, or restoring one with fromJSON, registers it as a conversation
 * listener and as a listener on the root message. Deleting that conversation or root message calls
 * destroy, which unregisters both listeners and hands the instance to
 * MessageFactory.purgeSendStatusAgent.
 */
package io.miviVia.message;

import io.miviVia.cli.Field;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.RootChunk;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p><c>SendStatus</c> class.</p>
 * 
 */
public final class SendStatus implements ConversationChangeListener, MessageChangeListener
{
	private static final Logger LOG = Logger.getLogger(SendStatus.class.getSimpleName());
	private static final String CONVERSATION_ID = "a";
	private static final String ROOT_MESSAGE_ID = "b";
	private static final String ROOT_CHUNK = "c";
	private static final String CHUNKS = "d";
	private static final String BYTES = "e";

	@Field(key=CONVERSATION_ID, description="Conversation ID")
	public ConversationID conversationID;

	@Field(key=ROOT_MESSAGE_ID, description="Root message ID")
	public MessageID rootMessageID;

	@Field(key=ROOT_CHUNK, description="Root chunk")
	public RootChunk rootChunk;

	/**
	 * Chunk totals are only stored and serialized here; none of the status checks read them.
	 */
	@Field(key=CHUNKS, description="Federation idtotal chunks")
	public final ConcurrentMap<FederationID, Long> federationIDTotalChunks = new ConcurrentHashMap<>();

	/**
	 * Byte totals drive isAborted and isComplete; -1 is the abort marker.
	 */
	@Field(key=BYTES, description="Federation idtotal bytes")
	public final ConcurrentMap<FederationID, Long> federationIDTotalBytes = new ConcurrentHashMap<>();

	/**
	 * Cleared once by destroy and never set again, so destroy's work runs at most once.
	 */
	private boolean keepRunning = true;

	/**
	 * <p>New.</p>
	 */
	SendStatus()
	{
	}

	/**
	 * <p>SendStatus.</p>
	 * 
	 * @param conversationID conversation ID
	 * @param rootMessageID root message ID
	 * @param rootChunk root chunk
	 */
	public SendStatus(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk)
	{
		this.conversationID = conversationID;
		this.rootMessageID = rootMessageID;
		this.rootChunk = rootChunk;
		
		init();
	}
	
	/**
	 * Needs conversationID and rootMessageID set first, because the message listener is registered
	 * only for a non-null rootMessageID.
	 */
	private void init()
	{
		ConversationFactory.addChangeListener(this);
		
		if (this.rootMessageID != null)
			MessageFactory.addChangeListener(this, this.rootMessageID);
	}
	
	/**
	 * <p>Is aborted.</p>
	 * 
	 * @return is aborted
	 */
	public boolean isAborted()
	{
		AtomicBoolean result = new AtomicBoolean(false);
		
		// A single -1 entry anywhere makes the whole send count as aborted; an empty map gives
		// false.
		this.federationIDTotalBytes.forEach(
			(federationID, total) ->
			{
				if (total == -1)
					result.set(true);
			}
		);
		
		return result.get();
	}
	
	/**
	 * <p>Is aborted for federation ID device.</p>
	 * 
	 * @param federationID federation ID
	 * 
	 * @return is aborted
	 */
	public boolean isAborted(FederationID federationID)
	{
		// The federation ID must already have a byte entry; unboxing a missing value throws
		// NullPointerException.
		return this.federationIDTotalBytes.get(federationID) == -1;
	}

	/**
	 * <p>Is complete.</p>
	 * 
	 * @return is complete
	 */
	public boolean isComplete()
	{
		// rootChunk must be set, since its fileSize is the completion threshold.
		long fileSize = this.rootChunk.fileSize;
		AtomicBoolean result = new AtomicBoolean(true);
		
		// Example: fileSize 1000 with totals {A=1000, B=400} gives false because B is short; an
		// empty map gives true. With a positive file size, an aborted -1 entry also counts as
		// incomplete.
		this.federationIDTotalBytes.forEach(
			(federationID, total) ->
			{
				if (total < fileSize)
					result.set(false);
			}
		);
		
		return result.get();
	}

	/**
	 * <p>Is complete for federation ID device.</p>
	 * 
	 * @param federationID federation ID
	 * 
	 * @return is complete
	 */
	public boolean isComplete(FederationID federationID)
	{
		// Same precondition as the per-ID isAborted: the federation ID needs an entry in the byte
		// map.
		return this.federationIDTotalBytes.get(federationID) >= this.rootChunk.fileSize;
	}

	/**
	 * <p>Serialize into JSON.</p>
	 * 
	 * @return <c>JSONObject</c> object
	 */
	public JSONObject toJSON()
	{
		JSONObject result = new JSONObject();
		
		if (this.conversationID != null)
			result.put(CONVERSATION_ID, this.conversationID.toJSON());
		
		if (this.rootMessageID != null)
			result.put(ROOT_MESSAGE_ID, this.rootMessageID.toJSON());
		
		if (this.rootChunk != null)
			result.put(ROOT_CHUNK, this.rootChunk.toJSON());

		// Empty maps are left out of the JSON, and fromJSON then leaves the matching map empty.
		if (!this.federationIDTotalBytes.isEmpty())
		{
			JSONObject json = new JSONObject();
			this.federationIDTotalBytes.forEach((fedID, count) -> json.put(fedID.toString(), count));
			result.put(BYTES, json);
		}
		
		if (!this.federationIDTotalChunks.isEmpty())
		{
			JSONObject json = new JSONObject();
			this.federationIDTotalChunks.forEach((fedID, count) -> json.put(fedID.toString(), count));
			result.put(CHUNKS, json);
		}
		
		return result;
	}
	
	/**
	 * <p>Create from JSON.</p>
	 * 
	 * @param json <c>JSONObject</c> object
	 * @return <c>SendStatus</c> object
	 */
	public static SendStatus fromJSON(JSONObject json)
	{
		// The no-argument constructor skips init, so listeners are not registered before the
		// fields are loaded.
		SendStatus result = new SendStatus();
		
		// Keys not listed in the switch are ignored, so extra entries in the JSON do no harm.
		json.keySet().forEach(key ->
		{
		    switch(key)
		    {
		        case CONVERSATION_ID:
		        	result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
		        	break;
		            
		        case ROOT_MESSAGE_ID:
					result.rootMessageID = MessageID.fromJSON(json.getJSONObject(key));
		            break;
		            
		        case ROOT_CHUNK:
		        	result.rootChunk = RootChunk.fromJSON(json.getJSONObject(key));
		        	break;
		        	
		        case CHUNKS:
		        {
					JSONObject map = json.getJSONObject(key);
					map.keySet().forEach(fid -> result.federationIDTotalChunks.put(FederationID.fromString(fid), map.getLong(fid)));
					break;
		        }
		        
		        case BYTES:
		        {
					JSONObject map = json.getJSONObject(key);
					map.keySet().forEach(fid -> result.federationIDTotalBytes.put(FederationID.fromString(fid), map.getLong(fid)));
					break;
		        }
		    }
		});
		
		// Registration happens only after every key is read, so the message listener sees the
		// restored rootMessageID.
		result.init();
		
		return result;
	}
	
    /**
     * <p>Is destroyed.</p>
     * 
     * @return <c>true</c> if destroyed, otherwise <c>false</c>
     */
    public boolean isDestroyed()
    {
        return !this.keepRunning;
    }
	
    /**
     * <p>Destroy this class instance. In fact, remove registered listeners.</p>
     */
	public void destroy()
	{
		// The guard lets destroy be called from several listener callbacks without unregistering
		// twice.
		if (this.keepRunning)
		{
			this.keepRunning = false;

			// rootChunk must be non-null here, because its ID is read for the log message.
			LOG.log(Level.FINE, "Destroy send status {0} object", this.rootChunk.rootChunkID);

			ConversationFactory.removeChangeListener(this);

			if (this.rootMessageID != null)
				MessageFactory.removeChangeListener(this, this.rootMessageID);
			
			MessageFactory.purgeSendStatusAgent(this);
		}
	}
	
	@Override
	public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> structuralMessageID)
	{
		// there is nothing in conversation that affects this class
	}

	@Override
	public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> clonedMessages, List<MessageID> structuralMessageID)
	{
		// there is nothing in conversation that affects this class
	}
	
	@Override
	public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> clonedMessages, List<MessageID> structuralMessageID)
	{
		// if conversation is deleted, then destroy
		if (Objects.equals(this.conversationID, conversation.getConversationID()) && ChangeTarget.conversation.equals(changeTarget))
		{
				LOG.log(Level.FINE, "Destroy send status {0} transfer, conversation was deleted", this.rootChunk.rootChunkID);
				destroy();
		}
	}
	
	@Override
	public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget)
	{
		// there is nothing in message that affects this class
	}
	
	@Override
	public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget)
	{
		// if root message is deleted, then destroy
		if (ChangeTarget.message.equals(changeTarget))
		{
			// When a Message object is supplied, its ID is used and the separate messageID
			// argument is ignored; the bare ID is checked only when message is null.
			if (message != null)
			{
				if (message.getMessageID().equals(this.rootMessageID))
				{
					LOG.log(Level.FINE, "Destroy send status {0} transfer, root message was deleted", this.rootChunk.rootChunkID);
					destroy();
				}
			}
			else if (messageID != null)
			{
				if (messageID.equals(this.rootMessageID))
				{
					LOG.log(Level.FINE, "Destroy send status {0} transfer, root message was deleted", this.rootChunk.rootChunkID);
					destroy();
				}
			}
		}
	}	
}
