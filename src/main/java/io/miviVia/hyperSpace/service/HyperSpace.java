/*
 * Runs a single agent process: it starts the MiviVia endpoint through an OS adapter, restores
 * saved settings from secure files (core address, log level and power policy), and exposes its
 * @Command methods to a loopback CLI socket, a REST shell and a remote shell. Startup runs from
 * the constructor through init to an agent-specific virtual thread, which starts the CLI and REST
 * servers and may call goOnline, which brings up the tunnel, conduit, DNS and async-event
 * managers. Static maps keep per-destination traffic statistics, and a generation counter lets a
 * clear reject late counts that were measured before it. shutdown tears down these parts in
 * reverse, closing sockets, executors, servers and managers, and waits for the replicator backlog
 * to drain.
 */
package io.miviVia.hyperSpace.service;

import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import io.netty.util.internal.PlatformDependent;
import io.miviVia.OSAdapter;
import io.miviVia.MiviVia;
import io.miviVia.cli.Command;
import io.miviVia.cli.Param;
import io.miviVia.cli.RESTShell;
import io.miviVia.cli.Shell;
import io.miviVia.cli.ShellFactory;
import io.miviVia.common.SoftwareDistribution;
import io.miviVia.common.WriteBack;
import io.miviVia.content.HyperContent;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.hyperSpace.gui.timeUtils.TimeUtils;
import io.miviVia.hyperSpace.service.api.ConduitListResponse;
import io.miviVia.hyperSpace.service.api.CoreAddressValidationResponse;
import io.miviVia.hyperSpace.service.api.CoreNetworkConfigurationResponse;
import io.miviVia.hyperSpace.service.api.DNSEntriesResponse;
import io.miviVia.hyperSpace.service.api.DictionaryResponse;
import io.miviVia.hyperSpace.service.api.EgressQueueStatsResponse;
import io.miviVia.hyperSpace.service.api.EmailAddressListResponse;
import io.miviVia.hyperSpace.service.api.EndpointResponse;
import io.miviVia.hyperSpace.service.api.EndpointsResponse;
import io.miviVia.hyperSpace.service.api.FirewallTestResultsResponse;
import io.miviVia.hyperSpace.service.api.GarbageCollectionResponse;
import io.miviVia.hyperSpace.service.api.IPAddressesResponse;
import io.miviVia.hyperSpace.service.api.MemoryStatsResponse;
import io.miviVia.hyperSpace.service.api.NatRecordResponse;
import io.miviVia.hyperSpace.service.api.NatRecordsResponse;
import io.miviVia.hyperSpace.service.api.NetworkStatisticsEntryResponse;
import io.miviVia.hyperSpace.service.api.NetworkStatisticsResponse;
import io.miviVia.hyperSpace.service.api.PasswordAnalysisResponse;
import io.miviVia.hyperSpace.service.api.PasswordValidationResponse;
import io.miviVia.hyperSpace.service.api.PeerToPeerStatsResponse;
import io.miviVia.hyperSpace.service.api.PerfStatsResponse;
import io.miviVia.hyperSpace.service.api.PortResponse;
import io.miviVia.hyperSpace.service.api.ProxyDevicesByTagResponse;
import io.miviVia.hyperSpace.service.api.ProxyDevicesResponse;
import io.miviVia.hyperSpace.service.api.ReplicatorsResponse;
import io.miviVia.hyperSpace.service.api.RoutingEntryResponse;
import io.miviVia.hyperSpace.service.api.RoutingInfoResponse;
import io.miviVia.hyperSpace.service.api.SystemStatusReportResponse;
import io.miviVia.hyperSpace.service.api.TagsResponse;
import io.miviVia.hyperSpace.service.api.TextResponse;
import io.miviVia.hyperSpace.service.api.TrustedTagsResponse;
import io.miviVia.hyperSpace.service.api.TunnelUUIDResponse;
import io.miviVia.hyperSpace.service.api.VersionInfoResponse;
import io.miviVia.hyperSpace.service.api.WhoAmIResponse;
import io.miviVia.hyperSpace.service.dns.DNSManager;
import io.miviVia.hyperSpace.service.tun.linux.LinuxTunnel;
import io.miviVia.hyperSpace.web.HyperSpaceWebServer;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.Constants;
import io.miviVia.networking.NavigatorPolicy;
import io.miviVia.networking.NetworkStatistics;
import io.miviVia.networking.Transporter;
import io.miviVia.security.PasswordValidationResult;
import io.miviVia.subscription.EmailValidationClient;
import io.miviVia.subscription.SubscriptionFeature;
import io.miviVia.tag.Tag;
import io.miviVia.utils.UnitFormatter;
import io.miviVia.utils.UnitSystem;
import io.miviVia.utils.Utils;
import io.miviVia.vortex.agents.DecisionPolicy;

import java.awt.Desktop;
import java.awt.desktop.SystemSleepEvent;
import java.awt.desktop.SystemSleepListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HyperSpace Service Application State
 *
 */
public class HyperSpace {

    /**
	 * The logger.
	 */
    private static final Logger LOG = Logger.getLogger(HyperSpace.class.getSimpleName());
	/**
	 * Ten seconds expressed in milliseconds, which is 10000.
	 */
	public static final long NOOP_TIME = TimeUnit.SECONDS.toMillis(10);
	/**
	 * System property name read by getStandardSecurityToken; startupConnectionOrServiceAgent reads
	 * the same property through its own literal.
	 */
	private static final String SECURITY_TOKEN = "token";

	/**
	 * Configuration keys for the REST listener port and URL prefix, read in startRESTServer;
	 * DEFAULT_BASE_PATH is the fallback prefix.
	 */
	private static final String REST_PORT = "RESTPort";
	private static final String BASE_PATH_KEY = "RESTBasePath";
	private static final String DEFAULT_BASE_PATH = "/api";
	/**
	 * Secure file that holds the confirmed core address; restoreCoreAddress reads it and
	 * writeBackCoreAddress writes it.
	 */
	private static final String CORE_ADDRESS_FILE_NAME = "io.miviVia.hyperSpace.coreAddress";
	/**
	 * The current and legacy JVM settings for how long failed DNS lookups stay cached; a value of
	 * "0" turns that caching off, so a core name that failed to resolve is looked up again on the
	 * next attempt.
	 */
	private static final String INET_ADDRESS_NEGATIVE_CACHE_TTL = "networkaddress.cache.negative.ttl";
	private static final String LEGACY_INET_ADDRESS_NEGATIVE_CACHE_TTL = "sun.net.inetaddr.negative.ttl";
	private static final String DISABLE_DNS_NEGATIVE_CACHE = "0";
	/**
	 * Secure files that persist the chosen log level and power policy across restarts;
	 * POWER_POLICY_NAME is the system property that can also supply a power policy.
	 */
	private static final String LOG_LEVEL_FILE_NAME = "io.miviVia.hyperSpace.logLevel";
	private static final String POWER_POLICY_FILE_NAME = "io.miviVia.hyperSpace.powerPolicy";
	private static final String POWER_POLICY_NAME = "powerPolicy";
	public static final String SHOW_MY_ENDPOINT = "showMyEndpoint";
    public static final String SHOW_VERSION = "showVersion";
    public static final String IS_INITIALIZED = "isInitialized";
	public static final String SEND_EMAIL_VALIDATION_REQUEST = "sendEmailValidationRequest";
	public static final String INITIALIZE = "initialize";
	public static final String IS_EMAIL_VALID = "isEmailValid";
	public static final String GET_SIGNED_EMAIL_ADDRESS = "getSignedEmailAddress";
    public static final String IS_MY_EMAIL_VALID = "isMyEmailValid";
    public static final String ADD_VALIDATED_EMAIL = "addValidatedEmail";
    public static final String LOGIN = "login";
    public static final String IS_LOGGED_IN = "isLoggedIn";
    public static final String CHANGE_PASSWORD = "changePassword";
    public static final String VALIDATE_PASSWORD = "validatePassword";
    public static final String ZEROIZE = "zeroize";
    public static final String IS_SUBSCRIBED = "isSubscribed";
    public static final String IS_FEATURE_SUBSCRIBED = "isFeatureSubscribed";
    public static final String GET_OLD_EMAIL_ADDRESSES = "getOldEmailAddresses";
    public static final String GET_PASSWORD_ANALYSIS = "getPasswordAnalysis";
	public static final String SHELL_PROMPT = "HyperSpace";
	public static final String IS_SERVER_RUNNING = "isServerRunning";
	public static final String IS_CORE_CONNECTED = "isCoreConnected";
	public static final String GET_SYSTEM_STATUS_REPORT = "getSystemStatusReport";
	public static final String RESET_PASSWORD = "resetPassword";
	public static final String GET_EMAIL_VALIDATION_PORT = "getEmailValidationPort";
	public static final String GET_LOG_LEVEL = "getLogLevel";
	public static final String SET_LOG_LEVEL = "setLogLevel";
	public static final String IS_FIRST_BOOT = "isFirstBoot";
	public static final String CHANGE_HYPER_NET_NAME = "changeHyperNetName";
	public static final String GET_HYPER_NET_NAME = "getHyperNetName";
	public static final String REBOOT = "reboot";
	public static final String SET_POWER_POLICY = "setPowerPolicy";
	public static final String GET_POWER_POLICY = "getPowerPolicy";
	public static final String OPTIMIZE_HYPER_SPACE_CONDUITS = "optimizeHyperSpaceConduits";
	public static final String CLEAR_NETWORK_STATISTICS = "clearNetworkStatistics";
	public static final String TEST_FIREWALL = "testFirewall";
	public static final String GET_CORE_ADDRESS = "getCoreAddress";
	public static final String IS_CORE_ADDRESS_CONFIGURED = "isCoreAddressConfigured";
	public static final String VALIDATE_CORE_ADDRESS = "validateCoreAddress";
	public static final String SAVE_CORE_ADDRESS = "saveCoreAddress";
	public static final String CONFIGURE_CORE_NETWORK = "configureCoreNetwork";
	public static final String READ_SECURE_FILE = "readSecureFile";
	public static final String WRITE_SECURE_FILE = "writeSecureFile";
	public static final String DELETE_SECURE_FILE = "deleteSecureFile";
	public static final String GET_ASYNC_EVENT_SERVER_PORT = "getAsyncEventServerPort";
    public static final String SUSPEND_ALL_CONDUITS = "suspendAllConduits";
	public static final String RESUME_ALL_CONDUITS = "resumeAllConduits";
	public static final String SIMULATE_NO_IPADDRESSES = "simulateNoIPAddresses";
	public static final String SIMULATE_FIREWALL_DETECTED = "simulateFirewallDetected";
	public static final String GET_SETTINGS = "getSettings";

	/**
	 * Loop condition of the CLI server thread and the value returned by isServerRunning; only
	 * shutdown clears it, and once it is false shutdown does nothing more.
	 */
	private boolean keepRunning = true;
	/**
	 * Set only by uninstall and exposed through isShutdown, so other code can tell that an
	 * uninstall is in progress.
	 */
	private boolean shutdown = false;
	/**
	 * Becomes true only at the end of goOnline, which makes repeated goOnline calls no-ops;
	 * shutdown resets it and stops the managers only when it was true.
	 */
	private boolean online = false;
	/**
	 * Filled by the adapter's reValidateEmail callback and copied out by getOldEmailAddresses; it
	 * stays null until that callback runs.
	 */
	private static List<String> oldEmailAddresses;
	/**
	 * Filled lazily from applicationVersion.properties by getApplicationVersion; developmentMode
	 * stays false until that load succeeds.
	 */
	static String applicationVersion;
	static String miviViaVersion;
	static boolean developmentMode = false;

