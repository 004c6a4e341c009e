/*
 * Builds, serializes and parses the one envelope that endpoints exchange. It is a flat object
 * holding a command plus many optional typed fields, and most of those fields stay null for any
 * given command. Static factories set the command and fill only the fields that command uses. Some
 * also attach a TransactionID when a reply is expected, or change the default priority. toJSON
 * writes the non-null fields under one-character keys and fromJSON reads them back by switching on
 * the same keys, so the two must change together. Nested payloads travel as JSON text inside the
 * generic byte array, and toString caches its text until a mutator clears it.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.cli.Field;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.RemoteCommandResult;
import io.miviVia.common.Vote;
import io.miviVia.content.EmailDescriptor;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.content.WebHookDescriptor;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MediaMarker;
import io.miviVia.message.Message;
import io.miviVia.message.MessageID;
import io.miviVia.notification.Notification;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.FederationInformation;
import io.miviVia.subscription.TokenType;
import io.miviVia.subscription.TrustedTagMember;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;
import io.miviVia.tag.TagTarget;
import io.miviVia.thing.ActuatorCommand;
import io.miviVia.thing.ActuatorType;
import io.miviVia.thing.SensorSpec;
import io.miviVia.vortex.agents.DatabaseState;
import io.miviVia.vortex.agents.DatabaseVersionContainer;
import io.miviVia.vortex.agents.Reason;
import io.miviVia.vortex.lookupService.LookupResults;
import io.miviVia.vortex.lookupService.Projection;
import io.miviVia.vortex.sentinel.GTSInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The constructor is private, so instances come only from the factories or from fromJSON. After
 * creation, fields are mostly read through getters. The writers are setMessageID,
 * setConversationID, clearStringByteArray and getAndClearStringValue, which all reset the cached
 * text, plus the public payloadPriority and contentTrackingUUID fields.
 */
public final class Payload
{
	/**
	 * Evaluated once, when the class is loaded, from whatever endpoint type MiviVia reports at
	 * that moment. The tag factories copy it into booleanValue. If Payload is loaded before the
	 * endpoint type is known, the value read then stays for the life of the class.
	 */
	private static final boolean I_AM_AN_MCP=EndpointType.mcp.equals(MiviVia.getEndpointType());
	/**
	 * Wire keys: toJSON writes each field under one of these strings and fromJSON's switch matches
	 * on them. Every key must stay distinct. Changing a key makes JSON written under the old key
	 * unreadable, because fromJSON silently skips keys it does not match. COMMAND is
	 * package-visible; the others are private.
	 */
	private static final String TAG="b";
	private static final String MESSAGE_ID="c";
	private static final String CONTENT="d";
	private static final String CONVERSATION_ID="e";
	private static final String ENDPOINT_ID="f";
	private static final String SIGNET="g";
	static final String COMMAND="h";
	private static final String ENDPOINT="i";
	private static final String ENDPOINT_IDS="j";
	private static final String ENDPOINTS="k";
	private static final String MESSAGE="l";
	private static final String MESSAGE_IDS="m";
	private static final String CONVERSATION="o";
	private static final String CONVERSATION_IDS="p";
	private static final String CONVERSATIONS="q";
	private static final String SIGNETS="s";
	private static final String ACTUATOR_COMMAND="v";
	private static final String CHANGE_TARGET="w";
	private static final String ENDPOINT_NAME="x";
	private static final String BOOLEAN_VALUE="y";
	private static final String PROJECTION="z";
	private static final String SECURE_FILE="0";
	private static final String STRING_BYTE_ARRAY="1";
	private static final String SUBSCRIBER_ENTRY="2";
	private static final String TRANSACTION_ID="3";
	private static final String ORIGIN_ID="5";
	private static final String LOOKUP_RESULTS="6";
	private static final String DATABASE_STATE="7";
	private static final String LONG_VALUE="8";
	private static final String FEDERATION_ID="9";
	private static final String FEDERATION_IDS="-";
	private static final String ASSISTANCE_TYPE="+";
	private static final String DATABASE_VERSION_CONTAINER="$";
	private static final String VOTE="B";
	private static final String FRAGMENT_INFORMATION="C";
	private static final String FLOW_ID="D";
	private static final String LONG_VALUE_2="E";
	private static final String ROOT_CHUNK="F";
	private static final String MEDIA_MARKER="G";
	private static final String ROOT_CHUNK_ID="H";
	private static final String NOTIFICATION="I";
	private static final String ACTUATOR_TYPE="J";
	private static final String FEDERATION_INFORMATION="K";
	private static final String ENDPOINT_INFORMATION="L";
	private static final String TOKENS="M";
	private static final String PAYLOAD_PRIORITY="N";
	private static final String TAG_TARGET="O";
	private static final String REASON="P";
	private static final String TRUSTED_TAG_MEMBER="Q";
	private static final String SIGNETS_OFFLINE="R";
	private static final String GTS_INPUTS="S";
	private static final String SENSOR_SPEC="T";
	private static final String TAG_ID="U";
	private static final String LONG_VALUE_3="V";
	private static final String EMAIL_DESCRIPTOR="W";
	private static final String WEB_HOOK_DESCRIPTOR="X";
	private static final String REMOTE_COMMAND_RESULT="Y";
	private static final String STRING_BYTE_ARRAY_2 ="Z";

	/**
	 * Each annotation's key is the same constant that toJSON and fromJSON use for that field. A
	 * new field therefore needs a new distinct key constant, an annotation, a toJSON branch and a
	 * fromJSON case, all using the same key.
	 */
	@Field(key = BOOLEAN_VALUE, description = "Boolean value")
	private Boolean booleanValue;
	/**
	 * Generic number whose meaning depends on the command. It holds the time for most
	 * conversation, tag and endpoint commands, the original total size for payloadBundle, the
	 * signed vote change for putVoteChange, and the root-chunk count for updateTransferStatus.
	 * getLongValue reads a null as 0.
	 */
	@Field(key = LONG_VALUE, description = "Long value", example = "123")
	private Long longValue;
	/**
	 * Second generic number. It holds totalFrames for batch conduit data, the payload count for a
	 * bundle, the delivery marker for setMarkers, the byte total for updateTransferStatus, and the
	 * time for setCommandedValue.
	 */
	@Field(key = LONG_VALUE_2, description = "Long value2", example = "123")
	private Long longValue2;
	/**
	 * Set only by updateTransferStatus, where it counts completed files.
	 */
	@Field(key = LONG_VALUE_3, description = "Long value3", example = "123")
	private Long longValue3;
	/**
	 * Generic text or binary slot. By command it holds raw conduit bytes, a JSON document (helper,
	 * bundle, replicated payload or fast lookup results), a command line, a ping message, an email
	 * address, a commanded value or one fragment of a larger payload. Text is stored with
	 * String.getBytes and read with new String, both of which use the platform default charset.
	 */
	@Field(key = STRING_BYTE_ARRAY, description = "String byte array")
	private byte[] stringByteArray;
	/**
	 * The only factory that fills this is remoteCommand, which stores the bytes returned by the
	 * security manager's signDataWithMyKey.
	 */
	@Field(key = STRING_BYTE_ARRAY_2, description = "String byte array2")
	private byte[] stringByteArray2;
	@Field(key = ASSISTANCE_TYPE, description = "Assistance type", example = "connection")
	private AssistanceType assistanceType;
	@Field(key = FRAGMENT_INFORMATION, description = "Fragment information")
	private FragmentInformation fragmentInformation;
	@Field(key = FLOW_ID, description = "Flow ID")
	private FlowID flowID;
	@Field(key = ROOT_CHUNK, description = "Root chunk")
	private RootChunk rootChunk;
	@Field(key = NOTIFICATION, description = "Notification")
	private Notification notification;
	/**
	 * Token amounts keyed by TokenType. toJSON writes them as an object keyed by each type's name,
	 * and fromJSON drops any entry whose name is not a TokenType.
	 */
	@Field(key = TOKENS, description = "Tokens")
	private Map<TokenType, Double> tokens;
	@Field(key = EMAIL_DESCRIPTOR, description = "Email descriptor")
	private EmailDescriptor emailDescriptor;
	@Field(key = WEB_HOOK_DESCRIPTOR, description = "Web hook descriptor")
	private WebHookDescriptor webHookDescriptor;
	@Field(key = REMOTE_COMMAND_RESULT, description = "Remote command result")
	private RemoteCommandResult remoteCommandResult;
	@Field(key = ENDPOINT, description = "Endpoint")
	private Endpoint endpoint;
	@Field(key = ENDPOINT_ID, description = "Endpoint ID")
	private EndpointID endpointID;
	/**
	 * The sender or requester. It is kept apart from endpointID, which most factories use for the
	 * destination, the next hop or the endpoint the command is about.
	 */
	@Field(key = ORIGIN_ID, description = "Origin ID")
	private EndpointID originID;
	/**
	 * Target or counter-party IDs. getEndpoints copies the caller's list, while touch,
	 * replicatePayload and assistRequest store the list they were given.
	 */
	@Field(key = ENDPOINT_IDS, description = "Endpoint ids")
	private List<EndpointID> endpointIDs;
	@Field(key = ENDPOINTS, description = "Endpoints")
	private List<Endpoint> endpoints;
	@Field(key = SIGNET, description = "Signet")
	private Signet signet;
	@Field(key = SIGNETS, description = "Signets")
	private List<Signet> signets;
	@Field(key = CONTENT, description = "Hyper content")
	private HyperContent hyperContent;
	@Field(key = FEDERATION_ID, description = "Federation ID")
	private FederationID federationID;
	@Field(key = FEDERATION_IDS, description = "Federation ids")
	private List<FederationID> federationIDs;
	@Field(key = ACTUATOR_TYPE, description = "Actuator type", example = "unknown")
	private ActuatorType actuatorType;
	/**
	 * Offline signets, filled by joinFederation. toJSON skips this key when the list is empty, so
	 * an empty list comes back from fromJSON as null.
	 */
	@Field(key = SIGNETS_OFFLINE, description = "Signets offline")
	private List<Signet> signetsOffline;
	@Field(key = ENDPOINT_NAME, description = "Endpoint name")
	private String endpointName;
	@Field(key = REASON, description = "Reason", example = "unknown")
	private Reason reason;
	@Field(key = CONVERSATION, description = "Conversation")
	private Conversation conversation;
	@Field(key = CONVERSATION_ID, description = "Conversation ID")
	private ConversationID conversationID;
	@Field(key = CONVERSATION_IDS, description = "Conversation ids")
	private List<ConversationID> conversationIDs;
	@Field(key = CONVERSATIONS, description = "Conversations")
	private List<Conversation> conversations;
	@Field(key = VOTE, description = "Vote", example = "none")
	private Vote vote;
	@Field(key = MESSAGE, description = "Message")
	private Message message;
	@Field(key = MESSAGE_ID, description = "Message ID")
	private MessageID messageID;
	@Field(key = MESSAGE_IDS, description = "Message ids")
	private List<MessageID> messageIDs;
	@Field(key = MEDIA_MARKER, description = "Media marker")
	private MediaMarker mediaMarker;
	@Field(key = ROOT_CHUNK_ID, description = "Root chunk ID")
	private RootChunkID rootChunkID;
	@Field(key = TAG, description = "Tag")
	private Tag tag;
	@Field(key = TAG_TARGET, description = "Tag target", example = "unknown")
	private TagTarget tagTarget;
	@Field(key = TAG_ID, description = "Tag ID")
	private TagID tagID;
	@Field(key = TRUSTED_TAG_MEMBER, description = "Trusted tag member")
	private TrustedTagMember trustedTagMember;
	@Field(key = SECURE_FILE, description = "Secure file")
	private SecureFile secureFile;
	@Field(key = ACTUATOR_COMMAND, description = "Actuator command")
	private ActuatorCommand actuatorCommand;
	@Field(key = SENSOR_SPEC, description = "Sensor spec")
	private SensorSpec sensorSpec;
	@Field(key = ENDPOINT_INFORMATION, description = "Endpoint information")
	private EndpointInformation endpointInformation;
	@Field(key = FEDERATION_INFORMATION, description = "Federation information")
	private FederationInformation federationInformation;
	@Field(key = TRANSACTION_ID, description = "Transaction ID")
	private TransactionID transactionID;
	@Field(key = CHANGE_TARGET, description = "Change target", example = "subscriber")
	private ChangeTarget changeTarget;
	@Field(key = PROJECTION, description = "Projection")
	private Projection projection;
	@Field(key = LOOKUP_RESULTS, description = "Lookup results")
	private LookupResults lookupResults;
	@Field(key = DATABASE_STATE, description = "Database state")
	private DatabaseState databaseState;
	@Field(key = DATABASE_VERSION_CONTAINER, description = "Database version container")
	private DatabaseVersionContainer databaseVersionContainer;
	/**
	 * GTS inputs grouped by write token. gtsInputs copies the outer map, and fromJSON rebuilds it
	 * with a fresh list for each token.
	 */
	@Field(key = GTS_INPUTS, description = "Write token to gtsinputs")
	private ConcurrentMap<String, List<GTSInput>> writeTokenToGTSInputs;

