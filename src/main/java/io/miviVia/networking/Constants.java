/*
 * Holds the networking layer's process-wide settings: the local endpoint's role flags, timeouts,
 * single-character control tokens, payload size limits and port layout. Every field is a static
 * final set once when the interface is first loaded, so the role flags reflect the endpoint and
 * application type at that moment and never change afterwards. Most durations are milliseconds via
 * TimeUnit, but a few are plain integers whose unit depends on the code that reads them.
 */
package io.miviVia.networking;

import io.netty.channel.WriteBufferWaterMark;
import io.miviVia.MiviVia;
import io.miviVia.endpoint.EndpointType;

import java.util.concurrent.TimeUnit;

public interface Constants {

	/**
	 * Both priorities sit just above Thread.NORM_PRIORITY (5), and the maximum is one step higher
	 * than the standard one.
	 */
	public static final int STANDARD_PERFORMANCE_THREAD_PRIORITY = 6;

	public static final int MAXIMUM_PERFORMANCE_THREAD_PRIORITY = 7;

	/**
	 * Read once at class initialization; a null endpoint type here would make the equals calls
	 * below throw and fail initialization of the whole interface.
	 */
	public static final EndpointType MY_ENDPOINT_TYPE = MiviVia.getEndpointType();

	/**
	 * Each role flag compares the single endpoint type against one enum constant, so at most one
	 * of these five flags is true.
	 */
	public static final boolean I_AM_A_REPLICATOR = MY_ENDPOINT_TYPE.equals(EndpointType.replicator);

	public static final boolean I_AM_AN_MCP = MY_ENDPOINT_TYPE.equals(EndpointType.mcp);
	
	public static final boolean I_AM_A_DIRECTORY = MY_ENDPOINT_TYPE.equals(EndpointType.directory);

	public static final boolean I_AM_A_HUMAN = MY_ENDPOINT_TYPE.equals(EndpointType.human);

	public static final boolean I_AM_A_THING = MY_ENDPOINT_TYPE.equals(EndpointType.thing);

	public static final boolean I_AM_A_HUMAN_OR_THING = I_AM_A_HUMAN || I_AM_A_THING;

	public static final boolean I_AM_A_REPLICATOR_OR_MCP = I_AM_A_REPLICATOR || I_AM_AN_MCP;

	/**
	 * The literal is on the left, so a null application type gives false instead of an exception.
	 */
	public static final boolean I_AM_A_REST_GATEWAY = "io.miviVia.restGateway".equals(MiviVia.getApplicationType());

	/**
	 * True only when the system property recordEventHistory is set to "true", ignoring case.
	 */
	public static final boolean RECORD_EVENT_HISTORY = Boolean.getBoolean("recordEventHistory");

	/**
	 * Unlike its neighbours this value is in seconds, giving 5 rather than 5000.
	 */
	public static final int TIME_TO_WAIT_TO_RECEIVE_CONNECT_COMMAND = (int) TimeUnit.SECONDS.toSeconds(5);

	public static final long TIME_TO_WAIT_FOR_PEER_TO_PEER_CONNECTION = TimeUnit.SECONDS.toMillis(3);

	/**
	 * Each _TX token is its _RX character followed by a newline, so the sent form is one text line
	 * and the _RX form is that line without its terminator.
	 */
	public static final String DOT_RX = ".";

	public static final String DOT_TX = DOT_RX + "\n";

	public static final String ACK_RX = ":";

	public static final String ACK_TX = ACK_RX + "\n";

	public static final String ZOMBIE_RX = "*";

	public static final String ZOMBIE_TX = ZOMBIE_RX + "\n";

	public static final String OUTCAST_RX = "-";

	public static final String OUTCAST_TX = OUTCAST_RX + "\n";

	public static final String INVALID_EMAIL_RX = "+";

	public static final String INVALID_EMAIL_TX = INVALID_EMAIL_RX + "\n";