	/**
	 * Sockets of the CLI sessions that are currently attached; a copy-on-write list lets shutdown
	 * iterate it while session threads remove their own sockets.
	 */
	private final CopyOnWriteArrayList<Socket> shellSockets = new CopyOnWriteArrayList<>();
	/**
	 * Held while the remote shell is created, so two overlapping setupRemoteShell threads cannot
	 * create it at the same time.
	 */
	private final ReentrantLock remoteShellLock = new ReentrantLock();
	private final MiviVia ws;
	/**
	 * Scheduled pool with no core threads, built on virtual threads; it runs the power write-back
	 * task and the network monitor, and shutdown stops it with shutdownNow.
	 */
	private final ScheduledExecutorService executor = java.util.concurrent.Executors.newScheduledThreadPool(0, Thread.ofVirtual().factory());
	/**
	 * Listening socket of the CLI server; null means not bound yet or dropped after an error, and
	 * the CLI loop binds again whenever it finds null.
	 */
	private ServerSocket cliServerSocket;
	/**
	 * Starts as alwaysOn on Windows and followDevice elsewhere; restorePowerPolicy and
	 * setPowerPolicy may replace it, and the sleep listener reacts only under followDevice.
	 */
	private PowerPolicy powerPolicy = PlatformDependent.isWindows() ? PowerPolicy.alwaysOn : PowerPolicy.followDevice;
	/**
	 * Most recent operating system sleep or wake state, where true means awake; the listeners
	 * write it before they trigger powerWriteBack.
	 */
	private final AtomicBoolean powerState = new AtomicBoolean(true);
	/**
	 * Sleep and wake events set powerState first and then trigger this task through the executor,
	 * and the task reads powerState when it runs. The state at run time therefore decides the
	 * outcome, not the count of events: waking restores the configured navigator policy and
	 * sleeping forces offLine.
	 */
	private final WriteBack powerWriteBack =  new WriteBack(executor, 2, 500, TimeUnit.MILLISECONDS, ()->{
		if(powerState.get()){
			LOG.log(Level.INFO, "Operating system awake: going online");
			restoreNavigatorPolicy();
		}else{
			LOG.log(Level.INFO, "Operating system going to sleep: going offline");
			MiviVia.getInstance().setNavigatorPolicy(NavigatorPolicy.offLine);
		}
	});
        	
	/**
	 * Live traffic statistics keyed by the exact IPAddress the caller passed, so the same host
	 * with and without a prefix length can have two separate entries.
	 */
	private static final ConcurrentMap<IPAddress, HyperNetEndpointStatistics> endpointToHyperNetEndpointStatistics = new ConcurrentHashMap<>();
	/**
	 * For each destination, as a prefix-free string, the generation number assigned by its most
	 * recent clear; generation-checked counts older than this are dropped.
	 */
	private static final ConcurrentMap<String, Long> networkStatisticsClearGenerationByDestination = new ConcurrentHashMap<>();
	/**
	 * Increases by one at each clear, so every clear gets a generation greater than any captured
	 * before it.
	 */
	private static final AtomicLong networkStatisticsGeneration = new AtomicLong(0L);
	private String coreAddress;
	private boolean coreAddressConfigured;


	/**
	 * Returns the existing entry or creates one; viaEndpointID is used only at creation, so later
	 * calls with a different via endpoint still update the first entry.
	 */
	static HyperNetEndpointStatistics getHyperNetEndpointStatistics(IPAddress destinationIPAddress, EndpointID viaEndpointID) {
		return endpointToHyperNetEndpointStatistics.computeIfAbsent(destinationIPAddress, dip-> new HyperNetEndpointStatistics(destinationIPAddress, viaEndpointID));
	}

	/**
	 * Counts one send with zero bytes.
	 */
	static void incrementSendCount(final IPAddress destinationIPAddress, final EndpointID viaEndpointID) {
		incrementSendCount(destinationIPAddress, viaEndpointID, 0L);
	}

	/**
	 * Adds one send and the given byte count to the destination's entry, creating the entry if it
	 * is missing.
	 */
	static void incrementSendCount(final IPAddress destinationIPAddress, final EndpointID viaEndpointID, final long bytes) {
		getHyperNetEndpointStatistics(destinationIPAddress, viaEndpointID).incrementSendCount(bytes);
	}

	/**
	 * Counts one receive with zero bytes.
	 */
	static void incrementReceiveCount(final IPAddress destinationIPAddress, final EndpointID viaEndpointID) {
		incrementReceiveCount(destinationIPAddress, viaEndpointID, 0L);
	}

	static void incrementReceiveCount(final IPAddress destinationIPAddress, final EndpointID viaEndpointID, final long bytes) {
		getHyperNetEndpointStatistics(destinationIPAddress, viaEndpointID).incrementReceiveCount(bytes);
	}

	/**
	 * The caller captures getNetworkStatisticsGeneration before it does the work. If the
	 * destination was cleared after that, for example generation 3 was captured and a later clear
	 * recorded 4, the count is dropped so the cleared entry is not brought back by old traffic.
	 */
	static void incrementReceiveCount(final IPAddress destinationIPAddress, final EndpointID viaEndpointID, final long bytes, final long generation) {
		if(isNetworkStatisticsGenerationStale(destinationIPAddress, generation)) {
			return;
		}
		incrementReceiveCount(destinationIPAddress, viaEndpointID, bytes);
	}

	/**
	 * Adds count receives with zero bytes.
	 */
	static void incrementReceiveCountBy(final IPAddress destinationIPAddress, final EndpointID viaEndpointID, final long count) {
		incrementReceiveCountBy(destinationIPAddress, viaEndpointID, count, 0L);
	}

	static void incrementReceiveCountBy(final IPAddress destinationIPAddress, final EndpointID viaEndpointID, final long count, final long bytes) {
		getHyperNetEndpointStatistics(destinationIPAddress, viaEndpointID).incrementReceiveCountBy(count, bytes);
	}

	/**
	 * Same as the previous batch overload, but it first drops the update when a clear happened
	 * after the caller captured its generation.
	 */
	static void incrementReceiveCountBy(final IPAddress destinationIPAddress, final EndpointID viaEndpointID, final long count,
										final long bytes, final long generation) {
		if(isNetworkStatisticsGenerationStale(destinationIPAddress, generation)) {
			return;
		}
		incrementReceiveCountBy(destinationIPAddress, viaEndpointID, count, bytes);
	}

	/**
	 * Callers read this before they measure traffic and pass it back to the generation-checked
	 * increment overloads.
	 */
	static long getNetworkStatisticsGeneration() {
		return networkStatisticsGeneration.get();
	}

	/**
	 * A null destination counts as stale, so its update is ignored. A destination that was never
	 * cleared is never stale, and an equal generation is accepted: a clear at 5 rejects generation
	 * 4 but accepts 5.
	 */
	private static boolean isNetworkStatisticsGenerationStale(final IPAddress destinationIPAddress, final long generation) {
		if(destinationIPAddress == null) {
			return true;
		}
		final Long clearGeneration = networkStatisticsClearGenerationByDestination.get(normalizeIPAddress(destinationIPAddress));
		return clearGeneration != null && clearGeneration > generation;
	}

	/**
	 * Records the current backlog on the destination's entry, creating the entry if it is missing.
	 */
	static void setBackLog(IPAddress destinationIPAddress, EndpointID viaEndpointID, long backLog) {
		getHyperNetEndpointStatistics(destinationIPAddress, viaEndpointID).setBackLog(backLog);
	}

	static void removeHyperNetEndpointStatistics(final IPAddress destinationIPAddress) {
		if(destinationIPAddress == null) {
			return;
		}

		final String normalizedDestinationIPAddress = normalizeIPAddress(destinationIPAddress);
		networkStatisticsClearGenerationByDestination.put(normalizedDestinationIPAddress, networkStatisticsGeneration.incrementAndGet());
		endpointToHyperNetEndpointStatistics.keySet().removeIf(address -> normalizedDestinationIPAddress.equals(normalizeIPAddress(address)));
	}

	/**
	 * Read-only view of the live map; later changes to the statistics show through it.
	 */
	static Map<IPAddress, HyperNetEndpointStatistics> getEndpointToHyperNetEndpointStatistics() {
		return Collections.unmodifiableMap(endpointToHyperNetEndpointStatistics);
	}

	/**
	 * Builds an independent snapshot of HyperNet endpoint statistics, one entry per
	 * conduit destination and proxied device, without exposing the statistics objects
	 * stored in the live endpoint map.
	 */
	static List<HyperNetEndpointStatistics> getHyperNetEndpointStatisticsSnapshot(
			final List<HyperSpaceConduit> conduits,
			final List<NetworkStatistics> networkStatistics,
			final String localHyperNetIPAddress,
			final boolean showProxyAgents) {
		// Indexes the core network statistics by destination endpoint; entries with a null
		// destination are skipped, and a later entry for the same endpoint replaces an earlier
		// one.
		final Map<EndpointID, NetworkStatistics> statsByEndpointID = new HashMap<>();
		if(networkStatistics != null) {
			networkStatistics.forEach(stat -> {
				if(stat != null && stat.getDestination() != null) {
					statsByEndpointID.put(stat.getDestination(), stat);
				}
			});
		}
		// Rekeys the live statistics by prefix-free address so they can be matched with conduit
		// and proxy addresses; if two live keys normalize to the same string, the one seen last
		// wins.
		final Map<String, HyperNetEndpointStatistics> liveStatsByDestination = new HashMap<>();
		endpointToHyperNetEndpointStatistics.forEach((address, stats) -> {
			if(address != null && stats != null) {
				liveStatsByDestination.put(normalizeIPAddress(address), stats);
			}
		});
		// Keyed by prefix-free destination address and kept in conduit order; a later endpoint
		// with the same address replaces the earlier value but keeps its original position.
		final LinkedHashMap<String, HyperNetEndpointStatistics> result = new LinkedHashMap<>();
		if(conduits != null) {
			conduits.forEach(conduit -> addHyperNetEndpointStatistics(
					result,
					liveStatsByDestination,
					statsByEndpointID,
					conduit,
					localHyperNetIPAddress,
					showProxyAgents));
		}
		return new ArrayList<>(result.values());
	}

	/**
	 * Adds one entry for the conduit's own counterparty address, when it has one, and one for each
	 * proxied device behind the conduit's tags; every entry shares the conduit's
	 * NetworkStatistics.
	 */
	private static void addHyperNetEndpointStatistics(
			final LinkedHashMap<String, HyperNetEndpointStatistics> result,
			final Map<String, HyperNetEndpointStatistics> liveStatsByDestination,
			final Map<EndpointID, NetworkStatistics> statsByEndpointID,
			final HyperSpaceConduit conduit,
			final String localHyperNetIPAddress,
			final boolean showProxyAgents) {
		// Conduits without a destination endpoint are skipped, since the statistics lookup and the
		// entries are keyed by that endpoint.
		if(conduit == null || conduit.destinationEndpointID == null) {
			return;
		}
		final NetworkStatistics conduitStats = statsByEndpointID.get(conduit.destinationEndpointID);
		// The address of a proxy-agent conduit is listed only when showProxyAgents is set; the
		// devices behind it are still listed below.
		if(conduit.counterPartyIPv4Address != null && (showProxyAgents || !isProxyAgent(conduit))) {
			final HyperNetEndpointStatistics endpoint = buildHyperNetEndpointStatistics(
					conduit.counterPartyIPv4Address,
					conduit,
					conduit.dnsEntryName,
					false,
					liveStatsByDestination,
					conduitStats,
					localHyperNetIPAddress);
			result.put(endpoint.destinationIPAddress, endpoint);
		}
		if(conduit.tagConfiguration != null) {
			// Each proxied device gets its own entry, marked as proxied; its name receives the .hs
			// suffix, and devices with a null address are skipped.
			conduit.tagConfiguration.getProxyDevicesSnapshot().forEach((dnsName, ipAddress) -> {
				if(ipAddress == null) {
					return;
				}
				final HyperNetEndpointStatistics endpoint = buildHyperNetEndpointStatistics(
						ipAddress,
						conduit,
						normalizeHyperNetDNSName(dnsName),
						true,
						liveStatsByDestination,
						conduitStats,
						localHyperNetIPAddress);
				result.put(endpoint.destinationIPAddress, endpoint);
			});
		}
	}

	/**
	 * Proxy agents are recognised by this exact application type string.
	 */
	private static boolean isProxyAgent(final HyperSpaceConduit conduit) {
		return "io.miviVia.hyperspace.proxyAgent".equals(conduit.applicationType);
	}