	/**
	 * Set only by putConversation, putMessage and getMessageReply, and only on a content-sensor
	 * endpoint. toJSON never writes it and equals never compares it, so it lives only on the local
	 * instance.
	 */
	public UUID contentTrackingUUID = null;

	/**
	 * toJSON calls command.name() first, so this must be non-null. Every factory sets it, but
	 * fromJSON leaves it null when the JSON has no command key.
	 */
	@Field(key = COMMAND, example = "unsupportedCommand")
	protected Command command;

	/**
	 * Commands travel as their name() strings. Renaming or removing a constant stops payloads sent
	 * under the old name from parsing to that command. The code here never uses ordinal positions.
	 */
	public enum Command
	{
		/**
		 * fromJSON falls back to this constant when the command string matches no name.
		 */
		unsupportedCommand,
		consumeTokens,
		putEndpoint,
		deleteEndpoint,
		getEndpoints,
		putRecoveryPassword,
		putSignet,
		putEndpointHyperContent,
		revokeRelationship,
		deleteFederation,
		reFederate,
		joinFederation,
		putConversation,
		deleteConversation,
		getConversations,
		addSubscribersToConversation,
		deleteSubscribersFromConversation,
		addMessagesToConversation,
		deleteMessagesFromConversation,
		putConversationHyperContent,
		acceptConversation,
		rejectConversation,
		inviteToJoinConversation,
		outcastConversation,
		restoreConversation,
		castMyVote,
		putVoteChange,
		setMarkers,
		putMessage,
		deleteMessage,
		getMessage,
		getMessages,
		putMessageHyperContent,
		addMessageViewer,
		deleteMessageViewer,
		putSystemNotification,
		outcastMessage,
		updateTransferStatus,
		setMediaMarker,
		putBackupSet,
		deleteBackupSet,
		getBackupSet,
		requestRelationship,
		requestRelationshipReply,
		requestIntroduction,
		putSignets,
		zeroize,
		secureFile,
		noop,
		sendEmail,
		callWebHook,
		remoteCommand,
		actuatorCommand,
		addCoreSensor,
		removeCoreSensor,
		setCommandedValue,
		removeCommandedValue,
		gtsInputs,
		assistRequest,
		assistRequestReply,
		cancelAssistRequest,
		assist,
		connect,
		endpointConnected,
		endpointDisconnected,
		getNextHop,
		poisonFlow,
		ping,
		pingReply,
		poisonTunnel,
		dropTunnel,
		poisonFib,
		reply,
		payloadFragment,
		touch,
		payloadBundle,
		putConversationReply,
		routedReply,
		hyperSpaceConduitData,
		hyperSpaceConduitBatchData,
		lookup,
		lookupResults,
		synchronizeState,
		setDatabaseVersion,
		assistReply,
		addTag,
		deleteTag,
		addTrustedTagMember,
		removeTrustedTagMember,
		trustedTagMemberReply,
		addTrustedTag,
		deleteTrustedTag,
		replicatePayload,
		helper
	}

	/**
	 * toJSON writes this only when it differs from the default of 2, and fromJSON keeps 2 when the
	 * key is absent. toString compares it with cachedPayloadPriority, because callers can change
	 * this public field without clearing the cache.
	 */
	public volatile int payloadPriority = 2;	// 0= Critical 1=High 2=Normal 3=Low 4=Idle

	/**
	 * The last text built by toString. It is guarded by the instance monitor, which both toString
	 * and invalidateSerializedCache take.
	 */
	private transient String cachedPayloadString;
	/**
	 * The priority in force when cachedPayloadString was built. Integer.MIN_VALUE marks that there
	 * is no cache, and it can never equal a real priority.
	 */
	private transient int cachedPayloadPriority = Integer.MIN_VALUE;

	/**
	 * Private, so every Payload starts with all optional fields null and priority 2 before a
	 * factory or fromJSON fills it.
	 */
	private Payload() {}

	/**
	 * Stores the raw bytes as given, with no JSON wrapping, at the top priority 0.
	 */
	public static Payload hyperSpaceConduitData(byte[] data)
	{
		var payload = new Payload();
		payload.command = Command.hyperSpaceConduitData;
		payload.stringByteArray = data;
		payload.payloadPriority = 0;	//Most important
		return payload;
	}

	/**
	 * Same as hyperSpaceConduitData, but longValue2 also carries totalFrames, read back with
	 * getLongValue2.
	 */
	public static Payload hyperSpaceConduitBatchData(byte[] data, long totalFrames)
	{
		var payload = new Payload();
		payload.command = Command.hyperSpaceConduitBatchData;
		payload.stringByteArray = data;
		payload.payloadPriority = 0;    //Most important
		payload.longValue2 = totalFrames;
		return payload;
	}


	public int getPayloadPriority()
	{
		return payloadPriority;
	}


	/**
	 * Carries only the command. The priority stays at the default 2, so the priority key is left
	 * out of the JSON.
	 */
	public static Payload noop()
	{
		var result = new Payload();
		result.command = Command.noop;
		return result;
	}

	/**
	 * Wraps arbitrary JSON as text under the helper command, and getJSONObject parses it back.
	 * putJSONArray uses the same command, so the receiver must already know which of the two
	 * getters applies.
	 */
	public static Payload putJSONObject(JSONObject json)
	{
		var result = new Payload();
		result.command = Command.helper;
		var text = json.toString(0);
		result.stringByteArray = text.getBytes();
		return result;
	}

	/**
	 * Parses stringByteArray as a JSON object. The text must be present and must hold an object.
	 */
	public JSONObject getJSONObject()
	{ return new JSONObject(getStringValue()); }

	public static Payload putJSONArray(JSONArray json)
	{
		var result = new Payload();
		result.command = Command.helper;
		var text = json.toString(0);
		result.stringByteArray = text.getBytes();
		return result;
	}

	/**
	 * The array counterpart of getJSONObject, for payloads made by putJSONArray.
	 */
	public JSONArray getJSONArray()
	{ return new JSONArray(getStringValue()); }

	/**
	 * Reports token use for this endpoint's own federation, read from EndpointFactory at call
	 * time. The map is assigned as is, not copied, and the payload goes at priority 0.
	 */
	public static Payload consumeTokens(Map<TokenType, Double> tokens)
	{
		var result = new Payload();
		result.command = Command.consumeTokens;
		result.tokens = tokens;
		result.federationID=EndpointFactory.getMyFederationID();
		result.payloadPriority = 0;    //Most important
		return result;
	}

	/**
	 * Same as the one-argument form, but the caller names the federation instead of using this
	 * endpoint's own.
	 */
	public static Payload consumeTokens(FederationID fromFederationID, Map<TokenType, Double> tokens)
	{
		var result = new Payload();
		result.command = Command.consumeTokens;
		result.tokens = tokens;
		result.federationID=fromFederationID;
		result.payloadPriority = 0;    //Most important
		return result;
	}

	/**
	 * Wraps another payload as JSON text for the listed endpoints, and the receiver recovers it
	 * with getPayloadValue. The inner payload is serialized and its fields copied before the
	 * transaction check runs.
	 */
	public static Payload replicatePayload(List<EndpointID> endpointIDs, Payload payloadToBeReplicated)
	{
		var result = new Payload();
		result.command = Command.replicatePayload;
		try
		{
			result.stringByteArray = payloadToBeReplicated.toJSON().toString(0).getBytes();
		}
		catch (Exception e) {}
		result.endpointIDs = endpointIDs;
		// Copying the inner priority keeps a critical payload critical once it is wrapped. For
		// example, an inner payload at 0 gives a wrapper at 0.
		result.payloadPriority = payloadToBeReplicated.payloadPriority;

		// Payloads that carry a transaction ID are refused here: the method prints a trace and
		// throws `MiviViaException`.
		if (payloadToBeReplicated.transactionID != null)
		{
			new Exception("TRACE").printStackTrace();
			throw new MiviViaException("Should not use replicatePayload for a transaction!");
		}

		return result;
	}

	/**
	 * Carries only the endpoint list, stored as passed.
	 */
	public static Payload touch(List<EndpointID> endpointIDs)
	{
		var result = new Payload();
		result.command = Command.touch;
		result.endpointIDs = endpointIDs;
		return result;
	}

	/**
	 * @param databaseVersionContainer the information of the database
	 * @param asTransaction            true to send the connection request as a transaction
	 */
	public static Payload connect(DatabaseVersionContainer databaseVersionContainer, boolean asTransaction)
	{
		// A TransactionID is attached only when asTransaction is true, and isTransaction reports
		// exactly that. Priority 0 puts connection setup ahead of other traffic.
		var result = new Payload();
		result.command = Command.connect;
		result.databaseVersionContainer = databaseVersionContainer;
		if (asTransaction)
		{result.transactionID = new TransactionID();}
		result.payloadPriority = 0;
		return result;
	}

	/**
	 * @param transactionID     the transaction ID of the connection request.
	 * @param acceptConnection  false if rejected, true otherwise
	 */
	public static Payload connectReply(TransactionID transactionID,
									   boolean acceptConnection)
	{
		// Uses the generic reply command. The request is identified by transactionID, and the
		// accept or reject decision is read with getBooleanValue.
		var result = new Payload();
		result.command = Command.reply;
		result.transactionID = transactionID;
		result.booleanValue = acceptConnection;
		result.payloadPriority = 0;
		return result;
	}

	/**
	 * @param payloads a list of payloads
	 * @param originalSizeofAllPayloadInBytes the total size of the bundled payloads
	 */
	public static Payload payloadBundle(List<Payload> payloads, long originalSizeofAllPayloadInBytes)
	{
		// Serializes each payload with its own toJSON into one JSON array, stored as text. For
		// example, three payloads whose originals totalled 1200 bytes give longValue 1200 and
		// longValue2 3, and getPayloads rebuilds them in the same order. The bundle itself keeps
		// the default priority 2, whatever the inner priorities are.
		var result = new Payload();
		result.command = Command.payloadBundle;
		var array = new JSONArray();
		payloads.forEach((payload -> array.put(payload.toJSON())));
		var arrayString = array.toString(0);
		result.stringByteArray = arrayString.getBytes();
		result.longValue = originalSizeofAllPayloadInBytes;
		result.longValue2=Long.valueOf(payloads.size());
		return result;
	}

	/**
	 * Package-private. Carries one slice of a larger payload: the slice bytes go in
	 * stringByteArray, fragmentInformation describes the slice, and the shared transactionID links
	 * the slices together.
	 */
	static Payload payloadFragment(TransactionID transactionID, FragmentInformation fragmentInformation, byte[] fragment)
	{
		var result = new Payload();
		result.command = Command.payloadFragment;
		result.transactionID = transactionID;
		result.fragmentInformation = fragmentInformation;
		result.stringByteArray = fragment;
		return result;
	}