	public static final int TIME_TO_SEND_DOT = 30;

	/**
	 * A plain number whose unit depends on its readers; it is twice TIME_TO_SEND_DOT, and
	 * CONNECT_TIMEOUT is likewise unitless.
	 */
	public static final int KEEP_ALIVE_TIMEOUT = 60;

	public static final int CONNECT_TIMEOUT = 3;

	public static final long PEER_TO_PEER_VARIABLE_DELAY_FACTOR = 4;

	public static final long PEER_TO_PEER_MINIMUM_TIME = TimeUnit.SECONDS.toMillis(1);

	public static final long MINIMUM_BITS_PER_SECOND = 1_000_000L;

	public static final long TUNNEL_MINIMUM_TIME = TimeUnit.SECONDS.toMillis(1);

	public static final long TIME_TO_WAIT_FOR_CORE_ACK = TimeUnit.SECONDS.toMillis(10);

	public static final long TIME_TO_WAIT_FOR_SEARCH = TimeUnit.SECONDS.toMillis(20);
	
	public static final long MAX_SERVER_WAIT_TIME = TimeUnit.MINUTES.toMillis(3);

	public static final int TIME_TO_WAIT_FOR_TCP_CONNECTIONS = (int) TimeUnit.SECONDS.toMillis(3);

	/**
	 * 1,048,576 bytes is exactly 1 MiB.
	 */
	public static final int MAXIMUM_BUNDLED_PAYLOAD_SIZE = 1048576;

	public static final int MINIMUM_PAYLOADS_TO_BUNDLE = 3;

	public static final int MINIMUM_API_VERSION_FOR_PAYLOAD_BUNDLING = 50183;

	public static final int MINIMUM_API_VERSION_FOR_HYPERSPACE_CONDUIT_BATCHING = 52050;

	/**
	 * FRAGMENT_SIZE is 300,000 bytes below this threshold. MAXIMUM_PAYLOAD_LENGTH is twice the
	 * larger of this and MAXIMUM_BUNDLED_PAYLOAD_SIZE: max(1,048,576, 3,000,000) × 2 = 6,000,000.
	 */
	public static final int FRAGMENTATION_THRESHOLD = 3_000_000;

	public static final int FRAGMENT_SIZE = 2_700_000;

	/**
	 * Chunks are used to combine a bunch of Payloads into a single blob if they don't exceed this size.
	 */
	public static final int CHUNK_SIZE = 1_000_000;

	/**
	 * To prevent very large payloads from blocking subsequent payloads while waiting for ACKs, only this many payloads
	 * with a size > CHUNK_SIZE can be outstanding at any given time.
	 */
	public static final int MAXIMUM_PIPELINE_DEPTH = 6;

	/**
	 * 2x the maximum payload size!
	 */
	public static final int MAXIMUM_PAYLOAD_LENGTH = Math.max(MAXIMUM_BUNDLED_PAYLOAD_SIZE, FRAGMENTATION_THRESHOLD) * 2;

	/**
	 * Thirty seconds; MAX_INTER_FRAGMENT_INTERVAL below is four times this, 120,000 ms.
	 */
	public static final long MAX_FRAGMENT_INTERVAL = TimeUnit.SECONDS.toMillis(30);

	/**
	 * Maximum amount of time allowed between receipt of 2 {@link Fragment}'s for a given {@link io.miviVia.NamedPayload}
	 */
	public static final long MAX_INTER_FRAGMENT_INTERVAL = (MAX_FRAGMENT_INTERVAL * 4);

	/**
	 * Max TCP buffer size. As long as receiver is able to drain received packets at a rate >= the sender is sending,
	 * messages will arrive in full.
	 * If the received packets are not drained fast enough, TCP will not be able to slide the window
	 * and the sender will at some point be blocked.
	 */
	public static final int MAX_TCP_BUFFER_SIZE = 67_108_864;

	/**
	 * A negative sentinel, so it can never be mistaken for a real non-negative duration.
	 */
	public static final long CALCULATE_TIME_FOR_ME = -1L;