	/**
	 * Builds a new object rather than returning the live one. Counters (tx, rx and their byte
	 * counts) come only from the live statistics, while uptime, connection type, addresses and
	 * backlog come from the live statistics first and are overwritten by conduitStats when that is
	 * present.
	 */
	private static HyperNetEndpointStatistics buildHyperNetEndpointStatistics(
			final IPAddress destinationIPAddress,
			final HyperSpaceConduit conduit,
			final String dnsEntryName,
			final boolean proxiedDevice,
			final Map<String, HyperNetEndpointStatistics> liveStatsByDestination,
			final NetworkStatistics conduitStats,
			final String localHyperNetIPAddress) {
		final HyperNetEndpointStatistics result = new HyperNetEndpointStatistics(destinationIPAddress, conduit.destinationEndpointID);
		final String destinationAddress = normalizeIPAddress(destinationIPAddress);
		final HyperNetEndpointStatistics liveStats = liveStatsByDestination.get(destinationAddress);
		if(liveStats != null) {
			result.tx = liveStats.tx;
			result.txBytes = liveStats.txBytes;
			result.rx = liveStats.rx;
			result.rxBytes = liveStats.rxBytes;
			result.backLog = liveStats.backLog;
			result.peakBacklog = liveStats.peakBacklog;
			result.connectionType = liveStats.connectionType;
			result.localIPAddress = liveStats.localIPAddress;
			result.remoteIPAddress = liveStats.remoteIPAddress;
			result.setUpTime(liveStats.getUpTime());
		}
		// Core network statistics take precedence for the connection fields, because they
		// overwrite anything copied from the live entry above.
		if(conduitStats != null) {
			result.setUpTime(conduitStats.getUpTime());
			result.connectionType = conduitStats.getConnectionType();
			result.localIPAddress = inetAddressToString(conduitStats.getLocalInetAddress());
			result.remoteIPAddress = inetAddressToString(conduitStats.getRemoteInetAddress());
			result.backLog = conduitStats.getBackLog();
			result.peakBacklog = conduitStats.getPeakBacklog();
		}
		// Falls back to this agent's own HyperNet address when no local address is known.
		if(isBlank(result.localIPAddress) && !isBlank(localHyperNetIPAddress)) {
			result.localIPAddress = localHyperNetIPAddress;
		}
		// A proxied device always shows its own address as the remote one, even when the conduit
		// reported a different remote; other entries use their destination only when the remote is
		// blank.
		if(proxiedDevice || isBlank(result.remoteIPAddress)) {
			result.remoteIPAddress = destinationAddress;
		}
		result.type = conduit.applicationType;
		result.viaApplicationType = conduit.applicationType;
		result.dnsEntryName = dnsEntryName;
		result.viaDNSEntryName = conduit.dnsEntryName;
		result.active = conduit.isActive();
		result.proxiedDevice = proxiedDevice;
		// Tag names are joined with ", ", for example "lab, printers"; a conduit with no tag list
		// gives an empty string.
		result.tagNames = conduit.tags == null ? "" : String.join(", ", conduit.tags.stream().map(tag -> tag.tagName).toList());
		return result;
	}

	private static boolean isBlank(final String value) {
		return value == null || value.isBlank();
	}

	private static String normalizeIPAddress(final IPAddress ipAddress) {
		return ipAddress.withoutPrefixLength().toString();
	}

	/**
	 * Examples: "printer" becomes "printer.hs", " Printer.HS " becomes "Printer.HS", because the
	 * suffix check ignores case and the name is trimmed, and null or blank gives "".
	 */
	private static String normalizeHyperNetDNSName(final String dnsName) {
		if(dnsName == null || dnsName.isBlank()) {
			return "";
		}
		final String trimmedDNSName = dnsName.trim();
		if(trimmedDNSName.toLowerCase(java.util.Locale.ROOT).endsWith(".hs")) {
			return trimmedDNSName;
		}
		return trimmedDNSName + ".hs";
	}

	/**
	 * A null address gives null, which later lets the blank-address fallbacks in
	 * buildHyperNetEndpointStatistics apply.
	 */
	private static String inetAddressToString(final java.net.InetAddress inetAddress) {
		return inetAddress == null ? null : inetAddress.getHostAddress();
	}

	/**
	 * Loads the version properties first, because developmentMode is set only by that load.
	 */
	static boolean getDevelopmentMode(){
    	getApplicationVersion();
    	return developmentMode;
	}

	/**
	 * Loads the version properties first, because miviViaVersion is set only by that load.
	 */
	static String getMiviViaVersion() {
    	getApplicationVersion();
		return miviViaVersion;
	}

	/**
	 * Loads the properties only while applicationVersion is null, so a missing asset is tried
	 * again on the next call. Missing keys fall back to "0.0.000" or false, and an IOException
	 * leaves every value unchanged.
	 */
	static String getApplicationVersion() {
        if(applicationVersion == null){
            try {
                InputStream is = MiviVia.getAsset("applicationVersion.properties");
                if (is != null) {
                    Properties props = new Properties();
                    props.load(is);
                    applicationVersion = props.getProperty("applicationVersion", "0.0.000");
                    miviViaVersion = props.getProperty("miviViaVersion", "0.0.000");
                    developmentMode = Boolean.parseBoolean(props.getProperty("developmentMode", "false"));
                    LOG.log(Level.INFO, "Application Version Is -> " + applicationVersion);
                }
            } catch (IOException ignore) {
            }
        }
        return applicationVersion;
    }

    /**
     * SingletonHelper for HyperSpace
     */
	private static class SingletonHelper {

		/**
		 * Created when getInstance first touches this holder class; JVM class initialization runs
		 * it only once, even when several threads call getInstance.
		 */
		private static final HyperSpace INSTANCE = new HyperSpace();
		
	}
	
	/**
	 * Get instance of the HyperSpace singleton object.
	 * @return HyperSpace
	 */
	public static HyperSpace getInstance() {
		return SingletonHelper.INSTANCE;
	}
	
    /**
     * Returns false, so the constructor does not call postMiviViaMigration.
     */
    private boolean preMiviViaMigration(){
		return false;
	}
	
	private void postMiviViaMigration(){
	}

	/**
	 * Changes the settings only when neither the security property nor the legacy system property
	 * is set, so any value set by the operator is kept; a SecurityException is logged and ignored.
	 */
	private static void configureInetAddressNegativeCachePolicy() {
		try {
			final String securityValue = Security.getProperty(INET_ADDRESS_NEGATIVE_CACHE_TTL);
			final String systemValue = System.getProperty(LEGACY_INET_ADDRESS_NEGATIVE_CACHE_TTL);
			if(isBlank(securityValue) && isBlank(systemValue)) {
				Security.setProperty(INET_ADDRESS_NEGATIVE_CACHE_TTL, DISABLE_DNS_NEGATIVE_CACHE);
				System.setProperty(LEGACY_INET_ADDRESS_NEGATIVE_CACHE_TTL, DISABLE_DNS_NEGATIVE_CACHE);
				LOG.log(Level.INFO, "JVM DNS negative lookup cache disabled");
			}
		} catch(SecurityException ex) {
			LOG.log(Level.WARNING, "Unable to configure JVM DNS negative lookup cache", ex);
		}
	}

	/**
	 * Builds the MiviVia instance with an adapter that answers its callbacks from
	 * AgentConfiguration and from this object's fields, then calls init. getCoreURL reads
	 * coreAddress each time it is called, so later saves and restores are seen by MiviVia.
	 */
	private HyperSpace() {
        boolean migrated = preMiviViaMigration();
        ws = MiviVia.getInstance(new OSAdapter() {
			@Override
			public File getUserHome() {
				// The home directory is chosen in order: federation, connection, proxy, and
				// otherwise service; each is a named subfolder of user.home.
				if(AgentConfiguration.FEDERATION_AGENT){
					return new File(System.getProperty("user.home"), "federationAgent");
				} else if(AgentConfiguration.CONNECTION_AGENT){
					return new File(System.getProperty("user.home"), "connectionAgent");
				}
				else if(AgentConfiguration.PROXY_AGENT) {
					return new File(System.getProperty("user.home"), "proxyAgent");
				}
				else {
					return new File(System.getProperty("user.home"), "serviceAgent");
				}
			}

			@Override
			public EndpointType getEndpointType(){
				// Only the federation agent is a human endpoint and a desktop device; every other
				// agent type is a thing and a server.
				return AgentConfiguration.FEDERATION_AGENT ? EndpointType.human : EndpointType.thing;
			}

			@Override
			public String getCoreURL() {
				return coreAddress;
			}

			@Override
			public void exit() {
				// Exits the JVM with status -1 when MiviVia asks the application to exit.
				System.exit(-1);
			}

			@Override
			public List<EndpointFeature> getEndpointFeatures(){
				final List<EndpointFeature> endpointFeatures = new ArrayList<>();
				return endpointFeatures;
			}
			
			@Override
			public void mandatorySoftwareUpdateRequired(){
				LOG.log(Level.SEVERE, "Mandatory software update is required!!!");
			}

			@Override
			public String getDefaultDeviceDescription(){
				return "MiviVia HyperSpace";
			}
			
			@Override
			public DeviceType getDeviceType() {
				return AgentConfiguration.FEDERATION_AGENT ? DeviceType.desktop : DeviceType.server;
			}

			@Override
			public SoftwareDistribution getSoftwareDistribution() {
				return SoftwareDistribution.miviViaDefault;
			}
			@Override
			public int getBasePort() {
				return AgentConfiguration.BASE_PORT;
			}

			@Override
			public String getApplicationType() {
				return AgentConfiguration.getApplicationTypeAsString();
			}

			@Override
			public void reValidateEmail(List<String> oldEmailAddresses2) {
				oldEmailAddresses = oldEmailAddresses2;
			}

			@Override
			public boolean isIncompatible(String secondApplicationType) {
				// The four HyperSpace agent types and the core are compatible; any other
				// application type is treated as incompatible.
				switch (secondApplicationType){
					case "io.miviVia.hyperspace.connectionAgent":
					case "io.miviVia.hyperspace.serviceAgent":
					case "io.miviVia.hyperspace.federationAgent":
					case "io.miviVia.hyperspace.proxyAgent":
					case "MiviViaCore":
						return false;
				}
				return true;
			}
		});
        if(migrated) {
			postMiviViaMigration();
        }
		init();
	}

	/**
	 * The configured coreURL wins; otherwise the default depends on developmentMode, which is
	 * correct only after getApplicationVersion has run, as init does first.
	 */
	private String getDefaultCoreAddress() {
		return AgentConfiguration.getConfigurationValue("coreURL", developmentMode ? "dev-hub.example" : "main-hub.example");
	}

	/**
	 * Keeps any non-blank address already set and otherwise loads the default; this does not mark
	 * the address as configured.
	 */
	private void initializeDefaultCoreAddress() {
		if(coreAddress != null && !coreAddress.isBlank()) {
			return;
		}

		coreAddress = getDefaultCoreAddress();
		LOG.log(Level.INFO, "Using default core address [{0}]", coreAddress);
	}

	/**
	 * True when an address was confirmed in this run or a non-empty secure file exists; before
	 * login the file cannot be read, so only the flag counts.
	 */
	private boolean isCoreAddressSaved() {
		if(coreAddressConfigured) {
			return true;
		}

		if(!ws.isLoggedIn()) {
			return false;
		}

		final SecureFile secureFile = ws.getSecureFile(CORE_ADDRESS_FILE_NAME);
		return secureFile != null && !secureFile.isEmpty();
	}

	private void restoreCoreAddress() {
		restoreCoreAddress(true);
	}