	/**
	 * The reason travels as its enum name. fromJSON turns an unrecognised name into
	 * Reason.unknown.
	 */
	public static Payload reFederate(Reason reason)
	{
		var payload = new Payload();
		payload.command = Command.reFederate;
		payload.reason = reason;
		return payload;
	}

	/**
	 * Online and offline signets go in separate lists. An empty offline list is left out of the
	 * JSON entirely. Priority 0.
	 */
	public static Payload joinFederation(FederationID federationID, List<Signet> signetsOnline,
										 List<Signet> signetsOffline)
	{
		var payload = new Payload();
		payload.command = Command.joinFederation;
		payload.federationID = federationID;
		payload.signets = signetsOnline;
		payload.signetsOffline=signetsOffline;
		payload.payloadPriority = 0;
		return payload;
	}

	/**
	 * Delegates to the eight-argument assistRequest with no origin, no counter-parties, no outcast
	 * flag and no conversation.
	 */
	public static Payload deleteFederationAssistRequest(EndpointID destinationID,
														  FederationID federationID, long time)
	{
		return assistRequest(AssistanceType.deleteFederation, null, destinationID, time, null, federationID, null, null);
	}

	/**
	 * The outcast flag ends up boxed in booleanValue, next to the federation and the time.
	 */
	public static Payload revokeRelationshipAssistRequest(EndpointID destinationID, FederationID federationID,
														   boolean outcast, long time)
	{
		return assistRequest(AssistanceType.revokeRelationship, null, destinationID, time, null, federationID, outcast, null);
	}

	/**
	 * counterPartyIDs end up in endpointIDs. The destination stays null, and the time is the
	 * current system time.
	 */
	public static Payload zeroizationAssistRequest(EndpointID originID, List<EndpointID> counterPartyIDs)
	{ return assistRequest(AssistanceType.zeroization, originID, null, MiviVia.getSystemCurrentTimeMillis()
			.longValue(), counterPartyIDs, null, null, null); }

	/**
	 * Passes the same ID as both the origin and the destination.
	 */
	public static Payload zeroizationAssistRequest(EndpointID destinationID)
	{ return assistRequest(AssistanceType.zeroization, destinationID, destinationID, MiviVia.getSystemCurrentTimeMillis()
			.longValue(), null, null, null, null); }

	/**
	 * Short form for conversation-scoped assistance. The federation, counter-parties and outcast
	 * flag stay null.
	 */
	public static Payload assistRequest(AssistanceType assistanceType, EndpointID originID,
										EndpointID destinationID, long time, ConversationID conversationID)
	{ return assistRequest(assistanceType, originID, destinationID, time, null, null, null, conversationID); }

	/**
	 * Field mapping: destinationID goes to endpointID, counterPartyIDs to endpointIDs, time to
	 * longValue and outcast to booleanValue. In this method, whether a TransactionID is created
	 * depends only on AssistanceType.isTransactionRequired for the given type.
	 */
	public static Payload assistRequest(AssistanceType assistanceType, EndpointID originID,
										EndpointID destinationID, long time, List<EndpointID> counterPartyIDs,
										FederationID federationID, Boolean outcast, ConversationID conversationID)
	{
		var result = new Payload();
		result.command = Command.assistRequest;
		result.assistanceType = assistanceType;
		result.originID = originID;
		result.endpointID = destinationID;
		result.endpointIDs = counterPartyIDs;
		result.longValue = time;
		result.federationID = federationID;
		result.booleanValue = outcast;
		result.conversationID = conversationID;
		if (AssistanceType.isTransactionRequired(assistanceType))
		{result.transactionID = new TransactionID();}
		return result;
	}

	/**
	 * Priority 1 puts the reply ahead of normal traffic. The status is read with getBooleanValue.
	 */
	public static Payload assistRequestReply(EndpointID destinationID, TransactionID transactionID, boolean status)
	{
		var result = new Payload();
		result.command = Command.assistRequestReply;
		result.endpointID = destinationID;
		result.transactionID = transactionID;
		result.booleanValue = status;
		result.payloadPriority = 1;
		return result;
	}

	/**
	 * Unlike assistRequest, this is never a transaction, and it carries no federation or
	 * counter-party data.
	 */
	public static Payload cancelAssistRequest(AssistanceType assistanceType, EndpointID originID,
											  EndpointID destinationID, long time)
	{
		var result = new Payload();
		result.command = Command.cancelAssistRequest;
		result.assistanceType = assistanceType;
		result.originID = originID;
		result.endpointID = destinationID;
		result.longValue = time;
		return result;
	}

	/**
	 * Uses the same field mapping as assistRequest, plus the signet. Here the caller decides
	 * through asTransaction whether a TransactionID is attached.
	 */
	public static Payload assist(AssistanceType assistanceType, EndpointID originID,
								 EndpointID destinationID, Signet signet,
								 FederationID federationID, Boolean outcast, long when, boolean asTransaction)
	{
		var result = new Payload();
		result.command = Command.assist;
		result.assistanceType = assistanceType;
		result.originID = originID;
		result.endpointID = destinationID;
		result.signet = signet;
		result.longValue = when;
		result.federationID = federationID;
		result.booleanValue = outcast;
		if (asTransaction)
		{result.transactionID = new TransactionID();}
		return result;
	}

	/**
	 * Returns the assist's transaction ID and a success flag at priority 1.
	 */
	public static Payload assistReply(TransactionID transactionID, boolean status)
	{
		var result = new Payload();
		result.command = Command.assistReply;
		result.transactionID = transactionID;
		result.booleanValue = status;
		result.payloadPriority=1;
		return result;
	}

	public static Payload putEndpoint(Endpoint endpoint)
	{
		var result = new Payload();
		result.command = Command.putEndpoint;
		result.endpoint = endpoint;
		return result;
	}

	/**
	 * Uses the current system time and a null zombie flag. getBooleanValue reads the null flag as
	 * false.
	 */
	public static Payload deleteEndpoint(EndpointID endpointID, FederationID federationID)
	{ return deleteEndpoint(endpointID, federationID, null, MiviVia.getSystemCurrentTimeMillis().longValue()); }

	public static Payload deleteEndpoint(EndpointID endpointID, FederationID federationID, Boolean zombie, long when)
	{
		var result = new Payload();
		result.command = Command.deleteEndpoint;
		result.endpointID = endpointID;
		result.federationID = federationID;
		result.booleanValue = zombie;
		result.longValue = when;
		return result;
	}

	/**
	 * Always a transaction, so it expects an answer matched by the new TransactionID.
	 */
	public static Payload deleteFederation(FederationID federationID, long when)
	{
		var result = new Payload();
		result.command = Command.deleteFederation;
		result.federationID = federationID;
		result.transactionID = new TransactionID();
		result.longValue = when;
		return result;
	}

	/**
	 * makeOutcast travels in booleanValue and the time in longValue.
	 */
	public static Payload revokeRelationship(FederationID federationID, boolean makeOutcast, long time)
	{
		var result = new Payload();
		result.command = Command.revokeRelationship;
		result.federationID = federationID;
		result.booleanValue = makeOutcast;
		result.longValue = time;
		return result;
	}

	/**
	 * Copies the list, so later changes by the caller do not reach the request; a null list throws
	 * NullPointerException here. Always a transaction.
	 */
	public static Payload getEndpoints(List<EndpointID> list)
	{
		var result = new Payload();
		result.command = Command.getEndpoints;
		result.endpointIDs = new ArrayList<>(list);
		result.transactionID = new TransactionID();
		return result;
	}

	public static Payload putSignet(EndpointID endpointID, Signet signet)
	{
		var result = new Payload();
		result.command = Command.putSignet;
		result.endpointID = endpointID;
		result.signet = signet;
		return result;
	}

	/**
	 * When joinMyFederation is true, the local endpoint's signed email address is added as text in
	 * stringByteArray. Otherwise that slot stays null.
	 */
	public static Payload putSignets(List<Signet> list, boolean joinMyFederation)
	{
		var result = new Payload();
		result.command = Command.putSignets;
		result.signets = list;
		result.booleanValue=joinMyFederation;
		if(joinMyFederation)
		{result.stringByteArray=EndpointFactory.getMyEndpoint().getSignedEmailAddress().emailAddress.getBytes();}
		return result;
	}

	/**
	 * Uses putEndpointHyperContent. The conversation and message variants use their own commands
	 * but fill the same hyperContent field.
	 */
	public static Payload putHyperContent(EndpointID endpointID, HyperContent hyperContent, long when)
	{
		var result = new Payload();
		result.command = Command.putEndpointHyperContent;
		result.endpointID = endpointID;
		result.hyperContent = hyperContent;
		result.longValue = when;
		return result;
	}

	/**
	 * contentTrackingUUID is taken from the conversation ID only on a content-sensor endpoint and
	 * only for star-drop conversations. In every other case it stays null.
	 */
	public static Payload putConversation(Conversation conversation)
	{
		var result = new Payload();
		result.command = Command.putConversation;
		result.conversation = conversation;
		if (EndpointFactory.isContentSensor() && conversation.isStarDrop())
		{result.contentTrackingUUID = conversation.getConversationID().getUuid();}
		return result;
	}

	/**
	 * Unlike putConversation, this records the origin and attaches a TransactionID, and it never
	 * sets contentTrackingUUID.
	 */
	public static Payload putConversationAsTransaction(Conversation conversation, EndpointID originID)
	{
		var result = new Payload();
		result.command = Command.putConversation;
		result.originID = originID;
		result.conversation = conversation;
		result.transactionID = new TransactionID();
		return result;
	}

	/**
	 * Answers the transactional putConversation with its own command, putConversationReply, rather
	 * than the generic reply.
	 */
	public static Payload putConversationAsTransactionReply(FederationID federationID, EndpointID destinationID, TransactionID transactionID, boolean success)
	{
		var result = new Payload();
		result.command = Command.putConversationReply;
		result.federationID = federationID;
		result.endpointID = destinationID;
		result.booleanValue = success;
		result.transactionID = transactionID;
		return result;
	}

	public static Payload acceptConversation(ConversationID conversationID, long when)
	{
		var result = new Payload();
		result.command = Command.acceptConversation;
		result.conversationID = conversationID;
		result.longValue = when;
		return result;
	}

	public static Payload rejectConversation(ConversationID conversationID, FederationID federationID, long when)
	{
		var result = new Payload();
		result.command = Command.rejectConversation;
		result.conversationID = conversationID;
		result.federationID = federationID;
		result.longValue = when;
		return result;
	}

	public static Payload inviteToJoinConversation(Conversation conversation, long when)
	{
		var result = new Payload();
		result.command = Command.inviteToJoinConversation;
		result.conversation = conversation;
		result.longValue = when;
		return result;
	}

	/**
	 * Shares its command with the overload above. That form carries the whole conversation, while
	 * this one carries only its ID and the invited federations, so the two differ in which fields
	 * are set.
	 */
	public static Payload inviteToJoinConversation(ConversationID conversationID, List<FederationID> federationIDs, long when)
	{
		var result = new Payload();
		result.command = Command.inviteToJoinConversation;
		result.conversationID = conversationID;
		result.federationIDs = federationIDs;
		result.longValue = when;
		return result;
	}

	public static Payload outcastConversation(ConversationID conversationID, long when)
	{
		var result = new Payload();
		result.command = Command.outcastConversation;
		result.conversationID = conversationID;
		result.longValue = when;
		return result;
	}

	public static Payload restoreConversation(ConversationID conversationID, long when)
	{
		var result = new Payload();
		result.command = Command.restoreConversation;
		result.conversationID = conversationID;
		result.longValue = when;
		return result;
	}

	/**
	 * A conversation-level vote: messageID stays null, which is the only field difference from the
	 * message-level overload.
	 */
	public static Payload castMyVote(ConversationID conversationID, Vote myVote, long when)
	{
		var result = new Payload();
		result.command = Command.castMyVote;
		result.conversationID = conversationID;
		result.vote = myVote;
		result.longValue = when;
		return result;
	}