	/**
	 * Eight hours, which is 28,800,000 ms.
	 */
	public static final long TIME_BETWEEN_EACH_TOUCH = TimeUnit.HOURS.toMillis(8);

	public static final long TIME_TO_WAIT_FOR_SALUTATION_TO_COMPLETE = TimeUnit.SECONDS.toMillis(30);

	/**
	 * Netty write-buffer limits: a channel becomes unwritable once more than 12,000,000 bytes are
	 * pending and writable again after dropping below 1,000,000.
	 */
	public static final WriteBufferWaterMark WATER_MARK_RANGE = new WriteBufferWaterMark(1_000_000, 12_000_000);

	public static final long SYNC_DELAY_PER_COUNTER_PARTY = TimeUnit.MILLISECONDS.toMillis(50);
	
	public static final long VALIDATION_TIME_WINDOW = TimeUnit.MINUTES.toMillis(15);

	public static final int TRAFFIC_CLASS = 0xBC;
	
	public static final long TIME_TO_WAIT_FOR_TAG_SWITCHED_ACK = TimeUnit.SECONDS.toMillis(5);

	/**
	 * With PORT_SPAN 20, each service offset below, from 0 to 19, stays inside one 20-port block;
	 * for example 42420 + SALUTATION_IPV6_PORT_OFFSET 11 = 42431.
	 */
	public static final int DEFAULT_BASE_PORT = 42420;

	public static final int PORT_SPAN = 20;

	/**
	 * Each IPv6 offset is 10 above its IPv4 counterpart: 0/10, 1/11, 2/12 and 4/14.
	 */
	public static final int WHITE_STAR_IPV4_PORT_OFFSET = 0;

	public static final int WHITE_STAR_IPV6_PORT_OFFSET = 10;

	public static final int SALUTATION_IPV4_PORT_OFFSET = 1;

	public static final int SALUTATION_IPV6_PORT_OFFSET = 11;

	public static final int LOAD_BALANCER_IPV4_PORT_OFFSET = 2;

	public static final int LOAD_BALANCER_IPV6_PORT_OFFSET = 12;

	public static final int DISCOVERY_PORT_OFFSET = 3;

	public static final int LOAD_BALANCER_V2_IPV4_PORT_OFFSET = 4;

	public static final int LOAD_BALANCER_V2_IPV6_PORT_OFFSET = 14;

	public static final int CLI_PORT_OFFSET = 6;

	public static final int VALIDATION_SERVER_PORT_OFFSET = 9;

	public static final int SESSION_SERVER_PORT_OFFSET = 19;

	/**
	 * The application base ports step by exactly PORT_SPAN, from 42420 to 42600, so their 20-port
	 * blocks never overlap; the white-star and society defaults share the first block with
	 * DEFAULT_BASE_PORT.
	 */
	public static final int DEFAULT_WHITE_STAR_BASE_PORT = 42420;

	public static final int DEFAULT_SOCIETY_BASE_PORT = 42420;

	public static final int DEFAULT_WHITE_STAR_CHAT_BASE_PORT = 42440;

	public static final int DEFAULT_WHITE_STAR_SHELL_BASE_PORT = 42460;

	public static final int DEFAULT_ENTERPRISE_STAR_DROP_BASE_PORT = 42480;

	public static final int DEFAULT_WHITE_STAR_FILES_CLIENT_BASE_PORT = 42500;

	public static final int DEFAULT_WHITE_STAR_FILES_SERVER_BASE_PORT = 42520;

	public static final int DEFAULT_WHITE_STAR_IOT_BASE_PORT = 42540;

	public static final int DEFAULT_STAR_BRIDGE_PORT = 42560;

	public static final int DEFAULT_HYPERSPACE_PORT = 42580;

	public static final int DEFAULT_WHITE_STAR_REST_GATEWAY_PORT = 42600;

}