	/**
	 * Before login it only ensures some address is set. After login the saved file wins; otherwise
	 * an address confirmed before login is now saved; otherwise the default is used and saved only
	 * when writeDefaultIfMissing is true. The false form keeps the default unconfirmed, so
	 * isCoreAddressConfigured stays false.
	 */
	private void restoreCoreAddress(final boolean writeDefaultIfMissing) {
		if(!ws.isLoggedIn()) {
			initializeDefaultCoreAddress();
			return;
		}

		final SecureFile secureFile = ws.getSecureFile(CORE_ADDRESS_FILE_NAME);
		if(secureFile != null && !secureFile.isEmpty()) {
			coreAddress = secureFile.getString();
			coreAddressConfigured = true;
			LOG.log(Level.INFO, "Core address [{0}] found in secure file", coreAddress);
			return;
		}

		if(coreAddressConfigured && coreAddress != null && !coreAddress.isBlank()) {
			LOG.log(Level.INFO, "Core address [{0}] was confirmed before login, saving to secure file", coreAddress);
			writeBackCoreAddress();
			return;
		}

		initializeDefaultCoreAddress();
		LOG.log(Level.INFO, "Core address not found in secure file, using unconfirmed default [{0}]", coreAddress);
		if(writeDefaultIfMissing) {
			writeBackCoreAddress();
		}
	}

	/**
	 * Marks the address as confirmed at once; if MiviVia is not logged in yet, the write waits
	 * until a later restoreCoreAddress finds the flag set after login.
	 */
	private void writeBackCoreAddress() {
		coreAddressConfigured = true;
		if(!ws.isLoggedIn()) {
			LOG.log(Level.INFO, "Core address [{0}] confirmed and pending secure-file write after initialization", coreAddress);
			return;
		}

		final SecureFile secureFile = ws.getSecureFile(CORE_ADDRESS_FILE_NAME);
		secureFile.putString(coreAddress);
		secureFile.save();
		LOG.log(Level.INFO, "Core address [{0}] saved to secure file", coreAddress);
	}

	/**
	 * Loads version data before the default core address is chosen, because the default depends on
	 * developmentMode. It then registers the shutdown hook and the sleep listener before any agent
	 * startup, so an early exit still runs shutdown.
	 */
	private void init() {

    	getApplicationVersion();
		initializeDefaultCoreAddress();
    	LOG.log(Level.INFO, "HyperSpace home directory [{0}]", MiviVia.getUserHome().toString());
    	Runtime.getRuntime().addShutdownHook(Thread.ofVirtual().name("shutdown hook").unstarted(()-> {
			LOG.log(Level.INFO, "HyperSpace Shutting Down");
			shutdown();
		}));

		// The listener checks powerPolicy when each event arrives, so changing the policy later
		// takes effect without registering the listener again; headless hosts get no listener.
		Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
		if (desktop != null) {
			LOG.log(Level.INFO, "Desktop is available, registering power policy listener");
			desktop.addAppEventListener(new SystemSleepListener() {
				@Override
				public void systemAboutToSleep(SystemSleepEvent e) {
					if(PowerPolicy.followDevice.equals(powerPolicy)) {
						powerState.set(false);
						powerWriteBack.writeBack();
					}
				}

				@Override
				public void systemAwoke(SystemSleepEvent e) {
					if(PowerPolicy.followDevice.equals(powerPolicy)) {
						powerState.set(true);
						powerWriteBack.writeBack();
					}
				}
			});
		}else {
			LOG.log(Level.INFO, "Desktop is not available");
		}

        if(AgentConfiguration.FEDERATION_AGENT) {
        	startupFederationAgent();
        }else {
        	startupConnectionOrServiceAgent();
		}
    }

	public static String getStandardSecurityToken() {
    	return System.getProperty(SECURITY_TOKEN, "<standard-security-token>");
	}

	/**
	 * Runs on a virtual thread so the constructor returns at once. The agent goes online only when
	 * it is initialized, not in high security mode and the standard token validates; otherwise it
	 * waits for login or initialize. The CLI and REST servers start in every case.
	 */
	private void startupFederationAgent() {
    	LOG.log(Level.INFO, "In Federation Agent mode");
		Thread.ofVirtual().name("validate password").start(()-> {
			if (ws.isInitialized() && !AgentConfiguration.HIGH_SECURITY_MODE) {
				LOG.log(Level.INFO, "Federation Agent is initialized and in standard security mode, going online");
				final PasswordValidationResult passwordValidationResult = ws.validatePassword(getStandardSecurityToken());
				if (PasswordValidationResult.isPass(passwordValidationResult)) {
					goOnline();
				}
			}
			startCLIServer();
			startRESTServer();
		});
	}

	/**
	 * An agent that is not initialized creates its own identity from the token. Both servers start
	 * before the core address is checked, so a headless agent can be configured over REST or CLI.
	 * It goes online only when an address was confirmed, because restoreCoreAddress(false) never
	 * confirms the default.
	 */
	private void startupConnectionOrServiceAgent(){
    	LOG.log(Level.INFO, "In thing mode");
		Thread.ofVirtual().name("validate password").start(()->{
			final String password = System.getProperty("token", "<thing-security-token>");
			if(ws.isInitialized()) {
				ws.validatePassword(password);
			} else {
				initializeThingIdentity(password);
			}
			startCLIServer();
			startRESTServer();
			restoreCoreAddress(false);
			if(isCoreAddressConfigured()) {
				goOnline();
			} else {
				LOG.log(Level.INFO, "Core Network is not configured; REST/CLI are available for headless configuration");
			}
		});
	}

	/**
	 * Creates the identity with a random UUID email address and this host's default name, then
	 * publishes that name as the endpoint's HyperNet content.
	 */
	private void initializeThingIdentity(final String password) {
		final String hostName = HostNameHelper.getDefaultHostName();
		ws.initialize(password, hostName, new SignedEmailAddress(UUID.randomUUID().toString() + "@devices.example"), null);
		ws.putEndpointHyperContent(new HyperContent(hostName));
	}

	boolean isNotOnline(){
    	return !online;
	}

	boolean isShutdown(){
    	return shutdown;
	}

	/**
	 * Synchronized and guarded by online, so concurrent calls from login, startup and
	 * configuration start the managers only once. The core address is restored before the managers
	 * are created, the navigator policy is applied last, and online is set only after everything
	 * returns. The log level and power policy are restored on their own threads and may finish
	 * later.
	 */
	private synchronized void goOnline() {
		if(!online) {
			LOG.log(Level.INFO, "Going online");
			restoreLogLevel();
			restorePowerPolicy();
			setupRemoteShell();
			setupAgentDecisionPolicies();
			startNetworkMonitor();
			restoreCoreAddress(false);
			TunnelManager.getInstance();
			HyperSpaceConduitManager.getInstance();
            DNSManager.getInstance();
			AsyncEventServer.getInstance();
			restoreNavigatorPolicy();

			online = true;
        }
	}

	/**
	 * Connections are accepted for trusted relationships, while conversations are decided by the
	 * user policy.
	 */
	private void setupAgentDecisionPolicies(){
		ws.setConnectionDecisionPolicy(DecisionPolicy.acceptTrustedRelationships);
		ws.setConversationDecisionPolicy(DecisionPolicy.user);
	}

	/**
	 * Creates the remote shell on a separate virtual thread under remoteShellLock.
	 */
	private void setupRemoteShell() {
		Thread.ofVirtual().name("remote shell").start(()-> {
			try{
				remoteShellLock.lock();
				ShellFactory.createRemoteShell(SHELL_PROMPT, "Enter ?l to list available commands.", this);
			}finally {
				remoteShellLock.unlock();
			}
		});
	}

	/**
	 * Applies the configured navigator policy; waking, resuming and the end of a simulation all
	 * come back through here, not to whatever policy was in force before.
	 */
	private void restoreNavigatorPolicy(){
		LOG.log(Level.INFO, "Navigator policy set to {0}", AgentConfiguration.NAVIGATOR_POLICY);
		ws.setNavigatorPolicy(AgentConfiguration.NAVIGATOR_POLICY);
	}

	/**
	 * The system property is applied first and the secure file overrides it. A bad property is
	 * logged and the previous policy stays, while a bad file is deleted and the policy falls back
	 * to followDevice.
	 */
	private void restorePowerPolicy(){
		Thread.ofVirtual().name("restore power policy").start(()-> {
			try {
				powerPolicy = PowerPolicy.valueOf(System.getProperty(POWER_POLICY_NAME, PowerPolicy.followDevice.name()));
			}catch (Exception ex){
				LOG.log(Level.WARNING, "Bad power policy parameter detected [" + System.getProperty(POWER_POLICY_NAME)+"]" , ex.getMessage());
			}
			SecureFile secureFile = ws.getSecureFile(POWER_POLICY_FILE_NAME);
			if (!secureFile.isEmpty()) {
				try {
					powerPolicy = PowerPolicy.valueOf(secureFile.getString());
					LOG.log(Level.INFO, "PowerPolicy restored to {0}", powerPolicy.name());
				} catch (Exception ex) {
					secureFile.delete();
					powerPolicy = PowerPolicy.followDevice;
				}
			}
		});
	}

	/**
	 * A saved level that Level.parse rejects is deleted and INFO is used; with no saved file INFO
	 * is used as well.
	 */
	private void restoreLogLevel(){
		Thread.ofVirtual().name("restore log level").start(()-> {
			SecureFile secureFile = ws.getSecureFile(LOG_LEVEL_FILE_NAME);
			if (!secureFile.isEmpty()) {
				try {
					Level logLevel = Level.parse(secureFile.getString());
					ws.setLogLevel(logLevel);
					LOG.log(Level.INFO, "LogLevel restored to {0}", logLevel.getName());
				} catch (Exception ex) {
					secureFile.delete();
					ws.setLogLevel(Level.INFO);
				}
			} else {
				ws.setLogLevel(Level.INFO);
			}
		});
	}

	@Command(abbreviation="whoAmI", header="I Am", category = "Initialization")
	public WhoAmIResponse whoAmI() {
		return new WhoAmIResponse(ws.getMyEndpoint().whoAreYouAsJSON());
	}

	/**
	 * Port layout: CLI at base plus CLI offset, REST by default one above it and email validation
	 * two above it; if base plus offset is 5000, that gives 5000, 5001 and 5002.
	 */
	@Command(abbreviation= GET_EMAIL_VALIDATION_PORT, description="get the port number that should be used for email validation", category = "Initialization")
	public PortResponse getEmailValidationPort() {
		return new PortResponse(MiviVia.getBasePort() + Constants.CLI_PORT_OFFSET + 2);
	}

	@Command(abbreviation= GET_CORE_ADDRESS, description="get the core address currently configured or defaulted", category = "Initialization")
	public TextResponse getCoreAddress() {
		if(coreAddress == null || coreAddress.isBlank()) {
			restoreCoreAddress(false);
		}
		return new TextResponse(coreAddress == null ? "" : coreAddress);
	}

	@Command(abbreviation= IS_CORE_ADDRESS_CONFIGURED, description="check whether a core address has been explicitly saved", category = "Initialization")
	public boolean isCoreAddressConfigured() {
		return coreAddressConfigured || isCoreAddressSaved();
	}

	@Command(abbreviation= VALIDATE_CORE_ADDRESS, description="validate a core DNS name or IP address",
			category = "Initialization")
	public CoreAddressValidationResponse validateCoreAddress(@Param(name="coreAddress", description="core DNS name or IP address") final String coreAddress) {
		return validateCoreAddress(coreAddress, false);
	}

	@Command(abbreviation= SAVE_CORE_ADDRESS, description="validate and save a core DNS name or IP address",
			category = "Initialization")
	public CoreAddressValidationResponse saveCoreAddress(@Param(name="coreAddress", description="core DNS name or IP address") final String coreAddress) {
		return validateCoreAddress(coreAddress, true);
	}

	@Command(abbreviation= CONFIGURE_CORE_NETWORK, description="validate, save, and apply the Core Network configuration",
			category = "Initialization")
	public CoreNetworkConfigurationResponse configureCoreNetwork(@Param(name="coreAddress", description="core DNS name or IP address") final String coreAddress) {
		final CoreAddressValidationResponse validation = saveCoreAddress(coreAddress);
		final boolean initialized = ws.isInitialized();
		final boolean loggedIn = ws.isLoggedIn();
		if(shouldGoOnlineAfterCoreNetworkConfigured(AgentConfiguration.FEDERATION_AGENT, initialized, loggedIn, validation.success())) {
			goOnline();
		}
		final boolean identityVerificationRequired = identityVerificationRequiredAfterCoreNetworkConfigured(
				AgentConfiguration.FEDERATION_AGENT,
				initialized
		);
		return new CoreNetworkConfigurationResponse(
				validation,
				initialized,
				loggedIn,
				online,
				identityVerificationRequired,
				buildCoreNetworkConfigurationMessage(validation, identityVerificationRequired, initialized, loggedIn, online)
		);
	}