	/**
	 * The change one vote makes to the score (what VoteStateMachine.castVote returns) goes in `longValue`.
	 */
	public static Payload putVoteChange(ConversationID conversationID, long voteChange)
	{
		// The signed change goes in longValue, which is read back with getLongValue; a missing
		// value reads as 0.
		var result = new Payload();
		result.command = Command.putVoteChange;
		result.conversationID = conversationID;
		result.longValue = voteChange;
		return result;
	}

	/**
	 * The message-level vote: same command as the conversation form, with messageID also set.
	 */
	public static Payload castMyVote(ConversationID conversationID, MessageID messageID, Vote myVote, long when)
	{
		var result = new Payload();
		result.command = Command.castMyVote;
		result.conversationID = conversationID;
		result.messageID = messageID;
		result.vote = myVote;
		result.longValue = when;
		return result;
	}

	/**
	 * The message-level counterpart of the vote-change payload above. longValue again holds the
	 * signed change.
	 */
	public static Payload putVoteChange(ConversationID conversationID, MessageID messageID, long voteChange)
	{
		var result = new Payload();
		result.command = Command.putVoteChange;
		result.conversationID = conversationID;
		result.messageID = messageID;
		result.longValue = voteChange;
		return result;
	}

	/**
	 * readMarker goes in longValue and deliveryMarker in longValue2. For example, markers 40 and
	 * 42 read back as getLongValue 40 and getLongValue2 42.
	 */
	public static Payload setMarkers(ConversationID conversationID, long readMarker, long deliveryMarker)
	{
		var result = new Payload();
		result.command = Command.setMarkers;
		result.conversationID = conversationID;
		result.longValue = readMarker;
		result.longValue2 = deliveryMarker;
		return result;
	}

	public static Payload deleteConversation(ConversationID conversationID, long when)
	{
		var result = new Payload();
		result.command = Command.deleteConversation;
		result.conversationID = conversationID;
		result.longValue = when;
		return result;
	}

	/**
	 * Copies the list and is always a transaction. The answer comes through getConversationsReply
	 * under the generic reply command.
	 */
	public static Payload getConversations(List<ConversationID> list)
	{
		var result = new Payload();
		result.command = Command.getConversations;
		result.conversationIDs = new ArrayList<>(list);
		result.transactionID = new TransactionID();
		return result;
	}

	/**
	 * Copies the list and echoes the request's transaction ID, at priority 1.
	 */
	public static Payload getConversationsReply(List<Conversation> list, TransactionID transactionID)
	{
		var result = new Payload();
		result.command = Command.reply;
		result.conversations = new ArrayList<>(list);
		result.transactionID = transactionID;
		result.payloadPriority = 1;
		return result;
	}

	public static Payload putConversationHyperContent(ConversationID conversationID, HyperContent hyperContent, long when)
	{
		var result = new Payload();
		result.command = Command.putConversationHyperContent;
		result.conversationID = conversationID;
		result.hyperContent = hyperContent;
		result.longValue = when;
		return result;
	}

	/**
	 * The subscriber list is copied, and proposeAsModerators is carried in booleanValue.
	 */
	public static Payload addSubscribersToConversation(ConversationID conversationID, List<FederationID> newSubscribers,
													   boolean proposeAsModerators, long when)
	{
		var result = new Payload();
		result.command = Command.addSubscribersToConversation;
		result.booleanValue = proposeAsModerators;
		result.conversationID = conversationID;
		result.federationIDs = new ArrayList<>(newSubscribers);
		result.longValue = when;
		return result;
	}

	public static Payload deleteSubscribersFromConversation(ConversationID conversationID, List<FederationID> federationIDs, long when)
	{
		var result = new Payload();
		result.command = Command.deleteSubscribersFromConversation;
		result.conversationID = conversationID;
		result.federationIDs = new ArrayList<>(federationIDs);
		result.longValue = when;
		return result;
	}

	/**
	 * The parent message travels in the single messageID slot and the added messages in
	 * messageIDs, which is a copy of the caller's list.
	 */
	public static Payload addMessagesToConversation(ConversationID conversationID, MessageID parentMessageID, List<MessageID> messageIDs, long when)
	{
		var result = new Payload();
		result.command = Command.addMessagesToConversation;
		result.conversationID = conversationID;
		result.messageID = parentMessageID;
		result.messageIDs = new ArrayList<>(messageIDs);
		result.longValue = when;
		return result;
	}

	public static Payload deleteMessagesFromConversation(ConversationID conversationID, List<MessageID> messageIDs, long when)
	{
		var result = new Payload();
		result.command = Command.deleteMessagesFromConversation;
		result.conversationID = conversationID;
		result.messageIDs = new ArrayList<>(messageIDs);
		result.longValue = when;
		return result;
	}

	/**
	 * As in putConversation, tracking applies only on content sensors, and here only to normal
	 * messages.
	 */
	public static Payload putMessage(Message message)
	{
		var result = new Payload();
		result.command = Command.putMessage;
		result.message = message;
		if (EndpointFactory.isContentSensor() && message.isNormalMessage())
		{result.contentTrackingUUID = message.getMessageID().getUuid();}
		return result;
	}

	/**
	 * Uses this endpoint as the origin and leaves the destination null.
	 */
	public static Payload putNotification(Notification notification)
	{ return putNotification(EndpointFactory.getMyEndpointID(), null, notification); }

	public static Payload putNotification(EndpointID originID, EndpointID destinationID, Notification notification)
	{
		var result = new Payload();
		result.command = Command.putSystemNotification;
		result.endpointID = destinationID;
		result.originID = originID;
		result.notification = notification;
		return result;
	}

	/**
	 * The federation is this endpoint's own, read from EndpointFactory when the payload is built.
	 */
	public static Payload sendEmail(EmailDescriptor emailDescriptor)
	{
		var result=new Payload();
		result.command=Command.sendEmail;
		result.federationID=EndpointFactory.getMyFederationID();
		result.emailDescriptor=emailDescriptor;
		return result;
	}

	/**
	 * Stores the command line as text and the current time in longValue. stringByteArray2 gets
	 * what signDataWithMyKey returns for the destination and the new TransactionID, so that
	 * TransactionID must exist before the signing call. Priority 0.
	 */
	public static Payload remoteCommand(EndpointID destinationID, String commandLine)
	{
		var result=new Payload();
		result.command=Command.remoteCommand;
		result.endpointID=destinationID;
		result.stringByteArray=commandLine.getBytes();
		result.transactionID=new TransactionID();
		result.payloadPriority=0;
		result.longValue=MiviVia.getSystemCurrentTimeMillis();
		result.stringByteArray2=io.miviVia.security.SecurityManager.getInstance().signDataWithMyKey(destinationID, result.transactionID);
		return result;
	}

	/**
	 * Goes back as a routedReply carrying the result and the original transaction ID, at priority
	 * 0.
	 */
	public static Payload remoteCommandReply(RemoteCommandResult remoteCommandResult, TransactionID transactionID)
	{
		var reply=new Payload();
		reply.command=Command.routedReply;
		reply.remoteCommandResult=remoteCommandResult;
		reply.transactionID=transactionID;
		reply.payloadPriority=0;
		return reply;
	}


	/**
	 * Same shape as sendEmail: this endpoint's federation plus the descriptor.
	 */
	public static Payload callWebHook(WebHookDescriptor webHookDescriptor)
	{
		var result=new Payload();
		result.command=Command.callWebHook;
		result.federationID=EndpointFactory.getMyFederationID();
		result.webHookDescriptor=webHookDescriptor;
		return result;
	}

	public static Payload deleteMessage(MessageID messageID)
	{
		var result = new Payload();
		result.command = Command.deleteMessage;
		result.messageID = messageID;
		return result;
	}

	public static Payload outcastMessage(MessageID messageID)
	{
		var result = new Payload();
		result.command = Command.outcastMessage;
		result.messageID = messageID;
		return result;
	}

	/**
	 * A transactional request. getMessageReply answers it with the same transaction ID.
	 */
	public static Payload getMessage(EndpointID originID, MessageID messageID)
	{
		var result = new Payload();
		result.command = Command.getMessage;
		result.originID = originID;
		result.messageID = messageID;
		result.transactionID = new TransactionID();
		return result;
	}

	/**
	 * Not a transaction, and the list is stored as passed.
	 */
	public static Payload getMessages(List<MessageID> messageIDs)
	{
		var result = new Payload();
		result.command = Command.getMessages;
		result.messageIDs = messageIDs;
		return result;
	}

	/**
	 * message may be null here. The tracking UUID is set only when the message is present and
	 * normal, and only on a content sensor.
	 */
	public static Payload getMessageReply(EndpointID destinationID, TransactionID transactionID, Message message)
	{
		var result = new Payload();
		result.command = Command.routedReply;
		result.endpointID = destinationID;
		result.transactionID = transactionID;
		result.message = message;
		result.payloadPriority = 1;
		if (EndpointFactory.isContentSensor() && message != null && message.isNormalMessage())
		{result.contentTrackingUUID = message.getMessageID().getUuid();}
		return result;
	}

	/**
	 * Always a transaction. When inviteMeToJoinYourFederation is true, this endpoint's signed
	 * email address and federation ID are added; otherwise both stay null.
	 */
	public static Payload requestRelationship(Endpoint endpoint, boolean inviteMeToJoinYourFederation, ConversationID conversationID)
	{
		var result = new Payload();
		result.command = Command.requestRelationship;
		result.endpoint = endpoint;
		result.booleanValue = inviteMeToJoinYourFederation;
		if (inviteMeToJoinYourFederation)
		{
			result.stringByteArray=EndpointFactory.getMyEndpoint().getSignedEmailAddress().emailAddress.getBytes();
			result.federationID=EndpointFactory.getMyFederationID();
		}
		result.transactionID = new TransactionID();
		result.conversationID=conversationID;
		return result;
	}

	/**
	 * Four overloads share this command at priority 1: two carry an endpoint and two carry a
	 * reason, each with or without a transaction ID. isRejectSalutation returns true exactly when
	 * endpoint is null, which holds for the reason-only forms.
	 */
	public static Payload requestRelationshipReply(Endpoint endpoint, TransactionID transactionID)
	{
		var reply = new Payload();
		reply.command = Command.requestRelationshipReply;
		reply.endpoint = endpoint;
		reply.transactionID = transactionID;
		reply.payloadPriority = 1;
		return reply;
	}

	public static Payload requestRelationshipReply(Endpoint endpoint)
	{
		var reply = new Payload();
		reply.command = Command.requestRelationshipReply;
		reply.endpoint = endpoint;
		reply.payloadPriority = 1;
		return reply;
	}

	public static Payload requestRelationshipReply(TransactionID transactionID, Reason reason)
	{
		var reply = new Payload();
		reply.command = Command.requestRelationshipReply;
		reply.reason = reason;
		reply.transactionID = transactionID;
		reply.payloadPriority = 1;
		return reply;
	}

	public static Payload requestRelationshipReply(Reason reason)
	{
		var reply = new Payload();
		reply.command = Command.requestRelationshipReply;
		reply.reason = reason;
		reply.payloadPriority = 1;
		return reply;
	}

	public static Payload requestIntroduction(List<FederationID> interestedFederationIDs)
	{
		var payload = new Payload();
		payload.command = Command.requestIntroduction;
		payload.federationIDs = interestedFederationIDs;
		return payload;
	}

	/**
	 * The other form of requestIntroduction: it carries a single requesting endpoint in endpointID
	 * instead of a federation list.
	 */
	public static Payload requestIntroduction(EndpointID requestingEndpointID)
	{
		var payload = new Payload();
		payload.command = Command.requestIntroduction;
		payload.endpointID = requestingEndpointID;
		return payload;
	}

