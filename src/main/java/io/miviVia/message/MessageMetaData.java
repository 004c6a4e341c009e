package io.miviVia.message;

import io.miviVia.cli.Field;
import io.miviVia.common.Vote;
import io.miviVia.common.VoteStateMachine;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p><c>MessageMetaData</c> class.</p>
 * 
 */
public final class MessageMetaData
{
	private final static String VIEWED_BY_MAP = "b";
	private final static String VOTE_STATE_MACHINE = "c";
	private final static String CONVERSATION_REFERENCES = "d";
	private static final String LAST_CHANGED = "e";
	
	public MessageID messageID;

	@Field(key=VIEWED_BY_MAP, description="Viewed by map")
	public ConcurrentMap<FederationID, Long> viewedByMap = new ConcurrentHashMap<>();
	
	@Field(key=LAST_CHANGED, description="Last changed")
	private long lastChanged = Long.MIN_VALUE;

	@Field(key=VOTE_STATE_MACHINE, description="Vote state machine")
	private VoteStateMachine voteStateMachine = new VoteStateMachine();

	@Field(key=CONVERSATION_REFERENCES, description="Conversation references")
	public CopyOnWriteArrayList<ConversationID> conversationReferences = new CopyOnWriteArrayList<>();

	
	/**
	 * <p>Serialize into JSON.</p>
	 * 
	 * @return <c>JSONObject</c> object
	 */
	public JSONObject toJSON()
	{
		JSONObject result = new JSONObject();
		
		// An empty map is left out of the JSON entirely, and fromJSON then starts from its own
		// empty map, so the round trip is unchanged.
		if (!viewedByMap.isEmpty())
		{
			JSONObject map = new JSONObject();
			viewedByMap.forEach((key, value) -> map.put(key.toString(), value));
			result.put(VIEWED_BY_MAP, map);
		}
		
		// A machine whose vote is none is not written, and fromJSON keeps a freshly built machine
		// for the missing key.
		if (!Vote.none.equals(this.voteStateMachine.vote))
			result.put(VOTE_STATE_MACHINE, this.voteStateMachine.toJSON());
		
		JSONArray array = new JSONArray();

		this.conversationReferences.forEach(conversationID -> array.put(conversationID.toJSON()));
		
		result.put(CONVERSATION_REFERENCES, array);
		// Always written, including the initial Long.MIN_VALUE, so a restored instance keeps the
		// same cut-off for addViewedBy.
		result.put(LAST_CHANGED, this.lastChanged);
		
		return result;
	}
	
	/**
	 * <p>Create from JSON.</p>
	 * 
	 * @param json <c>JSONObject</c> object
	 * @return <c>MessageMetaData</c> object
	 */
	public static MessageMetaData fromJSON(JSONObject json)
	{
		MessageMetaData result = new MessageMetaData();
		
		json.keySet().forEach(key ->
		{
		    // Unknown keys fall through the switch and are ignored, so extra fields in stored JSON
		    // do not break loading.
		    switch(key)
		    {
		        case VIEWED_BY_MAP:
				{
					JSONObject map = json.getJSONObject(key);
					map.keySet().forEach(fid -> result.viewedByMap.put(FederationID.fromString(fid), map.getLong(fid)));
		            break;
				}
		        
		        case VOTE_STATE_MACHINE:
		        	result.voteStateMachine = VoteStateMachine.fromJSON(json.getJSONObject(key));
		        	break;
		            
		        case CONVERSATION_REFERENCES:
		        	JSONArray array = json.getJSONArray(key);
		        	
		        	for(int i = 0; i < array.length(); i++)
		        		result.conversationReferences.add(ConversationID.fromJSON(array.getJSONObject(i)));
		        	
		        	break;
		        
		        case LAST_CHANGED:
		        	result.lastChanged = json.getLong(key);
		        	break;
		    }
		});
    	
		return result;
	}

	/**
	 * <p>Cast vote.</p>
	 * 
	 * @param vote vote
	 * @param when when
	 * @return vote state
	 */
	Long castMyVote(Vote vote, long when)
	{
		return this.voteStateMachine.castVote(vote, when);
	}

	/**
	 * <p>Get my vote.</p>
	 * 
	 * @return my vote
	 */
	public Vote getMyVote()
	{
		return this.voteStateMachine.vote;
	}

	/**
	 * <p>Get vote state machine clone.</p>
	 * 
	 * @return vote state machine clone
	 */
	public VoteStateMachine getVoteStateMachine()
	{
		// Returns a copy, so callers cannot change the vote held here except through castMyVote.
		return new VoteStateMachine(this.voteStateMachine);
	}
	