	@Command(abbreviation=SEND_EMAIL_VALIDATION_REQUEST, description="send an email validation request", category = "Initialization")
	public boolean sendEmailValidationRequest(@Param(name="emailAddress", description="email address to validate") final String emailAddress) {
		if(!AgentConfiguration.FEDERATION_AGENT){
			LOG.log(Level.INFO, "Not allowed to validate an email for a thing");
			return false;
		}
		final HashMap<String, String> options = new HashMap<>();
		options.put("application", "desktop");
		LOG.log(Level.INFO, "Sending validation email");
		return ws.sendEmailValidationRequest("http://localhost:" + getEmailValidationPort().port(), "HyperSpace", options, emailAddress, MiviVia.getSystemCurrentTimeMillis(), java.util.Locale.getDefault());
	}

	/**
	 * Same request as the CLI form, but with a caller-supplied callback and the web application
	 * option; a blank email or callback returns false without sending.
	 */
	public boolean sendEmailValidationRequestForWeb(final String emailAddress, final String callbackUrl) {
		if(!AgentConfiguration.FEDERATION_AGENT){
			LOG.log(Level.INFO, "Not allowed to validate an email for a thing");
			return false;
		}
		if(emailAddress == null || emailAddress.isBlank() || callbackUrl == null || callbackUrl.isBlank()) {
			return false;
		}

		final HashMap<String, String> options = new HashMap<>();
		options.put("application", "web");
		LOG.log(Level.INFO, "Sending web validation email to callback [{0}]", callbackUrl);
		return ws.sendEmailValidationRequest(callbackUrl, "HyperSpace", options, emailAddress, MiviVia.getSystemCurrentTimeMillis(), java.util.Locale.getDefault());
	}

	@Command(abbreviation=INITIALIZE, description="Initialize HyperSpace.  Should be called only once.", category = "Initialization")
	public boolean initialize(@Param(name="json", description="a json object containing a validated email address sent to your via email") final String json) {
    	LOG.log(Level.INFO, "Initializing HyperSpace");
		if(!AgentConfiguration.FEDERATION_AGENT){
			LOG.log(Level.INFO, "Not allowed to initiallize a thing");
			return false;
		}
		if(ws.isInitialized()){
			LOG.log(Level.INFO, "HyperSpace is already initialized");
			return false;
		}
		try {
			final SignedEmailAddress signedEmailAddress = SignedEmailAddress.fromJSON(new JSONObject(json));
			final String hostName = HostNameHelper.getDefaultHostName();
			ws.initialize(getStandardSecurityToken(), hostName, signedEmailAddress, null);
			ws.putEndpointHyperContent(new HyperContent(hostName));
			goOnline();
			return true;
		}catch(Exception ex){
			return false;
		}
	}

	@Command(abbreviation=IS_INITIALIZED, description="check to see if HyperSpace is initialized", category = "Initialization")
	public boolean isInitialized() {
		return ws.isInitialized();
	}

	@Command(abbreviation=CHANGE_HYPER_NET_NAME, description="used to change the HyperNet name of this endpoint", category = "Initialization")
	public void changeHyperNetName(@Param(name="HyperNet Name", description="new HyperNet Name") final String hyperNetName) {
		ws.putEndpointHyperContent(new HyperContent(hyperNetName));
	}

	@Command(abbreviation=GET_HYPER_NET_NAME, description="get current HyperNet name of this endpoint", category = "Initialization")
	public TextResponse getHyperNetName() {
		return new TextResponse(HostNameUtils.extractMyHyperNetName());
	}

	@Command(abbreviation=IS_FIRST_BOOT, description="check to see if this is the first boot", category = "Initialization")
	public boolean isFirstBoot() {
    	if(isInitialized() && isLoggedIn()) {
			SecureFile secureFile = ws.getSecureFile(IS_FIRST_BOOT);
			if (!secureFile.isEmpty()) {
				return false;
			}
			secureFile.putData("FirstBoot".getBytes());
			secureFile.save();
			return true;
		}else{
			return false;
		}
	}
	@Command(abbreviation="clearFirstBoot",category = "Initialization")
	public void clearFirstBoot() {
		if(isInitialized() && isLoggedIn()) {
			SecureFile secureFile = ws.getSecureFile(IS_FIRST_BOOT);
			secureFile.delete();
		}
	}
	@Command(abbreviation=GET_SIGNED_EMAIL_ADDRESS, description="get a signed email address", category = "Initialization")
	public SignedEmailAddress getSignedEmailAddress(@Param(name="sessionID", description="the sessionID") final String sessionIDString) {
		final UUID sessionID = UUID.fromString(sessionIDString);
		return ws.getSignedEmailAddress(sessionID);
	}

	@Command(abbreviation=IS_MY_EMAIL_VALID, description="check to see if my email address is valid", category = "Initialization")
	public boolean isMyEmailValid() {
		final Endpoint myEndpoint = ws.getMyEndpoint();
		return myEndpoint.isEmailValid();
	}

	@Command(abbreviation=ADD_VALIDATED_EMAIL, description="add a validated email address", category = "Initialization")
	public boolean addValidatedEmail(@Param(name="json", description="json encoded signed email address") final String json) {
		try{
			final SignedEmailAddress signedEmailAddress = SignedEmailAddress.fromJSON(new JSONObject(json));
			ws.addSignedEmailAddress(signedEmailAddress);
			return true;
		}catch(Exception ex){
			LOG.log(Level.WARNING, "Failed to check signed email address", ex);
			return false;
		}
	}

	@Command(abbreviation=GET_OLD_EMAIL_ADDRESSES, description="get a list of zero or more old email addresses as a json array", category = "Initialization")
	public EmailAddressListResponse getOldEmailAddresses() {
		// Returns a copy, and an empty list before reValidateEmail has supplied any addresses.
		final List<String> result = new ArrayList<>();
			if(oldEmailAddresses != null){
				result.addAll(oldEmailAddresses);
			}
		return new EmailAddressListResponse(result);
	}

	@Command(abbreviation=GET_PASSWORD_ANALYSIS, description="generate a password analysis report", category = "Initialization")
	public PasswordAnalysisResponse getPasswordAnalysis(@Param(name="password", description="the password to check") final String password) {
		return new PasswordAnalysisResponse(ws.getPasswordAnalysis(password).toJSON());
	}

	@Command(abbreviation=RESET_PASSWORD, description="Reset password", category = "Initialization")
	public void resetPassword() {
		Utils.deleteDirectory(MiviVia.getUserHome());
		System.exit(0);
	}

	@Command(abbreviation=LOGIN, description="login to HyperSpace", category = "Initialization")
	public PasswordValidationResponse login(@Param(name="password", description="your password") final String password) {
    	if(!AgentConfiguration.FEDERATION_AGENT){
			LOG.log(Level.INFO, "Not allowed to login for a thing");
    		return new PasswordValidationResponse(PasswordValidationResult.fail);
		}
		if(!ws.isInitialized()) {
			LOG.log(Level.INFO, "Unable to login, HyperSpace is not initialized");
			return new PasswordValidationResponse(PasswordValidationResult.fail);
		}

		final PasswordValidationResult passwordValidationResult = ws.validatePassword(password);
		if(PasswordValidationResult.isPass(passwordValidationResult)){
			if(!AgentConfiguration.HIGH_SECURITY_MODE && !getStandardSecurityToken().equals(password)){
				LOG.log(Level.INFO, "Converting to standard security model");
				ws.changePassword(getStandardSecurityToken());
			}
			LOG.log(Level.INFO, "Login good, going online");
			goOnline();
		}
		return new PasswordValidationResponse(passwordValidationResult);
	}

	@Command(abbreviation=IS_LOGGED_IN, description="check to see if the user is logged into HyperSpace", category = "Initialization")
	public boolean isLoggedIn() {
		return ws.isLoggedIn();
	}

	@Command(abbreviation=CHANGE_PASSWORD, description="change user password", category = "Initialization")
	public boolean changePassword(@Param(name="password", description="new password") final String password) {
		ws.changePassword(password);
		return true;
	}

	@Command(abbreviation=VALIDATE_PASSWORD, description="validate a password", category = "Initialization")
	public PasswordValidationResponse validatePassword(@Param(name="password", description="new password") final String password) {
		final PasswordValidationResult result = ws.validatePassword(password);
		if(PasswordValidationResult.isPass(result)){
			goOnline();
		}
		return new PasswordValidationResponse(result);
	}

	@Command(abbreviation=ZEROIZE, description="zeroize HyperSpace", category = "Initialization")
	public boolean zeroize(@Param(name="zeroizeFederation", description="zeroize federation") final boolean zeroizeFederation) {
		ws.setZeroizerPassword("<zeroizer-password>");
		ws.setZeroizerPasswordEnabled(true);
		ws.zeroize("<zeroizer-password>", zeroizeFederation);
		return true;
	}

	@Command(abbreviation=IS_SUBSCRIBED, description="check to see if an application type is subscribed", category = "Initialization")
	public boolean isSubscribed(@Param(name="applicationType", description="the application type") final String applicationType) {
		return ws.isSubscribed(applicationType);
	}

	@Command(abbreviation=IS_FEATURE_SUBSCRIBED, description="check to see if a feature is subscribed", category = "Initialization")
	public boolean isFeatureSubscribed(@Param(name="feature", description="the subscription feature") final SubscriptionFeature feature) {
		return ws.isFeatureSubscribed(feature);
	}

	@Command(abbreviation=GET_SETTINGS, description="Get Device Settings", category = "Initialization")
	public DictionaryResponse getSettings() {
		final DictionaryResponse response = new DictionaryResponse();
		response.result = AsyncEventServer.getInstance().getSettings();
		return response;
	}

	//Conduits
    @Command(abbreviation=SUSPEND_ALL_CONDUITS, description="suspend all conduits", category = "Conduit")
    public void suspendAllConduits(){
        // The navigator goes offLine before the tunnel is suspended, and resumeAllConduits
        // restores the configured policy before resuming the tunnel.
        ws.setNavigatorPolicy(NavigatorPolicy.offLine);
        TunnelManager.getInstance().suspendTunnel();
    }

	@Command(abbreviation=RESUME_ALL_CONDUITS, description="resume all conduits", category = "Conduit")
	public void resumeAllConduits(){
		ws.setNavigatorPolicy(AgentConfiguration.NAVIGATOR_POLICY);
		TunnelManager.getInstance().resumeTunnel();
	}

	//SystemStatus
	@Command(abbreviation=GET_SYSTEM_STATUS_REPORT, description="get the current system status report", category = "System Status")
	public SystemStatusReportResponse getSystemStatusReport() {
		return new SystemStatusReportResponse(AsyncEventServer.getInstance().createSystemStatusReport());
	}

	@Command(abbreviation=GET_ASYNC_EVENT_SERVER_PORT, description="get the current async event server port", category = "System Status")
	public PortResponse getAsyncEventServerPort() {
		return new PortResponse(AsyncEventServer.getInstance().getPort());
	}

	//Files
	@Command(abbreviation=READ_SECURE_FILE, description="read a secure file from the MiviVia filesystem", category = "Secure Files")
	public TextResponse readSecureFile(@Param(name="fileName", description="the name of the file") final String fileName) {
    	// A file with no string content is returned as an empty string.
    	LOG.log(Level.FINE, "Reading secure file {0}", fileName);
    	final SecureFile secureFile = ws.getSecureFile(fileName);
    	final String result = secureFile.getString();
			return new TextResponse(result == null ? "" : result);
	}

	@Command(abbreviation=WRITE_SECURE_FILE, description="write a secure file to the MiviVia filesystem", category = "Secure Files")
	public void writeSecureFile(@Param(name="fileName", description="the name of the file")final String fileName,
									   @Param(name="content",description="the content of the file") final String content) {
		final SecureFile secureFile = ws.getSecureFile(fileName);
    	secureFile.putString(content);
    	secureFile.close();
	}