	/**
	 * The payload priority depends on the content. Real-time data or control content is sent at
	 * the top priority, and all other content at the default.
	 */
	public static Payload putMessageHyperContent(MessageID messageID, HyperContent hyperContent, long when)
	{
		var result = new Payload();
		result.command = Command.putMessageHyperContent;
		result.messageID = messageID;
		result.hyperContent = hyperContent;
		result.longValue = when;
		// The non-short-circuit | evaluates both checks every time. Content for which either check
		// is true gets 0, and content for which neither holds gets 2, which toJSON then leaves
		// out.
		result.payloadPriority = hyperContent.isRTSData() | hyperContent.isRTSControl() ? 0 : 2;
		return result;
	}

	/**
	 * Builds the base payload first, so the priority is decided there, and then adds the
	 * conversation ID.
	 */
	public static Payload putMessageHyperContent(MessageID messageID, HyperContent hyperContent, ConversationID rtsConversationID, long when)
	{
		var result = putMessageHyperContent(messageID, hyperContent, when);
		result.conversationID = rtsConversationID;
		return result;
	}

	public static Payload addMessageViewer(EndpointID endpointID, MessageID messageID, FederationID federationID, long when)
	{
		var result = new Payload();
		result.command = Command.addMessageViewer;
		result.endpointID = endpointID;
		result.messageID = messageID;
		result.federationID = federationID;
		result.longValue = when;
		return result;
	}

	/**
	 * The three counters fill longValue, longValue2 and longValue3 in that order, completed goes
	 * in booleanValue, and the root message ID uses the messageID slot. Priority 1.
	 */
	public static Payload updateTransferStatus(EndpointID destinationID, FederationID federationID, ConversationID conversationID,
											   MessageID rootMessageID, RootChunkID rootChunkID,
											   long totalRootChunks, long totalRootChunkBytes, long totalFilesCompleted,
											   boolean completed)
	{
		var result = new Payload();
		result.command = Command.updateTransferStatus;
		result.endpointID = destinationID;
		result.federationID = federationID;
		result.conversationID = conversationID;
		result.messageID = rootMessageID;
		result.rootChunkID = rootChunkID;
		result.longValue = totalRootChunks;
		result.longValue2 = totalRootChunkBytes;
		result.longValue3 = totalFilesCompleted;
		result.booleanValue = completed;
		result.payloadPriority = 1;
		return result;
	}

	/**
	 * @param rootChunkID the ID of the content
	 * @param mediaMarker the marker to use
	 */
	public static Payload setMediaMarker(RootChunkID rootChunkID, MediaMarker mediaMarker)
	{
		var result = new Payload();
		result.command = Command.setMediaMarker;
		result.rootChunkID = rootChunkID;
		result.mediaMarker = mediaMarker;
		return result;
	}

	public static Payload deleteMessageViewer(MessageID messageID, FederationID federationID, long when)
	{
		var result = new Payload();
		result.command = Command.deleteMessageViewer;
		result.messageID = messageID;
		result.federationID = federationID;
		result.longValue = when;
		return result;
	}

	/**
	 * Priority 0 sends the zeroize command ahead of normal traffic.
	 */
	public static Payload zeroize(EndpointID endpointID)
	{
		var result = new Payload();
		result.command = Command.zeroize;
		result.endpointID = endpointID;
		result.payloadPriority = 0;
		return result;
	}

	/**
	 * Copies the list of endpoints.
	 */
	public static Payload putBackupSet(List<Endpoint> list)
	{
		var result = new Payload();
		result.command = Command.putBackupSet;
		result.endpoints = new ArrayList<>(list);
		return result;
	}

	public static Payload deleteBackupSet()
	{
		var result = new Payload();
		result.command = Command.deleteBackupSet;
		return result;
	}

	/**
	 * Always a transaction, answered by getBackupSetReply under the generic reply command.
	 */
	public static Payload getBackupSet()
	{
		var result = new Payload();
		result.command = Command.getBackupSet;
		result.transactionID = new TransactionID();
		return result;
	}

	public static Payload getBackupSetReply(TransactionID transactionID, List<Endpoint> list)
	{
		var result = new Payload();
		result.command = Command.reply;
		result.endpoints = new ArrayList<>(list);
		result.transactionID = transactionID;
		result.payloadPriority = 1;
		return result;
	}

	/**
	 * The three addTag forms differ only in which ID is set and in the target; this one uses
	 * federationID with TagTarget.federation. booleanValue carries I_AM_AN_MCP, the sender's
	 * endpoint type as read at class load.
	 */
	public static Payload addTag(FederationID federationID, Tag tag, long when)
	{
		var result = new Payload();
		result.command = Command.addTag;
		result.federationID = federationID;
		result.tag = tag;
		result.longValue = when;
		result.tagTarget = TagTarget.federation;
		result.booleanValue = I_AM_AN_MCP;
		return result;
	}

	/**
	 * @param tagTarget message here is not allowed.  Use the next method instead
	 */
	public static Payload addTag(ConversationID conversationID, Tag tag, long when, TagTarget tagTarget)
	{
		// Here the target comes from the caller; the federation and message forms fix it
		// themselves.
		var result = new Payload();
		result.command = Command.addTag;
		result.conversationID = conversationID;
		result.tag = tag;
		result.longValue = when;
		result.tagTarget = tagTarget;
		result.booleanValue = I_AM_AN_MCP;
		return result;
	}

	/**
	 * Uses messageID with TagTarget.message.
	 */
	public static Payload addTag(MessageID messageID, Tag tag, long when)
	{
		var result = new Payload();
		result.command = Command.addTag;
		result.messageID = messageID;
		result.tag = tag;
		result.longValue = when;
		result.tagTarget = TagTarget.message;
		result.booleanValue = I_AM_AN_MCP;
		return result;
	}

	/**
	 * deleteTag matches addTag field for field, including the I_AM_AN_MCP flag.
	 */
	public static Payload deleteTag(FederationID federationID, Tag tag, long when)
	{
		var result = new Payload();
		result.command = Command.deleteTag;
		result.federationID = federationID;
		result.tag = tag;
		result.longValue = when;
		result.tagTarget = TagTarget.federation;
		result.booleanValue = I_AM_AN_MCP;
		return result;
	}

	public static Payload deleteTag(ConversationID conversationID, Tag tag, long when, TagTarget tagTarget)
	{
		var result = new Payload();
		result.command = Command.deleteTag;
		result.conversationID = conversationID;
		result.tag = tag;
		result.longValue = when;
		result.tagTarget = tagTarget;
		result.booleanValue = I_AM_AN_MCP;
		return result;
	}

	public static Payload deleteTag(MessageID messageID, Tag tag, long when)
	{
		var result = new Payload();
		result.command = Command.deleteTag;
		result.messageID = messageID;
		result.tag = tag;
		result.longValue = when;
		result.tagTarget = TagTarget.message;
		result.booleanValue = I_AM_AN_MCP;
		return result;
	}

	/**
	 * Describes this endpoint twice: as originID, and in a TrustedTagMember built from its name,
	 * federation and application type. Always a transaction, answered by trustedTagMemberReply.
	 */
	public static Payload addTrustedTagMember(TagID tagID)
	{
		var result = new Payload();
		result.command = Command.addTrustedTagMember;
		result.tagID = tagID;
		var myEndpoint = EndpointFactory.getMyEndpoint();
		result.originID = myEndpoint.getEndpointID();
		result.transactionID = new TransactionID();
		result.trustedTagMember = new TrustedTagMember(myEndpoint.getEndpointName(),
				myEndpoint.getFederationID(),
				myEndpoint.getApplicationType());
		return result;
	}

	public static Payload removeTrustedTagMember(TagID tagID)
	{
		var result = new Payload();
		result.command = Command.removeTrustedTagMember;
		var myEndpoint = EndpointFactory.getMyEndpoint();
		result.originID = myEndpoint.getEndpointID();
		result.tagID = tagID;
		result.transactionID = new TransactionID();
		// This member record has an empty name. The federation and application type still come
		// from this endpoint.
		result.trustedTagMember = new TrustedTagMember("",
				myEndpoint.getFederationID(),
				myEndpoint.getApplicationType());
		return result;
	}

	/**
	 * Echoes the transaction ID with a status flag, at priority 1.
	 */
	public static Payload trustedTagMemberReply(EndpointID destinationID, TransactionID transactionID, boolean status)
	{
		var result = new Payload();
		result.command = Command.trustedTagMemberReply;
		result.endpointID = destinationID;
		result.transactionID = transactionID;
		result.booleanValue = status;
		result.payloadPriority = 1;
		return result;
	}

	public static Payload secureFile(SecureFile secureFile)
	{
		var result = new Payload();
		result.command = Command.secureFile;
		result.secureFile = secureFile;
		return result;
	}

	/**
	 * Actuator commands go at priority 0.
	 */
	public static Payload actuatorCommand(ActuatorCommand actuatorCommand) {
		var result = new Payload();
		result.command = Command.actuatorCommand;
		result.actuatorCommand = actuatorCommand;
		result.payloadPriority = 0;
		return result;
	}

	/**
	 * The int priority is the actuator's command priority and is unrelated to payloadPriority. It
	 * goes in longValue, the value goes in stringByteArray only when non-null, and the time goes
	 * in longValue2. For example, priority 5 at time 1000 gives longValue 5 and longValue2 1000.
	 */
	public static Payload setCommandedValue(EndpointID originID, ActuatorType actuatorType, int priority, String stringValue, long when) {
		var result = new Payload();
		result.command = Command.setCommandedValue;
		result.originID = originID;
		result.actuatorType = actuatorType;
		result.longValue = Long.valueOf(priority);
		if(stringValue != null)
			result.stringByteArray = stringValue.getBytes();
		result.longValue2 = when;
		result.payloadPriority = 1;
		return result;
	}

	public static Payload removeCommandedValue(EndpointID originID, ActuatorType actuatorType, int priority, long when) {
		var result = new Payload();
		result.command = Command.removeCommandedValue;
		result.originID = originID;
		result.actuatorType = actuatorType;
		// Here longValue holds the time, whereas setCommandedValue keeps the time in longValue2.
		result.longValue = when;
		result.payloadPriority = 1;
		return result;
	}

	public static Payload addCoreSensor(SensorSpec spec) {
		var result = new Payload();
		result.command = Command.addCoreSensor;
		result.sensorSpec = spec;
		return result;
	}

	public static Payload removeCoreSensor(SensorSpec spec) {
		var result = new Payload();
		result.command = Command.removeCoreSensor;
		result.sensorSpec = spec;
		return result;
	}

	public static Payload endpointConnected(Endpoint endpoint)
	{
		var result = new Payload();
		result.command = Command.endpointConnected;
		result.endpoint = endpoint;
		return result;
	}

	public static Payload endpointDisconnected(EndpointID endpointID)
	{
		var result = new Payload();
		result.command = Command.endpointDisconnected;
		result.endpointID = endpointID;
		return result;
	}

	/**
	 * Always a transaction at priority 0, answered by getNextHopReply.
	 */
	public static Payload getNextHop(EndpointID endpointID)
	{
		var result = new Payload();
		result.command = Command.getNextHop;
		result.endpointID = endpointID;
		result.transactionID = new TransactionID();
		result.payloadPriority = 0;
		return result;
	}

	/**
	 * The next hop rides in endpointID, zombieTunnel in booleanValue and the target federation in
	 * federationID, all under the generic reply command.
	 */
	public static Payload getNextHopReply(TransactionID transactionID, EndpointID nextHopID, boolean zombieTunnel, FederationID targetFederationID)
	{
		var result = new Payload();
		result.command = Command.reply;
		result.endpointID = nextHopID;
		result.transactionID = transactionID;
		result.booleanValue = zombieTunnel;
		result.federationID = targetFederationID;
		result.payloadPriority = 0;
		return result;
	}