	/**
	 * <p>Is voted up.</p>
	 * 
	 * @return is voted up
	 */
	public boolean isVotedUp()
	{
		return Vote.up.equals(this.voteStateMachine.vote);
	}

	/**
	 * <p>Is voted down.</p>
	 * 
	 * @return is voted down
	 */
	public boolean isVotedDown()
	{
		return Vote.down.equals(this.voteStateMachine.vote);
	}
	
	/**
	 * <p>Add viewedBy.</p>
	 * 
	 * @param federationID federation ID
	 * @param whenViewed when viewed
	 * 
	 * @return <c>true</c> if changed, otherwise <c>false</c>
	 */
	public boolean addViewedBy(FederationID federationID, long whenViewed)
	{
		// A view older than the last change is stale and is dropped. For example, with lastChanged
		// 100, a view at 90 is rejected while one at 100 is accepted.
		if (whenViewed < this.lastChanged)
			return false;
		
		// An existing viewer only gets its timestamp refreshed, and this counts as no change; only
		// a first-time viewer returns true.
		if (this.viewedByMap.containsKey(federationID))
		{
			this.viewedByMap.put(federationID, whenViewed);
			return false;
		}
		
		this.viewedByMap.put(federationID, whenViewed);
		
		return true;
	}

	/**
	 * <p>Is viewed by federation ID.</p>
	 * 
	 * @param federationID federation ID
	 * 
	 * @return <c>true</c> if viewed by the federation ID, otherwise <c>false</c>
	 */
	public boolean isViewedBy(FederationID federationID)
	{
		return this.viewedByMap.containsKey(federationID);
	}
	
	/**
	 * <p>Is viewed by all federation IDs provided as a list.</p>
	 * 
	 * @param federationIDS list of all federation IDs
	 * 
	 * @return <c>true</c> if viewed by all the federation IDs, otherwise <c>false</c>
	 */
	public boolean isViewedByAll(List<FederationID> federationIDS)
	{
		// An empty list yields true, since there is no ID left unviewed.
		return federationIDS.stream().noneMatch(federationID -> !this.viewedByMap.containsKey(federationID));
	}

	/**
	 * <p>Set last changed when.</p>
	 * 
	 * @param lastChanged last changed
	 * 
	 * @return was there any updates
	 */
	public boolean setLastChanged(long lastChanged)
	{
		// Only moves forward; an equal or earlier time leaves everything as it is and returns
		// false.
		if (lastChanged > this.lastChanged)
		{
			this.lastChanged = lastChanged;
			
			AtomicBoolean changed = new AtomicBoolean();
			
			// Removing entries while iterating is allowed here because ConcurrentHashMap iteration
			// is weakly consistent. For example, with a new lastChanged of 100, a view at 99 is
			// removed while one at 100 stays.
			this.viewedByMap.forEach((federationID, oldTime) ->
			{
				if (oldTime < lastChanged)
				{
					viewedByMap.remove(federationID);
					changed.set(true);
				}
			});
			
			return changed.get();
		}
		else
			return false;
	}
	
	/**
	 * <p>Get last changed.</p>
	 * 
	 * @return last changed
	 */
	public long getLastChanged()
	{
		return this.lastChanged;
	}
	
	/**
	 * <p>View federation IDs.</p>
	 * 
	 * @return list of federation IDs
	 */
	public List<FederationID> getViewedByList()
	{
		return new ArrayList<>(this.viewedByMap.keySet());
	}
	
	/**
	 * <p>Delete viewed by.</p>
	 * 
	 * @param federationID federation ID
	 * @param time time
	 * 
	 * @return <c>true</c> if changed, otherwise <c>false</c>
	 */
	public boolean deleteViewedBy(FederationID federationID, long time)
	{
		if (this.viewedByMap.containsKey(federationID))
		{
			long oldTime = this.viewedByMap.get(federationID);
			
			// The delete must be strictly newer than the recorded view; at an equal time the view
			// is kept.
			if (time > oldTime)
			{
				this.viewedByMap.remove(federationID);
				return true;
			}
		}
	
		return false;
	}
	
	/**
	 * <p>Get view by clones.</p>
	 * 
	 * @return copy of map
	 */
	public ConcurrentMap<FederationID, Long> getViewedByMap()
	{
		return new ConcurrentHashMap<>(this.viewedByMap);
	}
}