	@Command(abbreviation=DELETE_SECURE_FILE, description="delete a secure file from the MiviVia filesystem", category = "Secure Files")
	public void deleteSecureFile(@Param(name="fileName", description="the name of the file") final String fileName) {
		ws.getSecureFile(fileName).delete();
	}

	//Simulations
	private boolean simulateFirewall = false;
	/**
	 * Set by the simulation commands below and cleared by their timer threads; testFirewall and
	 * other callers read them through the getters.
	 */
	private boolean simulateNoIPAddresses = false;
	/**
	 * Handle of the periodic reEvaluateNetwork task, assigned by startNetworkMonitor.
	 */
	Future<?> networkMonitorFuture;

	static {
		// Runs during HyperSpace class initialization, before getInstance can create the
		// singleton, so the DNS cache setting is in place before any core address lookup here.
		configureInetAddressNegativeCachePolicy();
	}

	boolean isSimulateFirewall() {
		return simulateFirewall;
	}

	boolean isSimulateNoIPAddresses() {
		return simulateNoIPAddresses;
	}

	@Command(abbreviation=SIMULATE_FIREWALL_DETECTED, description="simualte that firewall is blocking us for a given number of seconds", category = "Simulation")
	public void simulateFirewallDetected(@Param(name="timeInSeconds", description="the number of seconds to simulate firewall blocking") final long timeInSeconds) {
		simulateFirewall = true;
		LOG.log(Level.INFO, "Simulating firewall detected for {0} seconds", timeInSeconds);
		ws.setNavigatorPolicy(NavigatorPolicy.offLine);
		Thread.ofVirtual().name("simulateFirewallDetected").start(()->{
			TimeUtils.sleep(timeInSeconds, TimeUnit.SECONDS);
			simulateFirewall = false;
			restoreNavigatorPolicy();
			LOG.log(Level.INFO, "Firewall simulation complete");
		});
	}

	@Command(abbreviation=SIMULATE_NO_IPADDRESSES, description="simualte that we have no IP addresses", category = "Simulation")
	public void simulateNoIPAddresses(@Param(name="timeInSeconds", description="the number of seconds to simulate no IP addresses") final long timeInSeconds) {
		simulateNoIPAddresses = true;
		LOG.log(Level.INFO, "Simulating no IP addresses for {0} seconds", timeInSeconds);
		ws.setNavigatorPolicy(NavigatorPolicy.offLine);
		Thread.ofVirtual().name("simulateNoIPAddresses").start(()->{
			TimeUtils.sleep(timeInSeconds, TimeUnit.SECONDS);
			simulateNoIPAddresses = false;
			restoreNavigatorPolicy();
			LOG.log(Level.INFO, "Simulated no IP addresses complete");
		});
	}

	//Diagnostics
	@Command(abbreviation=IS_SERVER_RUNNING, description="check to see if the server is running", category = "Diagnostics")
	public boolean isServerRunning() {
		return keepRunning;
	}

	@Command(abbreviation="getTunnelUUID", category = "Diagnostics")
	public TunnelUUIDResponse getTunnelUUID() {
		if(!Utils.isLinux()) {
			return new TunnelUUIDResponse(false, null, "This command only applies to linux distributions");
		}
		return new TunnelUUIDResponse(true, LinuxTunnel.getInstance().discoverTunUUID(), null);
	}

	@Command(abbreviation="showTunnelInterfaceName", description="show tunnel interface name", category = "Diagnostics")
	public TextResponse showTunnelInterfaceName() {
		return new TextResponse(TunnelManager.getInstance().getTunnelInterfaceName());
	}

	@Command(abbreviation=TEST_FIREWALL, description="test the firewall, return json object of FilewallTestResults", category = "Diagnostics")
	public FirewallTestResultsResponse testFirewall() {
		if (!TunnelManager.getInstance().isReady()) {
			LOG.log(Level.FINE, "Skipping firewall test because tunnel manager is not ready");
			return new FirewallTestResultsResponse(true, true, true, true);
		}

		boolean dnsResolutionPassed = false;
		boolean loadBalancerPortIsReachable = false;
		boolean emailValidationPortIsReachable = false;

		if (!simulateFirewall) {
			final String coreURL = MiviVia.getCoreURL();
			try{
				final InetAddress coreAddress = InetAddress.getByName(coreURL);
				dnsResolutionPassed = true;
				loadBalancerPortIsReachable = testFirewallPort(coreAddress, 42424, "load balancer", coreURL);
				emailValidationPortIsReachable = testFirewallPort(coreAddress, EmailValidationClient.EMAIL_VALIDATION_PORT, "email validation port", coreURL);
			}catch (UnknownHostException e){
				LOG.log(Level.WARNING, "Failed to resolve core host " + coreURL, e);
			}
		}
		final Endpoint myEndpoint = ws.getMyEndpoint();
		return new FirewallTestResultsResponse(dnsResolutionPassed, loadBalancerPortIsReachable, emailValidationPortIsReachable,
			!myEndpoint.getSignet().getNetworkAddresses().isEmpty() && !simulateNoIPAddresses);
	}

	/**
	 * A blank or malformed address fails at once with every check false. Otherwise one DNS lookup
	 * is followed by two TCP probes, and success requires all three; the address replaces
	 * coreAddress and is persisted only when saveOnSuccess is true as well.
	 */
	private CoreAddressValidationResponse validateCoreAddress(final String requestedCoreAddress, final boolean saveOnSuccess) {
		final String normalizedCoreAddress = normalizeCoreAddress(requestedCoreAddress);
		if(normalizedCoreAddress == null) {
			return new CoreAddressValidationResponse(
					requestedCoreAddress == null ? "" : requestedCoreAddress.trim(),
					false,
					false,
					false,
					false,
					false,
					"Enter a DNS name or IP address for the core network"
			);
		}

		boolean dnsResolutionPassed = false;
		boolean loadBalancerPortIsReachable = false;
		boolean emailValidationPortIsReachable = false;

		try {
			final InetAddress address = InetAddress.getByName(normalizedCoreAddress);
			dnsResolutionPassed = true;
			loadBalancerPortIsReachable = testFirewallPort(
					address,
					42424,
					"load balancer",
					normalizedCoreAddress
			);
			emailValidationPortIsReachable = testFirewallPort(
					address,
					EmailValidationClient.EMAIL_VALIDATION_PORT,
					"email validation port",
					normalizedCoreAddress
			);
		} catch (UnknownHostException e) {
			LOG.log(Level.WARNING, "Failed to resolve core host " + normalizedCoreAddress, e);
		}

		final boolean success = dnsResolutionPassed && loadBalancerPortIsReachable && emailValidationPortIsReachable;
		boolean saved = false;
		if(success && saveOnSuccess) {
			coreAddress = normalizedCoreAddress;
			writeBackCoreAddress();
			saved = true;
		}

		return new CoreAddressValidationResponse(
				normalizedCoreAddress,
				dnsResolutionPassed,
				loadBalancerPortIsReachable,
				emailValidationPortIsReachable,
				saved,
				success,
				buildCoreAddressValidationMessage(dnsResolutionPassed, loadBalancerPortIsReachable, emailValidationPortIsReachable, saved)
		);
	}

	private String normalizeCoreAddress(final String requestedCoreAddress) {
		if(requestedCoreAddress == null) {
			return null;
		}
		String value = requestedCoreAddress.trim();
		if(value.isBlank()) {
			return null;
		}

		if(value.endsWith("/")) {
			value = value.substring(0, value.length() - 1).trim();
		}
		if(value.contains("://")) {
			try {
				final String host = URI.create(value).getHost();
				value = host == null ? "" : host.trim();
			} catch(IllegalArgumentException ex) {
				return null;
			}
		}
		if(value.isBlank() || value.contains("/") || value.contains(" ") || value.contains("\t")) {
			return null;
		}
		return value;
	}

	/**
	 * Reports the first failure found: resolution, then both ports, then the load balancer port,
	 * then the email port; only a full pass reports whether the address was saved.
	 */
	private String buildCoreAddressValidationMessage(final boolean dnsResolutionPassed,
														final boolean loadBalancerPortIsReachable,
														final boolean emailValidationPortIsReachable,
														final boolean saved) {
		if(!dnsResolutionPassed) {
			return "The core address could not be resolved";
		}
		if(!loadBalancerPortIsReachable && !emailValidationPortIsReachable) {
			return "The load balancer and email validation ports could not be reached";
		}
		if(!loadBalancerPortIsReachable) {
			return "The load balancer port could not be reached";
		}
		if(!emailValidationPortIsReachable) {
			return "The email validation port could not be reached";
		}
		return saved ? "Core address verified and saved" : "Core address verified";
	}

	/**
	 * Only agents other than the federation agent that are initialized and logged in
	 * go online right after a successful core network configuration.
	 */
	static boolean shouldGoOnlineAfterCoreNetworkConfigured(final boolean federationAgent,
					final boolean initialized,
					final boolean loggedIn,
					final boolean validationSuccess) {
		// Federation agents are excluded because they go online through login or initialize
		// instead.
		return validationSuccess && !federationAgent && initialized && loggedIn;
	}

	static boolean identityVerificationRequiredAfterCoreNetworkConfigured(final boolean federationAgent,
					final boolean initialized) {
		// A federation agent that is not initialized still needs an emailed identity before it can
		// go online.
		return federationAgent && !initialized;
	}

	/**
	 * Checks are made in order: failed validation, identity needed, not initialized, not logged
	 * in, then online or ready.
	 */
	static String buildCoreNetworkConfigurationMessage(final CoreAddressValidationResponse validation,
						final boolean identityVerificationRequired,
						final boolean initialized,
						final boolean loggedIn,
						final boolean online) {
		if(validation == null || !validation.success()) {
			return "Core network validation failed";
		}
		if(identityVerificationRequired) {
			return "Core network configured; identity verification required";
		}
		if(!initialized) {
			return "Core network configured; agent identity is not initialized";
		}
		if(!loggedIn) {
			return "Core network configured; agent is not logged in";
		}
		return online ? "Core network configured and agent is online" : "Core network configured; agent is ready to go online";
	}

	/**
	 * One TCP connect bounded by the shared connection timeout; any IOException, whether a refusal
	 * or a timeout, returns false, and try-with-resources closes the socket either way.
	 */
	private boolean testFirewallPort(final InetAddress address, final int port, final String serviceName, final String coreURL) {
		final InetSocketAddress socketAddress = new InetSocketAddress(address, port);
		try (Socket socket = new Socket()) {
			socket.connect(socketAddress, Constants.TIME_TO_WAIT_FOR_TCP_CONNECTIONS);
			LOG.log(Level.FINE, "Successfully connected to {0} at {1}:{2}", new Object[]{serviceName, coreURL, port});
			return true;
		} catch (IOException e) {
			LOG.log(Level.WARNING, "Failed to connect to " + serviceName + " at " + coreURL + ":" + port, e);
			return false;
		}
	}

	@Command(abbreviation="showPeerToPeerStats", category = "Diagnostics")
	public PeerToPeerStatsResponse showPeerToPeerStats() {
		if(NavigatorPolicy.hybrid.equals(ws.getNavigatorPolicy())) {
			final long maximumPeerToPeerTokens = Transporter.getInstance().getMaximumPeerToPeerTokens();
			final long remainingPeerToPeerTokens = Transporter.getInstance().getRemainingPeerToPeerTokens();
			return new PeerToPeerStatsResponse(true, maximumPeerToPeerTokens, remainingPeerToPeerTokens);
		}
		return new PeerToPeerStatsResponse(false, null, null);
	}