	public static Payload ping(EndpointID originID, EndpointID destinationID, String message)
	{
		var result = new Payload();
		result.command = Command.ping;
		result.originID = originID;
		result.endpointID = destinationID;
		// A null message becomes an empty byte array, so getStringValue on a ping returns an empty
		// string rather than null.
		result.stringByteArray = message != null ? message.getBytes() : "".getBytes();
		result.transactionID = new TransactionID();
		result.payloadPriority = 0;
		return result;
	}

	/**
	 * booleanValue is always TRUE in a ping reply. The message gets the same null handling as in
	 * ping.
	 */
	public static Payload pingReply(TransactionID transactionID, EndpointID transitEndpointID, String message)
	{
		var result = new Payload();
		result.command = Command.pingReply;
		result.endpointID = transitEndpointID;
		result.transactionID = transactionID;
		result.stringByteArray = message != null ? message.getBytes() : "".getBytes();
		result.booleanValue = Boolean.TRUE;
		result.payloadPriority = 0;
		return result;
	}

	/**
	 * The origin and the transit endpoint travel in separate fields, together with the flow.
	 */
	public static Payload poisonFlow(EndpointID originID, EndpointID transitEndpointID, FlowID flowID)
	{
		var result = new Payload();
		result.command = Command.poisonFlow;
		result.originID = originID;
		result.endpointID = transitEndpointID;
		result.flowID = flowID;
		return result;
	}

	public static Payload poisonFib(EndpointID requestingID)
	{
		var result = new Payload();
		result.command = Command.poisonFib;
		result.endpointID = requestingID;
		return result;
	}

	public static Payload poisonTunnel(EndpointID remoteEndpoint, FlowID flowID)
	{
		var result = new Payload();
		result.command = Command.poisonTunnel;
		result.endpointID = remoteEndpoint;
		result.flowID = flowID;
		return result;
	}

	public static Payload dropTunnel(EndpointID originID, EndpointID remoteEndpoint, FlowID flowID)
	{
		var result = new Payload();
		result.command = Command.dropTunnel;
		result.originID = originID;
		result.endpointID = remoteEndpoint;
		result.flowID = flowID;
		// Priority 3 puts this below normal traffic.
		result.payloadPriority = 3;
		return result;
	}

	/**
	 * Not linked to any request: the transaction ID stays null.
	 */
	public static Payload lookupResults(EndpointID destinationID, LookupResults lookupResults)
	{ return lookupResults(destinationID, lookupResults, null); }

	/**
	 * Carries the results as an object, which toJSON serializes under the lookup-results key.
	 */
	public static Payload lookupResults(EndpointID destinationID, LookupResults lookupResults, TransactionID transactionID)
	{
		var result = new Payload();
		result.command = Command.lookupResults;
		result.endpointID = destinationID;
		result.lookupResults = lookupResults;
		result.transactionID = transactionID;
		result.payloadPriority = 0;
		return result;
	}

	/**
	 * Stores the results already serialized as text instead of in lookupResults, so toJSON passes
	 * the bytes on without serializing the results again. getLookupResults parses them back.
	 */
	public static Payload fastLookupResults(EndpointID destinationID, LookupResults lookupResults, TransactionID transactionID)
	{
		var result = new Payload();
		result.command = Command.lookupResults;
		result.endpointID = destinationID;
		result.stringByteArray = lookupResults.toJSON().toString(0).getBytes();
		result.transactionID = transactionID;
		result.payloadPriority = 0;
		return result;
	}

	public static Payload lookup(EndpointID originID, Projection projection)
	{ return lookup(originID, projection, false); }

	/**
	 * A TransactionID is added only when forceReply is true, and the two-argument form passes
	 * false. Priority 1.
	 */
	public static Payload lookup(EndpointID originID, Projection projection, boolean forceReply)
	{
		var result = new Payload();
		result.command = Command.lookup;
		result.originID = originID;
		result.projection = projection;
		if (forceReply)
		{result.transactionID = new TransactionID();}
		result.payloadPriority = 1;
		return result;
	}

	public static Payload synchronizeState(DatabaseState databaseState)
	{ return synchronizeState(null, null, databaseState); }

	/**
	 * The endpointID parameter is stored as originID. The one-argument form leaves both IDs null.
	 */
	public static Payload synchronizeState(FederationID federationID, EndpointID endpointID, DatabaseState databaseState)
	{
		var result = new Payload();
		result.command = Command.synchronizeState;
		result.originID = endpointID;
		result.federationID = federationID;
		result.databaseState = databaseState;
		return result;
	}

	public static Payload addTrustedTag(TagID tagID, long when)
	{
		var result = new Payload();
		result.command = Command.addTrustedTag;
		result.tagID = tagID;
		result.longValue = when;
		return result;
	}

	public static Payload deleteTrustedTag(TagID tagID, long when)
	{
		var result = new Payload();
		result.command = Command.deleteTrustedTag;
		result.tagID = tagID;
		result.longValue = when;
		return result;
	}

	/**
	 * Reuses the connect command but carries only federation information. putEndpointInformation
	 * and connect also use connect, and each fills a different field.
	 */
	public static Payload putFederationInformation(FederationInformation federationInformation)
	{
		var result = new Payload();
		result.command = Command.connect;
		result.federationInformation = federationInformation;
		return result;
	}

	public static Payload putEndpointInformation(EndpointInformation endpointInformation)
	{
		var result = new Payload();
		result.command = Command.connect;
		result.endpointInformation = endpointInformation;
		return result;
	}

	public static Payload setDatabaseVersion(long newDatabaseVersion)
	{
		var result = new Payload();
		result.command = Command.setDatabaseVersion;
		result.longValue = newDatabaseVersion;
		return result;
	}

	/**
	 * @param writeTokenToGTSInputs a map of <writeToken, gtsInputs>
	 */
	public static Payload gtsInputs(ConcurrentMap<String, List<GTSInput>> writeTokenToGTSInputs)
	{
		// The outer map is copied into a new ConcurrentHashMap, but the per-token lists are still
		// shared with the caller.
		var result=new Payload();
		result.command=Command.gtsInputs;
		result.writeTokenToGTSInputs=new ConcurrentHashMap<>(writeTokenToGTSInputs);
		return result;
	}

	/**
	 * Writes each non-null field under its key. BOOLEAN_VALUE, ENDPOINT_NAME and LONG_VALUE are
	 * put even when null, so what appears for them then depends on the JSON library's put.
	 * Priority is written only when it is not 2, and offline signets only when the list is
	 * non-empty. contentTrackingUUID and the cache fields are never written.
	 */
	public JSONObject toJSON()
	{
		var result = new JSONObject();
		result.put(COMMAND, command.name());
		result.put(BOOLEAN_VALUE, booleanValue);
		if (longValue2 != null)
		{result.put(LONG_VALUE_2, longValue2);}
		if(longValue3 != null)
		{result.put(LONG_VALUE_3, longValue3);}
		if (rootChunk != null)
		{result.put(ROOT_CHUNK, rootChunk.toJSON());}
		if (flowID != null)
		{result.put(FLOW_ID, flowID.toString());}
		if (notification != null)
		{result.put(NOTIFICATION, notification.toJSON());}
		if (emailDescriptor != null)
		{result.put(EMAIL_DESCRIPTOR, emailDescriptor.toJSON());}
		if (webHookDescriptor != null)
		{result.put(WEB_HOOK_DESCRIPTOR, webHookDescriptor.toJSON());}
		if (remoteCommandResult != null)
		{result.put(REMOTE_COMMAND_RESULT, remoteCommandResult.toJSON());}
		if (endpoint != null)
		{result.put(ENDPOINT, endpoint.toJSON());}
		// IDs that fromJSON reads with fromString are written with toString. Conversation and
		// message IDs are instead written as toJSON objects, and each branch must match its
		// reader.
		if (endpointID != null)
		{result.put(ENDPOINT_ID, endpointID.toString());}
		if (federationID != null)
		{result.put(FEDERATION_ID, federationID.toString());}
		if (originID != null)
		{result.put(ORIGIN_ID, originID.toString());}
		if (endpointIDs != null)
		{
			var endpointIDArray = new JSONArray();
			endpointIDs.forEach((entry -> endpointIDArray.put(entry.toString())));
			result.put(ENDPOINT_IDS, endpointIDArray);
		}
		if(federationIDs != null)
		{
			var federationArray=new JSONArray();
			federationIDs.forEach(federation -> federationArray.put(federation.toString()));
			result.put(FEDERATION_IDS, federationArray);
		}
		if (endpoints != null)
		{
			var endpointArray = new JSONArray();
			endpoints.forEach((entry -> endpointArray.put(entry.toJSON())));
			result.put(ENDPOINTS, endpointArray);
		}
		if(trustedTagMember != null)
		{result.put(TRUSTED_TAG_MEMBER, trustedTagMember.toJSON());}
		if (signet != null)
		{result.put(SIGNET, signet.toJSON());}
		if (signets != null)
		{
			var signetsArray = new JSONArray();
			signets.forEach((entry -> signetsArray.put(entry.toJSON())));
			result.put(SIGNETS, signetsArray);
		}
		if(reason != null)
		{result.put(REASON, reason.name());}
		// fromJSON reads this back with getJSONArray, so HyperContent's toJSON must produce an
		// array.
		if (hyperContent != null)
		{result.put(CONTENT, hyperContent.toJSON());}
		if(actuatorType != null)
		{result.put(ACTUATOR_TYPE, actuatorType.name());}
		if (conversation != null)
		{result.put(CONVERSATION, conversation.toJSON());}
		if (conversationID != null)
		{result.put(CONVERSATION_ID, conversationID.toJSON());}
		if (conversationIDs != null)
		{
			var conversationIDArray = new JSONArray();
			conversationIDs.forEach((entry -> conversationIDArray.put(entry.toJSON())));
			result.put(CONVERSATION_IDS, conversationIDArray);
		}
		if (conversations != null)
		{
			var conversationArray = new JSONArray();
			conversations.forEach((entry -> conversationArray.put(entry.toJSON())));
			result.put(CONVERSATIONS, conversationArray);
		}
		if (vote != null)
		{result.put(VOTE, vote.name());}
		if (message != null)
		{result.put(MESSAGE, message.toJSON());}
		if (messageID != null)
		{result.put(MESSAGE_ID, messageID.toJSON());}
		if (messageIDs != null)
		{
			var messageIDArray = new JSONArray();
			messageIDs.forEach((entry -> messageIDArray.put(entry.toJSON())));
			result.put(MESSAGE_IDS, messageIDArray);
		}
		if(mediaMarker != null)
		{result.put(MEDIA_MARKER, mediaMarker.toJSON());}
		if(rootChunkID != null)
		{result.put(ROOT_CHUNK_ID, rootChunkID.toString());}
		if(tag != null)
		{result.put(TAG, tag.toJSON());}
		if(tagTarget != null)
		{result.put(TAG_TARGET, tagTarget.name());}
		if(tagID != null)
		{result.put(TAG_ID, tagID.toString());}

		if(actuatorCommand != null)
		{result.put(ACTUATOR_COMMAND, actuatorCommand.toJSON());}

		if(sensorSpec != null)
		{result.put(SENSOR_SPEC, sensorSpec.toJSON());}

		// The secure file is written as its getData value and read back with
		// SecureFile.fromString.
		if(secureFile != null)
		{result.put(SECURE_FILE, secureFile.getData());}

		if(federationInformation != null)
		{result.put(FEDERATION_INFORMATION, federationInformation.toJSON());}

		if(endpointInformation != null)
		{result.put(ENDPOINT_INFORMATION, endpointInformation.toJSON());}

		result.put(ENDPOINT_NAME, endpointName);
		// Byte arrays go to the JSON library as they are and are read back with getByteArray.
		if (stringByteArray != null)
		{result.put(STRING_BYTE_ARRAY, stringByteArray);}
		if (stringByteArray2 != null)
		{result.put(STRING_BYTE_ARRAY_2, stringByteArray2);}
		if(transactionID != null)
		{result.put(TRANSACTION_ID, transactionID.toString());}
		if (changeTarget != null)
		{result.put(CHANGE_TARGET, changeTarget.name());}
		if(projection != null)
		{result.put(PROJECTION, projection.toJSON());}
		if(lookupResults != null)
		{result.put(LOOKUP_RESULTS, lookupResults.toJSON());}
		if(databaseState != null)
		{result.put(DATABASE_STATE, databaseState.toJSON());}
		result.put(LONG_VALUE, longValue);
		if(assistanceType != null)
		{result.put(ASSISTANCE_TYPE, assistanceType.name());}
		if(fragmentInformation != null)
		{result.put(FRAGMENT_INFORMATION, fragmentInformation.toJSON());}
		if (databaseVersionContainer != null)
		{result.put(DATABASE_VERSION_CONTAINER, databaseVersionContainer.toJSON());}
		// Tokens become an object keyed by TokenType name; for example, a single type holding 2.5
		// becomes one key with the value 2.5.
		if (tokens != null)
		{
			var jobTokens = new JSONObject();
			tokens.forEach((tokenType, tokenCount) -> jobTokens.put(tokenType.name(), tokenCount));
			result.put(TOKENS, jobTokens);
		}
		// Leaving out the default priority keeps most payloads smaller, and fromJSON restores 2
		// when the key is missing.
		if(payloadPriority !=2)
		{result.put(PAYLOAD_PRIORITY, payloadPriority);}

		if(signetsOffline != null && !signetsOffline.isEmpty())
		{
			var signetsOfflineJsonArray = new JSONArray();
			signetsOffline.forEach((signet) -> signetsOfflineJsonArray.put(signet.toJSON()));
			result.put(SIGNETS_OFFLINE, signetsOfflineJsonArray);
		}
		// Each write token maps to an array of its GTS inputs, kept in list order.
		if (writeTokenToGTSInputs != null)
		{
			var jobGTSInputs = new JSONObject();
			writeTokenToGTSInputs.forEach((writeToken, gtsInputList) ->
			{
				var array = new JSONArray();
				gtsInputList.forEach(gtsInput -> array.put(gtsInput.toJSON()));
				jobGTSInputs.put(writeToken, array);
			});
			result.put(GTS_INPUTS, jobGTSInputs);
		}
		return result;
	}

	/**
	 * Fills the matching field for whatever keys the JSON has. Keys it does not list are ignored,
	 * and fields whose key is absent stay null, or 2 for the priority. Key order does not matter,
	 * because each case writes its own field. Unknown enum names fall back differently: command,
	 * actuator type, reason, tag target and change target get a fallback constant, while
	 * assistance type and vote stay null.
	 */
	public static Payload fromJSON(JSONObject json)
	{
		var result = new Payload();
		json.keySet().forEach(key ->
		{
			switch (key)
			{
				case COMMAND ->
				{
					try
					{result.command = Command.valueOf(json.getString(key));}
					catch (Exception x) {result.command = Command.unsupportedCommand;}
				}
				case BOOLEAN_VALUE -> result.booleanValue = json.getBoolean(key);
				case LONG_VALUE -> result.longValue = json.getLong(key);
				case LONG_VALUE_2 -> result.longValue2 = json.getLong(key);
				case LONG_VALUE_3 -> result.longValue3 = json.getLong(key);
				case ASSISTANCE_TYPE ->
				{
					try
					{result.assistanceType = AssistanceType.valueOf(json.getString(key));}
					catch (Exception e) {/*Ignore*/}
				}
				case FRAGMENT_INFORMATION -> result.fragmentInformation = FragmentInformation.fromJSON(json.getJSONObject(key));
				case FLOW_ID -> result.flowID = FlowID.fromString(json.getString(key));
				case ROOT_CHUNK -> result.rootChunk = RootChunk.fromJSON(json.getJSONObject(key));
				case NOTIFICATION -> result.notification = Notification.fromJSON(json.getJSONObject(key));
				case EMAIL_DESCRIPTOR -> result.emailDescriptor = EmailDescriptor.fromJSON(json.getJSONObject(key));
				case WEB_HOOK_DESCRIPTOR -> result.webHookDescriptor=WebHookDescriptor.fromJSON(json.getJSONObject(key));
				case REMOTE_COMMAND_RESULT -> result.remoteCommandResult =RemoteCommandResult.fromJSON(json.getJSONObject(key));
				case ENDPOINT -> result.endpoint = Endpoint.fromJSON(json.getJSONObject(key));
				case ENDPOINT_ID -> result.endpointID = EndpointID.fromString(json.getString(key));
				case FEDERATION_ID -> result.federationID = FederationID.fromString(json.getString(key));
				case ORIGIN_ID -> result.originID = EndpointID.fromString(json.getString(key));
				// A fresh list is built for each ID array. Each element is cast to String, so a
				// non-string element throws ClassCastException.
				case ENDPOINT_IDS ->
				{
					var endpointIDArray = json.getJSONArray(key);
					result.endpointIDs = new ArrayList<>();
					endpointIDArray.forEach((endpointIDString) -> result.endpointIDs.add(
							EndpointID.fromString(
									(String) endpointIDString)));
				}
				case FEDERATION_IDS ->
				{
					var federationIDArray = json.getJSONArray(key);
					result.federationIDs = new ArrayList<>();
					federationIDArray.forEach((federationIDString) -> result.federationIDs.add(
							FederationID.fromString(
									(String) federationIDString)));
				}
				// Each endpoint element is cast to JSONObject before parsing.
				case ENDPOINTS ->
				{
					var endpointArray = json.getJSONArray(key);
					result.endpoints = new ArrayList<>();
					endpointArray.forEach(
							(endpoint) ->
									result.endpoints.add(Endpoint.fromJSON((JSONObject) endpoint)));
				}
				case TRUSTED_TAG_MEMBER -> result.trustedTagMember = TrustedTagMember.fromJSON(json.getJSONObject(key));
				case SIGNET -> result.signet = Signet.fromJSON(json.getJSONObject(key));
				case SIGNETS ->
				{
					var signetsArray = json.getJSONArray(key);
					result.signets = new ArrayList<>();
					signetsArray.forEach((entry) -> result.signets.add(Signet.fromJSON((JSONObject) entry)));
				}
				case SIGNETS_OFFLINE ->
				{
					var signetsOfflineJsonArray=json.getJSONArray(key);
					result.signetsOffline=new ArrayList<>();
					signetsOfflineJsonArray.forEach(entry -> result.signetsOffline.add(Signet.fromJSON((JSONObject)entry)));
				}
				case CONTENT -> result.hyperContent = HyperContent.fromJSON(json.getJSONArray(key));
				case ACTUATOR_TYPE ->
				{
					try
					{result.actuatorType = ActuatorType.valueOf(json.getString(key));}
					catch (Exception x) {result.actuatorType = ActuatorType.unknown;}
				}
				case ENDPOINT_NAME -> result.endpointName = json.getString(key);
				case REASON ->
				{
					try
					{result.reason = Reason.valueOf(json.getString(key));}
					catch (Exception e) {result.reason = Reason.unknown;}
				}
				case CONVERSATION -> result.conversation = Conversation.fromJSON(json.getJSONObject(key));
				case CONVERSATION_ID -> result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
				case CONVERSATION_IDS ->
				{
					var conversationIDArray = json.getJSONArray(key);
					result.conversationIDs = new ArrayList<>();
					conversationIDArray.forEach(
							(conversationID) ->
									result.conversationIDs.add(ConversationID.fromJSON((JSONObject) conversationID)));
				}
				case CONVERSATIONS ->
				{
					var conversationArray = json.getJSONArray(key);
					result.conversations = new ArrayList<>();
					conversationArray.forEach(
							(conversation) ->
									result.conversations.add(Conversation.fromJSON((JSONObject) conversation)));
				}
				case VOTE ->
				{
					try
					{result.vote = Vote.valueOf(json.getString(key));}
					catch (Exception x)
					{/*Ignore*/}
				}
				case MESSAGE -> result.message = Message.fromJSON(json.getJSONObject(key));
				case MESSAGE_ID -> result.messageID = MessageID.fromJSON(json.getJSONObject(key));
				case MESSAGE_IDS ->
				{
					var messageIDArray = json.getJSONArray(key);
					result.messageIDs = new ArrayList<>();
					messageIDArray.forEach(
							(messageID) ->
									result.messageIDs.add(MessageID.fromJSON((JSONObject) messageID)));
				}
				case MEDIA_MARKER -> result.mediaMarker=MediaMarker.fromJSON(json.getJSONObject(key));
				case ROOT_CHUNK_ID -> result.rootChunkID=RootChunkID.fromString(json.getString(key));
				case STRING_BYTE_ARRAY -> result.stringByteArray = json.getByteArray(key);
				case STRING_BYTE_ARRAY_2 -> result.stringByteArray2 = json.getByteArray(key);
				case TAG -> result.tag=Tag.fromJSON(json.getJSONObject(key));
				case TAG_TARGET -> {
					try
					{result.tagTarget = TagTarget.valueOf(json.getString(key));}
					catch (Exception e)
					{result.tagTarget = TagTarget.unknown;}
				}
				case TAG_ID -> result.tagID=TagID.fromString(json.getString(key));
				case SECURE_FILE -> result.secureFile=SecureFile.fromString(json.getString(key));
				case ACTUATOR_COMMAND -> result.actuatorCommand = ActuatorCommand.fromJSON(json.getJSONObject(key));
				case SENSOR_SPEC -> result.sensorSpec = SensorSpec.fromJSON(json.getJSONObject(key));
				case FEDERATION_INFORMATION -> result.federationInformation=FederationInformation.fromJSON(json.getJSONObject(key));
				case ENDPOINT_INFORMATION -> result.endpointInformation=EndpointInformation.fromJSON(json.getJSONObject(key));
				case TRANSACTION_ID -> result.transactionID = TransactionID.fromString(json.getString(key));
				case CHANGE_TARGET -> {
					try
					{result.changeTarget = ChangeTarget.valueOf(json.getString(key));}
					catch (Exception x) {result.changeTarget = ChangeTarget.unknown;}
				}
				case PROJECTION -> result.projection = Projection.fromJSON(json.getJSONObject(key));
				case LOOKUP_RESULTS -> result.lookupResults = LookupResults.fromJSON(json.getJSONObject(key));
				case DATABASE_STATE -> result.databaseState = DatabaseState.fromJSON(json.getJSONObject(key));
				case DATABASE_VERSION_CONTAINER -> result.databaseVersionContainer = DatabaseVersionContainer.fromJSON(json.getJSONObject(key));
				// Each token is parsed separately, so an unknown TokenType name or a bad amount
				// drops only that one entry.
				case TOKENS ->
				{
					var jobTokens = json.getJSONObject(key);
					result.tokens = new HashMap<>();
					jobTokens.keySet().forEach(tokenName ->
					{
						try
						{result.tokens.put(TokenType.valueOf(tokenName), jobTokens.getDouble(tokenName));}
						catch (Exception x) { }
					});
				}
				// Rebuilt as a ConcurrentHashMap, the same map type that gtsInputs stores.
				case GTS_INPUTS ->
				{
					var gtsInputs = json.getJSONObject(key);

					result.writeTokenToGTSInputs = new ConcurrentHashMap<>();
					gtsInputs.keySet().forEach(writeToken ->
					{
						var array = gtsInputs.getJSONArray(writeToken);
						var gtsInputList = new ArrayList<GTSInput>();
						for (int i = 0; i < array.length(); i++)
						{ gtsInputList.add(GTSInput.fromJSON(array.getJSONObject(i))); }
						result.writeTokenToGTSInputs.put(writeToken, gtsInputList);
					});
				}
				// Reads the key named by the constant, which is the same key the case matched.
				case PAYLOAD_PRIORITY -> result.payloadPriority=json.getInt(PAYLOAD_PRIORITY);
			}
		});

		return result;
	}