	@Command(abbreviation="gc", header="Garbage Collection", category = "Diagnostics")
	public GarbageCollectionResponse gc() {		
		final long total = Runtime.getRuntime().totalMemory();
		final long freeBefore = Runtime.getRuntime().freeMemory();
		System.gc();
		io.miviVia.hyperSpace.gui.timeUtils.TimeUtils.sleep(2, TimeUnit.SECONDS);
		final long freeAfter = Runtime.getRuntime().freeMemory();
		return new GarbageCollectionResponse(total, freeBefore, freeAfter,
						UnitFormatter.formatAsUnit(total, UnitSystem.IEC, "B"),
						UnitFormatter.formatAsUnit(freeBefore, UnitSystem.IEC, "B"),
						UnitFormatter.formatAsUnit(freeAfter, UnitSystem.IEC, "B")
		);
	}

	@Command(abbreviation="uninstall", description = "Uninstall Application", category = "Diagnostics")
	public void uninstall(){
		LOG.log(Level.INFO, "Notify GUI application that we are uninstalling using the async notification channel");
		shutdown = true;
		AsyncEventServer.getInstance().notifyUninstall();
		Thread.ofVirtual().name("uninstall - phase 1").start(()->{
            LOG.log(Level.INFO,"Delay 5 seconds before shutting down");
            TimeUtils.sleep(5, TimeUnit.SECONDS);
		Thread.ofVirtual().name("uninstall - phase 2").start(()-> {
			System.exit(0);
		});
		});
	}

	@Command(abbreviation="close", description = "Close GUI Application", category = "Diagnostics")
	public void close(){
		LOG.log(Level.INFO, "Notify GUI application that it should close using the async notification channel");
		AsyncEventServer.getInstance().notifyClose();
		System.exit(0);
	}


	@Command(abbreviation="showMemoryStats", category = "Diagnostics")
	public MemoryStatsResponse showMemoryStats() {
		final long total = Runtime.getRuntime().totalMemory();
		final long free = Runtime.getRuntime().freeMemory();
		return new MemoryStatsResponse(total, free, UnitFormatter.formatAsUnit(total, UnitSystem.IEC, "B"), UnitFormatter.formatAsUnit(free, UnitSystem.IEC, "B"));
	}

	@Command(abbreviation= OPTIMIZE_HYPER_SPACE_CONDUITS, category = "Diagnostics")
	public void optimizeHyperSpaceConduits(){
		ws.attemptConnections();
	}


	@Command(abbreviation="terminate", category = "Diagnostics")
	public void terminate() {
		MiviVia.exit();
	}
	
	@Command(abbreviation="showDNS", category = "Diagnostics")
    public DNSEntriesResponse showDNS() {
    	// Copies the DNS entries returned by DNSManager.readEntries(false) into the response.
    	final ArrayList<String> entries = new ArrayList<>(DNSManager.readEntries(false));
		return new DNSEntriesResponse(entries);
    }

	@Command(abbreviation="clearRIB", description="clear the routing information base", category = "Diagnostics")
	public void clearRIB(){
		HyperSpaceConduitManager.getInstance().clearRoutingInformationBase();
	}

    @Command(abbreviation="showUserHome", description="show the path name to the user home directory", category = "Diagnostics")
    public TextResponse showUserHome() {
    	return new TextResponse(MiviVia.getUserHome().toString());
    }

    @Command(abbreviation=REBOOT, description="reboot the server", category = "Diagnostics")
    public void reboot(@Param(name="exitCode", description="a shell exit code") final int exitCode) {
        System.exit(exitCode);
    }

    @Command(abbreviation="showTrustedTags", description="show trusted tag IDs", category = "Diagnostics")
    public TrustedTagsResponse showTrustedTags() {
    	final ArrayList<String> tagIds = new ArrayList<>();
        ws.getTrustedTags().forEach(tagID -> tagIds.add(tagID.toString()));
		return new TrustedTagsResponse(tagIds);
    }

	@Command(abbreviation="showConduits", description="show all hyperSpace conduits by type", category = "Diagnostics")
    public ConduitListResponse showConduits() {
        return new ConduitListResponse(new ArrayList<>(HyperSpaceConduitManager.getInstance().getConduitsByEndpointID().values()));
    }

    @Command(abbreviation="showHyperSpaceTags", description="Show hyperSpace tags", category = "Diagnostics")
    public TagsResponse showTags() {
        final List<Tag> tags =  new ArrayList<>(HyperSpaceConduitManager.getInstance().getMyHyperSpaceTags());
		return new TagsResponse(tags);
    }

    @Command(abbreviation="showAllTags", description="Show all hyperSpace tags", category = "Diagnostics")
    public TagsResponse showAllTags() {
    	final List<Tag> tags =  new ArrayList<>(ws.getMyPublicTags());
		return new TagsResponse(tags);
    }

	@Command(abbreviation="showProxyDevices", description="Show all proxy devices", category = "Diagnostics")
	public ProxyDevicesResponse showProxyDevices() {
		final ArrayList<ProxyDevicesByTagResponse> tags = new ArrayList<>();
		HyperSpaceConduitManager.getInstance().getMyHyperSpaceTags().forEach(tag -> {
			final TagConfiguration tagConfiguration = new TagConfiguration(List.of(tag));
			final LinkedHashMap<String, IPAddress> ipAddresses = tagConfiguration.getProxyDevicesSnapshot();
			final LinkedHashMap<String, String> map = new LinkedHashMap<>();
			ipAddresses.forEach((key, value) -> map.put(key, value.toString()));
			tags.add(new ProxyDevicesByTagResponse(tag.tagName, map));
		});
		return new ProxyDevicesResponse(tags);
	}

	@Command(abbreviation="showRIB", description="Show the current routing information base", category = "Diagnostics")
	public RoutingInfoResponse showRIB() {
		final ArrayList<RoutingEntryResponse> routes = new ArrayList<>();
		HyperSpaceConduitManager.getInstance().getRoutingInformationBase().forEach((ipAddress, conduit)->{
			routes.add(new RoutingEntryResponse(ipAddress.toString(), conduit.dnsEntryName));
		});
		final ArrayList<String> notRoutable = new ArrayList<>();
		HyperSpaceConduitManager.getInstance().getNotRoutable().forEach(ipAddress -> notRoutable.add(ipAddress.toString()));
		return new RoutingInfoResponse(routes, notRoutable);
	}

	@Command(abbreviation="showNAT", category = "Diagnostics")
	public NatRecordsResponse showNAT() {
		final ArrayList<NatRecordResponse> records = new ArrayList<>();
		HyperSpaceConduitManager.getInstance().getNATRecords().forEach((reference, natRecord) -> {
			records.add(new NatRecordResponse(reference, natRecord.ipAddress.toString(), natRecord.isICMP, natRecord.hyperSpaceConduit.dnsEntryName, natRecord.expires));
		});
		return new NatRecordsResponse(records);
	}

	@Command(abbreviation="showEgress", description="Show egress queue stats", category = "Diagnostics")
	public EgressQueueStatsResponse showEgress() {
		// The per-queue depth array is boxed into a list for the response, next to the dropped
		// packet count and the total queue depth.
		final long dropped = HyperSpaceConduitManager.getDroppedEgressPackets();
		final int total = HyperSpaceConduitManager.getTotalEgressQueueDepth();
		final int[] depths = HyperSpaceConduitManager.getEgressQueueDepths();
		final ArrayList<Integer> perQueueDepths = new ArrayList<>(depths.length);
		for(int depth : depths){
			perQueueDepths.add(depth);
		}
		return new EgressQueueStatsResponse(dropped, total, perQueueDepths);
	}

	@Command(abbreviation="showPerf", description="Show packet processing performance metrics", category = "Diagnostics")
	public PerfStatsResponse showPerf() {
		final long elapsedMillis = HyperSpaceConduitManager.getPerfElapsedMillis();
		final double elapsedSeconds = elapsedMillis / 1000.0;
		final long egressEnqueued = HyperSpaceConduitManager.getEgressEnqueuedPackets();
		final long egressProcessed = HyperSpaceConduitManager.getEgressProcessedPackets();
		final long egressBytes = HyperSpaceConduitManager.getEgressProcessedBytes();
		final long egressNanos = HyperSpaceConduitManager.getEgressProcessNanos();
		final long ingressProcessed = HyperSpaceConduitManager.getIngressProcessedPackets();
		final long ingressBytes = HyperSpaceConduitManager.getIngressProcessedBytes();
		final long ingressNanos = HyperSpaceConduitManager.getIngressProcessNanos();

		final double egressPps = elapsedSeconds > 0 ? egressProcessed / elapsedSeconds : 0.0;
		final double egressMbps = elapsedSeconds > 0 ? egressBytes / 1024.0 / 1024.0 / elapsedSeconds : 0.0;
		final double egressAvgProcessMicros = egressProcessed > 0 ? egressNanos / 1000.0 / egressProcessed : 0.0;
		final double egressAvgRouteLookupMicros = egressProcessed > 0 ? HyperSpaceConduitManager.getEgressRouteLookupNanos() / 1000.0 / egressProcessed : 0.0;
		final double egressAvgNatMicros = egressProcessed > 0 ? HyperSpaceConduitManager.getEgressNatNanos() / 1000.0 / egressProcessed : 0.0;
		final double egressAvgSendMicros = egressProcessed > 0 ? HyperSpaceConduitManager.getEgressSendNanos() / 1000.0 / egressProcessed : 0.0;
		final double ingressPps = elapsedSeconds > 0 ? ingressProcessed / elapsedSeconds : 0.0;
		final double ingressMbps = elapsedSeconds > 0 ? ingressBytes / 1024.0 / 1024.0 / elapsedSeconds : 0.0;
		final double ingressAvgProcessMicros = ingressProcessed > 0 ? ingressNanos / 1000.0 / ingressProcessed : 0.0;
		final double ingressAvgConvertMicros = ingressProcessed > 0 ? HyperSpaceConduitManager.getIngressConvertNanos() / 1000.0 / ingressProcessed : 0.0;
		final double ingressAvgSendMicros = ingressProcessed > 0 ? HyperSpaceConduitManager.getIngressSendNanos() / 1000.0 / ingressProcessed : 0.0;

		return new PerfStatsResponse(
			elapsedMillis,
			egressEnqueued,
			egressProcessed,
			egressBytes,
			egressPps,
			egressMbps,
			egressAvgProcessMicros,
			egressAvgRouteLookupMicros,
			egressAvgNatMicros,
			egressAvgSendMicros,
			ingressProcessed,
			ingressBytes,
			ingressPps,
			ingressMbps,
			ingressAvgProcessMicros,
			ingressAvgConvertMicros,
			ingressAvgSendMicros
		);
	}

	@Command(abbreviation="resetPerf", description="Reset packet processing performance metrics", category = "Diagnostics")
	public void resetPerf() {
		HyperSpaceConduitManager.resetPerfCounters();
	}

    @Command(abbreviation="clearNAT", category = "Diagnostics")
	public void clearNAT(){
		HyperSpaceConduitManager.getInstance().clearNATRecords();
	}

	@Command(abbreviation="showDeviceType", description="Show the type of this device", category = "Diagnostics")
    public TextResponse showDeviceType() {
    	return new TextResponse(MiviVia.getDeviceType().name());
    }

    @Command(abbreviation="deleteEndpoint", description="delete a given endpointID", category = "Diagnostics")
    public void deleteEndpoint(@Param(name="endpointID", description="The endpoint to revoke") final String endpointIDString) {
	   // EndpointID.fromString parses the text before MiviVia deletes that endpoint.
	   final EndpointID endpointID = EndpointID.fromString(endpointIDString);
        ws.deleteEndpoint(endpointID);
    }

    @Command(abbreviation="deleteAllEndpoints", description="delete all endpoints", category = "Diagnostics")
    public void deleteAllEndpoints(){
    	final List<EndpointID> endpointIDs = ws.getAllOtherEndpointIDs();
    	endpointIDs.removeAll(ws.getReplicatorIDs());
    	endpointIDs.forEach(ws::deleteEndpoint);
    }

    @Command(abbreviation="snp", description="show navigator policy", category = "Diagnostics")
    public TextResponse showNavigatorPolicy(){
        return new TextResponse("Navigator policy is "+ws.getNavigatorPolicy()+System.lineSeparator());
    }