	/**
	 * @return a map of <writeToken, gtsInput>
	 */
	public ConcurrentMap<String, List<GTSInput>> getWriteTokenToGTSInputs()
	{return writeTokenToGTSInputs;}

	public ActuatorType getActuatorType()
	{
		return actuatorType;
	}

	public Notification getNotification()
	{ return notification; }

	public EmailDescriptor getEmailDescriptor()
	{return emailDescriptor;}

	public WebHookDescriptor getWebHookDescriptor()
	{return webHookDescriptor;}

	public RemoteCommandResult getRemoteCommandResult()
	{return remoteCommandResult;}

	public RootChunkID getRootChunkID()
	{return rootChunkID;}

	public MediaMarker getMediaMarker()
	{return mediaMarker;}

	public Vote getVote()
	{return vote;}

	/**
	 * Applicable only if command is payloadBundle
	 *
	 * @return the list of payloads
	 */
	public List<Payload> getPayloads()
	{
		// Reverses payloadBundle by parsing stringByteArray as an array and rebuilding each
		// element with fromJSON, in order. With no bytes it returns an empty list rather than
		// null.
		var result = new ArrayList<Payload>();
		if (stringByteArray != null)
		{
			var array = new JSONArray(getStringValue());
			for (int i = 0; i < array.length(); i++)
			{result.add(fromJSON(array.getJSONObject(i)));}
		}
		return result;
	}


	/**
	 * A null value, as for commands that never set it, reads as 0.
	 */
	public long getLongValue()
	{return Objects.requireNonNullElse(longValue,0L);}

	public long getLongValue2()
	{return Objects.requireNonNullElse(longValue2,0L);}

	public long getLongValue3()
	{return Objects.requireNonNullElse(longValue3,0L);}

	public RootChunk getRootChunk()
	{ return rootChunk; }

	public FlowID getFlowID()
	{ return flowID; }

	public DatabaseVersionContainer getDatabaseVersionContainer()
	{ return databaseVersionContainer; }

	public DatabaseState getDatabaseState()
	{ return databaseState; }

	public ChangeTarget getChangeTarget()
	{ return changeTarget; }

	public TransactionID getTransactionID()
	{ return transactionID; }

	/**
	 * True exactly when a transaction ID is present, whether a factory created it or fromJSON
	 * parsed it.
	 */
	public boolean isTransaction()
	{ return transactionID != null; }

	public FederationInformation getFederationInformation()
	{ return federationInformation; }

	public EndpointInformation getEndpointInformation()
	{ return endpointInformation; }

	public SecureFile getSecureFile()
	{ return secureFile; }

	public boolean isPayloadViable()
	{return true;}

	/**
	 * @return the assistance type, if applicable
	 */
	public AssistanceType getAssistanceType()
	{
		return assistanceType;
	}

	public String getStringValue()
	{
		// Decodes with the platform default charset, matching the getBytes calls in the factories.
		// Returns null when no string was stored.
		return stringByteArray != null ? new String(stringByteArray) : null;
	}

	public String getStringValue2()
	{
		return stringByteArray2 != null ? new String(stringByteArray2) : null;
	}

	public String getPayloadValueAsString()
	{
		return getStringValue();
	}

	/**
	 * Reverses replicatePayload by parsing the stored text into an object and then into a Payload.
	 */
	public Payload getPayloadValue()
	{return fromJSON(getJSONObject());}

	public byte[] getStringByteArray()
	{ return stringByteArray; }

	/**
	 * Releases the string value, which may be large.
	 */
	public void clearStringByteArray()
	{
		// Clearing changes the serialized form, so the cached toString text is dropped as well.
		stringByteArray = null;
		invalidateSerializedCache();
	}

	/**
	 * Reads the string value and releases it, since it may be large.
	 * @return the string value (or null)
	 */
	public String getAndClearStringValue()
	{
		// A second call returns null, because the first call releases the array.
		if (stringByteArray != null)
		{
			var result = new String(stringByteArray);
			stringByteArray = null;
			invalidateSerializedCache();
			return result;
		}
		return null;
	}

	public byte[] getStringByteArray2()
	{ return stringByteArray2; }

	public String getEndpointName()
	{return endpointName;}

	FragmentInformation getFragmentInformation()
	{return fragmentInformation;}

	public boolean getBooleanValue()
	{
		// A missing flag, such as deleteEndpoint's null zombie, reads as false.
		return booleanValue != null ? booleanValue : false;
	}

	public boolean isRejectSalutation()
	{
		// True for the reason-only requestRelationshipReply forms, and for any other payload
		// without an endpoint.
		return endpoint == null;
	}

	public Reason getReason()
	{ return reason; }

	public Tag getTag() {return tag;}

	public TrustedTagMember getTrustedTagMember() {return trustedTagMember;}

	public TagTarget getTagTarget()
	{
		return tagTarget;
	}

	public TagID getTagID()
	{return tagID;}

	public HyperContent getHyperContent()
	{return hyperContent;}

	public Endpoint getEndpoint()
	{
		return endpoint;
	}

	public EndpointID getEndpointID()
	{
		return endpointID;
	}

	public FederationID getFederationID()
	{
		return federationID;
	}

	public Map<TokenType, Double> getTokens()
	{return tokens;}


	/**
	 * @return null if not specified.
	 */
	public EndpointID getOriginID()
	{
		return originID;
	}

	public Message getMessage()
	{
		return message;
	}

	public MessageID getMessageID()
	{
		return messageID;
	}

	public void setMessageID(MessageID messageID)
	{
		this.messageID = messageID;
		// Resets the cached text so the next toString shows the new ID.
		invalidateSerializedCache();
	}

	public Conversation getConversation()
	{
		return conversation;
	}

	public ConversationID getConversationID()
	{
		return conversationID;
	}

	public void setConversationID(ConversationID conversationID)
	{
		this.conversationID = conversationID;
		// Resets the cached text for the same reason as setMessageID.
		invalidateSerializedCache();
	}

	public List<EndpointID> getEndpointIDs()
	{
		return endpointIDs;
	}

	public List<FederationID> getFederationIDs()
	{
		return federationIDs;
	}

	public List<Endpoint> getEndpoints()
	{
		return endpoints;
	}

	public List<ConversationID> getConversationIDs()
	{
		return conversationIDs;
	}

	public List<Conversation> getConversations()
	{
		return conversations;
	}

	public List<MessageID> getMessageIDs()
	{
		return messageIDs;
	}

	public Command getCommand()
	{return command;}

	public Signet getSignet()
	{
		return signet;
	}

	public List<Signet> getSignets()
	{
		return signets;
	}

	public List<Signet> getSignetsOffline()
	{return signetsOffline;}

	public ActuatorCommand getActuatorCommand() {return actuatorCommand;}

	public SensorSpec getSensorSpec() {return sensorSpec;}

	public Projection getProjection()
	{return projection;}

	public LookupResults getLookupResults()
	{
		// Prefers the object held in lookupResults, then the text stored by fastLookupResults.
		// When neither is present it returns a new empty LookupResults.
		if (lookupResults != null)
		{ return lookupResults; }

		if (stringByteArray != null)
		{ return LookupResults.fromJSON(getJSONObject()); }

		return new LookupResults();
	}

	@Override
	public synchronized String toString()
	{
		// Rebuilds when there is no cache or when payloadPriority has changed since the cache was
		// built. For example, text cached at priority 2 has no priority key; after the priority is
		// set to 0, the next call rebuilds it with one. Other field changes are noticed only
		// through invalidateSerializedCache.
		if (cachedPayloadString == null || cachedPayloadPriority != payloadPriority)
		{
			cachedPayloadString = toJSON().toString(0);
			cachedPayloadPriority = payloadPriority;
		}
		return cachedPayloadString;
	}

	private synchronized void invalidateSerializedCache()
	{
		// Synchronized like toString, so a rebuild and a reset never run at the same time on the
		// two cache fields.
		cachedPayloadString = null;
		cachedPayloadPriority = Integer.MIN_VALUE;
	}

	@Override
	public boolean equals(Object o)
	{
		// Compares the priority, the command and the data fields, with the byte array compared by
		// content through Arrays.equals. contentTrackingUUID and the cache fields take no part.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Payload payload = (Payload) o;
		return payloadPriority == payload.payloadPriority &&
				Objects.equals(booleanValue, payload.booleanValue) &&
				Objects.equals(longValue, payload.longValue) &&
				Objects.equals(longValue2, payload.longValue2) &&
				Arrays.equals(stringByteArray, payload.stringByteArray) &&
				Objects.equals(assistanceType, payload.assistanceType) &&
				Objects.equals(fragmentInformation, payload.fragmentInformation) &&
				Objects.equals(flowID, payload.flowID) &&
				Objects.equals(rootChunk, payload.rootChunk) &&
				Objects.equals(notification, payload.notification) &&
				Objects.equals(tokens, payload.tokens) &&
				Objects.equals(endpoint, payload.endpoint) &&
				Objects.equals(endpointID, payload.endpointID) &&
				Objects.equals(originID, payload.originID) &&
				Objects.equals(endpointIDs, payload.endpointIDs) &&
				Objects.equals(endpoints, payload.endpoints) &&
				Objects.equals(signet, payload.signet) &&
				Objects.equals(signets, payload.signets) &&
				Objects.equals(hyperContent, payload.hyperContent) &&
				Objects.equals(federationID, payload.federationID) &&
				Objects.equals(federationIDs, payload.federationIDs) &&
				Objects.equals(actuatorType, payload.actuatorType) &&
				Objects.equals(endpointName, payload.endpointName) &&
				Objects.equals(reason, payload.reason) &&
				Objects.equals(conversation, payload.conversation) &&
				Objects.equals(conversationID, payload.conversationID) &&
				Objects.equals(conversationIDs, payload.conversationIDs) &&
				Objects.equals(conversations, payload.conversations) &&
				Objects.equals(vote, payload.vote) &&
				Objects.equals(message, payload.message) &&
				Objects.equals(messageID, payload.messageID) &&
				Objects.equals(messageIDs, payload.messageIDs) &&
				Objects.equals(mediaMarker, payload.mediaMarker) &&
				Objects.equals(rootChunkID, payload.rootChunkID) &&
				Objects.equals(tag, payload.tag) &&
				Objects.equals(tagTarget, payload.tagTarget) &&
				Objects.equals(tagID, payload.tagID) &&
				Objects.equals(secureFile, payload.secureFile) &&
				Objects.equals(actuatorCommand, payload.actuatorCommand) &&
				Objects.equals(sensorSpec, payload.sensorSpec) &&
				Objects.equals(endpointInformation, payload.endpointInformation) &&
				Objects.equals(federationInformation, payload.federationInformation) &&
				Objects.equals(transactionID, payload.transactionID) &&
				Objects.equals(changeTarget, payload.changeTarget) &&
				Objects.equals(projection, payload.projection) &&
				Objects.equals(lookupResults, payload.lookupResults) &&
				Objects.equals(databaseState, payload.databaseState) &&
				Objects.equals(databaseVersionContainer, payload.databaseVersionContainer) &&
				command == payload.command;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same fields that equals compares. The byte array is folded in separately with
		// Arrays.hashCode, because Objects.hash would hash the array by identity and break
		// agreement with equals. Keep this list and equals in step.
		int result = Objects.hash(booleanValue, longValue, longValue2, assistanceType, fragmentInformation, flowID, rootChunk, notification, tokens, endpoint, endpointID, originID, endpointIDs, endpoints, signet, signets, hyperContent, federationID, federationIDs, actuatorType, endpointName, reason, conversation, conversationID, conversationIDs, conversations, vote, message, messageID, messageIDs, mediaMarker, rootChunkID, tag, tagTarget, tagID, secureFile, actuatorCommand, sensorSpec, endpointInformation, federationInformation, transactionID, changeTarget, projection, lookupResults, databaseState, databaseVersionContainer, command, payloadPriority);
		result = 31 * result + Arrays.hashCode(stringByteArray);
		return result;
	}
}