	@Command(abbreviation="snp", description="set navigator policy", category = "Diagnostics")
    public TextResponse setNavigatorPolicy(@Param(name="policy",description="One of: offLine, hybrid, unrestricted, coreOnly")
                                               final String policy){
	    final NavigatorPolicy navigatorPolicy = NavigatorPolicy.valueOf(policy);
		ws.setNavigatorPolicy(navigatorPolicy);
		return showNavigatorPolicy();
    }

	@Command(abbreviation=SET_POWER_POLICY, description="set power policy", category = "Diagnostics")
	public TextResponse setPowerPolicy(@Param(name="policy",description="One of: followDevice, alwaysOn") final String policy){
		try {
			powerPolicy = PowerPolicy.valueOf(policy);
			final SecureFile secureFile = ws.getSecureFile(POWER_POLICY_FILE_NAME);
			secureFile.putString(policy);
			secureFile.save();
			LOG.log(Level.INFO, "Power policy set to [{0}]", policy);
		}catch(Exception ex){
			LOG.log(Level.WARNING, "Failed to set power policy to [" + policy + "]", ex);
		}
		return new TextResponse(powerPolicy.name());
	}

	@Command(abbreviation=GET_POWER_POLICY, description="get the current active power policy", category = "Diagnostics")
	public TextResponse getPowerPolicy(){
		return new TextResponse(powerPolicy.name());
	}

	@Command(abbreviation=SHOW_MY_ENDPOINT, description="Show my endpoint", category = "Diagnostics")
	public EndpointResponse showMyEndpoint() {
		final Endpoint endpoint = ws.getMyEndpoint();
		return new EndpointResponse(endpoint);
	}

	@Command(abbreviation=SET_LOG_LEVEL, description="set the log level for the system log", category = "Diagnostics")
	public TextResponse setLogLevel(final String logLevel) {
		try {
			final Level level = Level.parse(logLevel.toUpperCase());
			ws.setLogLevel(level);
			final SecureFile secureFile = ws.getSecureFile(LOG_LEVEL_FILE_NAME);
			secureFile.putString(level.getName());
			secureFile.save();
			LOG.log(Level.INFO, "Log level set to [{0}]", level);
			return new TextResponse("Set log level to [" + level + "]");
		} catch (IllegalArgumentException ex) {
			return new TextResponse("LogLevel [" + logLevel + "] is invalid");
		}
	}

	@Command(abbreviation=GET_LOG_LEVEL, description="get the currently set log level", category = "Diagnostics")
	public TextResponse getLogLevel() {
		return new TextResponse(ws.getLogLevel().getName());
	}

    @Command(abbreviation=SHOW_VERSION, description="shows the current version of the app and miviVia", category = "Diagnostics")
    public VersionInfoResponse showVersion(){
		return new VersionInfoResponse(getApplicationVersion(), getMiviViaVersion(), getDevelopmentMode(), MiviVia.getCoreURL(), MiviVia.getApplicationType());
    }

    @Command(abbreviation="showIPAddress", description="show my ip addresses", category = "Diagnostics")
    public IPAddressesResponse showIPAddress() {
    	final ArrayList<String> addresses = new ArrayList<>();
    	final Signet signet = ws.getMySignet();
		for(InetAddress address : signet.getNetworkAddresses()) {
			addresses.add(address.toString());
		}
		return new IPAddressesResponse(addresses);
    }

	@Command(abbreviation="showNetworkStatistics", header = "Network Statistics", category = "Diagnostics")
	public NetworkStatisticsResponse showNetworkStatistics() {
		final List<NetworkStatistics> list = ws.getNetworkStatistics();
		final ArrayList<NetworkStatisticsEntryResponse> entries = new ArrayList<>();
				
		// The application type is null for destinations whose endpoint MiviVia no longer knows.
		list.forEach(stat -> {
			final Endpoint endpoint = ws.getEndpoint(stat.getDestination());
			final String applicationType = endpoint != null ? endpoint.getApplicationType() : null;
			entries.add(new NetworkStatisticsEntryResponse(stat.getDestination().toString(), applicationType, stat.toString()));
		});
		return new NetworkStatisticsResponse(entries);
	}

	@Command(abbreviation= CLEAR_NETWORK_STATISTICS, category = "Diagnostics")
	public void clearNetworkStatistics(@Param(name="destinationIPAddress", description = "The HyperNet endpoint IP address to clear") final String destinationIPAddressString) {
		if(destinationIPAddressString == null || destinationIPAddressString.isBlank()) {
			return;
		}
		final IPAddress destinationIPAddress = new IPAddressString(destinationIPAddressString).getAddress();
		if(destinationIPAddress != null) {
			removeHyperNetEndpointStatistics(destinationIPAddress.withoutPrefixLength());
		}
	}

	@Command(abbreviation=IS_CORE_CONNECTED, description="check to see if we are connected to a core network", category = "Diagnostics")
	public boolean isCoreConnected() {
		return ws.isReplicatorConnected();
	}

	@Command(abbreviation="showReplicators", header = "Connected Replicators", description="shows all other replicators that I'm attached to", category = "Diagnostics")
	public ReplicatorsResponse showReplicators() {
		final List<EndpointID> endpointIDS = ws.getReplicatorIDs();
		final ArrayList<String> ids = new ArrayList<>();
		endpointIDS.forEach(endpointID -> {
			ids.add(endpointID.toString());
		});
		return new ReplicatorsResponse(ids, endpointIDS.size());
	}

	@Command(abbreviation="showEndpoints", header = "Endpoints", category = "Diagnostics")
	public EndpointsResponse showEndpoints() {
		return new EndpointsResponse(ws.getAllOtherEndpoints());
	}

	private void startRESTServer(){
		// Configuration can override the REST port, which otherwise sits one above the CLI port.
		// If the REST shell cannot be created, the web server is not started either. The web
		// server gets the same port and path and reports its own listening port afterwards.
		final String basePath = AgentConfiguration.getConfigurationValue(BASE_PATH_KEY, DEFAULT_BASE_PATH);
		final int restPort = AgentConfiguration.getIntegerConfigurationValue(REST_PORT, MiviVia.getBasePort() + Constants.CLI_PORT_OFFSET + 1);
		final RESTShell restShell = ShellFactory.createRESTShell(restPort, basePath, "MiviVia HyperSpace\u2122", this);
		if(restShell == null) {
			LOG.log(Level.SEVERE, "Failed to create REST shell");
			return;
		}
			restShell.start();
		final HyperSpaceWebServer webServer = HyperSpaceWebServer.getInstance();
		webServer.start(restPort, basePath);
		LOG.log(Level.INFO, "REST demo running on http://localhost:" + restPort + basePath + "/ui");
		LOG.log(Level.INFO, "OpenAPI at http://localhost:" + restPort + basePath + "/openapi.json");
		LOG.log(Level.INFO, "Web UI running on http://localhost:" + webServer.getPort());
	}

	private void startCLIServer(){
		//Command Line Interface
		Thread.ofVirtual().name("CLI Server").start(()->{
			while(keepRunning){
				try{
					if(cliServerSocket == null){
						LOG.log(Level.INFO, "CLI Server starting");
						final int baseCLIPort = MiviVia.getBasePort() + Constants.CLI_PORT_OFFSET;
						cliServerSocket = new ServerSocket();
						boolean connected = false;
						try {
							cliServerSocket.bind(new InetSocketAddress("127.0.0.1", baseCLIPort));
							LOG.log(Level.INFO, "CLI Server on port {0}", baseCLIPort);
							connected = true;
						} catch(Exception ignore) {
						}
						if(!connected) {
							if(keepRunning) {
								TimeUtils.sleep(20, TimeUnit.SECONDS);
							}
							continue;
						}
						cliServerSocket.setReuseAddress(true);
					}
					final Socket socket = cliServerSocket.accept();
					socket.setTcpNoDelay(true);
					LOG.log(Level.FINER, "CLI shell attached {0}", socket.getRemoteSocketAddress());
					final Shell shell = ShellFactory.createSocketShell(SHELL_PROMPT, "Enter ?l to list available commands.", this, socket);
					if(shell != null) {
						shellSockets.add(socket);
						try {
							Thread.ofVirtual()
											.name("CLI Thread - " + socket.getRemoteSocketAddress())
											.start(() -> {
												try {
													shell.commandLoop();
												} catch (Exception ignore) {
												} finally {
													shellSockets.remove(socket);
													if (socket.isConnected()) {
														try {
															socket.close();
														} catch (IOException ignore) {
														}
													}
												}
												LOG.log(Level.FINER, "CLI shell exit {0}", socket.getRemoteSocketAddress());
											});
						} catch (Exception ignore) {
						}
					} else {
						LOG.log(Level.WARNING, "Failed to create shell");
					}
				}
				catch(IOException ex){
					if(keepRunning) {
						LOG.log(Level.WARNING, "CLI shell exception {0}", ex);
						if(cliServerSocket != null) {
							try {
								cliServerSocket.close();
							} catch (Exception ignore) {
							}
						}
						cliServerSocket = null;
						TimeUtils.sleep(2, TimeUnit.SECONDS);
					}
				}
			}
		});
	}

    private void startNetworkMonitor() {
        // First run after one second, then ten seconds after each run finishes, because the delay
        // is fixed between runs.
        networkMonitorFuture = executor.scheduleWithFixedDelay(ws::reEvaluateNetwork, 1, 10, TimeUnit.SECONDS);
    }

	public static void main(final String[] args) {
		// Only creating the singleton is needed, because the constructor starts every server and
		// background thread.
		getInstance();
	}

	/**
	 * Synchronized and guarded by keepRunning, so the hook, close and uninstall paths tear down
	 * only once. Listeners and sessions close first, then the executors and servers, then the
	 * managers that exist only when online. When logged in it waits for the first replicator's
	 * backlog to drain before MiviVia shuts down. Any exception silently ends the remaining steps.
	 */
	public synchronized void shutdown() {
		if(keepRunning) {
			try {
				ws.restoreLogger();
				keepRunning = false;
				LOG.log(Level.INFO, "Shutting down HyperSpace");
				if (cliServerSocket != null) {
					LOG.log(Level.INFO, "Closing CLI");
					try {
						cliServerSocket.close();
					} catch (IOException ignore) {
					}
					cliServerSocket = null;
				}
				LOG.log(Level.INFO, "Shutting down shells");
				shellSockets.forEach(socket -> {
					try {
						socket.close();
					} catch (Exception ignore) {
					}
				});

				LOG.log(Level.INFO, "Shutting down executor services");
				executor.shutdownNow();
				long start = System.nanoTime();
				HyperSpaceWebServer.getInstance().shutdown();
				LOG.log(Level.INFO, "Web server shutdown completed in {0} ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
				start = System.nanoTime();
				AsyncEventServer.getInstance().shutdown();
				LOG.log(Level.INFO, "Async Event Server shutdown completed in {0} ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
				if (online) {
					online = false;
					LOG.log(Level.INFO, "Online status set to false");
					HyperSpaceConduitManager.getInstance().shutdown();
					TunnelManager.getInstance().shutdown();
					DNSManager.getInstance().shutdown();
				}
				if (ws.isLoggedIn()) {
					LOG.log(Level.INFO, "Shutdown MiviVia");
					ws.getReplicatorIDs();
					if (ws.isReplicatorConnected()) {
						final EndpointID replicatorID = ws.getReplicatorIDs().getFirst();
						// Waiting stops when the backlog reaches zero, stops shrinking, has no
						// statistics or the replicator disconnects; for example 50, then 30, then
						// 30 stops at the second 30.
						long lastBackLog = Long.MAX_VALUE;
						while (ws.isReplicatorConnected()) {
							final NetworkStatistics networkStatistics = ws.getNetworkStatistics(replicatorID);
							if (networkStatistics == null) {
								break;
							}
							final long backLog = networkStatistics.getBackLog();
							if (backLog == 0 || backLog >= lastBackLog) {
								break;
							}
							lastBackLog = backLog;
							LOG.log(Level.INFO, "Waiting to drain replicator backlog, it is now {0}", backLog);
							TimeUtils.sleep(2, TimeUnit.SECONDS);
						}
					}
					LOG.log(Level.INFO, "Shutting down MiviVia");
					ws.shutdown();
				}
			} catch (Exception ignore) {
			}
		}
	}
}
