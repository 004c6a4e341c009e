package io.miviVia;

import io.netty.buffer.ByteBuf;
import io.miviVia.common.GeoLocation;
import io.miviVia.common.RemoteCommandResult;
import io.miviVia.common.ReplicatorRequest;
import io.miviVia.common.SoftwareDistribution;
import io.miviVia.common.UpTime;
import io.miviVia.common.Vote;
import io.miviVia.content.BodyPart;
import io.miviVia.content.BodyPartID;
import io.miviVia.content.ChunkCreationListener;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.ContentRating;
import io.miviVia.content.EmailDescriptor;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.content.WebHookDescriptor;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationFeature;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationMetaData;
import io.miviVia.conversation.ConversationType;
import io.miviVia.conversation.PostSummary;
import io.miviVia.conversation.Publisher;
import io.miviVia.conversation.RTSListener;
import io.miviVia.conversation.RTSRejectReason;
import io.miviVia.conversation.SceneState;
import io.miviVia.conversation.VaultFileSystemChangeListener;
import io.miviVia.conversation.VaultNode;
import io.miviVia.conversation.VaultNodeID;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointMetaData;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationFeature;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.RemoteCommandListener;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MediaMarkerChangeListener;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.MessageProcessor;
import io.miviVia.message.MessageType;
import io.miviVia.message.MessageWriteBackListener;
import io.miviVia.message.PasteBufferListener;
import io.miviVia.message.SendStatus;
import io.miviVia.message.TransferAgent;
import io.miviVia.message.TransferChangeListener;
import io.miviVia.message.TransferTarget;
import io.miviVia.message.TransferredFileJournal;
import io.miviVia.networking.AssistanceChangeListener;
import io.miviVia.networking.AssistanceType;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.Constants;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.Flow;
import io.miviVia.networking.FlowID;
import io.miviVia.networking.HyperSpaceConduitListener;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.NavigatorPolicy;
import io.miviVia.networking.NavigatorPolicyChangeListener;
import io.miviVia.networking.NetworkMonitor;
import io.miviVia.networking.NetworkStatistics;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ProcessWebHookListener;
import io.miviVia.networking.ReplicatorConnectionAgent;
import io.miviVia.networking.ReplicatorConnectionAgentListener;
import io.miviVia.networking.ReplicatorDiscoveryHint;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.SendEmailListener;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.notification.Notification;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCycleManager;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.salutation.SalutationListener;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.security.PasswordAnalysis;
import io.miviVia.security.PasswordValidationResult;
import io.miviVia.security.SecurityChangeListener;
import io.miviVia.security.ZeroizationListener;
import io.miviVia.subscription.CoreTagContainer;
import io.miviVia.subscription.CurrencyType;
import io.miviVia.subscription.EmailValidationClient;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.FederationInformation;
import io.miviVia.subscription.SubscriberStatistics;
import io.miviVia.subscription.SubscriptionChangeListener;
import io.miviVia.subscription.SubscriptionFeature;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.subscription.TokenType;
import io.miviVia.subscription.TrustedTagMember;
import io.miviVia.subscription.ValidationRequest;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;
import io.miviVia.tag.TagTarget;
import io.miviVia.thing.ActuatorCommand;
import io.miviVia.thing.ActuatorCommandSpec;
import io.miviVia.thing.ActuatorType;
import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;
import io.miviVia.thing.SensorValue;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.ConnectionAgent;
import io.miviVia.vortex.agents.ConversationAgent;
import io.miviVia.vortex.agents.DatabaseState;
import io.miviVia.vortex.agents.DatabaseVersionContainer;
import io.miviVia.vortex.agents.DecisionPolicy;
import io.miviVia.vortex.agents.Reason;
import io.miviVia.vortex.autoCorrect.Dictionaries;
import io.miviVia.vortex.autoCorrect.SyntacticAgent;
import io.miviVia.vortex.lookupService.ExternalProjectionProcessorInterface;
import io.miviVia.vortex.lookupService.LookupHelper;
import io.miviVia.vortex.lookupService.LookupResults;
import io.miviVia.vortex.lookupService.LookupService;
import io.miviVia.vortex.lookupService.LookupServiceListener;
import io.miviVia.vortex.lookupService.Projection;
import io.miviVia.vortex.sentinel.GTSInput;
import io.miviVia.vortex.sentinel.SentinelGTSManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oshi.SystemInfo;

/**
 * The MiviVia class provides a mechanism to access and use all the secure communications functionality available in the
 * software framework.
 */
public final class MiviVia {

    // **************************************
    // CONSTANTS
    // **************************************
    /**
     * The Constant LOG.
     */
    private static final Logger LOG = Logger.getLogger(MiviVia.class.getSimpleName());
    /**
     * The Constant LOG_FORMAT.
     */
    private static final String LOG_FORMAT = "[%1$tF %1$tT.%1$tL] [%2$-7s] [%3$s] %4$s %n";
    /**
     * The Constant SHUTDOWN_LOGGER_MESSAGE.
     */
    public static final String SHUTDOWN_LOGGER_MESSAGE = "Bye";

    // **************************************
    // ATTRIBUTES
    // **************************************
    /**
     * The Mivivia instance.
     */
    private static MiviVia INSTANCE;

    /**
     * True if login was successful
     */
    private boolean loggedIn = false;

    /**
     * True once the runtime subsystems have been started and not yet shut down
     */
    private boolean runtimeStarted = false;

    /**
     * The application API version
     */
    private static long API_VERSION = 0L;

    /**
     * OS specific adapter
     */
    private static OSAdapter osAdapter;

    /**
     * The log queue
     */
    private final BlockingQueue<LogRecord> logQueue = new LinkedBlockingQueue<>(131072);

    /**
     * Use to exit the runloop
     */
    private boolean keepRunning = true;

    /**
     * The default log level used through out MiviVia.
     */
    private final static Level DEFAULT_LOG_LEVEL = Level.INFO;

    /**
     * List of LogListeners notified of each log record
     */
    private final CopyOnWriteArrayList<LogListener> logListeners = new CopyOnWriteArrayList<>();

    /**
     * List of EndpointChangeListeners registered by the user
     */
    private final CopyOnWriteArrayList<EndpointChangeListener> endpointChangeListeners = new CopyOnWriteArrayList<>();

    /**
     * List of EndpointConnectionChangeListeners registered by the user
     */
    private final CopyOnWriteArrayList<EndpointConnectionChangeListener> endpointConnectionChangeListeners = new CopyOnWriteArrayList<>();

    /**
     * List of SalutationListeners registered by the user
     */
    private final CopyOnWriteArrayList<SalutationListener> salutationListeners = new CopyOnWriteArrayList<>();

    /**
     * List of ConversationChangeListeners registered by the user
     */
    private final CopyOnWriteArrayList<ConversationChangeListener> conversationChangeListeners = new CopyOnWriteArrayList<>();

    /**
     * Map of MessageChangeListeners registered by the user to the associated MessageID they are interested in
     */
    private final Map<MessageChangeListener, MessageID> messageChangeListeners = new ConcurrentHashMap<>();

    /**
     * List of SystemNotificationListeners registered by the user
     */
    private final CopyOnWriteArrayList<SystemNotificationListener> systemNotificationListeners = new CopyOnWriteArrayList<>();

    /**
     * List of LookupServiceListeners registered by the user
     */
    private final CopyOnWriteArrayList<LookupServiceListener> lookupServiceListeners = new CopyOnWriteArrayList<>();

    /**
     * List of PasteBufferListeners registered by the user
     */
    private final CopyOnWriteArrayList<PasteBufferListener> pasteBufferListeners = new CopyOnWriteArrayList<>();

    /**
     * List of NavigatorPolicyListener by the user
     */
    private final CopyOnWriteArrayList<NavigatorPolicyChangeListener> navigatorPolicyChangeListeners =
            new CopyOnWriteArrayList<>();

    /**
     * System currentTimeMillis when the MiviVia instance started
     */
    private final long miviViaStartupTime = System.currentTimeMillis();

    // **************************************
    // CONSTRUCTORS
    // **************************************
    /**
     * Instantiates a new miviVia.
     */
    private MiviVia() {
        //Initialize MiviVia singleton instance
        init();

    }

    /**
     * Initialize singleton instance with this call.
     */
    private void init() {
        //Initialize the logging system
        setupLogger();

        //create a directory structure in the user's home
        createDirectoryStructure();

        //check the key vault for permissions problems
        io.miviVia.security.SecurityManager.getInstance().checkKeyVault();

    }


    /**
     * Create the remaining directory structure in the user's home directory.
     */
    public static void createDirectoryStructure() {
        //create home directory
        if (getUserHome().mkdirs()) {
            LOG.log(Level.INFO, "Created home");
        }

        // The "0" directory acts as the marker that the per-code directories already exist. If it
        // is present, the loop is skipped entirely, even when some of the other numbered
        // directories are missing.
        if (!new File(getUserHome() + File.separator + "0").exists()) {
            // Counts only directories created by this run. Ones that already existed make mkdirs
            // return false, so they are logged as failures and not counted.
            int count = 0;
            //create directory for each spreading code
            for (int i = 0; i < 4096; i++) {
                // Creates directories named 0 through 4095 directly under the home directory, one
                // per spreading code.
                if (new File(getUserHome() + File.separator + i).mkdirs()) {
                    count++;
                } else {
                    LOG.log(Level.INFO,
                            "Failed to create directory {0}",
                            new Object[]{getUserHome() + File.separator + i});
                }
            }
            // The summary is logged only if at least one directory was created in this pass.
            if (count > 0) {
                LOG.log(Level.INFO, "Created directories for {0} spreading codes", count);
            }
        }
    }

    // **************************************
    // API
    // **************************************
    /**
     * Gets the single instance of MiviVia.
     *
     * @return single instance of MiviVia
     */
    public synchronized static MiviVia getInstance() {
        // The no-argument accessor never creates the instance. getInstance(OSAdapter) must run
        // first, or every caller gets this exception.
        if (INSTANCE == null) {
            throw new MiviViaException("You must call get instance with OSAdapter first");
        }
        return INSTANCE;
    }

    /**
     * Gets the single instance of MiviVia.
     *
     * @param adapter the adapter
     *
     * @return single instance of MiviVia
     */
    public synchronized static MiviVia getInstance(OSAdapter adapter) {
        //Save the OS specific adapter
        osAdapter = adapter;
        // The adapter is replaced on every call, even when the instance already exists. All the
        // static delegates below then use the latest adapter passed in.
        if (INSTANCE == null) {
            //Create a new instance
            INSTANCE = new MiviVia();
        }
        return INSTANCE;
    }

    /**
     * Gets the user home.
     *
     * @return user home
     */
    public static File getUserHome() {
        // Every static delegate reads osAdapter directly. Called before getInstance(OSAdapter), it
        // throws NullPointerException rather than MiviViaException.
        return osAdapter.getUserHome();
    }

    /**
     * Gets the asset.
     *
     * @param fileName the file name
     *
     * @return the asset
     */
    public static InputStream getAsset(String fileName) {
        // Resolved through the class loader, so fileName is a classpath resource path, not a file
        // on disk. Returns null when the resource is absent.
        return MiviVia.class.getClassLoader().getResourceAsStream(fileName);
    }

    /**
     * Get Core URL
     *
     * @return Core URL
     */
    public static String getCoreURL() {
        return osAdapter.getCoreURL();
    }

    /**
     * Get whether it is a free trial (unlimited usage) or not
     *
     * @return True if free trial, false if not free trial
     */
    public static boolean isFreeTrialEnabled() {
        return osAdapter.isFreeTrialEnabled();
    }

    /**
     * Get software distribution
     *
     * @return Software distribution
     */
    public static SoftwareDistribution getSoftwareDistribution() {
        return osAdapter.getSoftwareDistribution();
    }

    /**
     * Exit MiviVia Runtime
     */
    public static void exit() {
        osAdapter.exit();
    }

    /**
     * Get endpoint features
     *
     * @return Endpoint features
     */
    public static List<EndpointFeature> getEndpointFeatures() {
        return osAdapter.getEndpointFeatures();
    }

    /**
     * Get system current time millis
     *
     * @return System current time millis
     */
    public static Long getSystemCurrentTimeMillis() {
        return osAdapter.getSystemCurrentTimeMillis();
    }

    /**
     * Shutdown MiviVia with an error message that a mandatory update is required
     */
    public static void mandatorySoftwareUpdateRequired() {
        osAdapter.mandatorySoftwareUpdateRequired();
    }

    /**
     * Base port
     *
     * @return Base port
     */
    public static int getBasePort() {
        return osAdapter.getBasePort();
    }

    /**
     * Get application type
     *
     * @return Application type
     */
    public static String getApplicationType() {
        return osAdapter.getApplicationType();
    }

    /**
     * Is subscription required to execute
     *
     * @return True if required, false if not required
     */
    public static boolean isSubscriptionRequired() {
        return osAdapter.isSubscriptionRequired();
    }

    /**
     * Is incompatible application type
     *
     * @param secondApplicationType Application type
     *
     * @return Is incompatible application type
     */
    public static boolean isIncompatible(String secondApplicationType) {
        return osAdapter.isIncompatible(secondApplicationType);
    }

    /**
     * Enable syntactic agent
     *
     * @return True if enabled, false if not enabled
     */
    public static boolean enableSyntacticAgent() {
        return osAdapter.enableSyntacticAgent();
    }

    /**
     * Get GeoLocation
     *
     * @return GeoLocation or null if Unsupported
     */
    public static GeoLocation getGeoLocation() {
        return osAdapter.getGeoLocation();
    }

    /**
     * Re-validate email address via the CoreURL
     *
     * @param oldEmailAddresses Old email addresses
     */
    public static void reValidateEmail(List<String> oldEmailAddresses) {
        osAdapter.reValidateEmail(oldEmailAddresses);
    }

    /**
     * Get free disk space.
     *
     * @return space available to the JVM on the volume where the home directory resides
     */
    public static long getFreeDiskSpace() {
        return osAdapter.getFreeDiskSpace();
    }

    /**
     * Get the current major and minor versions from the version property file
     *
     * @return the version
     */
    public static long getAPIVersion() {
        //See if we already have the file
        if (API_VERSION == 0L) {
            //See if we can get it from the props file
            try {
                // The parsed value is cached in API_VERSION. While it is still 0 (missing file,
                // too few parts or a parse failure), the file is read again on every call.
                InputStream is = MiviVia.getAsset("version.properties");
                if (is != null) {
                    Properties p = new Properties();
                    p.load(is);
                    //Get the major version
                    String versionString = p.getProperty("version", "0.0.000");
                    LOG.log(Level.INFO, "API VERSION IS -> " + versionString);
                    // Splits on '.' or '-', so "2.3.045-beta" gives [2, 3, 045, beta] and only the
                    // first three parts are used.
                    String[] parts = versionString.split("\\.|-");
                    // Fewer than three numeric parts leaves API_VERSION at 0.
                    if (parts.length > 2) {
                        // Packs major, minor and patch into one number. For "2.3.045" this is
                        // 2*10000 + 3*1000 + 45 = 23045.
                        API_VERSION = Long.parseLong(parts[0]) * 10000 + Long.parseLong(parts[1]) * 1000 +
                                Long.parseLong(parts[2]);
                    }
                }
            } catch (Exception ex) {
                // A non-numeric part throws NumberFormatException, which is logged here, and 0 is
                // returned.
                LOG.log(Level.WARNING, "Fault trying to read api version", ex);
            }
        }
        return API_VERSION;
    }

    /**
     * Get endpoint type
     *
     * @return EndpointType
     */
    public static EndpointType getEndpointType() {
        return osAdapter.getEndpointType();
    }

    /**
     * Get default device description
     *
     * @return Default device description
     */
    public static String getDefaultDeviceDescription() {
        return osAdapter.getDefaultDeviceDescription();
    }

    /**
     * Get device type
     *
     * @return Device type
     */
    public static DeviceType getDeviceType() {
        return osAdapter.getDeviceType();
    }

    /**
     * Get OS adapter
     *
     * @return OS adapter
     */
    public OSAdapter getOSAdapter() {
        return osAdapter;
    }

    /**
     * Set navigator policy
     *
     * @param navigatorPolicy New navigator policy
     */
    public void setNavigatorPolicy(final NavigatorPolicy navigatorPolicy) {
        // Every instance method that starts with checkLogin throws MiviViaException unless
        // initialize or validatePassword has succeeded and no logout, shutdown or zeroize has
        // happened since.
        checkLogin();
        Navigator.getInstance().setNavigatorPolicy(navigatorPolicy);
    }

    /**
     * Get navigator policy
     */
    public NavigatorPolicy getNavigatorPolicy() {
        checkLogin();
        return Navigator.getInstance().getNavigatorPolicy();
    }

    /**
     * Add NavigatorPolicyChangeListener
     *
     * @param listener New navigator policy change listener
     */
    public void addNavigatorPolicyChangeListener(final NavigatorPolicyChangeListener listener) {
        checkLogin();
        // The listener is also kept in this local list so that purgeListeners can unregister it
        // from the Navigator on shutdown or zeroize.
        this.navigatorPolicyChangeListeners.addIfAbsent(listener);
        Navigator.getInstance().addNavigatorPolicyChangeListener(listener);
    }

    /**
     * Remove NavigatorPolicyChangeListener
     *
     * @param listener Navigator policy change listener
     */
    public void removeNavigatorPolicyChangeListener(final NavigatorPolicyChangeListener listener) {
        checkLogin();
        this.navigatorPolicyChangeListeners.remove(listener);
        Navigator.getInstance().removeNavigatorPolicyChangeListener(listener);
    }

    /**
     * Get remaining peer-to-peer tokens remaining
     *
     * @return Number of remaining peer-to-peer tokens
     */
    public long getRemainingPeerToPeerTokens() {
        checkLogin();
        return Transporter.getInstance().getRemainingPeerToPeerTokens();
    }

    /**
     * Get maximum peer-to-peer tokens
     *
     * @return Number of maximum peer-to-peer tokens
     */
    public long getMaximumPeerToPeerTokens() {
        checkLogin();
        return Transporter.getInstance().getMaximumPeerToPeerTokens();
    }

    /**
     * Ping another miviVia device
     *
     * @param destinationID Endpoint ID of the other miviVia device
     * @param replyHandler  Reply handler to call back
     * @param timeToWait    How long to wait for a response
     * @param pingObject    Ping object to send to respond from the other miviVia device
     */
    public void ping(final EndpointID destinationID,final  ReplyHandler replyHandler,final  long timeToWait,final  String pingObject) {
        checkLogin();
        Transporter.getInstance().ping(destinationID, replyHandler, timeToWait, pingObject);
    }

    /**
     * Shutdown miviVia
     */
    public synchronized void shutdown() {
        // keepRunning makes shutdown run once. A second call finds it false and does nothing.
        if (keepRunning) {
            LOG.log(Level.INFO, "Shutting down miviVia");
            // Routes the root logger back to the queue handler before the shutdown steps log
            // anything.
            restoreLogger();
            // When the runtime was never started, only the logger is stopped below.
            if (loggedIn || runtimeStarted) {
                // This must run while loggedIn is true, because each remove*Listener method
                // it calls begins with checkLogin.
                loggedIn = true;
                purgeListeners();
                runtimeStarted = false;
                //Quickly set the logged in state so reentrant shutdown calls wont happen
                loggedIn = false;

                //Don't need these for MCP's or Replicators
                if (Constants.I_AM_A_HUMAN_OR_THING) {

                    //Shutdown the autonomic synchronizer
                    try {
                        // Each subsystem is stopped in its own try block, so a failure in one does
                        // not prevent the rest from shutting down.
                        AutonomicSynchronizer.getInstance().shutdown();
                    } catch (Exception ignore) {
                    }

                    //Shutdown the connection agent
                    try {
                        ConnectionAgent.getInstance().shutdown();
                    } catch (Exception ignore) {
                    }

                    //Shutdown the conversation agent
                    try {
                        ConversationAgent.getInstance().shutdown();
                    } catch (Exception ignore) {
                    }

                }

                //Shutdown the life cycle manager
                try {
                    // The order roughly reverses startAfterSuccessfulPasswordValidation. The
                    // agents stop first and the security manager stops last.
                    LifeCycleManager.getInstance().shutdown();
                } catch (Exception ignore) {
                }

                //Shutdown the navigator
                try {
                    Navigator.getInstance().shutdown();
                } catch (Exception ignore) {
                }

                //Shutdown the lookup service
                try {
                    LookupService.shutdown();
                } catch (Exception ignore) {
                }

                //Shutdown the message factory
                try {
                    MessageFactory.shutdown();
                } catch (Exception ignore) {
                }

                //Shutdown the conversation factory
                try {
                    ConversationFactory.shutdown();
                } catch (Exception ignore) {
                }

                //Shutdown the network monitor
                try {
                    NetworkMonitor.getInstance().shutdown();
                } catch (Exception ignore) {
                }

                //Shutdown the Transporter
                try {
                    Transporter.getInstance().shutdown();
                } catch (Exception ignore) {
                }

                //Shutdown the endpoint factory
                try {
                    EndpointFactory.shutdown();
                } catch (Exception ignore) {
                }

                //Shutdown the subscription manager
                try {
                    SubscriptionManager.getInstance().shutdown();
                } catch (Exception ignore) {
                }

                //Shutdown the salutation manager
                try {
                    SalutationManager.getInstance().shutdown();
                } catch (Exception ignore) {
                }

                //Shutdown the dictionaries
                if (enableSyntacticAgent()) {
                    try {
                        Dictionaries.getInstance().shutdown();
                    } catch (Exception ignore) {
                    }
                }

                //Shutdown the secure file system
                try {
                    SecureFileSystem.shutdown();
                } catch (Exception ignore) {
                }

                //Shutdown the SentinelGTSManager
                try {
                    SentinelGTSManager.getInstance().shutdown();
                } catch (Exception ignore) {
                }

                //Wait briefly
                try {
                    // Pauses for 1 ms before the security manager is shut down last.
                    TimeUnit.MILLISECONDS.sleep(1);
                } catch (InterruptedException ignore) {
                }

                //Shutdown the security manager
                try {
                    io.miviVia.security.SecurityManager.getInstance().shutdown();
                } catch (Exception ignore) {
                }
            }

            //Clean up
            keepRunning = false;
            // Listeners are cleared before the marker is queued, so records still being drained
            // are printed but not passed to listeners.
            logListeners.clear();
            // This is the marker the LogQueue thread stops on. LinkedBlockingQueue.add throws
            // IllegalStateException if the queue is full at this point.
            logQueue.add(new LogRecord(Level.OFF, SHUTDOWN_LOGGER_MESSAGE));
        }
    }

    /**
     * Remove all listeners
     */
    private void purgeListeners() {
        // Removing from a CopyOnWriteArrayList while iterating it is allowed. The iteration runs
        // over a snapshot taken when the loop started.
        endpointChangeListeners.forEach(this::removeEndpointChangeListener);
        endpointConnectionChangeListeners.forEach(this::removeEndpointConnectionChangeListener);
        salutationListeners.forEach(this::removeSalutationListener);
        conversationChangeListeners.forEach(this::removeConversationChangeListener);
        // The map forEach passes (listener, messageID), which matches
        // removeMessageChangeListener's two parameters.
        messageChangeListeners.forEach(this::removeMessageChangeListener);
        // System notification listeners are held only here and never registered anywhere else, so
        // clearing the list is enough.
        systemNotificationListeners.clear();
        pasteBufferListeners.forEach(this::removePasteBufferListener);
        lookupServiceListeners.forEach(this::removeLookupServiceListener);
        navigatorPolicyChangeListeners.forEach(this::removeNavigatorPolicyChangeListener);
    }

    /**
     * Re-evaluate the network
     */
    public void reEvaluateNetwork() {
        checkLogin();
        NetworkMonitor.getInstance().reEvaluateNetwork();
    }

    /**
     * Add a listener to be notified of any system notifications.
     *
     * @param listener new System Notification Listener
     */
    public void addSystemNotificationListener(final SystemNotificationListener listener) {
        // No login is needed here. System notifications can be registered and sent before login.
        systemNotificationListeners.addIfAbsent(listener);
    }

    /**
     * Remove a system notification listener.
     *
     * @param listener System Notification Listener
     */
    public void removeSystemNotificationListener(final SystemNotificationListener listener) {
        systemNotificationListeners.remove(listener);
    }

    /**
     * Add send email callback listener
     *
     * @param sendEmailListener Send email callback listener
     */
    public void addSendEmailListener(final SendEmailListener sendEmailListener) {
        checkLogin();
        Transporter.getInstance().addSendEmailListener(sendEmailListener);
    }

    /**
     * Remove send email callback listener
     *
     * @param sendEmailListener Send email callback listener
     */
    public void removeSendEmailListener(final SendEmailListener sendEmailListener) {
        checkLogin();
        Transporter.getInstance().removeSendEmailListener(sendEmailListener);
    }

    /**
     * Send system-wide notification.
     *
     * @param originID     Endpoint ID of sender of system notification
     * @param notification Notification
     */
    public void sendSystemNotification(final EndpointID originID,final Notification notification) {
        // With no listeners registered, the notification is only logged as a warning and is
        // otherwise dropped.
        if (systemNotificationListeners.isEmpty()) {
            LOG.log(Level.WARNING, "Unhandled System Notification: {0}, {1}", new Object[]{originID, notification});
        } else {
            systemNotificationListeners.forEach((listener) -> {
                // Each listener gets its own try block, so one failing listener does not stop the
                // others from being notified.
                try {
                    listener.systemNotification(originID, notification);
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Fault in sending system notification", ex);
                }
            });
        }
    }

    /**
     * Send email
     *
     * @param emailDescriptor Email descriptor
     */
    public void sendEmail(final EmailDescriptor emailDescriptor) {
        checkLogin();
        Transporter.getInstance().sendEmail(emailDescriptor);
    }

    /**
     * Add process web hook callback listener
     *
     * @param processWebHookListener Process web hook callback listener
     */
    public void addProcessWebHookListener(final ProcessWebHookListener processWebHookListener) {
        checkLogin();
        Transporter.getInstance().addProcessWebHookListener(processWebHookListener);
    }

    /**
     * Remove process web hook callback listener
     *
     * @param processWebHookListener Process web hook callback listener
     */
    public void removeProcessWebHookListener(final ProcessWebHookListener processWebHookListener) {
        checkLogin();
        Transporter.getInstance().removeProcessWebHookListener(processWebHookListener);
    }

    /**
     * Call web hook
     *
     * @param webHookDescriptor Web hook descriptor
     */
    public void callWebHook(final WebHookDescriptor webHookDescriptor) {
        checkLogin();
        Transporter.getInstance().callWebHook(webHookDescriptor);
    }

    /**
     * Add remote command listener
     *
     * @param listener Remote command listener
     */
    public void addRemoteCommandListener(final RemoteCommandListener listener) {
        checkLogin();
        EndpointFactory.addRemoteCommandListener(listener);
    }

    /**
     * Remove remote command listener
     *
     * @param listener Remote command listener
     */
    public void removeRemoteCommandListener(final RemoteCommandListener listener) {
        checkLogin();
        EndpointFactory.removeRemoteCommandListener(listener);
    }

    /**
     * Send remote command to remote device
     *
     * @param destinationEmailAddress The email address that you want to send the remote command to
     * @param timeToWait              How long to wait for a response
     * @param commandLine             The command line digested by the remote device
     *
     * @return remote command result
     */
    public RemoteCommandResult sendRemoteCommand(final String destinationEmailAddress,final  long timeToWait,
            final String commandLine) {
        // The role is checked before login here, so a non-MCP gets this error even when not logged
        // in.
        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("Must be an MCP to send a remote command");
        }
        checkLogin();
        return EndpointFactory.sendRemoteCommand(destinationEmailAddress, timeToWait, commandLine);
    }

    /**
     * Add global log listener
     *
     * @param listener Log listener
     */
    public void addLogListener(final LogListener listener) {
        // Log listeners need no login. They are cleared at shutdown.
        logListeners.addIfAbsent(listener);
    }

    /**
     * Remove global log listener
     *
     * @param listener Log listener
     */
    public void removeLogListener(final LogListener listener) {
        logListeners.remove(listener);
    }

    /**
     * Set log level
     *
     * @param logLevel Log level
     */
    public void setLogLevel(final Level logLevel) {
        // Changes the root logger level. DEFAULT_LOG_LEVEL is applied again whenever restoreLogger
        // runs.
        LogManager.getLogManager().getLogger("").setLevel(logLevel);
    }

    /**
     * Get log level
     *
     * @return Log level
     */
    public Level getLogLevel() {
        return LogManager.getLogManager().getLogger("").getLevel();
    }

    /**
     * Setup a worker thread that takes logs from a queue and writes them to the console asynchronously. QueueHandlers
     * add logs to the queue.
     */
    private void setupLogger() {
        // A single consumer thread drains logQueue. Callers only enqueue records, so formatting
        // and console output stay off the logging thread.
        Thread t = new Thread(() -> {
            LogRecord logRecord = null;
            // The Date, formatter and builder are reused across records. This is only valid
            // because one thread touches them; SimpleDateFormat is not thread-safe.
            final Date reusableTimestamp = new Date();
            final SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            final StringBuilder reusableLogLine = new StringBuilder(256);
            while (true) {
                try {
                    // Blocks until a record is available. The thread ends only on the shutdown
                    // marker.
                    logRecord = logQueue.take();
                    // Check for shutdown marker
                    if (logRecord.getLevel() == Level.OFF && logRecord.getMessage().equals(SHUTDOWN_LOGGER_MESSAGE)) {
                        System.out.println("System logger shutdown");
                        return; // Exit the thread gracefully
                    }

                    // Fast filtering before any processing
                    final String loggerName = logRecord.getLoggerName();
                    // Records from JDK, Netty, gRPC, Bouncy Castle and similar library loggers,
                    // and records with no logger name, are dropped. They are neither printed nor
                    // passed to listeners.
                    if (loggerName == null || loggerName.startsWith("java") ||
                            loggerName.startsWith("io.netty") || loggerName.startsWith("javax") ||
                            loggerName.startsWith("sun") || loggerName.startsWith("jdk") ||
                            loggerName.startsWith("com.sun") || loggerName.startsWith("webkit") ||
                            loggerName.startsWith("com.google") || loggerName.startsWith("io.grpc") ||
                            loggerName.startsWith("org.bouncycastle")) {
                        continue;
                    }

                    // Format the log message
                    final String message = formatLogMessage(logRecord);

                    // Get the exception if it exists
                    final Throwable thrown = logRecord.getThrown();

                    // Create log level once
                    final Level logLevel = logRecord.getLevel();

                    // Format the full message
                    final String emittedMessage;
                    // Only the exception's message or simple class name is appended. No stack
                    // trace is ever printed.
                    if (thrown != null) {
                        String throwableMessage = thrown.getMessage();
                        if (throwableMessage != null) {
                            emittedMessage = message + " <ex= " + throwableMessage + ">";
                        } else {
                            emittedMessage = message + " <ex= " + thrown.getClass().getSimpleName() + ">";
                        }
                    } else {
                        emittedMessage = message;
                    }

                    // Reuse Date object to reduce GC pressure
                    reusableTimestamp.setTime(logRecord.getMillis());

                    // Format the log line data
                    appendFormattedLogLine(
                            reusableLogLine, logDateFormat, reusableTimestamp, logLevel, loggerName, emittedMessage);

                    // Uses print, not println, because appendFormattedLogLine already ends the
                    // line with the platform separator.
                    System.out.print(reusableLogLine);

                    // Notify listeners with pre-computed values
                    final long time = logRecord.getMillis();
                    // Listeners run on the LogQueue thread and receive the message without the
                    // "<ex= ...>" suffix. An exception from one listener goes to the catch below,
                    // and the listeners after it are skipped for that record.
                    logListeners.forEach(logListener -> {
                        logListener.log(time, logLevel, loggerName, message, thrown);
                    });

                } catch (Exception ex) {
                    // A fault is reported on stderr rather than through the logger, so that
                    // reporting it cannot feed back into this queue.
                    if (logRecord != null) {
                        try {
                            System.err.println("Fault in system logger: LoggerName=" + logRecord.getLoggerName() +
                                    ", sourceMethodName=" + logRecord.getSourceMethodName() +
                                    ", message=" + logRecord.getMessage() +
                                    ", parameters=" + Arrays.toString(logRecord.getParameters()));
                        } catch (Exception ex2) {
                            System.err.println("Double fault in system logger: " + ex2.getMessage());
                        }
                    }
                }
            }
        }, "LogQueue");
        // The thread is not a daemon. It keeps the JVM alive until shutdown queues the marker.
        t.start();

        //Setup Java.util logging to use the MiviVia log manager
        System.setProperty("java.util.logging.manager", MiviViaLogManager.class.getName());

        //Route the root logger to the log queue
        restoreLogger();
    }

    /**
     * Helper method to format a log record's message.
     */
    private static String formatLogMessage(final LogRecord logRecord) {
        String message = logRecord.getMessage();
        // Return early for null or empty messages
        if (message == null || message.isEmpty()) {
            // A null or empty message is emitted as an empty string.
            return "";
        }
        // Return early if no parameters to substitute
        final Object[] parameters = logRecord.getParameters();
        // MessageFormat runs only when there are parameters and a '{' is present. Otherwise the
        // raw text is used unchanged.
        if (parameters == null || parameters.length == 0 || message.indexOf('{') < 0) {
            return message;
        }
        // Only use MessageFormat if there are actual placeholders
        try {
            // For "Created directories for {0} spreading codes" with parameter 4096, the result is
            // "Created directories for 4,096 spreading codes".
            return MessageFormat.format(message, parameters);
        } catch (IllegalArgumentException ignored) {
            // Keep original message if formatting fails
            return message;
        }
    }

    /**
     * Appends a fully formatted log line to the provided StringBuilder using the shared format "[timestamp] [level]
     * [logger] message <newline>". The StringBuilder is reset at the start to allow reusing the instance for
     * allocation-free formatting in tight logging loops.
     */
    private static void appendFormattedLogLine(final StringBuilder builder, final SimpleDateFormat dateFormat,
            final Date timestamp, final Level level, final String logger, final String message) {
        // Clears the builder so the same instance can be reused for each record.
        builder.setLength(0);
        builder.append('[').append(dateFormat.format(timestamp)).append("] [");
        String levelName = level != null ? level.getName() : "UNKNOWN";
        builder.append(levelName);
        // Pads the level name to 7 characters. "INFO" gets 3 spaces; "WARNING" gets none.
        int padding = 7 - levelName.length();
        if (padding > 0) {
            // StringBuilder.repeat requires Java 21 or later.
            builder.repeat(" ", padding);
        }
        // A space always comes before the line separator, matching the trailing "%4$s %n" in
        // LOG_FORMAT.
        builder.append("] [").append(logger).append("] ").append(message).append(' ').append(System.lineSeparator());
    }

    /**
     * Singleton LogManager to avoid framework LogManager kick-in
     */
    public static class MiviViaLogManager extends LogManager {

        static MiviViaLogManager instance;

        public MiviViaLogManager() {
            // Records the most recently constructed manager in a static field.
            instance = this;
        }

        /**
         * reset is a no-op, so other code calling LogManager.reset cannot remove the queue
         * handler. It also means the reset in restoreLogger does nothing while this manager is
         * active.
         */
        @Override
        public void reset() {
            //Do nothing - avoids other frameworks resetting the LogManager to default
        }
    }

    /**
     * Restore to standard console logger
     */
    public void restoreLogger() {
        //Reset the log manager
        LogManager.getLogManager().reset();

        //Get the root logger
        Logger rootLogger = LogManager.getLogManager().getLogger("");

        //Add queue handler
        rootLogger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord logRecord) {
                //Add to queue
                if (!logQueue.offer(logRecord)) {
                    System.err.println("Failed to add log record: " + logRecord);
                }
            }

            @Override
            public void flush() {
                //do nothing
            }

            @Override
            public void close() throws SecurityException {
                //do nothing
            }
        });

        //Set the log level
        rootLogger.setLevel(DEFAULT_LOG_LEVEL);
    }

    /**
     * Get network statistics
     *
     * @return Network statistics
     */
    public List<NetworkStatistics> getNetworkStatistics() {
        checkLogin();
        return Transporter.getInstance().getNetworkStatistics();
    }

    /**
     * Clear network statistics
     */
    public void clearNetworkStatistics() {
        checkLogin();
        Transporter.getInstance().clearNetworkStatistics();
    }

    /**
     * Get network statistics for a specific EndpointID
     *
     * @param endpointID Endpoint ID
     *
     * @return Network statistics for endpointID
     */
    public NetworkStatistics getNetworkStatistics(final EndpointID endpointID) {
        checkLogin();
        return Transporter.getInstance().getNetworkStatistics(endpointID);
    }

    /**
     * Clear network statistics for the specified EndpointID
     *
     * @param endpointID Endpoint ID
     */
    public void clearNetworkStatistics(final EndpointID endpointID) {
        checkLogin();
        Transporter.getInstance().clearNetworkStatistics(endpointID);
    }

    /**
     * Get maximum message cache size.
     *
     * @return Maximum message cache size
     */
    public long getMaximumMessageCacheSize() {
        checkLogin();
        return MessageFactory.getMaximumCacheSize();
    }

    /**
     * Get total bytes in message cache
     *
     * @return Total bytes in message cache
     */
    public long getTotalBytesInMessageCache() {
        checkLogin();
        return MessageFactory.getTotalBytesInMessageCache();
    }

    /**
     * Clear the message cache.
     */
    public void clearMessageCache() {
        checkLogin();
        MessageFactory.clearCache();
    }

    /**
     * Get the message cache size.
     *
     * @return Message cache size
     */
    public int getMessageCacheSize() {
        checkLogin();
        return MessageFactory.getCacheSize();
    }

    /**
     * Get message meta data cache size
     *
     * @return Message meta data cache size
     */
    public int getMessageMetaDataCacheSize() {
        checkLogin();
        return MessageFactory.getMetaDataCacheSize();
    }

    /**
     * Get current event queue depth
     *
     * @return Current event queue depth
     */
    public long getCurrentEventQueueDepth() {
        // The role check comes before checkLogin, so other endpoint types get this error even when
        // logged in.
        if (Constants.I_AM_A_REPLICATOR_OR_MCP) {
            checkLogin();
            return Transporter.getInstance().getCurrentEventQueueDepth();
        } else {
            throw new MiviViaException("You can only call this command if you are an MCP or Replicator");
        }
    }

    /**
     * Get maximum event queue depth
     *
     * @return Maximum event queue depth
     */
    public long getMaximumEventQueueDepth() {
        if (Constants.I_AM_A_REPLICATOR_OR_MCP) {
            checkLogin();
            // Takes its value from getCurrentEventQueueDepth.
            return Transporter.getInstance().getCurrentEventQueueDepth();
        } else {
            throw new MiviViaException("You can only call this command if you are an MCP or Replicator");
        }

    }

    /**
     * Clear maximum event queues depth
     */
    public void clearMaximumEventQueueDepth() {
        if (Constants.I_AM_A_REPLICATOR_OR_MCP) {
            checkLogin();
            Transporter.getInstance().clearMaximumEventQueueDepth();
        } else {
            throw new MiviViaException("You can only call this command if you are an MCP or Replicator");
        }
    }

    /**
     * Get subscriber statistics
     *
     * @return subscriber statistics
     */
    public SubscriberStatistics getSubscriberStatistics() {
        checkLogin();
        return SubscriptionManager.getInstance().getSubscriberStatistics();
    }

    /**
     * Clear all subscriber statistics
     */
    public void clearSubscriberStatistics() {
        checkLogin();
        SubscriptionManager.getInstance().clearSubscriberStatistics();
    }

    /**
     * Send NOOP to federation
     *
     * @param federationID FederationID to send the NOOP to
     */
    public void sendNOOP(final FederationID federationID) {
        checkLogin();
        Transporter.getInstance().sendNOOP(federationID);
    }

    /**
     * Get total subscribers
     *
     * @return Total subscribers
     */
    public long getTotalSubscribers() {
        checkLogin();
        return SubscriptionManager.getInstance().getTotalSubscribers();
    }

    /**
     * Find federation ID
     *
     * @param emailAddress Email address to search for
     * @param hashed       If the provided email address is already hashed
     *
     * @return Federation ID or null if not found
     */
    public FederationID findFederationID(final String emailAddress,final  boolean hashed) {
        checkLogin();
        return SubscriptionManager.getInstance().findFederationID(emailAddress, hashed);
    }

    /**
     * Hash an email address
     *
     * @param emailAddress Email address
     *
     * @return Hashed email address
     */
    public String hashEmailAddress(final String emailAddress) {
        checkLogin();
        return io.miviVia.security.SecurityManager.getInstance().hashEmailAddress(emailAddress);
    }

    /**
     * Find federation information
     *
     * @param emailAddress Email address
     * @param hashed       If the provided email address is already hashed
     *
     * @return Federation information
     */
    public FederationInformation findFederationInformation(final String emailAddress,final  boolean hashed) {
        checkLogin();
        return SubscriptionManager.getInstance().findFederationInformation(emailAddress, hashed);
    }

    /**
     * Get all Endpoint information for a federation
     *
     * @param federationID Federation ID
     *
     * @return All Endpoint information
     */
    public List<EndpointInformation> getAllEndpointInformation(final FederationID federationID) {
        checkLogin();
        return SubscriptionManager.getInstance().getAllEndpointInformation(federationID);
    }

    /**
     * Get RIB
     *
     * @return RIB
     */
    public Map<EndpointID, Collection<EndpointID>> getRIB() {
        checkLogin();
        return SubscriptionManager.getInstance().getRIB();
    }

    /**
     * Ban email address
     *
     * @param emailAddress Email address to ban
     * @param hashed       If the provided email address is already hashed
     */
    public void banEmailAddress(final String emailAddress,final  boolean hashed) {
        checkLogin();
        if (Constants.I_AM_AN_MCP) {
            SubscriptionManager.getInstance().banEmailAddress(emailAddress, hashed);
        } else {
            throw new MiviViaException("Only MCPs can ban an email address");
        }
    }

    /**
     * Unban email address
     *
     * @param emailAddress Email address to unban
     * @param hashed       If the provided email address is already hashed
     */
    public void unBanEmailAddress(final String emailAddress,final  boolean hashed) {
        checkLogin();
        if (Constants.I_AM_AN_MCP) {
            SubscriptionManager.getInstance().unBanEmailAddress(emailAddress, hashed);
        } else {
            throw new MiviViaException("Only MCPs can un ban an email address");
        }
    }

    /**
     * Check if an email address is banned
     *
     * @param emailAddress Email address to check
     * @param hashed       If the provided email address is already hashed
     *
     * @return True if the provided email address is banned
     */
    public boolean isBanned(final String emailAddress,final  boolean hashed) {
        checkLogin();
        if (Constants.I_AM_AN_MCP) {
            return SubscriptionManager.getInstance().isEmailAddressBanned(emailAddress, hashed);
        } else {
            throw new MiviViaException("Only MCPs can check to see if an email address has been banned");
        }
    }

    /**
     * Clear all banned email address
     */
    public void clearAllBannedEmailAddresses() {
        checkLogin();
        if (Constants.I_AM_AN_MCP) {
            SubscriptionManager.getInstance().clearAllBannedEmailAddresses();
        } else {
            throw new MiviViaException("Only MCPs can clear all banned email addresses");
        }
    }

    /**
     * Get banned email addresses
     *
     * @return Banned email addresses
     */
    public List<String> getBannedEmailAddresses() {
        checkLogin();
        if (Constants.I_AM_AN_MCP) {
            return SubscriptionManager.getInstance().getBannedEmailAddresses();
        } else {
            throw new MiviViaException("Only MCPs can get banned email addresses");
        }
    }

    /**
     * Get total banned email addresses
     *
     * @return Total banned email addresses
     */
    public long getTotalBannedEmailAddresses() {
        checkLogin();
        if (Constants.I_AM_AN_MCP) {
            return SubscriptionManager.getInstance().getTotalBannedEmailAddresses();
        } else {
            throw new MiviViaException("Only MCPs can get total banned email addresses");
        }
    }

    /**
     * Get system up time
     *
     * @return System up time
     */
    public UpTime getUpTime() {
        checkLogin();
        //MiviVia
        final long miviViaUpTime = System.currentTimeMillis() - miviViaStartupTime;
        //Operating System
        final SystemInfo systemInfo = new SystemInfo();
        // OSHI reports system uptime in seconds, so it is converted to milliseconds to match
        // miviViaUpTime.
        final long systemUpTime = TimeUnit.SECONDS.toMillis(systemInfo.getOperatingSystem().getSystemUptime());
        return new UpTime(miviViaUpTime, systemUpTime);
    }

    /**
     * Check login
     */
    private void checkLogin() {
        // loggedIn is an ordinary field read without synchronization, while the login methods set
        // it under the instance lock.
        if (!loggedIn) {
            throw new MiviViaException("Invalid operation, not logged in");
        }
    }

    // **************************************
    // LOGIN AND PASSWORD
    // **************************************

    /**
     * Is the user logged in
     *
     * @return True if logged in
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Logout the user
     */
    public void logout() {
        //Set to not logged in
        loggedIn = false;
    }

    /**
     * Returns true if the initialize method was called successfully
     *
     * @return true if the initialize method has been called
     */
    public boolean isInitialized() {
        return io.miviVia.security.SecurityManager.getInstance().isInitialized();
    }

    /**
     * Initialize MiviVia sdk
     *
     * @param password            New password for performing login
     * @param userName            Friendly name of the human
     * @param signedEmailAddress  The signed email address
     * @param image               bytes of jpg or png file representing a picture of the human
     */
    public synchronized void initialize(final String password,final  String userName,
            final SignedEmailAddress signedEmailAddress, final HyperContent image) {
        initialize(password, userName, signedEmailAddress, image, null, null, null);
    }

    /**
     * Initialize MiviVia sdk
     *
     * @param password                  New password for performing login
     * @param userName                  Friendly name of the human
     * @param signedEmailAddress        The signed email address
     * @param image                     bytes of jpg or png file representing a picture of the human
     * @param actuatorCommandsConsumed  Actuator commands controlled by endpoint, may be null
     * @param sensorsConsumed           Sensors consumed by endpoint, may be null
     * @param sensorsProduced           Sensors produced by endpoint, may be null
     */
    public synchronized void initialize(
            final String password,
            final String userName,
            final SignedEmailAddress signedEmailAddress,
            final HyperContent image,
            final List<ActuatorCommandSpec> actuatorCommandsConsumed,
            final List<SensorSpec> sensorsConsumed,
            final List<SensorSpec> sensorsProduced) {

        //Make sure it is a valid email address
        if (Constants.I_AM_A_HUMAN && !isEmailValid(signedEmailAddress)) {
            throw new MiviViaException("Attempt to add an invalid email address");
        }

        // Captured before changePassword, so the runtime is started only on the first initialize.
        // A call made while already logged in just re-initializes the endpoint.
        boolean startRuntime = !loggedIn;

        // this will take care of logging in for the first time
        io.miviVia.security.SecurityManager.getInstance().changePassword(password);

        if (startRuntime) {
            // make sure the password was correct
            PasswordValidationResult result =
                    io.miviVia.security.SecurityManager.getInstance().validatePassword(password);
            // On failure the exception is thrown before any endpoint is created or any runtime is
            // started.
            if (PasswordValidationResult.isPass(result)) {
                // user is logged in
                loggedIn = true;
            } else {
                throw new MiviViaException("Failed to validate initialized password");
            }
        }

        //Now create the endpoint
        EndpointFactory.initializeEndpoint(userName, signedEmailAddress, image, actuatorCommandsConsumed,
                       sensorsConsumed, sensorsProduced);

        //Update the security manager's Jumpgate container because it depends on the email address from
        //InitializeEndpoint
        io.miviVia.security.SecurityManager.getInstance().refreshJumpgateContainer();

        // The runtime starts only after the endpoint exists.
        if (startRuntime) {
            // need to start and services and finish the login
            startAfterSuccessfulPasswordValidation();
        }

    }

    /**
     * Check if given password is valid
     *
     * @param password Password to check
     *
     * @return True if password is valid, False if not valid
     */
    public synchronized boolean isPasswordValid(final String password) {
        checkLogin();
        return io.miviVia.security.SecurityManager.getInstance().isPasswordValid(password);
    }

    /**
     * Validate password
     *
     * @param password A clear-text password
     *
     * @return Password validation result
     */
    public synchronized PasswordValidationResult validatePassword(final String password) {
        // Returns notInitialized before inspecting the password. A null password reaches this
        // point and is caught below as fail.
        if (!isInitialized()) {
            return PasswordValidationResult.notInitialized;
        }

        // A password containing a space is read as "login zeroize". For "abc xyz", "abc" is
        // validated and "xyz" then triggers zeroization.
        String loginPassword = password, zeroizePassword = null;
        try {
            if (password.contains(" ")) {
                // split drops trailing empty strings, so "abc " gives one part, parts[1] throws,
                // and the result is fail. Anything after a second space is ignored.
                String[] parts = password.split(" ");
                loginPassword = parts[0];
                zeroizePassword = parts[1];
            }
        } catch (Exception ignore) {
            return PasswordValidationResult.fail;
        }

        PasswordValidationResult result = io.miviVia.security.SecurityManager.getInstance()
                .validatePassword(loginPassword);
        if (PasswordValidationResult.isPass(result)) {
            // validatePassword returns notInitialized, fail, or the security manager's result.
            loggedIn = true;
            // Each successful call starts the runtime again, even when already logged in.
            startAfterSuccessfulPasswordValidation();
            //If this is a zeroization password, zeroize the vault
            if (zeroizePassword != null) {
                // The runtime is started first and then zeroized. The caller sees fail, so a login
                // followed by zeroization looks like a rejected password.
                zeroize(zeroizePassword);
                return PasswordValidationResult.fail;
            }
        }

        //return the result of the password validation
        return result;
    }

    /**
     * Start-up order matters. Transporter must be ready before salutation, and the factories start
     * before the agents that use them. The security manager begins near the end, once everything
     * it serves is up.
     */
    private void startAfterSuccessfulPasswordValidation() {
        runtimeStarted = true;

        //Initialize transport
        Transporter.getInstance();

        //Make sure the transporter is ready before we continue
        while (!Transporter.getInstance().isReady()) {
            try {
                TimeUnit.MILLISECONDS.sleep(50);
            } catch (InterruptedException ignore) {
            }
        }

        NetworkMonitor.getInstance();

        //Initialize salutation only after the transporter is running
        SalutationManager.getInstance();

        //Initialize life cycle manager
        LifeCycleManager.getInstance();

        //Initialize subscription manager
        SubscriptionManager.getInstance();

        //Start the secure file system
        SecureFileSystem.startup();

        //Startup endpoint factory
        EndpointFactory.startup();

        //Startup the conversation factory
        ConversationFactory.startup();

        //Startup the message factory
        MessageFactory.startup();

        //Don't need these for MCP's or Replicators
        if (Constants.I_AM_A_HUMAN_OR_THING) {

            //Initialize the autonomic synchronizer
            AutonomicSynchronizer.getInstance();

            //Initialize the connection agent
            ConnectionAgent.getInstance();

            //Start the conversation agent
            ConversationAgent.getInstance();
        }

        //Update endpoint features
        EndpointFactory.updateEndpointFeatures();

        // load user vocabulary
        if (enableSyntacticAgent()) {
            Dictionaries.getInstance().loadUserVocabulary();
        }

        //Start the security manager
        io.miviVia.security.SecurityManager.getInstance().begin();

        //Initialize SentinelGTSManager
        SentinelGTSManager.getInstance();

    }

    /**
     * Add security change listener
     *
     * @param securityChangeListener Security change listener
     */
    public void addSecurityChangeListener(final SecurityChangeListener securityChangeListener) {
        checkLogin();
        io.miviVia.security.SecurityManager.getInstance().addSecurityChangeListener(securityChangeListener);
    }

    /**
     * Remove security change listener
     *
     * @param securityChangeListener Security change listener to remove
     */
    public void removeSecurityChangeListener(final SecurityChangeListener securityChangeListener) {
        checkLogin();
        io.miviVia.security.SecurityManager.getInstance().removeSecurityChangeListener(securityChangeListener);
    }

    /**
     * Change password
     *
     * @param newPassword Password to change to
     */
    public synchronized void changePassword(final String newPassword) {
        // Captured before the change, because validatePassword below sets loggedIn.
        boolean wasLoggedIn = loggedIn;
        // change password
        io.miviVia.security.SecurityManager.getInstance().changePassword(newPassword);
        if (!wasLoggedIn) {
            // user just changed password, need to refresh the jumpgate container
            PasswordValidationResult result = this.validatePassword(newPassword);
            if (PasswordValidationResult.isPass(result)) {
                io.miviVia.security.SecurityManager.getInstance().refreshJumpgateContainer();
            }
        }
    }

    /**
     * Generate a password
     *
     * @return PasswordAnalysis object containing the generated random password and its analysis
     */
    public synchronized PasswordAnalysis generatePassword() {
        return io.miviVia.security.SecurityManager.getInstance().generatePassword();
    }

    /**
     * Check to see how a password fares for length, category, and strength
     *
     * @return PasswordAnalysis class containing password analysis
     */
    public synchronized PasswordAnalysis getPasswordAnalysis(final String password) {
        return io.miviVia.security.SecurityManager.getInstance().getPasswordAnalysis(password, true);
    }

    /**
     * Re-key
     */
    public synchronized void reKey() {
        checkLogin();
        io.miviVia.security.SecurityManager.getInstance().reKey();
    }

    /**
     * Get password expiration date
     *
     * @return Password expiration timestamp
     */
    public long getPasswordExpirationDate() {
        checkLogin();
        return io.miviVia.security.SecurityManager.getInstance().getPasswordExpirationDate();
    }

    /**
     * Add a particular FederationID to the list of password recovery providers for this endpoint
     *
     * @param federationID FederationID of password recovery provider
     */

    public synchronized void putMyPasswordRecoveryProvider(final FederationID federationID) {
        checkLogin();
        io.miviVia.security.SecurityManager.getInstance().putMyPasswordRecoveryProvider(federationID);
    }

    /**
     * Remove a particular FederationID from the list of password recovery providers for this endpoint
     *
     * @param federationID FederationID of password recovery provider
     */
    public synchronized void removeMyPasswordRecoveryProvider(final FederationID federationID) {
        checkLogin();
        io.miviVia.security.SecurityManager.getInstance().removeMyPasswordRecoveryProvider(federationID);
    }

    /**
     * Get the list of FederationIDs that are my approved password recovery providers
     *
     * @return list of FederationIDs
     */
    public List<FederationID> getMyPasswordRecoveryProviders() {
        checkLogin();
        return io.miviVia.security.SecurityManager.getInstance().getMyPasswordRecoveryProviders();
    }

    /**
     * Get the list of FederationIDs that are my pending password recovery providers
     *
     * @return list of FederationIDs
     */
    public List<FederationID> getMyPendingPasswordRecoveryProviders() {
        checkLogin();
        return io.miviVia.security.SecurityManager.getInstance().getMyPendingPasswordRecoveryProviders();
    }

    /**
     * Get the ConversationID used during the password recovery process
     *
     * @return ConversationID
     */
    public ConversationID getMyPasswordRecoveryConversationID() {
        checkLogin();
        return io.miviVia.security.SecurityManager.getInstance().getMyPasswordRecoveryConversationID();
    }

    /**
     * Is the password recovery feature enabled?
     *
     * @return True if enabled, False if not enabled
     */
    public boolean isPasswordRecoveryEnabled() {
        return io.miviVia.security.SecurityManager.getInstance().isPasswordRecoveryEnabled();
    }

    /**
     * Is the provided FederationID my password recovery provider?
     *
     * @param federationID FederationID
     *
     * @return True if the provided FederationID is my password recovery provider
     */
    public boolean isMyPasswordRecoveryProvider(final FederationID federationID) {
        checkLogin();
        return io.miviVia.security.SecurityManager.getInstance().isMyPasswordRecoveryProvider(federationID);
    }

    /**
     * Is the FederationID a pending password recovery provider
     *
     * @param federationID FederationID
     *
     * @return True is the provided FederationID is a pending password recovery provider
     */
    public boolean isMyPendingPasswordRecoveryProvider(final FederationID federationID) {
        checkLogin();
        return io.miviVia.security.SecurityManager.getInstance().isMyPendingPasswordRecoveryProvider(federationID);
    }

    /**
     * Am I a password recovery provider for the provided endpoint?
     *
     * @param endpointID EndpointID to be recovered
     *
     * @return True if I am a password recovery provider for the provided endpoint
     */
    public boolean amIAPasswordRecoveryProviderFor(final EndpointID endpointID) {
        checkLogin();
        return io.miviVia.security.SecurityManager.getInstance().amIAPasswordRecoveryProviderFor(endpointID);
    }

    /**
     * Am I a password recovery provider for the provided federation?
     *
     * @param federationID FederationID to be recovered
     *
     * @return True if I am a password recovery provider for the provided federation
     */
    public boolean amIAPasswordRecoveryProviderFor(final FederationID federationID) {
        checkLogin();
        return io.miviVia.security.SecurityManager.getInstance().amIAPasswordRecoveryProviderFor(federationID);
    }

    /**
     * Generate recovery password
     *
     * @return Recovery password
     */
    public synchronized String generateRecoveryPassword() {
        return io.miviVia.security.SecurityManager.getInstance().generateRecoveryPassword();
    }

    /**
     * Validate a recovery password
     *
     * @param endpointID       EndpointID
     * @param recoveryPassword Recovery password
     *
     * @return Result of the recovery password validation
     */
    public synchronized String validateRecoveryPassword(final EndpointID endpointID,final  String recoveryPassword) {
        checkLogin();
        return io.miviVia.security.SecurityManager.getInstance()
                .validateRecoveryPassword(endpointID, recoveryPassword);
    }

    // **************************************
    // ACCOUNT MANAGEMENT AND PAYMENTS
    // **************************************
    //Below are mcp only commands

    /**
     * Get federation information
     *
     * @param federationID Federation ID
     *
     * @return Federation information
     */
    public FederationInformation getFederationInformation(final FederationID federationID) {
        checkLogin();

        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("Invalid request, wrong endpointType");
        }
        return SubscriptionManager.getInstance().getFederationInformation(federationID);
    }

    /**
     * Get Endpoint information
     *
     * @param endpointID This Endpoint ID
     *
     * @return This Endpoint information
     */
    public EndpointInformation getEndpointInformation(final EndpointID endpointID) {
        checkLogin();

        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("Invalid request, wrong endpointType");
        }
        return SubscriptionManager.getInstance().getEndpointInformation(endpointID);
    }

    /**
     * Get all federation information
     *
     * @return All federation information
     */
    public List<FederationInformation> getAllFederationInformation() {
        checkLogin();

        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("Invalid request, wrong endpointType");
        }
        return SubscriptionManager.getInstance().getAllFederationInformation();
    }

    /**
     * Purge federation information
     *
     * @param federationID Federation ID to be purged
     *
     * @return True if successful
     */
    public boolean purgeFederationInformation(final FederationID federationID) {
        checkLogin();

        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("Invalid request, wrong endpointType");
        }
        return SubscriptionManager.getInstance().purgeFederationInformation(federationID);
    }

    /**
     * Purge Endpoint information
     *
     * @param endpointID Endpoint ID to be purged
     *
     * @return True if successful
     */
    public boolean purgeEndpointInformation(final EndpointID endpointID) {
        checkLogin();

        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("Invalid request, wrong endpointType");
        }
        return SubscriptionManager.getInstance().purgeEndpointInformation(endpointID);
    }

    /**
     * Get email address to Endpoint IDs mapping
     *
     * @return Mapping of email address to all endpoint IDs
     */
    public Map<String, List<EndpointID>> getEmailAddressToEndpointID() {
        checkLogin();

        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("Invalid request, wrong endpointType");
        }

        return SubscriptionManager.getInstance().getEmailAddressToEndpointID();
    }

    /**
     * Consume tokens
     *
     * @param tokens Number of tokens
     */
    public void consumeTokens(final Map<TokenType, Double> tokens) {
        checkLogin();
        SubscriptionManager.getInstance().consumeTokens(tokens);
    }

    /**
     * Record General Time Series input
     *
     * @param writeToken Write token
     * @param gtsInput   General Time Series input
     */
    public void recordGTSInput(final String writeToken,final  GTSInput gtsInput) {
        checkLogin();
        SentinelGTSManager.getInstance().recordGTS(writeToken, gtsInput);
    }

    /**
     * Flush General Time Series input
     */
    public void flushGTSInput() {
        checkLogin();
        SentinelGTSManager.getInstance().flush();
    }

    /**
     * Get token counts
     *
     * @param emailAddresses Email addresses
     *
     * @return Token counts
     */
    public Map<String, Map<TokenType, Double>> getTokenCounts(final Set<String> emailAddresses) {
        checkLogin();
        if (Constants.I_AM_AN_MCP) {
            return SubscriptionManager.getInstance().getTokenCounts(emailAddresses);
        }
        throw new MiviViaException("Not an MCP");
    }

    /**
     * Is the provided application type subscribed to?
     *
     * @param applicationType Application type to check
     *
     * @return True if application type is subscribed to, False if not
     */
    public boolean isSubscribed(final String applicationType) {
        checkLogin();
        return SubscriptionManager.getInstance().isSubscribed(applicationType);
    }

    /**
     * Get a list of all application subscriptions
     *
     * @return List of application subscriptions
     */
    public List<String> getSubscriptions() {
        checkLogin();
        return SubscriptionManager.getInstance().getApplicationSubscriptions();
    }

    /**
     * Is the provided SubscriptionFeature subscribed to?
     *
     * @param subscriptionFeature SubscriptionFeature
     *
     * @return True is the provided feature is subscribed to, False if not subscribe to
     */
    public boolean isFeatureSubscribed(final SubscriptionFeature subscriptionFeature) {
        checkLogin();
        return SubscriptionManager.getInstance().isFeatureSubscribed(subscriptionFeature);
    }

    /**
     * Get a list of all feature subscriptions
     *
     * @return List of feature subscriptions
     */
    public List<SubscriptionFeature> getFeatureSubscriptions() {
        checkLogin();
        return SubscriptionManager.getInstance().getFeatureSubscriptions();
    }

    /**
     * Add subscription change listener, which notifies the requester if the subscription changes
     *
     * @param subscriptionChangeListener Subscription change listener
     */
    public void addSubscriptionChangeListener(final SubscriptionChangeListener subscriptionChangeListener) {
        checkLogin();
        SubscriptionManager.getInstance().addSubscriptionChangeListener(subscriptionChangeListener);
    }

    /**
     * Remove subscription change listener
     *
     * @param subscriptionChangeListener Subscription change listener
     */
    public void removeSubscriptionChangeListener(final SubscriptionChangeListener subscriptionChangeListener) {
        checkLogin();
        SubscriptionManager.getInstance().removeSubscriptionChangeListener(subscriptionChangeListener);
    }

    // **************************************
    // SECURE FILE SYSTEM
    // **************************************

    /**
     * Create a secure file
     *
     * @param fileName Name of secure file
     *
     * @return Secure file handle
     */
    public SecureFile createSecureFile(final String fileName) {
        checkLogin();
        return SecureFileSystem.createSecureFile(fileName);
    }

    /**
     * Get a secure file
     *
     * @param fileName Name of secure file
     *
     * @return Secure file handle
     */
    public SecureFile getSecureFile(final String fileName) {
        checkLogin();
        return SecureFileSystem.getSecureFile(fileName);
    }

    /**
     * Get secure file names
     *
     * @param baseFileName Base file name
     *
     * @return Secure file names
     */
    public List<String> getSecureFiles(final String baseFileName) {
        checkLogin();
        return SecureFileSystem.getSecureFiles(baseFileName);
    }

    /**
     * Delete secure file
     *
     * @param secureFile Secure file handle
     *
     * @return True if file is deleted
     */
    public boolean deleteSecureFile(SecureFile secureFile) {
        checkLogin();
        return secureFile.delete();
    }

    /**
     * Save secure file to encrypted storage
     *
     * @param secureFile Secure file
     */
    public void saveSecureFile(SecureFile secureFile) {
        checkLogin();
        secureFile.save();
    }

    /**
     * Secure file exists
     *
     * @param fileName Name of secure file
     *
     * @return True if secure file exists
     */
    public boolean isSecureFileExists(final String fileName) {
        checkLogin();
        return SecureFileSystem.isSecureFileExists(fileName);
    }

    /**
     * Flush secure files in MiviVia sdk to encrypted storage
     */
    public void flushSecureFiles() {
        checkLogin();
        SecureFileSystem.flushSecureFiles();
    }

    // **************************************
    // SPECIAL FEATURES
    // **************************************
    /**
     * Add assistance change listener
     *
     * @param assistanceChangeListener Assistance change listener
     */
    public void addAssistanceChangeListener(final AssistanceChangeListener assistanceChangeListener) {
        checkLogin();

        //Only an MCP can use this api
        if (Constants.I_AM_AN_MCP) {
            Transporter.getInstance().addAssistanceChangeListener(assistanceChangeListener);
        } else {
            throw new MiviViaException("Invalid request, wrong endpointType");
        }
    }

    /**
     * Remove assistance change listener
     *
     * @param assistanceChangeListener Assistance change listener
     */
    public void removeAssistanceChangeListener(final AssistanceChangeListener assistanceChangeListener) {
        checkLogin();

        //Only an MCP can use this api
        if (Constants.I_AM_AN_MCP) {
            Transporter.getInstance().removeAssistanceChangeListener(assistanceChangeListener);
        } else {
            throw new MiviViaException("Invalid request, wrong endpointType");
        }
    }

    /**
     * Send Assist
     *
     * @param assistanceType Assistance type
     * @param originID       Endpoint ID of the origin device
     * @param destinationID  Endpoint ID of the destination device
     * @param signet         Endpoint signet for subscription assistance
     * @param federationID   Federation ID for accept or reject federation assistance
     * @param makeOutcast    Make Outcast for decline or divorce relationship assistance
     * @param when           Timestamp for when the assistance is sent
     * @param replyHandler   Optional reply handler
     */
    public void sendAssist(final AssistanceType assistanceType,
                           final EndpointID originID,
                           final EndpointID destinationID,
                           final Signet signet,
                           final FederationID federationID,
                           final Boolean makeOutcast,
                           final long when,
                           final ReplyHandler replyHandler) {
        checkLogin();

        //Only an MCP can use this api
        if (Constants.I_AM_AN_MCP) {
            final Payload assistPayload
                    = Payload.assist(assistanceType, originID, destinationID, signet, federationID, makeOutcast, when,
                    true);
            // Some assistance types are routed by the destination endpoint and the rest by the
            // origin. The payload itself always carries both IDs.
            final EndpointID endpointIDToSendAssistTo = AssistanceType.isRoutedByDestination(assistanceType)
                                                        ? destinationID : originID;
            Transporter.getInstance()
                    .sendAssist(endpointIDToSendAssistTo, assistPayload, TimeUnit.SECONDS.toMillis(60), replyHandler);
        } else {
            throw new MiviViaException("Invalid request, wrong endpointType");
        }
    }

    /**
     * Starts the zeroization of the key vault, message cache, and other important files, configurations, and settings.
     */
    public synchronized void zeroize(final String password) {
        zeroize(password, false);
    }

    /**
     * Starts the zeroization of the key vault, message cache, and other important files, configurations, and settings,
     * optionally zeroize the federation
     *
     * @param zeroizePassword  zeroizer password
     * @param zeroizeFederation Whether to also zeroize the federation
     */
    public synchronized void zeroize(final String zeroizePassword,final  boolean zeroizeFederation) {
        // check zeroize password
        if (io.miviVia.security.SecurityManager.getInstance().validateZeroizationPassword(zeroizePassword)) {
            purgeListeners();
            loggedIn = false;
            runtimeStarted = false;
            io.miviVia.security.SecurityManager.getInstance().zeroize(zeroizePassword, zeroizeFederation);
        } else {
            // A wrong password throws and changes nothing.
            throw new MiviViaException("Zeroization failed, invalid password");
        }
    }

    /**
     * Add zeroization listener
     *
     * @param zeroizationListener ZeroizationListener
     */
    public void addZeroizationListener(ZeroizationListener zeroizationListener) {
        // No login is needed, so a zeroization listener can be registered before login.
        io.miviVia.security.SecurityManager.getInstance().addZeroizationListener(zeroizationListener);
    }

    /**
     * Remove zeroization listener
     *
     * @param zeroizationListener ZeroizationListener
     */
    public void removeZeroizationListener(ZeroizationListener zeroizationListener) {
        io.miviVia.security.SecurityManager.getInstance().removeZeroizationListener(zeroizationListener);
    }

    /**
     * Set zeroizer password to assist in zeroizing
     *
     * @param password Zeroizer password
     */
    public void setZeroizerPassword(String password) {
        checkLogin();
        io.miviVia.security.SecurityManager.getInstance().setZeroizerPassword(password);
    }

    /**
     * Validate zeroization password
     *
     * @param password Zeroization password
     *
     * @return True if password is valid
     */
    public boolean validateZeroizationPassword(String password) {
        checkLogin();
        return io.miviVia.security.SecurityManager.getInstance().validateZeroizationPassword(password);
    }

    /**
     * Is zeroizer password set
     *
     * @return True if zeroizer password is set
     */
    public boolean isZeroizerPasswordSet() {
        checkLogin();
        return io.miviVia.security.SecurityManager.getInstance().isZeroizerPasswordSet();
    }

    /**
     * Is zeroizer password enabled
     *
     * @return True if zeroizer password is enabled
     */
    public boolean isZeroizerPasswordEnabled() {
        checkLogin();
        return io.miviVia.security.SecurityManager.getInstance().isZeroizerPasswordEnabled();
    }

    /**
     * Set zeroizer password enabled
     *
     * @param state Zeroizer password state
     */
    public void setZeroizerPasswordEnabled(final boolean state) {
        checkLogin();
        io.miviVia.security.SecurityManager.getInstance().setZeroizerPasswordEnabled(state);
    }

    /**
     * Inform miviVia that the device had a shake occur
     */
    public void shakeDetected() {
        checkLogin();
        io.miviVia.security.SecurityManager.getInstance().shakeDetected();
    }

    // **************************************
    // FEDERATION, ENDPOINT AND IMAGE MANAGEMENT
    // **************************************
    /**
     * Get endpoint given the endpoint ID
     *
     * @param endpointID Endpoint ID to the endpoint
     *
     * @return Endpoint
     */
    public Endpoint getEndpoint(final EndpointID endpointID) {
        checkLogin();
        return EndpointFactory.getEndpoint(endpointID);
    }

    /**
     * Get primary endpoint given a federation ID
     *
     * @param federationID Federation ID to the primary endpoint
     *
     * @return Primary endpoint
     */
    public Endpoint getPrimaryEndpoint(final FederationID federationID) {
        checkLogin();
        return EndpointFactory.getPrimaryEndpoint(federationID);
    }

    /**
     * Get an active endpoint for the given federation id.
     *
     * @param federationID Federation ID
     *
     * @return Active endpoint
     */
    public Endpoint getActiveEndpoint(final FederationID federationID) {
        checkLogin();
        return EndpointFactory.getActiveEndpoint(federationID);
    }

    /**
     * Mark endpoint for deletion
     *
     * @param endpointID Endpoint ID of the endpoint to be deleted
     */
    public void deleteEndpoint(final EndpointID endpointID) {
        checkLogin();
        EndpointFactory.handleDeleteEndpoint(endpointID, null, getSystemCurrentTimeMillis());
    }

    // **************************************
    // ENDPOINT MANAGEMENT
    // **************************************
    /**
     * Get the connection type to the provided federation ID.
     *
     * @param federationID Federation ID
     *
     * @return Connection type
     */
    public ConnectionType getFederationConnectionType(final FederationID federationID) {
        checkLogin();
        return Transporter.getInstance().getFederationConnectionType(federationID);
    }

    /**
     * Get the connection type to the provided endpoint ID.
     *
     * @param endpointID Endpoint ID
     *
     * @return Connection type
     */
    public ConnectionType getEndpointConnectionType(final EndpointID endpointID) {
        checkLogin();
        return Transporter.getInstance().getEndpointConnectionType(endpointID);
    }

    /**
     * Get total endpoints
     *
     * @return Total endpoints
     */
    public long getTotalEndpoints() {
        checkLogin();
        return EndpointFactory.getTotalEndpoints();
    }

    /**
     * Get total federations
     *
     * @return Total federations
     */
    public long getTotalFederations() {
        checkLogin();
        return EndpointFactory.getTotalFederations();
    }


    /**
     * Get all other endpoints registered in the Endpoint Factory.
     *
     * @return A list of all the other endpoints
     */
    public List<Endpoint> getAllOtherEndpoints() {
        checkLogin();
        return EndpointFactory.getAllOtherEndpoints();
    }

    /**
     * Get all MCP endpoints
     *
     * @return All MCP endpoints
     */
    public List<EndpointID> getMCPIDs() {
        checkLogin();
        return EndpointFactory.getMCPIDs();
    }

    /**
     * Get all Replicators
     *
     * @return All Replicator endpoint IDs
     */
    public List<EndpointID> getReplicatorIDs() {
        checkLogin();
        return EndpointFactory.getReplicatorIDs();
    }

    /**
     * Get all Replicators
     *
     * @return All Replicator endpoint
     */
    public List<Endpoint> getReplicators() {
        checkLogin();
        return EndpointFactory.getReplicators();
    }

    /**
     * Is a Replicator connected
     *
     * @return True if Replicator endpoint is connected
     */
    public boolean isReplicatorConnected() {
        checkLogin();
        return Transporter.getInstance().isReplicatorConnected();
    }

    /**
     * Is Replicator discovery active
     *
     * @return Is Replicator discovery active
     */
    public boolean isReplicatorDiscovery() {
        checkLogin();
        return ReplicatorConnectionAgent.getInstance().isReplicatorDiscovery();
    }

    /**
     * Add Replicator connection agent listener
     *
     * @param replicatorConnectionAgentListener Replicator connection agent listener
     */
    public void addReplicatorConnectionAgentListener(final ReplicatorConnectionAgentListener replicatorConnectionAgentListener) {
        checkLogin();
        ReplicatorConnectionAgent.getInstance().addListener(replicatorConnectionAgentListener);
    }

    /**
     * Remove Replicator connection agent listener
     *
     * @param replicatorConnectionAgentListener Replicator connection agent listener
     */
    public void removeReplicatorConnectionAgentListener(final ReplicatorConnectionAgentListener replicatorConnectionAgentListener) {
        checkLogin();
        ReplicatorConnectionAgent.getInstance().removeListener(replicatorConnectionAgentListener);
    }

    /**
     * Get Replicator discovery hint
     *
     * @return Replicator discovery hint
     */
    public ReplicatorDiscoveryHint getReplicatorDiscoveryHint() {
        checkLogin();
        return ReplicatorConnectionAgent.getInstance().getHint();
    }

    /**
     * Compute recommended replicator
     *
     * @param replicatorRequest Replicator request
     *
     * @return Recommended Replicator signet
     */
    public Signet computeRecommendedReplicator(final ReplicatorRequest replicatorRequest) {
        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("Not allowed");
        }

        checkLogin();
        return SubscriptionManager.getInstance().computeRecommendedReplicator(replicatorRequest);
    }

    /**
     * Compute recommended replicator
     *
     * @return Recommended Replicator signet
     */
    public Signet computeRecommendedReplicator() {
        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("Not allowed");
        }

        checkLogin();
        return SubscriptionManager.getInstance().computeRecommendedReplicator();
    }

    /**
     * Get public Replicator IDs
     *
     * @return Public Replicator IDs
     */
    public List<EndpointID> getPublicReplicatorIDs() {
        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("Not allowed");
        }

        checkLogin();
        return SubscriptionManager.getInstance().getPublicReplicatorIDs();
    }

    /**
     * Get private replicator IDs
     *
     * @return Map of Private tag IDs to an associated list of Private Replicator IDs
     */
    public Map<TagID, List<EndpointID>> getPrivateTagIDToPrivateReplicatorIDs() {
        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("Not allowed");
        }

        checkLogin();
        return SubscriptionManager.getInstance().getPrivateTagIDToPrivateReplicatorIDs();
    }

    /**
     * Is endpoint connected
     *
     * @param endpointID Endpoint ID
     *
     * @return True if endpoint is connected
     */
    public boolean isConnected(final EndpointID endpointID) {
        checkLogin();
        return Transporter.getInstance().isConnected(endpointID);
    }

    /**
     * Get EndpointID's of all other endpoints registered in the Endpoint Factory.
     *
     * @return A list of all the other endpoint IDs
     */
    public List<EndpointID> getAllOtherEndpointIDs() {
        checkLogin();
        return EndpointFactory.getAllOtherEndpointIDs();
    }

    /**
     * Get EndpointID's of all endpoints registered in the Endpoint Factory.
     *
     * @return A list of all the endpoint IDs
     */
    public List<EndpointID> getAllEndpointIDs() {
        checkLogin();
        return EndpointFactory.getAllEndpointIDs();
    }

    /**
     * Get FederationID including this one that supports the requested feature
     *
     * @param federationFeature Federation feature
     *
     * @return Federation IDs
     */
    public List<FederationID> getFederationIDsThatSupport(final FederationFeature federationFeature) {
        checkLogin();
        return EndpointFactory.getFederationIDsThatSupport(federationFeature);
    }

    /**
     * Get primary Endpoints, including this one, from all federations that support the requested feature.
     *
     * @param federationFeature Federation feature
     *
     * @return Endpoints, including this one that are the primaries for each Federation that supports the request feature
     */
    public List<Endpoint> getPrimaryEndpointsThatSupport(final FederationFeature federationFeature) {
        checkLogin();
        return EndpointFactory.getPrimaryEndpointsThatSupport(federationFeature);
    }

    /**
     * Is the provided FederatedFeature supported by the provided federation ID?
     *
     * @param federationID      Federation ID
     * @param federationFeature Federated feature to test
     *
     * @return True if the federated feature is supported, False if not supported
     */
    public boolean isFederatedFeatureSupportedByFederation(final FederationID federationID,final  FederationFeature federationFeature) {
        checkLogin();
        return EndpointFactory.isFederatedFeatureSupportedByFederation(federationID, federationFeature);
    }

    /**
     * Adds a trusted Tag
     *
     * @param tagID TagID
     */
    public void addTrustedTag(final TagID tagID) {
        checkLogin();
        ConnectionAgent.getInstance().handleAddTrustedTag(tagID, getSystemCurrentTimeMillis(), true);
    }

    /**
     * Removes a trusted Tag
     *
     * @param tagID TagID
     */
    public void removeTrustedTag(final TagID tagID) {
        checkLogin();
        ConnectionAgent.getInstance().handleRemoveTrustedTag(tagID, getSystemCurrentTimeMillis(), true);
    }

    /**
     * Is the provided TagID trusted?
     *
     * @param tagID TagID
     *
     * @return Is provided TagID trusted?
     */
    public boolean isTagTrusted(final TagID tagID) {
        // This is not guarded by checkLogin and calls ConnectionAgent directly. That agent is
        // started only for human and thing endpoints, at login.
        return ConnectionAgent.getInstance().isTagTrusted(tagID);
    }

    /**
     * Retrieves the list of trusted TagIDs
     *
     * @return Trusted TagIDs
     */
    public List<TagID> getTrustedTags() {
        return ConnectionAgent.getInstance().getTrustedTags();
    }

    /**
     * Perform a lookup of all my Trusted Tag Members for this application type
     *
     * @return Trusted Tag Members
     */
    public Set<TrustedTagMember> lookupMyTrustedTagMembers() {
        // Defaults to this application's own type only.
        return lookupMyTrustedTagMembers(Collections.singletonList(getApplicationType()));
    }

    /**
     * Perform a lookup of all my Trusted Tag Members for the given application types
     *
     * @param applicationTypes Application types
     *
     * @return Trusted Tag Members
     */
    public Set<TrustedTagMember> lookupMyTrustedTagMembers(final List<String> applicationTypes) {
        checkLogin();
        return LookupHelper.getInstance().lookupMyTrustedTagMembers(applicationTypes);
    }

    /**
     * Perform a lookup similar to @see io.miviVia.MiviVia#lookupMyTrustedTagMembers and return Tags that have
     * associated members
     *
     * @return A Map of Tag keys with an associated set of Trusted Tag Members
     */
    public Map<Tag, Set<TrustedTagMember>> lookupMyTrustedTagMembersByTag() {
        return lookupMyTrustedTagMembersByTagAndApplicationType(Collections.singletonList(getApplicationType()));
    }

    /**
     * Perform a lookup similar to @see io.miviVia.MiviVia#lookupMyTrustedTagMembers and return Tags that have
     * associated members
     *
     * @param applicationTypes Application types
     *
     * @return A Map of Tag keys with an associated set of Trusted Tag Members
     */
    public Map<Tag, Set<TrustedTagMember>> lookupMyTrustedTagMembersByTagAndApplicationType(
            final List<String> applicationTypes) {
        checkLogin();
        return LookupHelper.getInstance().lookupMyTrustedTagMembersByTag(applicationTypes);
    }

    /**
     * Lookup the Signets that are missing for the given tags and application types
     *
     * @param matchMap Tags to match
     *
     * @return Missing signets
     */
    public List<Signet> lookupMissingSignetsByApplicationType(final Map<TagID, List<String>> matchMap) {
        checkLogin();
        return LookupHelper.getInstance().lookupSignetsByApplicationType(matchMap, true);
    }

    /**
     * Lookup all Signets for the given tags and application types
     *
     * @param matchMap Tags to match
     *
     * @return All signets
     */
    public List<Signet> lookupAllSignetsByApplicationType(final Map<TagID, List<String>> matchMap) {
        checkLogin();
        return LookupHelper.getInstance().lookupSignetsByApplicationType(matchMap, false);
    }

    /**
     * Look up the public Replicators
     *
     * @return Public Replicator Signets
     */
    public List<Signet> lookupPublicReplicatorSignets() {
        // The role check comes before checkLogin here, as in the other replicator and MCP-only
        // lookups.
        if (!Constants.I_AM_A_REPLICATOR) {
            throw new MiviViaException("Not allowed");
        }

        checkLogin();
        return LookupHelper.getInstance().lookupPublicReplicators();
    }

    /**
     * Look up the private Replicators based on the given Private tag IDs
     *
     * @param privateTags Private TagIDs
     *
     * @return Signets of the private Replicators
     */
    public List<Signet> lookupPrivateReplicatorSignets(final List<TagID> privateTags) {
        if (!Constants.I_AM_A_REPLICATOR) {
            throw new MiviViaException("Not allowed");
        }

        checkLogin();
        return LookupHelper.getInstance().lookupPrivateReplicators(privateTags);
    }

    /**
     * Get this MiviViaEndpoint so some of its attributes can be updated.
     *
     * @return this MiviViaEndpoint
     */
    public Endpoint getMyEndpoint() {
        checkLogin();
        return EndpointFactory.getMyEndpoint();
    }

    /**
     * Get unique EndpointID
     *
     * @return unique Endpoint ID
     */
    public EndpointID getMyEndpointID() {
        // get my endpoint ID from the EndpointFactory and return to user
        checkLogin();
        return EndpointFactory.getMyEndpointID();
    }

    /**
     * Put hyper content
     *
     * @param hyperContent HyperContent
     */
    public void putEndpointHyperContent(final HyperContent hyperContent) {
        checkLogin();
        EndpointFactory.handlePutHyperContent(hyperContent);
    }

    /**
     * Put endpoint image
     *
     * @param image Image
     */
    public void putEndpointImage(final HyperContent image) {
        checkLogin();
        EndpointFactory.putEndpointImage(image);
    }

    /**
     * Add endpoint feature
     *
     * @param endpointFeature Endpoint feature
     *
     * @return True if endpoint feature was added
     */
    public boolean addEndpointFeature(final EndpointFeature endpointFeature) {
        checkLogin();
        return EndpointFactory.addEndpointFeature(endpointFeature);
    }

    /**
     * Remove endpoint feature
     *
     * @param endpointFeature Endpoint feature
     *
     * @return True if endpoint feature was removed
     */
    public boolean removeEndpointFeature(final EndpointFeature endpointFeature) {
        checkLogin();
        return EndpointFactory.removeEndpointFeature(endpointFeature);
    }

    /**
     * Do any of the members in this federation support the provided Endpoint Feature?
     *
     * @param federationID Federation ID
     * @param feature      Endpoint feature to check
     *
     * @return True if any Endpoint in the Federations supports the provided feature
     */
    public boolean doesAnyMemberSupport(final FederationID federationID,final  EndpointFeature feature) {
        checkLogin();
        return EndpointFactory.doesAnyMemberSupport(federationID, feature);
    }

    /**
     * Get the federations that have one or more endpoints with a specific feature
     *
     * @param endpointFeature Endpoint feature to check
     *
     * @return List of federations that support the endpoint feature
     */
    public List<FederationID> getFederationIDsThatSupport(final EndpointFeature endpointFeature) {
        checkLogin();
        return EndpointFactory.getFederationIDsThatSupport(endpointFeature);
    }

    /**
     * Get connection decision policy
     *
     * @return Decision policy
     */
    public DecisionPolicy getConnectionDecisionPolicy() {
        checkLogin();
        return EndpointFactory.getConnectionDecisionPolicy();
    }

    /**
     * Set connection decision policy
     *
     * @param connectionPolicy DecisionPolicy
     */
    public void setConnectionDecisionPolicy(final DecisionPolicy connectionPolicy) {
        checkLogin();
        EndpointFactory.setConnectionDecisionPolicy(connectionPolicy);
    }

    /**
     * Get conversation decision policy
     *
     * @return Decision policy
     */
    public DecisionPolicy getConversationDecisionPolicy() {
        checkLogin();
        return EndpointFactory.getConversationDecisionPolicy();
    }

    /**
     * Set conversation decision policy
     *
     * @param conversationPolicy DecisionPolicy
     */
    public void setConversationDecisionPolicy(final DecisionPolicy conversationPolicy) {
        checkLogin();
        EndpointFactory.setConversationDecisionPolicy(conversationPolicy);
    }

    /**
     * Add federation feature
     *
     * @param federationFeature Federation feature
     */
    public void addFederationFeature(final FederationFeature federationFeature) {
        checkLogin();
        EndpointFactory.addFederationFeature(federationFeature);
    }

    /**
     * Remove federation feature
     *
     * @param federationFeature Federation feature
     */
    public void removeFederationFeature(final FederationFeature federationFeature) {
        checkLogin();
        EndpointFactory.removeFederationFeature(federationFeature);
    }

    /**
     * Put endpoint name
     *
     * @param newName A name
     */
    public void putEndpointName(final String newName) {
        checkLogin();
        EndpointFactory.putEndpointName(newName);
    }

    /**
     * Is this endpoint the moderator of the provided Endpoint?
     *
     * @param endpoint possible moderated Endpoint
     *
     * @return True if this endpoint is the moderator of the provided endpoint
     */
    public boolean isModeratorOf(final Endpoint endpoint) {
        checkLogin();
        return EndpointFactory.isModeratorOf(endpoint);
    }

    /**
     * This method sets the public name in the encrypted notification envelope.
     *
     * @param publicName The public name for the envelope
     */
    public void putPublicName(final String publicName) {
        checkLogin();
        EndpointFactory.putPublicName(publicName);
    }

    /**
     * This method sets the public name in the encrypted notification envelope.
     *
     * @param endpointID  The Endpoint ID of the recipient
     * @param publicName The public name for the envelope
     */
    public void putPublicName(final EndpointID endpointID,final  String publicName) {
        checkLogin();
        EndpointFactory.putPublicName(endpointID, publicName);
    }

    /**
     * This method gets the notification name in the encrypted envelope.
     *
     * @return name in a public envelope
     */
    public String getPublicName() {
        checkLogin();
        return EndpointFactory.getPublicName();
    }

    /**
     * This method gets the notification name in the encrypted envelope.
     *
     * @param endpointID EndpointID
     *
     * @return name in a public envelope
     */
    public String getPublicName(final EndpointID endpointID) {
        checkLogin();
        return EndpointFactory.getPublicName(endpointID);
    }

    /**
     * This method sets the public icon in the encrypted notification envelope.
     *
     * @param publicIcon The public icon for the envelope
     */
    public void putPublicIcon(final long publicIcon) {
        checkLogin();
        EndpointFactory.putPublicIcon(publicIcon);
    }

    /**
     * This method sets the public icon in the encrypted notification envelope.
     *
     * @param endpointID  The Endpoint ID of the recipient
     * @param publicIcon The public icon for the envelope
     */
    public void putPublicIcon(final EndpointID endpointID,final  long publicIcon) {
        checkLogin();
        EndpointFactory.putPublicIcon(endpointID, publicIcon);
    }

    /**
     * This method gets the public icon in the encrypted notification envelope.
     *
     * @return icon in a public envelope
     */
    public long getPublicIcon() {
        checkLogin();
        return EndpointFactory.getPublicIcon();
    }

    /**
     * This method gets the public icon in the encrypted notification envelope.
     *
     * @param endpointID EndpointID
     *
     * @return icon in a public envelope
     */
    public long getPublicIcon(final EndpointID endpointID) {
        checkLogin();
        return EndpointFactory.getPublicIcon(endpointID);
    }

    /**
     * Put device description
     *
     * @param deviceDescription Device description
     */
    public void putDeviceDescription(final String deviceDescription) {
        checkLogin();
        EndpointFactory.putDeviceDescription(deviceDescription);
    }

    /**
     * Get device description
     *
     * @return Device description
     */
    public String getDeviceDescription() {
        checkLogin();
        return EndpointFactory.getDeviceDescription();
    }

    /**
     * Get device description
     *
     * @param endpointID Endpoint ID
     *
     * @return Device description
     */
    public String getDeviceDescription(final EndpointID endpointID) {
        checkLogin();
        return EndpointFactory.getDeviceDescription(endpointID);
    }

    /**
     * Get device type
     *
     * @param endpointID Endpoint ID
     *
     * @return Device type
     */
    public DeviceType getDeviceType(final EndpointID endpointID) {
        checkLogin();
        return EndpointFactory.getDeviceType(endpointID);
    }

    /**
     * Send email validation request out to CoreURL
     *
     * @param baseURL            base URL of the web service that will validate the email address
     * @param applicationName    Name of the application
     * @param additionalParameters Additional parameters sent along with the request
     * @param emailAddress       The email address to sign and validate
     * @param timeStamp          Timestamp of the request
     * @param locale             Locale for localization of email validation request
     *
     * @return True if the core signet was received
     */
    public boolean sendEmailValidationRequest(final String baseURL,final  String applicationName,
            final HashMap<String, String> additionalParameters, final String emailAddress,
            final long timeStamp,final Locale locale) {
        // Needs no login, because email validation happens before initialize.
        final ValidationRequest validationRequest
                = new ValidationRequest(baseURL, applicationName, additionalParameters, emailAddress, timeStamp, locale);
        final EmailValidationClient emailValidationClient = new EmailValidationClient();
        Signet coreSignet = emailValidationClient.sendEmailValidationRequest(validationRequest);
        // A returned signet is stored as the Core public key. isEmailValid depends on this and
        // returns false until it has been set.
        if (coreSignet != null) {
            io.miviVia.security.SecurityManager.getInstance().setCoreEncodedPublicKeys(coreSignet);
            return true;
        }
        return false;
    }

    /**
     * Is this a valid email address as determined by the Core?
     *
     * @param signedEmailAddress Signed email address to validate
     *
     * @return True if this is a valid signed email address
     */
    public boolean isEmailValid(final SignedEmailAddress signedEmailAddress) {
        // check for core signature
        if (!io.miviVia.security.SecurityManager.getInstance().isCoreEncodedPublicKey()) {
            return false;
        }
        // verify email address
        if (io.miviVia.security.SecurityManager.getInstance().verifySignedEmailAddress(signedEmailAddress)) {
            return true;
        }

        //not valid
        return false;
    }

    /**
     * Get SignedEmailAddress by querying the Core server
     *
     * @param sessionID session ID that identifies the email address
     *
     * @return SignedEmailAddress or null if not available
     */
    public SignedEmailAddress getSignedEmailAddress(final UUID sessionID) {
        // try-with-resources closes the socket on every return path, including the early null
        // returns.
        try (Socket socket = new Socket()) {
            // connect to the core, send the sessionID, get the JSON for the SignedEmail Address, and return the result
            socket.connect(new InetSocketAddress(MiviVia.getCoreURL(), 42439),
                    Constants.TIME_TO_WAIT_FOR_TCP_CONNECTIONS
            );

            // Get writer
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            // Get reader
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream()));

            //Send the session ID to the core server
            out.print(sessionID.toString() + "\r\n");
            out.flush();

            // read back from the response
            String response = in.readLine();
            if (response == null || response.isEmpty()) {
                LOG.log(Level.FINE, "Response is empty for session ID: " + sessionID);
                return null;
            }

            // Create a SignedEmailAddress from the response
            SignedEmailAddress signedEmailAddress = SignedEmailAddress.fromJSON(new JSONObject(response));

            // Verify the SignedEmailAddress is valid
            if (isEmailValid(signedEmailAddress)) {
                return signedEmailAddress;
            } else {
                LOG.log(Level.SEVERE, "SignedEmailAddress is not valid: " + signedEmailAddress);
                return null;
            }
        } catch (Exception e) {
            // A connection, parse or verification failure is logged, and null is returned.
            LOG.log(Level.SEVERE, "Error retrieving signed email address for session ID: " + sessionID, e);
        }
        return null;
    }

    /**
     * Add signed email address
     *
     * @param signedEmailAddress Signed email address
     */
    public void addSignedEmailAddress(final SignedEmailAddress signedEmailAddress) {
        checkLogin();
        EndpointFactory.addSignedEmailAddress(signedEmailAddress, true);
    }

    /**
     * Remove signed email address
     *
     * @param signedEmailAddress Signed email address
     */
    public void removeSignedEmailAddress(final SignedEmailAddress signedEmailAddress) {
        checkLogin();
        EndpointFactory.removeSignedEmailAddress(signedEmailAddress, true);
    }

    /**
     * Get signed email address
     *
     * @return Signed email address
     */
    public SignedEmailAddress getSignedEmailAddress() {
        checkLogin();
        return EndpointFactory.getSignedEmailAddress();
    }

    /**
     * Send email
     *
     * @param subject     Subject of the email
     * @param toAddresses Email addresses of recipients
     * @param body        Body of email, may contain HTML
     *
     * @return True
     */
    public boolean sendEmail(final String subject,final  List<String> toAddresses,final  String body) {
        checkLogin();
        return true;
    }

    /**
     * Get signed email addresses
     *
     * @return Signed email addresses
     */
    public List<SignedEmailAddress> getSignedEmailAddresses() {
        checkLogin();
        return EndpointFactory.getSignedEmailAddresses();
    }

    /**
     * Is the given endpoint muted?
     *
     * @param endpointID Endpoint ID
     *
     * @return True if muted, False if not muted
     */
    public boolean isEndpointMuted(final EndpointID endpointID) {
        checkLogin();
        return EndpointFactory.isEndpointMuted(endpointID);
    }

    /**
     * Set whether to mute or unmute the given endpoint ID
     *
     * @param endpointID Endpoint ID to be muted or unmuted
     * @param state      True to mute, False to unmute
     */
    public void setEndpointMuted(final EndpointID endpointID,final  boolean state) {
        checkLogin();
        EndpointFactory.setEndpointMuted(endpointID, state);
    }

    /**
     * Set whether to mute or unmute the given federation ID
     *
     * @param federationID Federation ID to be muted or unmuted
     * @param state        True to mute, False to unmute
     */
    public void setFederationMuted(final FederationID federationID,final  boolean state) {
        checkLogin();
        EndpointFactory.setFederationMuted(federationID, state);
    }

    /**
     * Get endpoint metadata
     *
     * @param endpointID Endpoint ID
     *
     * @return Endpoint meta data or null if not found
     */
    public EndpointMetaData getEndpointMetaData(final EndpointID endpointID) {
        checkLogin();
        return EndpointFactory.getMetaData(endpointID);
    }

    /**
     * Get my endpoint metadata
     *
     * @return Endpoint meta data or null if not found
     */
    public EndpointMetaData getEndpointMetaData() {
        checkLogin();
        return EndpointFactory.getMyMetaData();
    }

    /**
     * Set default life cycle policy
     *
     * @param policy Life cycle policy
     */
    public void setDefaultLifeCyclePolicy(final LifeCyclePolicy policy) {
        checkLogin();
        EndpointFactory.setDefaultLifeCyclePolicy(policy);
    }

    /**
     * Get default life cycle policy
     *
     * @return Life cycle policy
     */
    public LifeCyclePolicy getDefaultLifeCyclePolicy() {
        checkLogin();
        return EndpointFactory.getDefaultLifeCyclePolicy();
    }

    /**
     * Set default distribution policy
     *
     * @param policy Distribution policy
     */
    public void setDefaultDistributionPolicy(final DistributionPolicy policy) {
        checkLogin();
        EndpointFactory.setDefaultDistributionPolicy(policy);
    }

    /**
     * Get default distribution policy
     *
     * @return Distribution policy
     */
    public DistributionPolicy getDefaultDistributionPolicy() {
        checkLogin();
        return EndpointFactory.getDefaultDistributionPolicy();
    }

    /**
     * Get active connections
     *
     * @return Active connections
     */
    public List<EndpointID> getActiveConnections() {
        checkLogin();
        return Transporter.getInstance().getActiveConnections();
    }

    //Register the endpointChangeListeners with the EndpointFactory.

    /**
     * Add EndpointChangeListener. The listener will be notified when an Endpoint is changed.
     *
     * @param endpointChangeListener EndpointChangeListener
     */
    public void addEndpointChangeListener(final EndpointChangeListener endpointChangeListener) {
        checkLogin();
        this.endpointChangeListeners.addIfAbsent(endpointChangeListener);
        EndpointFactory.addEndpointChangeListener(endpointChangeListener);
    }

    /**
     * Remove Endpoint change listener
     *
     * @param endpointChangeListener Endpoint change listener
     */
    public void removeEndpointChangeListener(final EndpointChangeListener endpointChangeListener) {
        checkLogin();
        this.endpointChangeListeners.remove(endpointChangeListener);
        EndpointFactory.removeEndpointChangeListener(endpointChangeListener);
    }

    //Register the EndpointConnectionChangeListeners with the Transporter

    /**
     * Add endpoint connection change listener
     *
     * @param endpointConnectionChangeListener Endpoint connection change listener
     */
    public void addEndpointConnectionChangeListener(
            final EndpointConnectionChangeListener endpointConnectionChangeListener) {
        checkLogin();
        this.endpointConnectionChangeListeners.addIfAbsent(endpointConnectionChangeListener);
        Transporter.getInstance().addEndpointConnectionChangeListener(endpointConnectionChangeListener);
    }

    /**
     * Remove Endpoint connection change listener
     *
     * @param endpointConnectionChangeListener Endpoint connection change listener
     */
    public void removeEndpointConnectionChangeListener(
            final EndpointConnectionChangeListener endpointConnectionChangeListener) {
        checkLogin();
        this.endpointConnectionChangeListeners.remove(endpointConnectionChangeListener);
        Transporter.getInstance().removeEndpointConnectionChangeListener(endpointConnectionChangeListener);
    }

    /**
     * Attempt a connection to the given endpoint
     *
     * @param endpointID Endpoint ID to connect to
     */
    public void attemptConnection(final EndpointID endpointID) {
        checkLogin();
        Transporter.getInstance().manuallyAttemptConnection(endpointID);
    }

    /**
     * Retry connections
     */
    public void attemptConnections() {
        checkLogin();
        Transporter.getInstance().manuallyAttemptConnections();
    }

    /**
     * Add core tag to core server
     *
     * @param tagID      TagID of CoreTag
     * @param tagName    Human readable name of CoreTag
     * @param sponsor    Email address of sponsor
     * @param attributes Attributes
     */
    public void addCoreTag(final TagID tagID, final String tagName, final String sponsor,
            final LinkedHashMap<String, String> attributes) {
        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("Not allowed");
        }

        checkLogin();
        SubscriptionManager.getInstance()
                .addCoreTag(tagID, tagName, sponsor, attributes, getSystemCurrentTimeMillis());
    }

    /**
     * Get core tags
     *
     * @param emailAddress Email address of provider
     * @param hashed       True if provided email address is hashed
     *
     * @return CoreTags associated to the provided email address
     */
    public List<CoreTagContainer> getCoreTags(final String emailAddress,final  boolean hashed) {
        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("Not allowed");
        }

        checkLogin();
        return SubscriptionManager.getInstance().getCoreTags(emailAddress, hashed);
    }

    /**
     * Get claimed core tags
     *
     * @param sponsor Email address of sponsor
     *
     * @return Claimed core tags
     */
    public List<Tag> getClaimedCoreTags(final String sponsor) {
        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("Not allowed");
        }

        checkLogin();
        return SubscriptionManager.getInstance().getClaimedCoreTags(sponsor);
    }

    /**
     * Delete core tag
     *
     * @param tagID   TagID of CoreTag to be deleted
     * @param sponsor Email address requesting this tag to be deleted
     * @param hashed  True if provided email address is hashed
     */
    public void deleteCoreTag(final TagID tagID,final  String sponsor,final  boolean hashed) {
        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("Not allowed");
        }

        checkLogin();
        SubscriptionManager.getInstance()
                .deleteCoreTag(tagID, sponsor, hashed, getSystemCurrentTimeMillis());
    }

    /**
     * Add a tag to the given federation
     *
     * @param tag          Tag to be added
     * @param federationID Federation ID
     */
    public void addTag(final Tag tag,final FederationID federationID) {
        checkLogin();
        EndpointFactory.handleAddTag(tag, federationID, getSystemCurrentTimeMillis(), true, false);
    }

    /**
     * Delete a tag from the given federation
     *
     * @param tag                     tag to be removed
     * @param federationID            Federation ID
     * @param removeSubscriptions     Whether subscriptions should also be removed
     */
    public void deleteTag(final Tag tag,final FederationID federationID,final  boolean removeSubscriptions) {
        checkLogin();
        EndpointFactory.handleDeleteTag(tag, federationID, getSystemCurrentTimeMillis(), true, removeSubscriptions,
                false);
    }

    /**
     * Check if the Star tag is valid for this federation
     *
     * @param starTag               Star tag
     * @param federationID FederationID
     *
     * @return True if the Star tag is valid for this federation, else false
     */
    public boolean isStarTagValid(final Tag starTag,final  FederationID federationID) {
        checkLogin();
        return EndpointFactory.isStarTagValid(starTag, federationID);
    }

    /**
     * Get public tags
     *
     * @param federationID Federation ID
     *
     * @return Public tags
     */
    public List<Tag> getPublicTags(final FederationID federationID) {
        checkLogin();
        return EndpointFactory.getPublicTags(federationID);
    }

    /**
     * Get public tags
     *
     * @return Public tags
     */
    public List<Tag> getMyPublicTags() {
        return this.getPublicTags(EndpointFactory.getMyFederationID());
    }

    /**
     * Get dot tags associated to the federation
     *
     * @param federationID Federation ID
     *
     * @return Dot tags
     */
    public List<Tag> getDotTags(final FederationID federationID) {
        checkLogin();
        return EndpointFactory.getDotTags(federationID);
    }

    /**
     * Get dot tags associated to this federation
     *
     * @return Dot tags
     */
    public List<Tag> getMyDotTags() {
        return this.getDotTags(EndpointFactory.getMyFederationID());
    }

    /**
     * Get the actuator command priority
     *
     * @param conversationID ConversationID
     *
     * @return The actuator command priority
     */
    public int getActuatorCommandPriority(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getActuatorCommandPriority(conversationID);
    }

    /**
     * Set the actuator command priority
     *
     * @param conversationID ConversationID
     * @param priority       Command priority
     */
    public void setActuatorCommandPriority(final ConversationID conversationID,final  int priority) {
        checkLogin();
        ConversationFactory.setActuatorCommandPriority(conversationID, priority);
    }

    /**
     * Get scene state
     *
     * @param conversationID ConversationID
     *
     * @return Scene state
     */
    public SceneState getSceneState(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getSceneState(conversationID);
    }

    /**
     * Set scene state
     *
     * @param conversationID Conversation ID
     * @param sceneState     Scene state
     */
    public void setSceneState(final ConversationID conversationID,final  SceneState sceneState) {
        checkLogin();
        ConversationFactory.setSceneState(conversationID, sceneState);
    }

    /**
     * Set controlled by Federation ID
     *
     * @param controlledBy Federation ID
     */
    public void setControlledBy(final FederationID controlledBy) {
        checkLogin();
        EndpointFactory.setControlledBy(controlledBy);
    }

    /**
     * Get controlled by Federation ID
     *
     * @param provider Endpoint ID of the provider
     *
     * @return Federation ID that controls the given provider
     */
    public FederationID getControlledBy(final EndpointID provider) {
        checkLogin();
        return EndpointFactory.getControlledBy(provider);
    }

    /**
     * Is the provided Federation controlled by this Endpoint?
     *
     * @param control Federation ID that may be controlled by me
     *
     * @return Is the Federation controlled by me?
     */
    public boolean isControlledByMe(final FederationID control) {
        checkLogin();
        return EndpointFactory.isControlledByMe(control);
    }

    /**
     * Is the given Federation ID controlled by the given controller?
     *
     * @param control      Federation ID of actuators being controlled
     * @param controlledBy Federation ID that may be controlling
     *
     * @return Is the Federation controlled by the controller
     */
    public boolean isControlledBy(final FederationID control,final  FederationID controlledBy) {
        checkLogin();
        return EndpointFactory.isControlledBy(control, controlledBy);
    }

    /**
     * Get Endpoints controlled by this Endpoint
     *
     * @return Endpoints controlled by me
     */
    public List<Endpoint> getThingsControlledByMe() {
        checkLogin();
        return EndpointFactory.getThingsControlledByMe();
    }

    /**
     * Get Endpoints not controlled by me
     *
     * @return Endpoints not controlled by me
     */
    public List<Endpoint> getThingsNotControlledByMe() {
        checkLogin();
        return EndpointFactory.getThingsNotControlledByMe();
    }

    /**
     * Get endpoints being controlled by the given provider
     *
     * @param provider Federation ID of the provider
     *
     * @return Endpoints being controlled by the given provider
     */
    public List<Endpoint> getThingsControlledBy(final FederationID provider) {
        checkLogin();
        return EndpointFactory.getThingsControlledBy(provider);
    }

    /**
     * Send the commanded value to the specified actuator
     *
     * @param actuatorType Actuator Type
     * @param priority     Actuator command consumed priority
     * @param value        Value of the command
     */
    public void setCommandedValue(final ActuatorType actuatorType,final  int priority,final  String value) {
        checkLogin();
        EndpointFactory.setCommandedValue(actuatorType, priority, value);
    }

    /**
     * Remove the commanded value for the given priority for an actuator
     *
     * @param actuatorType Actuator Type
     * @param priority     Priority
     */
    public void removeCommandedValue(final ActuatorType actuatorType,final  int priority) {
        checkLogin();
        EndpointFactory.removeCommandedValue(actuatorType, priority);
    }

    /**
     * Remove all commanded values
     */
    public void removeAllCommandedValues() {
        checkLogin();
        EndpointFactory.removeAllCommandedValues();
    }

    /**
     * Set my actuator commands consumed that I control by commands
     *
     * @param actuatorCommandSpecs List of actuator commands consumed
     */
    public void setMyActuatorCommandsConsumed(final List<ActuatorCommandSpec> actuatorCommandSpecs) {
        checkLogin();
        EndpointFactory.setMyActuatorCommandsConsumed(actuatorCommandSpecs);
    }

    /**
     * Get my actuator commands consumed
     *
     * @return List of actuator commands consumed
     */
    public List<ActuatorCommandSpec> getMyActuatorCommandsConsumed() {
        checkLogin();
        return EndpointFactory.getMyActuatorCommandsConsumed();
    }

    /**
     * Get actuator commands consumed by another Endpoint ID
     *
     * @param endpointID Endpoint ID
     *
     * @return List of actuator commands consumed by another Endpoint ID
     */
    public List<ActuatorCommandSpec> getActuatorCommandsConsumed(final EndpointID endpointID) {
        checkLogin();
        return EndpointFactory.getActuatorCommandsConsumed(endpointID);
    }

    /**
     * Get my device location
     *
     * @return GeoLocation or null if not supported
     */
    public GeoLocation getMyGeoLocation() {
        checkLogin();
        return Navigator.getInstance().getMyGeoLocation();
    }

    /**
     * Get device location
     *
     * @param inetAddress public IPv4Address or IPv6Address to lookup
     *
     * @return Geo location of device or null if cannot be determined
     */
    public GeoLocation getGeoLocation(final InetAddress inetAddress) {
        checkLogin();
        return Navigator.getInstance().getGeoLocation(inetAddress);
    }

    /**
     * Add Core Sensor for the given sensorType and email address
     *
     * @param emailAddress Email address
     * @param sensorType   Sensor type
     * @param writeToken   writeToken
     */
    public void addCoreSensor(final String emailAddress,final  SensorType sensorType,final  String writeToken) {
        checkLogin();
        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("You must be an MCP to use this api");
        }
        SubscriptionManager.getInstance().addCoreSensor(emailAddress, sensorType, writeToken);
    }

    /**
     * Get core sensors associated to the provided email address
     *
     * @param emailAddress Email address of sponsor
     *
     * @return Core sensors associated to the provided email address
     */
    public List<SensorSpec> getCoreSensors(final String emailAddress) {
        checkLogin();
        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("You must be an MCP to use this api");
        }
        return SubscriptionManager.getInstance().getCoreSensors(emailAddress);
    }

    /**
     * Get federation core sensors
     *
     * @return Mapping of federation ID to list of sensors
     */
    public Map<FederationID, List<SensorSpec>> getBoundFederationCoreSensors() {
        checkLogin();
        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("You must be an MCP to use this api");
        }
        return SubscriptionManager.getInstance().getBoundFederationCoreSensors();
    }

    /**
     * Remove the previously configured core sensor
     *
     * @param emailAddress Email address
     * @param sensorType   Sensor type
     */
    public void removeCoreSensor(final String emailAddress,final  SensorType sensorType) {
        checkLogin();
        if (!Constants.I_AM_AN_MCP) {
            throw new MiviViaException("You must be an MCP to use this api");
        }
        SubscriptionManager.getInstance().removeCoreSensor(emailAddress, sensorType);
    }

    /**
     * Get sensors produced by this device
     *
     * @return Sensors produced by this device
     */
    public List<SensorSpec> getMySensorsProduced() {
        checkLogin();
        return EndpointFactory.getMySensorsProduced();
    }

    /**
     * Get sensors produced by another device
     *
     * @param endpointID Endpoint ID
     *
     * @return Sensors produced by another device
     */
    public List<SensorSpec> getSensorsProduced(final EndpointID endpointID) {
        checkLogin();
        return EndpointFactory.getSensorsProduced(endpointID);
    }

    /**
     * Set sensors produced by this device
     *
     * @param sensorSpecs Sensor specifications
     */
    public void setMySensorsProduced(final List<SensorSpec> sensorSpecs) {
        checkLogin();
        EndpointFactory.setMySensorsProduced(sensorSpecs);
    }

    /**
     * Get my sensors consumed
     *
     * @return My sensors consumed
     */
    public List<SensorSpec> getMySensorsConsumed() {
        checkLogin();
        return EndpointFactory.getMySensorsConsumed();
    }

    /**
     * Get sensors consumed by Endpoint ID
     *
     * @return Sensors consumed by Endpoint ID
     */
    public List<SensorSpec> getSensorsConsumed(final EndpointID endpointID) {
        checkLogin();
        return EndpointFactory.getSensorsConsumed(endpointID);
    }

    /**
     * Set my sensors consumed
     *
     * @param sensorSpecs Sensor specifications
     */
    public void setMySensorsConsumed(final List<SensorSpec> sensorSpecs) {
        checkLogin();
        EndpointFactory.setMySensorsConsumed(sensorSpecs);
    }

    /**
     * Get all sensor values sent in the given conversation
     *
     * @param conversationID ConversationID
     * @param sensorType     Sensor Type
     *
     * @return A map of timestamp to SensorValue
     */
    public Map<Long, SensorValue> getAllSensorValues(final ConversationID conversationID,
            final SensorType sensorType) {
        checkLogin();
        return ConversationFactory.getAllSensorValues(conversationID, sensorType);
    }

    /**
     * Get last sensor values sent in the given conversation for the given sensor type
     *
     * @param conversationID ConversationID
     * @param sensorType     Sensor type
     *
     * @return A map of timestamp to SensorValue
     */
    public Map<Long, SensorValue> getLastSensorValue(final ConversationID conversationID,
            final SensorType sensorType) {
        checkLogin();
        return ConversationFactory.getLastSensorValue(conversationID, sensorType);
    }

    /**
     * Get actuator commands in the conversation for the given ActuatorType
     *
     * @param conversationID ConversationID
     * @param actuatorType   Actuator Type
     * @param commandedBy    Endpoint ID
     *
     * @return A map of timestamp to ActuatorCommand
     */
    public Map<Long, ActuatorCommand> getAllActuatorCommands(final ConversationID conversationID,
            final ActuatorType actuatorType,final  EndpointID commandedBy) {
        checkLogin();
        return ConversationFactory.getAllActuatorCommands(conversationID, actuatorType, commandedBy);
    }

    /**
     * Get last actuator command in the conversation for a given ActuatorType
     *
     * @param conversationID ConversationID
     * @param actuatorType   ActuatorType
     * @param commandedBy    Endpoint ID
     *
     * @return A map of timestamp to ActuatorCommand
     */
    public Map<Long, ActuatorCommand> getLastActuatorCommand(final ConversationID conversationID,
            final ActuatorType actuatorType,final  EndpointID commandedBy) {
        checkLogin();
        return ConversationFactory.getLastActuatorCommand(conversationID, actuatorType, commandedBy);
    }

    /**
     * Get last text in conversation
     *
     * @param conversationID ConversationID
     *
     * @return A map of time stamp to text
     */
    public Map<Long, String> getLastText(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getLastText(conversationID);
    }

    // **************************************
    // PAYMENTS API
    // **************************************
    /**
     * Does the Endpoint with provided FederationID support payments?
     *
     * @param federationID Federation ID
     *
     * @return True if Endpoint supports payments
     */
    public boolean isSupportsPayments(final FederationID federationID) {
        checkLogin();
        return EndpointFactory.isSupportsPayments(federationID);
    }

    /**
     * Does this device support payments?
     *
     * @return True if support payments
     */
    public boolean isSupportsPayments() {
        checkLogin();
        return EndpointFactory.isSupportsPayments();
    }

    /**
     * Add currency
     *
     * @param currencyType Currency type
     * @param address      Currency address
     */
    public void addCurrency(final CurrencyType currencyType,final  String address) {
        checkLogin();
        EndpointFactory.addCurrency(currencyType, address);
    }

    /**
     * Remove currency
     *
     * @param currencyType Currency type
     */
    public void removeCurrency(final CurrencyType currencyType) {
        checkLogin();
        EndpointFactory.removeCurrency(currencyType);
    }

    /**
     * Return payments address for the given currency type.
     *
     * @param currencyType Currency type
     *
     * @return Get address of this Endpoint for the given currency
     */
    public String getCurrencyAddress(final CurrencyType currencyType) {
        checkLogin();
        return EndpointFactory.getCurrencyAddress(currencyType);
    }

    /**
     * Return payments address for the given currency type.
     *
     * @param federationID Federation ID of Endpoint that we want to pay
     * @param currencyType Currency type
     *
     * @return Currency address
     */
    public String getCurrencyAddress(final FederationID federationID,final  CurrencyType currencyType) {
        checkLogin();
        return EndpointFactory.getCurrencyAddress(federationID, currencyType);
    }

    /**
     * Return payments details as a mapping of cryptocurrency to address.
     *
     * @return CurrencyType to address mapping
     */
    public HashMap<CurrencyType, String> getCurrencyTypeToAddressMap() {
        checkLogin();
        return EndpointFactory.getCurrencyTypeToAddressMap();
    }

    /**
     * Return payments details as a mapping of cryptocurrency to address.
     *
     * @param federationID Federation ID of Endpoint whose payments details we want
     *
     * @return CurrencyType to address mapping
     */
    public HashMap<CurrencyType, String> getCurrencyTypeToAddressMap(final FederationID federationID) {
        checkLogin();
        return EndpointFactory.getCurrencyTypeToAddressMap(federationID);
    }

    /**
     * Get common currencies with counter party
     *
     * @param counterParty Counter party
     *
     * @return Common currencies with counter party
     */
    public Set<CurrencyType> getCommonCurrenciesWith(final Endpoint counterParty) {
        checkLogin();
        return EndpointFactory.getCommonCurrenciesWith(counterParty);
    }

    /**
     * Get promotion offers
     *
     * @return Map of promotion length in days to price in dollars
     */
    public Map<Long, Double> getPromotionOffers() {
        checkLogin();
        final HashMap<Long, Double> result = new HashMap<>();
        // Promotion offers are fixed here, not fetched. Days map to dollars: 1 day costs 1.0, 3
        // days 2.5, 7 days 5.0.
        result.put(1L, 1.0);
        result.put(3L, 2.5);
        result.put(7L, 5.0);
        return result;
    }

    /**
     * Promote a post for a given period of time using the given currency for the given amount of dollars.
     *
     * @param conversationID ConversationID
     * @param days           Number of days of promotion
     * @param currencyType   CurrencyType
     * @param dollars        Amount to promote
     */
    public void promotePost(final ConversationID conversationID,final  long days,final  CurrencyType currencyType,final  double dollars) {
        checkLogin();
        ConversationFactory.promotePost(conversationID, days, currencyType, dollars);
    }

    /**
     * Is the post promoted?
     *
     * @param conversationID ConversationID
     *
     * @return True if post is promoted
     */
    public boolean isPromoted(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.isPromoted(conversationID);
    }

    /**
     * Get when promotion ends
     *
     * @param conversationID ConversationID
     *
     * @return When promotion ends
     */
    public long getWhenPromotionExpires(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getWhenPromotionExpires(conversationID);
    }

    /**
     * Send funds
     *
     * @param federationID Federation ID
     * @param currencyType Currency type
     * @param dollars      Dollars to send
     */
    public void sendFunds(final FederationID federationID,final  CurrencyType currencyType,final  double dollars) {
        checkLogin();
    }

    // **************************************
    // FEDERATION AND CONNECTION MANAGEMENT
    // **************************************
    /**
     * Return the Federation ID of this miviVia endpoint.
     *
     * @return your Federation ID
     */
    public FederationID getMyFederationID() {
        checkLogin();
        return EndpointFactory.getMyFederationID();
    }

    /**
     * Get federation ID from endpoint ID
     *
     * @return Federation ID
     */
    public FederationID getFederationID(final EndpointID endpointID) {
        checkLogin();
        return EndpointFactory.getFederationID(endpointID);
    }

    /**
     * Get a list of all the EndpointIDs for all the devices in the given FederationID.
     *
     * @param federationID FederationID
     *
     * @return A list of all the EndpointIDs in a Federation
     */
    public List<EndpointID> getFederationMemberIDs(final FederationID federationID) {
        checkLogin();
        return EndpointFactory.getFederationMemberIDs(federationID);
    }

    /**
     * Get a list of all the Endpoints for all the devices in the given FederationID.
     *
     * @param federationID FederationID
     *
     * @return A list of all the Endpoints in a Federation
     */
    public List<Endpoint> getFederationMembers(final FederationID federationID) {
        checkLogin();
        return EndpointFactory.getFederationMembers(federationID);
    }

    /**
     * Do I have a relationship with the provided FederationID?
     *
     * @param federationID Federation ID
     *
     * @return True if you have a relationship with the provided FederationID
     */
    public boolean doIHaveARelationshipWith(final FederationID federationID) {
        checkLogin();
        return EndpointFactory.doIHaveARelationshipWith(federationID);
    }

    /**
     * Is the EndpointID a member of the given FederationID
     *
     * @param endpointID   EndpointID
     * @param federationID FederationID
     *
     * @return True if the EndpointID is a member of the given FederationID
     */
    public boolean isMemberOfFederation(final EndpointID endpointID,final  FederationID federationID) {
        checkLogin();
        return EndpointFactory.isMemberOfFederation(endpointID, federationID);
    }

    /**
     * Get a list of all the FederationID's registered in the Endpoint Factory including this user's FederationID.
     *
     * @return A list of all the FederationID's
     */
    public List<FederationID> getAllFederationIDs() {
        checkLogin();
        return EndpointFactory.getAllFederationIDs();
    }

    /**
     * Get a list of all the other FederationID's registered in the Endpoint Factory.
     *
     * @return A list of all the other FederationID's
     */
    public List<FederationID> getAllOtherFederationIDs() {
        checkLogin();
        return EndpointFactory.getAllOtherFederationIDs();
    }

    /**
     * Add a federation based on the supplied FederationID.
     *
     * @param federationID The federationID of the other device's account
     */
    public void addFederation(final FederationID federationID) {
        checkLogin();
        //Add through the salutation manager
        SalutationManager.getInstance().addFederation(federationID);
    }

    /**
     * Accept a federation using the given transaction ID.
     *
     * @param endpoint      Endpoint
     * @param transactionID The transactionID of the federation request
     */
    public void acceptFederation(final Endpoint endpoint,final  TransactionID transactionID) {
        checkLogin();
        //accept the federation
        SalutationManager.getInstance().acceptFederation(endpoint, transactionID);
    }

    /**
     * Leave federation
     */
    public void leaveFederation() {
        checkLogin();
        ConnectionAgent.getInstance().reFederate(Reason.userDecisionPolicy);
    }

    /**
     * Enable discovery feature
     */
    public void enableDiscovery() {
        checkLogin();
        ConnectionAgent.getInstance().enableDiscovery();
    }

    /**
     * Get my database version
     *
     * @return My database version
     */
    public long getMyDatabaseVersion() {
        checkLogin();
        return AutonomicSynchronizer.getInstance().getMyDatabaseVersion();
    }

    /**
     * Get database version
     *
     * @param endpointID Endpoint ID
     *
     * @return Database version
     */
    public long getDatabaseVersion(final EndpointID endpointID) {
        checkLogin();
        // Returns the destination version recorded for that endpoint.
        final DatabaseVersionContainer container = AutonomicSynchronizer.getInstance().getDatabaseVersionContainer(endpointID);
        return container.destinationVersion;
    }

    /**
     * Get my state
     *
     * @return My state
     */
    public DatabaseState getMyState(final FederationID federationID) {
        checkLogin();
        return AutonomicSynchronizer.getInstance().getMyState(federationID);
    }

    /**
     * Get my signet
     *
     * @return My signet
     */
    public Signet getMySignet() {
        checkLogin();
        return SalutationManager.getInstance().getMySignet();
    }

    /**
     * Lookup the Signets of a Federation by FederationID.
     *
     * @param lookupFederationID FederationID to look for
     *
     * @return Collection of signets and whether they support introduction
     */
    public Map<Signet, Boolean> lookupSignets(final FederationID lookupFederationID) {
        checkLogin();
        return SalutationManager.getInstance().lookupSignets(lookupFederationID);
    }

    /**
     * Request relationship with federation or federations
     *
     * @param signets Signets
     */
    public void requestRelationship(final List<Signet> signets) {
        checkLogin();
        SalutationManager.getInstance()
                .requestRelationship(new ArrayList(signets), false, false, null);
    }

    /**
     * Request relationship with federation or federations
     *
     * @param federationIDs FederationIDs
     */
    public void requestRelationship(final Set<FederationID> federationIDs) {
        checkLogin();
        SalutationManager.getInstance()
                .requestRelationship(federationIDs, false, false, null);
    }

    /**
     * Accept a relationship
     *
     * @param counterParty   Counter party
     * @param conversationID ConversationID
     * @param transactionID  TransactionID
     */
    public void acceptRelationship(final Endpoint counterParty,final  ConversationID conversationID,final  TransactionID transactionID) {
        checkLogin();
        SalutationManager.getInstance().acceptRelationship(counterParty, conversationID, transactionID);
    }

    /**
     * Declines a relationship request
     *
     * @param counterParty   Counter party
     * @param conversationID ConversationID
     * @param transactionID  TransactionID
     * @param reason         Reason
     */
    public void rejectRelationship(final Endpoint counterParty,final  ConversationID conversationID,final  TransactionID transactionID,final  Reason reason) {
        checkLogin();
        // conversationID is accepted but not passed to SalutationManager.
        SalutationManager.getInstance().rejectRelationship(counterParty, transactionID, reason);
    }

    /**
     * Request introductions
     *
     * @param conversationID ConversationID
     * @param federationIDs  FederationIDs to request introductions to
     */
    public void requestIntroduction(final ConversationID conversationID,final  List<FederationID> federationIDs) {
        checkLogin();
        SalutationManager.getInstance().requestIntroduction(conversationID, federationIDs);
    }

    /**
     * Make introductions of federationIDs to the given requester
     *
     * @param requester      Endpoint to send back to
     * @param federationIDs  FederationIDs to introduce to the given requester
     */
    public void makeIntroductions(final Endpoint requester,final  List<FederationID> federationIDs) {
        checkLogin();
        SalutationManager.getInstance().makeIntroductions(requester, federationIDs);
    }

    /**
     * Remove federation relationship. Set makeOutcast to true if you wish to make this federation outcast.
     *
     * @param federationID Federation ID
     * @param makeOutcast  Make outcast
     */
    public void revokeRelationship(final FederationID federationID,final  boolean makeOutcast) {
        checkLogin();
        SalutationManager.getInstance().revokeRelationship(federationID, makeOutcast);
    }

    /**
     * Force Endpoint recycling
     *
     * @param counterParty Counter party
     */
    public void recycleEndpoint(final Endpoint counterParty) {
        checkLogin();
        Transporter.getInstance().recycleEndpoint(counterParty);
    }

    /**
     * Remove device
     *
     * @param counterParty Counter party
     */
    public void removeDevice(final EndpointID counterParty) {
        checkLogin();
        SalutationManager.getInstance().removeDevice(counterParty);
    }

    /**
     * Check if a federation is outcast
     *
     * @param federationID Federation ID
     *
     * @return True if a federation is outcast
     */
    public boolean isFederationOutcast(final FederationID federationID) {
        checkLogin();
        return EndpointFactory.isOutcast(federationID);
    }

    /**
     * Get outcast Federation IDs
     *
     * @return Outcast Federation IDs
     */
    public List<FederationID> getOutcastFederationIDs() {
        checkLogin();
        // Returns a copy of the outcast keys, so changing the list does not affect
        // EndpointFactory.
        return new ArrayList<>(EndpointFactory.getOutcasts().keySet());
    }

    /**
     * Is introduction requested
     *
     * @param federationID Federation ID
     *
     * @return True if introduction requested
     */
    public boolean isIntroductionRequested(final FederationID federationID) {
        checkLogin();
        return SalutationManager.getInstance().isIntroductionRequested(federationID);
    }

    /**
     * Add salutation listener
     *
     * @param salutationListener Salutation listener
     */
    public void addSalutationListener(final SalutationListener salutationListener) {
        checkLogin();
        //Save it in the public listeners
        this.salutationListeners.addIfAbsent(salutationListener);

        //Tell the Salutation Manager to add the user's listener
        SalutationManager.getInstance().addListener(salutationListener);
    }

    /**
     * Remove salutation listener
     *
     * @param salutationListener Salutation listener
     */
    public void removeSalutationListener(final SalutationListener salutationListener) {
        checkLogin();
        //Remove it from the public listeners
        this.salutationListeners.remove(salutationListener);

        //Tell the Salutation Manager to remove it
        SalutationManager.getInstance().removeListener(salutationListener);
    }

    /**
     * Is conversation indexing complete
     *
     * @return True if conversation indexing is complete
     */
    public boolean isConversationIndexingComplete() {
        checkLogin();
        return ConversationFactory.isConversationIndexingComplete();
    }

    /**
     * <p>
     * This method starts a messaging conversation with people.
     * </p>
     *
     * @param title The story or message or title of the conversation.
     * @param image bytes of jpg or png file representing a picture to go with the text
     *
     * @return the newly created conversation or null if anything went wrong
     */
    public Conversation createConversation(final String title,
            final HyperContent image) {
        // Uses the messaging type with no parent conversation.
        return createConversation(title, null, image, ConversationType.messaging);
    }

    /**
     * <p>
     * This method starts a conversation with people.
     * </p>
     *
     * @param title              The story or message or title of the conversation.
     * @param parentConversationID parent entities and/or conversation folders from the root to this conversations
     *                           immediate parent
     * @param image              bytes of jpg or png file representing a picture to go with the text
     * @param conversationType   ConversationType
     *
     * @return the newly created conversation or null if anything went wrong
     */
    public Conversation createConversation(final String title, final ConversationID parentConversationID,
            final HyperContent image, final ConversationType conversationType) {
        checkLogin();
        return ConversationFactory
                .createConversation(title, parentConversationID, image, conversationType);
    }

    /**
     * <p>
     * This method starts a conversation with people.
     * </p>
     *
     * @param title              The story or message or title of the conversation.
     * @param parentConversationID parent entities and/or conversation folders from the root to this conversations
     *                           immediate parent
     * @param image              bytes of jpg or png file representing a picture to go with the text
     * @param conversationType   ConversationType
     * @param subscriberIDs      A list of subscriber IDs
     *
     * @return the newly created conversation or null if anything went wrong
     */
    public Conversation createConversation(final String title, final ConversationID parentConversationID,
            final HyperContent image, final ConversationType conversationType,
            final List<FederationID> subscriberIDs) {
        checkLogin();
        return ConversationFactory
                .createConversation(title, parentConversationID, image, conversationType, subscriberIDs);
    }

    /**
     * <p>
     * This method starts a conversation without people.
     * </p>
     *
     * @param conversationType ConversationType
     *
     * @return the newly created conversation or null if anything went wrong
     */
    public Conversation createConversation(final ConversationType conversationType) {
        return createConversation(null, null, null, conversationType);
    }

    /**
     * <p>
     * This method starts a conversation with the given subscribers.
     * </p>
     *
     * @param conversationType ConversationType
     * @param subscriberIDs    A list of subscriber IDs
     *
     * @return the newly created conversation or null if anything went wrong
     */
    public Conversation createConversation(final ConversationType conversationType, final List<FederationID>
            subscriberIDs) {
        return createConversation(null, null, null, conversationType, subscriberIDs);
    }

    /**
     * Is this a conversation?
     *
     * @param conversationID ConversationID
     *
     * @return True if this is a conversation
     */
    public boolean isConversation(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.isConversation(conversationID);
    }

    /**
     * Get a conversation by ID
     *
     * @param conversationID ConversationID
     *
     * @return the Conversation
     */
    public Conversation getConversation(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getConversation(conversationID);
    }

    /**
     * Get pending conversation or null if not found. Having a pending conversation means the user should accept the
     * invitation to join the conversation.
     *
     * @param conversationID ConversationID
     *
     * @return Pending conversation or null if not found
     */
    public Conversation getPendingConversation(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getPendingConversation(conversationID);
    }

    /**
     * Get post summary
     *
     * @param conversationID ConversationID
     *
     * @return Post summary
     */
    public PostSummary getPostSummary(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getPostSummary(conversationID);
    }

    /**
     * Get all conversations
     *
     * @return A list of all the loaded Conversations
     */
    public List<Conversation> getAllConversations() {
        checkLogin();
        return ConversationFactory.getAllConversations();
    }

    /**
     * Get all conversation IDs
     *
     * @return A list of all the loaded IDs
     */
    public List<ConversationID> getAllConversationIDs() {
        checkLogin();
        return ConversationFactory.getAllConversationIDs();
    }

    /**
     * Get all conversations of a given ConversationType
     *
     * @param conversationType ConversationType
     *
     * @return A list of all the loaded Conversation
     */
    public List<Conversation> getAllConversationsByType(final ConversationType conversationType) {
        checkLogin();
        return ConversationFactory.getAllConversationsByType(conversationType);
    }

    /**
     * Get all conversation IDs of a give ConversationType
     *
     * @param conversationType ConversationType
     *
     * @return A list of all the loaded ConversationIDs
     */
    public List<ConversationID> getAllConversationIDsByType(final ConversationType conversationType) {
        checkLogin();
        return ConversationFactory.getAllConversationIDsByType(conversationType);
    }

    /**
     * Get list of ConversationIDs owned by the given federation ID
     *
     * @param federationID FederationID
     *
     * @return List of ConversationIDs or null if not found
     */
    public List<ConversationID> getConversationIDsOwnedBy(final FederationID federationID) {
        checkLogin();
        return ConversationFactory.getConversationIDsOwnedBy(federationID);
    }

    /**
     * Merge all participants from the given conversations to a new or existing conversation.
     *
     * @param title                 Title of merged conversation
     * @param parentConversationID  ConversationID
     * @param image                 bytes of jpg or png file representing a picture to go with the text
     * @param conversationType      ConversationType
     * @param mergedConversationIDs List of ConversationIDs to merge
     * @param keepExisting          Whether to keep the existing conversations
     *
     * @return The merged conversation
     */
    public Conversation mergeConversations(final String title, final ConversationID parentConversationID,
            final HyperContent image, final ConversationType conversationType,
            final List<ConversationID> mergedConversationIDs, final boolean keepExisting) {
        checkLogin();
        return ConversationFactory
                .mergeConversations(title, parentConversationID, image, conversationType, mergedConversationIDs,
                        keepExisting);
    }

    /**
     * Create a new conversation and copy subscribers from the fromConversationID.
     *
     * @param title             Title of the new conversation
     * @param parentConversationID ConversationID
     * @param image             bytes of jpg or png file representing a picture to go with the text
     * @param conversationType  ConversationType
     * @param fromConversationID ConversationID to copy subscriber IDs from
     * @param subscriberIDs     Subscriber IDs to add to the new conversation
     * @param keepExisting      Whether to keep the existing subscribers
     *
     * @return The forked conversation or null if unable to fork.
     */
    public Conversation forkConversation(final String title, final ConversationID parentConversationID,
            final HyperContent image, final ConversationType conversationType,
            final ConversationID fromConversationID, final List<FederationID> subscriberIDs, final boolean keepExisting) {
        checkLogin();
        return ConversationFactory.forkConversation(title, parentConversationID, image, conversationType, fromConversationID,
                subscriberIDs, keepExisting);

    }

    /**
     * Move a list of FederationIDs from one conversation to another.
     *
     * @param fromConversationID ConversationID to move FederationIDs from
     * @param toConversationID   ConversationID to move FederationIDs to
     * @param subscriberIDs      List of FederationID's to be moved from one conversation to another conversation
     * @param keepExisting       Whether to keep the subscribers in the from conversation
     */
    public void moveSubscribers(final ConversationID fromConversationID, final ConversationID toConversationID,
            final List<FederationID> subscriberIDs, final boolean keepExisting) {
        checkLogin();
        ConversationFactory.moveSubscribers(fromConversationID, toConversationID, subscriberIDs, keepExisting);
    }

    /**
     * Delete the conversation corresponding to the ID.
     *
     * @param conversationID ConversationID
     */
    public void deleteConversation(final ConversationID conversationID) {
        checkLogin();
        ConversationFactory.deleteConversation(conversationID, getSystemCurrentTimeMillis());
    }

    /**
     * Leave a conversation.
     *
     * @param conversationID Unique ID of the conversation to be left.
     */
    public void leaveConversation(final ConversationID conversationID) {
        checkLogin();
        ConversationFactory.leaveConversation(conversationID, this.getSystemCurrentTimeMillis(), true);
    }

    /**
     * This method adds or replaces a Conversation.
     *
     * @param conversation The conversation to put.
     */
    public void putConversation(final Conversation conversation) {
        checkLogin();
        ConversationFactory.handlePutConversation(conversation);
    }

    /**
     * Set conversation type
     *
     * @param conversationID   ConversationID
     * @param conversationType ConversationType
     */
    public void setConversationType(final ConversationID conversationID, final ConversationType conversationType) {
        checkLogin();
        ConversationFactory.setConversationType(conversationID, conversationType);
    }

    /**
     * This method will set the title property of an owned conversation.
     *
     * @param conversationID Unique ID of the conversation to update
     * @param title New title
     */
    public void putConversationTitle(final ConversationID conversationID,final  String title) {
        checkLogin();
        ConversationFactory.putConversationTitle(conversationID, title);
    }

    /**
     * This method gets the public name from a conversation.
     *
     * @param conversationID Unique ID of the conversation to get name for
     *
     * @return Public name of conversation
     */
    public String getPublicName(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getPublicName(conversationID);
    }

    /**
     * This method gets the public icon from a conversation.
     *
     * @param conversationID Unique ID of the conversation to get icon for
     *
     * @return Public icon of conversation
     */
    public long getPublicIcon(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getPublicIcon(conversationID);
    }

    /**
     * This method will set the image property of an owned conversation.
     *
     * @param conversationID Unique ID of the conversation to update.
     * @param image          bytes of a jpg or png file that captures the topic of the post.
     */
    public void putConversationImage(final ConversationID conversationID,final  HyperContent image) {
        checkLogin();
        ConversationFactory.putConversationImage(conversationID, image);
    }

    /**
     * This method will set the image property of an owned conversation.
     *
     * @param conversationID  Unique ID of the conversation to update.
     * @param unencryptedImage The image data.
     * @param mimeType        The type of the image.
     */
    public void putConversationImage(final ConversationID conversationID,final  byte[] unencryptedImage,
            final String mimeType) {
        checkLogin();
        ConversationFactory.putConversationImage(conversationID, unencryptedImage, mimeType);
    }

    /**
     * This method will set the hyperContent property of an owned conversation.
     *
     * @param conversationID  Unique ID of the conversation to update.
     * @param hyperContent Hyper content to put
     */
    public void putConversationHyperContent(final ConversationID conversationID,final  HyperContent hyperContent) {
        checkLogin();
        ConversationFactory.handlePutHyperContent(conversationID, hyperContent, getSystemCurrentTimeMillis(),
                true);
    }

    /**
     * Get conversation metadata
     *
     * @param conversationID Conversation ID
     *
     * @return Conversation metadata
     */
    public ConversationMetaData getConversationMetaData(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getMetaData(conversationID);
    }

    /**
     * Get the description of the last message in the conversation
     *
     * @return Description of last message in the conversation
     */
    public String getLastMessageDescription(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getLastMessageDescription(conversationID);
    }

    /**
     * Get count of unviewed messages in the conversation
     *
     * @return Count of unviewed messages in the conversation
     */
    public long getUnViewedMessageCount(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getUnViewedMessageCount(conversationID);
    }

    /**
     * Is conversation muted
     *
     * @return Is conversation muted
     */
    public boolean isConversationMuted(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.isConversationMuted(conversationID);
    }

    /**
     * Set conversation muted
     *
     * @param conversationID Conversation ID
     * @param muted          Muted
     */
    public void setConversationMuted(final ConversationID conversationID,final  boolean muted) {
        checkLogin();
        ConversationFactory.setConversationMuted(conversationID, muted);
    }

    /**
     * Get conversation pinned
     *
     * @return Conversation pinned
     */
    public boolean isConversationPinned(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.isConversationPinned(conversationID);
    }

    /**
     * Set whether conversation is pinned
     *
     * @param conversationID Conversation ID
     * @param pinned         Pinned
     */
    public void setConversationPinned(final ConversationID conversationID,final  boolean pinned) {
        checkLogin();
        ConversationFactory.setConversationPinned(conversationID, pinned);
    }

    /**
     * Set the current marker.
     *
     * @param conversationID Conversation ID
     * @param currentMarker  Current marker timestamp
     */
    public void setCurrentMarker(final ConversationID conversationID,final  long currentMarker) {
        checkLogin();
        ConversationFactory.setCurrentMarker(conversationID, currentMarker);
    }

    /**
     * Get the current marker.
     *
     * @return Current marker timestamp
     */
    public long getCurrentMarker(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getCurrentMarker(conversationID);
    }

    /**
     * Set the previous marker.
     *
     * @param conversationID  Conversation ID
     * @param previousMarker Previous marker timestamp
     */
    public void setPreviousMarker(final ConversationID conversationID,final  long previousMarker) {
        checkLogin();
        ConversationFactory.setPreviousMarker(conversationID, previousMarker);
    }

    /**
     * Get the previous marker.
     *
     * @return Previous marker timestamp
     */
    public long getPreviousMarker(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getPreviousMarker(conversationID);
    }

    /**
     * Set markers
     *
     * @param conversationID  Conversation ID
     * @param previousMarker Previous marker timestamp
     * @param currentMarker  Current marker timestamp
     */
    public void setMarkers(final ConversationID conversationID,final  long previousMarker,
            final long currentMarker) {
        checkLogin();
        ConversationFactory.handleSetMarkers(conversationID, previousMarker, currentMarker, true);
    }

    /**
     * Get media marker
     *
     * @param rootChunkID RootChunkID
     *
     * @return Media marker
     */
    public long getMediaMarker(final RootChunkID rootChunkID) {
        checkLogin();
        return MessageFactory.getMediaMarker(rootChunkID);
    }

    /**
     * Set media marker
     *
     * @param rootChunkID RootChunkID
     * @param count       Media marker
     */
    public void setMediaMarker(final RootChunkID rootChunkID,final  long count) {
        checkLogin();
        MessageFactory.setMediaMarker(rootChunkID, count, getSystemCurrentTimeMillis(), true);
    }


    /**
     * Reject a conversation invite originating from another endpoint.
     *
     * @param conversation The conversation that is to be rejected
     */
    public void rejectConversation(final Conversation conversation) {
        checkLogin();
        long endTime = this.getSystemCurrentTimeMillis();
        // The timestamp used is never earlier than when this federation was invited, even if the
        // local clock is behind the inviter's.
        long timeInvited = conversation.getWhenInvited(EndpointFactory.getMyFederationID());
        ConversationFactory.rejectConversation(conversation, Math.max(endTime, timeInvited));
    }

    /**
     * Accept a conversation invite originating from another endpoint.
     *
     * @param conversation The conversation to accept
     */
    public void acceptConversation(final Conversation conversation) {
        checkLogin();
        long endTime = this.getSystemCurrentTimeMillis();
        long timeInvited = conversation.getWhenInvited(EndpointFactory.getMyFederationID());
        ConversationFactory.acceptConversation(conversation, Math.max(endTime, timeInvited));
    }

    /**
     * Get when joined conversation
     *
     * @param conversationID ConversationID
     *
     * @return When joined conversation
     */
    public long getTimeJoined(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getTimeJoined(conversationID);
    }

    /**
     * Get when the given FederationID joined a conversation
     *
     * @param conversationID ConversationID
     * @param federationID   FederationID
     *
     * @return Timestamp of when this FederationID joined a conversation
     */
    public long getTimeJoined(final ConversationID conversationID,final  FederationID federationID) {
        checkLogin();
        return ConversationFactory.getTimeJoined(conversationID, federationID);
    }

    /**
     * Is the provided FederationID already invited to the provided ConversationID?
     *
     * @param conversationID ConversationID
     * @param federationID   FederationID
     *
     * @return True if the provided FederationID is already invited
     */
    public boolean isAlreadyInvited(final ConversationID conversationID,final  FederationID federationID) {
        checkLogin();
        return ConversationFactory.isAlreadyInvited(conversationID, federationID);
    }

    /**
     * Get invited Federation IDs
     *
     * @param conversationID ConversationID
     *
     * @return Invited Federation IDs
     */
    public List<FederationID> getInvitedFederationIDs(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getInvitedFederationIDs(conversationID);
    }

    /**
     * Outcast the given post ID
     *
     * @param postID Post ID
     */
    public void outcastPostSummary(final ConversationID postID) {
        checkLogin();
        ConversationFactory.outcastConversation(postID, getSystemCurrentTimeMillis(), true);
    }

    /**
     * Outcast the given post summary
     *
     * @param postSummary Post summary
     */
    public void outcastPostSummary(final PostSummary postSummary) {
        outcastPostSummary(postSummary.conversationID);
    }

    /**
     * Write a ConversationOutcast
     *
     * @param conversationID Conversation to make outcast
     */
    public void outcastConversation(final ConversationID conversationID) {
        checkLogin();
        ConversationFactory.outcastConversation(conversationID, getSystemCurrentTimeMillis(), true);
    }

    /**
     * Write a list of ConversationOutcast(s)
     *
     * @param conversationIDs ConversationID
     */
    public void outcastConversations(final List<ConversationID> conversationIDs) {
        checkLogin();
        ConversationFactory.outcastConversations(conversationIDs, getSystemCurrentTimeMillis(), true);
    }

    /**
     * Get total outcast conversations
     *
     * @return Total outcast conversations
     */
    public long getTotalOutcastConversations() {
        checkLogin();
        return ConversationFactory.getTotalOutcastConversations();
    }

    /**
     * Get outcast ConversationIDs
     *
     * @return Outcast conversation IDs
     */
    public List<ConversationID> getOutcastConversationIDs() {
        checkLogin();
        return ConversationFactory.getOutcastConversationIDs();
    }

    /**
     * Clear all outcast conversations
     */
    public void clearOutcastConversations() {
        checkLogin();
        ConversationFactory.clearOutcastConversations(getSystemCurrentTimeMillis());
    }

    /**
     * Restore a single conversation form the outcasts table
     *
     * @param conversationID ConversationID of the conversation to be restored
     */
    public void restoreOutcastConversation(final ConversationID conversationID) {
        checkLogin();
        ConversationFactory.restoreOutcastConversation(conversationID, getSystemCurrentTimeMillis(), true);
    }

    /**
     * Restore a list of conversations from the outcasts table
     *
     * @param conversationIDs ConversationIDs of conversations to be restored
     */
    public void restoreOutcastConversations(final List<ConversationID> conversationIDs) {
        checkLogin();
        ConversationFactory.restoreOutcastConversations(conversationIDs, getSystemCurrentTimeMillis(),
                true);
    }

    // **************************************
    // CONVERSATION MANAGEMENT
    // **************************************

    /**
     * This method will create a ConversationType.starDrop conversation.
     *
     * @param federationIDs        FederationIDs
     * @param contentDescriptors List of content descriptors with tags and story elements
     * @param listener           Chunk creation listener
     *
     * @return The created star drop conversation
     */
    public Conversation createStarDrop(final List<FederationID> federationIDs,
            final List<ContentDescriptor> contentDescriptors,
            final ChunkCreationListener listener) {

        // create conversation and set it's type to starDrop
        checkLogin();
        // Star drops always have an empty title, an empty HyperContent, and no parent.
        return ConversationFactory.createConversation(
                "",
                null,
                null,
                ConversationType.starDrop,
                null,
                null,
                null,
                new HyperContent(),
                federationIDs,
                contentDescriptors,
                listener,
                null);
    }

    /**
     * This method will create a ConversationType.starDrop conversation with the given star bundle content descriptor.
     *
     * @param federationIDs               FederationIDs
     * @param starBundleContentDescriptor Content descriptor of the star bundle
     * @param contentDescriptors          List of content descriptors with tags and story elements
     * @param listener                    Chunk creation listener
     *
     * @return The created star drop conversation
     */
    public Conversation createStarDrop(final List<FederationID> federationIDs,
            final ContentDescriptor starBundleContentDescriptor,
            final List<ContentDescriptor> contentDescriptors,
            final ChunkCreationListener listener) {

        // create conversation and set it's type to starDrop
        checkLogin();
        return ConversationFactory.createConversation(
                "",
                null,
                null,
                ConversationType.starDrop,
                null,
                null,
                null,
                new HyperContent(),
                federationIDs,
                contentDescriptors,
                listener,
                starBundleContentDescriptor);
    }

    /**
     * This method provides the ability to create a post with a title, some hyper content, an optional parent
     * conversationID or null, along with some flags.
     *
     * @param title              The story or message or title of the conversation.
     * @param parentConversationID parent entities and/or conversation folders from the root to this conversations
     *                           immediate parent.
     * @param hyperContent       Hyper content of the post
     * @param repliesAllowed     True if replies are allowed to this post
     * @param freezeReplies      True if replies should be frozen
     * @param acceptsPayments    True if payments should be accepted
     * @param contentDescriptors   List of content descriptors with tags and story elements
     * @param listener           Chunk creation listener
     *
     * @return The newly created post
     */
    public Conversation createPost(
            final String title,
            final ConversationID parentConversationID,
            final HyperContent hyperContent,
            final boolean repliesAllowed,
            final boolean freezeReplies,
            final boolean acceptsPayments,
            final List<ContentDescriptor> contentDescriptors,
            final ChunkCreationListener listener) {

        //Create the list of post features
        List<ConversationFeature> features = new ArrayList<>();
        // Only the non-default settings become features. Allowing replies adds nothing, and
        // forbidding them adds noRepliesAllowed.
        if (!repliesAllowed) {
            features.add(ConversationFeature.noRepliesAllowed);
        }
        if (acceptsPayments) {
            features.add(ConversationFeature.acceptsPayments);
        }
        if (freezeReplies) {
            features.add(ConversationFeature.freezeReplies);
        }
        return createPost(title, parentConversationID, hyperContent, features, contentDescriptors, listener);
    }

    /**
     * This method provides the ability to create a post with a title, some hyper content, an optional parent
     * conversationID or null, along with some features.
     *
     * @param title              The story or message or title of the conversation.
     * @param parentConversationID parent entities and/or conversation folders from the root to this conversations
     *                           immediate parent.
     * @param hyperContent       Hyper content of the post
     * @param features           List of ConversationFeatures
     * @param contentDescriptors List of content descriptors with tags and story elements
     * @param listener           Chunk creation listener
     *
     * @return The newly created post
     */
    public Conversation createPost(
            final String title,
            final ConversationID parentConversationID,
            final HyperContent hyperContent,
            final List<ConversationFeature> features,
            final List<ContentDescriptor> contentDescriptors,
            final ChunkCreationListener listener) {

        //Create the conversation as a post
        checkLogin();
        // Posts start with no subscribers.
        return ConversationFactory.createConversation(title,
                parentConversationID,
                null,
                ConversationType.post,
                null,
                null,
                features,
                hyperContent,
                new ArrayList<>(),
                contentDescriptors,
                listener,
                null);
    }

    /**
     * Modify a post.
     *
     * @param postID               ConversationID to be modified
     * @param parentConversationID parent entities and/or conversation folders from the root to this conversations
     *                           immediate parent
     * @param title              The story or message or title of the post. May be null
     * @param featuresToAdd      The features to add to the post. May be null
     * @param featuresToRemove   The features to remove from the post. May be null
     * @param modifiedHyperContent       Hyper content to add or replace
     * @param rootChunksToRemove List of RootChunkIDs to remove or null not to remove anything
     * @param contentDescriptors List of content descriptors with tags and story elements
     * @param listener           Chunk creation listener
     *
     * @return True if successful
     */
    public boolean modifyPost(
            final ConversationID postID,
            final ConversationID parentConversationID,
            final String title,
            final List<ConversationFeature> featuresToAdd,
            final List<ConversationFeature> featuresToRemove,
            final HyperContent modifiedHyperContent,
            final List<RootChunkID> rootChunksToRemove,
            final List<ContentDescriptor> contentDescriptors,
            final ChunkCreationListener listener) {
        checkLogin();
        return ConversationFactory.modifyPost(postID, parentConversationID, title, featuresToAdd, featuresToRemove,
                modifiedHyperContent,
                rootChunksToRemove, contentDescriptors, listener, this.getSystemCurrentTimeMillis());
    }

    /**
     * Modify a post.
     *
     * @param postID               Post ID to be modified
     * @param parentConversationID parent entities and/or conversation folders from the root to this conversations
     *                           immediate parent
     * @param title              The story or message or title of the post. May be null
     * @param repliesAllowed     True if replies are allowed to this post
     * @param freezeReplies      True if replies should be frozen.
     * @param acceptsPayments    True if payments should be accepted
     * @param hyperContent         Hyper content to add or replace
     * @param rootChunksToRemove   List of RootChunkIDs to remove or null not to remove anything
     * @param contentDescriptors List of content descriptors with tags and story elements
     * @param listener           Chunk creation listener
     *
     * @return True if successful
     */
    public boolean modifyPost(
            final ConversationID postID,
            final ConversationID parentConversationID,
            final String title,
            final boolean repliesAllowed,
            final boolean freezeReplies,
            final boolean acceptsPayments,
            final HyperContent hyperContent,
            final List<RootChunkID> rootChunksToRemove,
            final List<ContentDescriptor> contentDescriptors,
            final ChunkCreationListener listener) {
        // Every flag maps to either an add or a remove, so each call sets all three features
        // explicitly. For example, repliesAllowed=true removes noRepliesAllowed.
        ArrayList<ConversationFeature> featuresToAdd = new ArrayList<>();
        ArrayList<ConversationFeature> featuresToRemove = new ArrayList<>();
        if (repliesAllowed) {
            featuresToRemove.add(ConversationFeature.noRepliesAllowed);
        } else {
            featuresToAdd.add(ConversationFeature.noRepliesAllowed);
        }
        if (freezeReplies) {
            featuresToAdd.add(ConversationFeature.freezeReplies);
        } else {
            featuresToRemove.add(ConversationFeature.freezeReplies);
        }
        if (acceptsPayments) {
            featuresToAdd.add(ConversationFeature.acceptsPayments);
        } else {
            featuresToRemove.add(ConversationFeature.acceptsPayments);
        }
        return modifyPost(postID, parentConversationID, title, featuresToAdd, featuresToRemove, hyperContent,
                rootChunksToRemove,
                contentDescriptors, listener);
    }

    /**
     * Get publishers
     *
     * @return List of publishers
     */
    public List<Publisher> getPublishers() {
        checkLogin();

        // if I'm an MCP then get all publishers
        if (Constants.I_AM_AN_MCP) {
            return ConversationFactory.getPublishers();
        } else {
            throw new MiviViaException("You must be an MCP to call this method");
        }
    }

    // **************************************
    // POST AND COMMUNITY MANAGEMENT
    // **************************************
    /**
     * This method provides the ability to create a community.
     *
     * @param title         The story or message or title of the conversation.
     * @param hyperContent  Hyper content of the community
     * @param anyoneCanPost True if anyone can post to this community. False if not.
     * @param acceptsPayments True if payments should be accepted
     *
     * @return The newly created Community
     */
    public Conversation createCommunity(final String title, final HyperContent hyperContent, final boolean anyoneCanPost, final boolean acceptsPayments) {
        return createCommunity(null, title, hyperContent, anyoneCanPost, acceptsPayments);
    }

    /**
     * This method provides the ability to create a community.
     *
     * @param title              The story or message or title of the conversation.
     * @param hyperContent       Hyper content of the community
     * @param features List of CommunityFeatures
     *
     * @return The newly created Community
     */
    public Conversation createCommunity(final String title, final HyperContent hyperContent, final List<ConversationFeature> features) {
        return createCommunity(null, title, hyperContent, features);
    }

    /**
     * This method provides the ability to create a community - optionally as a subcommunity under a parent community.
     *
     * @param title                The story or message or title of the conversation.
     * @param parentConversationID   parent entities and/or conversation folders from the root to this conversations
     *                             immediate parent.
     * @param hyperContent           Hyper content of the community
     * @param anyoneCanPost        True if anyone can post to this community. False if not.
     * @param acceptsPayments True if payments should be accepted
     *
     * @return The newly created Community
     */
    public Conversation createCommunity(final ConversationID parentConversationID,
            final String title,
            final HyperContent hyperContent,
            final boolean anyoneCanPost, final boolean acceptsPayments) {

        //Create the list of community features
        List<ConversationFeature> features = new ArrayList<>();
        if (anyoneCanPost) {
            features.add(ConversationFeature.anyoneCanPost);
        }
        if (acceptsPayments) {
            features.add(ConversationFeature.acceptsPayments);
        }
        return createCommunity(parentConversationID, title, hyperContent, features);

    }

    /**
     * This method provides the ability to create a community.
     *
     * @param title              The story or message or title of the conversation.
     * @param parentConversationID parent entities and/or conversation folders from the root to this conversations
     *                           immediate parent.
     * @param hyperContent       Hyper content of the community
     * @param features           List of CommunityFeatures
     *
     * @return The newly created Community
     */
    public Conversation createCommunity(final ConversationID parentConversationID,
            final String title,
            final HyperContent hyperContent,
            final List<ConversationFeature> features) {

        //Create a conversation of type community
        checkLogin();
        return ConversationFactory.createConversation(title, parentConversationID, null, ConversationType.community, null,
                null, features, hyperContent, new ArrayList<>());
    }

    /**
     * Modify a community
     *
     * @param communityID          Community ID
     * @param parentConversationID parent entities and/or conversation folders from the root to this conversations
     *                           immediate parent.
     * @param title              The new title or message or story of the conversation.
     * @param hyperContent         Hyper content to update or null
     * @param featuresToAdd      List of community features to add or null
     * @param featuresToRemove   List of community features to remove or null
     *
     * @return True if successful
     */
    public boolean modifyCommunity(
            final ConversationID communityID,
            final ConversationID parentConversationID,
            final String title,
            final HyperContent hyperContent,
            final List<ConversationFeature> featuresToAdd,
            final List<ConversationFeature> featuresToRemove) {
        checkLogin();
        return ConversationFactory.modifyCommunity(communityID, parentConversationID, title, hyperContent, featuresToAdd,
                featuresToRemove);
    }



    /**
     * Modify a community
     *
     * @param communityID          Community ID
     * @param parentConversationID parent entities and/or conversation folders from the root to this conversations
     *                           immediate parent.
     * @param title              The new title or message or story of the conversation.
     * @param hyperContent         Hyper content to update or null
     * @param anyoneCanPost      True if anyone can post to this community. False if not.
     * @param acceptsPayments True if payments should be accepted
     *
     * @return True if successful
     */
    public boolean modifyCommunity(
            final ConversationID communityID,
            final ConversationID parentConversationID,
            final String title,
            final HyperContent hyperContent,
            final boolean anyoneCanPost, final boolean acceptsPayments) {
        checkLogin();
        // Both features are always set explicitly, one way or the other, as in modifyPost.
        ArrayList<ConversationFeature> featuresToAdd = new ArrayList<>();
        ArrayList<ConversationFeature> featuresToRemove = new ArrayList<>();
        if (anyoneCanPost) {
            featuresToAdd.add(ConversationFeature.anyoneCanPost);
        } else {
            featuresToRemove.add(ConversationFeature.anyoneCanPost);
        }
        if (acceptsPayments) {
            featuresToAdd.add(ConversationFeature.acceptsPayments);
        } else {
            featuresToRemove.add(ConversationFeature.acceptsPayments);
        }
        return modifyCommunity(communityID, parentConversationID, title, hyperContent, featuresToAdd, featuresToRemove);
    }

    /**
     * Get post IDs by community ID
     *
     * @param communityID Community ID
     *
     * @return Post IDs
     */
    public Set<ConversationID> getPostIDsByCommunityID(final ConversationID communityID) {
        checkLogin();
        return ConversationFactory.getConversationIDsByCommunity(communityID);
    }

    /**
     * Is posting allowed?
     *
     * @return True if posting is allowed
     */
    public boolean isPostAllowed(final ConversationID communityID) {
        checkLogin();
        return ConversationFactory.isPostAllowed(communityID);
    }

    /**
     * Is replies allowed?
     *
     * @param postID Post ID
     *
     * @return True if replies allowed
     */
    public boolean isAllowsReplies(final ConversationID postID) {
        checkLogin();
        return ConversationFactory.isAllowsReplies(postID);
    }

    /**
     * Move post under the given community
     *
     * @param postID            Post ID of post to move
     * @param toCommunityID Top level or subcommunity ID
     */
    public void movePostToCommunity(final ConversationID postID,final  ConversationID toCommunityID) {
        checkLogin();
        ConversationFactory.movePostToCommunity(postID, toCommunityID);
    }

    /**
     * Move subcommunity to a community
     *
     * @param subCommunityID       Sub community ID
     * @param toParentConversationID Top level or subcommunity ID
     */
    public void moveSubCommunityToCommunity(final ConversationID subCommunityID,final  ConversationID toParentConversationID) {
        checkLogin();
        ConversationFactory.moveSubCommunityToCommunity(subCommunityID, toParentConversationID);
    }

    /**
     * Request to join the post that this signet belongs to
     *
     * @param signet Signet
     * @param postID     Post ID to join
     */
    public void requestToJoinPost(final Signet signet,final  ConversationID postID) {
        checkLogin();
        // A join request is a relationship request that carries the post ID. The community variant
        // below passes the community ID the same way.
        SalutationManager.getInstance().requestRelationship(Collections.singletonList(signet), false, false, postID);
    }

    /**
     * Request to join the community that this signet belongs to
     *
     * @param signet Signet
     * @param communityID            Community ID to join
     */
    public void requestToJoinCommunity(final Signet signet,final  ConversationID communityID) {
        checkLogin();
        SalutationManager.getInstance().requestRelationship(Collections.singletonList(signet), false, false, communityID);
    }

    /**
     * Join a community
     *
     * @param community Community
     */
    public void joinCommunity(final Conversation community) {
        joinCommunity(community.getConversationID());
    }

    /**
     * Join a community
     *
     * @param communityID Community ID
     */
    public void joinCommunity(final ConversationID communityID) {
        checkLogin();
        ConversationFactory.joinCommunity(communityID);
    }

    /**
     * Join a post
     *
     * @param postSummary Post Summary
     */
    public void joinPost(final PostSummary postSummary) {
        joinPost(postSummary.conversationID);
    }

    /**
     * Join a post
     *
     * @param postSummaryID Post Summary ID
     */
    public void joinPost(final ConversationID postSummaryID) {
        checkLogin();
        ConversationFactory.joinPost(postSummaryID);
    }

    /**
     * Get the list of joined post IDs
     *
     * @return List of joined post IDs
     */
    public List<String> getJoinedPostIDs() {
        checkLogin();
        return ConversationFactory.getJoinedPostIDs();
    }

    /**
     * Cast my vote for a post
     *
     * @param postID      Post ID
     * @param upOrDown DownVote or UpVote
     */
    public void castMyVote(final ConversationID postID,final  Vote upOrDown) {
        checkLogin();
        ConversationFactory.castMyVote(postID, upOrDown, getSystemCurrentTimeMillis(), true);
    }

    /**
     * Get my vote associated with this post
     *
     * @param postID Post ID
     *
     * @return My vote for the given post
     */
    public Vote getMyVote(final ConversationID postID) {
        checkLogin();
        return ConversationFactory.getMyVote(postID);
    }

    /**
     * Get conversation features associated to the post
     *
     * @param conversationID Post ID
     *
     * @return Features associated with the given post
     */
    public List<ConversationFeature> getConversationFeatures(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getConversationFeatures(conversationID);
    }

    /**
     * Add a post feature
     *
     * @param conversationID Post ID
     * @param feature        Feature to add
     */
    public void addConversationFeature(final ConversationID conversationID,final  ConversationFeature feature) {
        checkLogin();
        ConversationFactory.addConversationFeature(conversationID, feature);
    }

    /**
     * Remove a post feature
     *
     * @param conversationID Post ID
     * @param feature        Feature to remove
     */
    public void removeConversationFeature(final ConversationID conversationID,final  ConversationFeature feature) {
        checkLogin();
        ConversationFactory.removeConversationFeature(conversationID, feature);
    }
	
	// *****************************
    // 7. SUBSCRIBER MANAGEMENT
    // *****************************

    /**
     * Send an invite to join an existing conversation
     *
     * @param conversationID Post, Community or Conversation ID
     * @param invitedIDs  A list of IDs to invite
     */
    public void inviteSubscribersToConversation(final ConversationID conversationID,
            final List<FederationID> invitedIDs) {
        checkLogin();
        ConversationFactory.inviteSubscribersToConversation(conversationID, invitedIDs, getSystemCurrentTimeMillis());
    }

    /**
     * Check whether a FederationID is a Subscriber of a conversation
     *
     * @param conversationID Post, Community or Conversation ID
     * @param federationID          A FederationID
     *
     * @return True is the provided FederationID is a Subscriber of the conversation
     */
    public boolean isSubscriber(final ConversationID conversationID,final  FederationID federationID) {
        checkLogin();
        return ConversationFactory.isSubscriber(conversationID, federationID);
    }

    /**
     * Delete the provided list of subscriber IDs from the given conversation ID.
     *
     * @param conversationID Post conversation, Community conversation or conversation ID
     * @param deletedIDs        List of subscriber IDs to delete from the conversation
     */
    public void deleteSubscribersFromConversation(final ConversationID conversationID, final List<FederationID> deletedIDs) {
        checkLogin();
        ConversationFactory
                .handleDeleteSubscribersFromConversation(conversationID, deletedIDs, getSystemCurrentTimeMillis(),
                        true);
    }

    // *****************************
    // 8. MODERATOR MANAGEMENT
    // *****************************

    /**
     * Set or remove Moderator rights for a Subscriber in a given conversation
     *
     * @param conversationID Post, Community or Conversation ID
     * @param ID          Moderator ID
     * @param moderator   Whether to add or remove Moderator rights
     */
    public void setModerationRights(final ConversationID conversationID,final FederationID ID,final boolean moderator) {
        checkLogin();
        ConversationFactory.setModerationRights(conversationID, ID, moderator);
    }

    /**
     * Is the provided FederationID moderator of the given conversation
     *
     * @param conversationID ConversationID
     * @param federationID   FederationID
     *
     * @return True if the provided FederationID is a moderator of the given conversation
     */
    public boolean isModerator(final ConversationID conversationID,final  FederationID federationID) {
        checkLogin();
        return ConversationFactory.isModerator(conversationID, federationID);
    }

    /**
     * Do I have moderator rights to edit a post, community or conversation?
     *
     * @param conversationID Post, Community or Conversation ID
     *
     * @return True if I have moderator rights
     */
    public boolean doIHaveModeratorRightsTo(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.doIHaveModeratorRightsTo(conversationID);
    }

    /**
     * Do I have moderator rights to edit a post, community or conversation?
     *
     * @param conversation Post, Community or Conversation
     *
     * @return True if I have moderator rights
     */
    public boolean doIHaveModeratorRightsTo(final Conversation conversation) {
        checkLogin();
        return ConversationFactory.doIHaveModeratorRightsTo(conversation);
    }

    // **************************************
    // REAL-TIME STREAMING SERVICES
    // **************************************

    /**
     * Get RTS conversation IDs
     *
     * @return RTS conversation IDs
     */
    public List<ConversationID> getRTSConversationIDs() {
        checkLogin();
        return ConversationFactory.getRTSConversationIDs();

    }

    /**
     * Add RTS listener to react to real time streaming events
     *
     * @param conversationID ConversationID
     * @param rtsListener    RTS listener
     */
    public void addRTSListener(final ConversationID conversationID,final  RTSListener rtsListener) {
        checkLogin();
        ConversationFactory.addRTSListener(conversationID, rtsListener);
    }

    /**
     * Remove RTS from real time streaming event listeners
     *
     * @param conversationID ConversationID
     * @param rtsListener    RTS listener
     */
    public void removeRTSListener(final ConversationID conversationID,final  RTSListener rtsListener) {
        checkLogin();
        ConversationFactory.removeRTSListener(conversationID, rtsListener);
    }

    /**
     * Start a real time streaming service for the given conversationID
     *
     * @param conversationID ConversationID
     *
     * @return True if you can successfully start RTS for this conversation
     */
    public boolean startRTS(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.startRTS(conversationID);
    }

    /**
     * Leave the real time streaming session for the given conversationID
     *
     * @param conversationID ConversationID
     *
     * @return True if successfully left RTS session
     */
    public boolean leaveRTS(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.leaveRTS(conversationID);
    }

    /**
     * Accept a real time streaming session for the given conversationID
     *
     * @param conversationID ConversationID
     *
     * @return True if successfully accepted the RTS session
     */
    public boolean acceptRTS(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.acceptRTS(conversationID);
    }

    /**
     * Reject a real time streaming session for the given conversationID
     *
     * @param conversationID ConversationID
     *
     * @return True if successfully rejected RTS
     */
    public boolean rejectRTS(final ConversationID conversationID, final RTSRejectReason reason) {
        checkLogin();
        return ConversationFactory.rejectRTS(conversationID, reason);
    }

    /**
     * Park the real time streaming session for the given conversationID
     *
     * @param conversationID ConversationID
     *
     * @return True if successfully parked RTS
     */
    public boolean parkRTS(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.parkRTS(conversationID);
    }

    /**
     * Resume the real time streaming session for the given conversationID
     *
     * @param conversationID ConversationID
     *
     * @return True is successfully resumed RTS
     */
    public boolean resumeRTS(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.resumeRTS(conversationID);
    }

    /**
     * Get RTS participants
     *
     * @param conversationID ConversationID
     *
     * @return List of RTS participants
     */
    public List<EndpointID> getParticipants(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getParticipants(conversationID);
    }

    /**
     * Send real time streaming data
     *
     * @param conversationID ConversationID
     * @param payload    Payload
     *
     * @return True if the payload was successfully sent
     */
    public boolean sendRTSData(final ConversationID conversationID,final  byte[] payload) {
        checkLogin();
        return ConversationFactory.sendRTSData(conversationID, payload);
    }

    /**
     * Send real time streaming data
     *
     * @param conversationID ConversationID
     * @param charArray  Char array
     * @param length     Length of char array
     *
     * @return True if successfully sent RTS data
     */
    public boolean sendRTSData(final ConversationID conversationID,final  char[] charArray,final  int length) {
        // Only the first length chars are sent, encoded as UTF-8, so the byte count can exceed
        // length.
        return sendRTSData(conversationID, new String(charArray, 0, length).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Send RTS auxiliary control data
     *
     * @param conversationID  ConversationID
     * @param byteArray Byte array
     *
     * @return return True if successfully sent RTS
     */
    public boolean sendRTSAuxiliaryControlData(final ConversationID conversationID, final byte[] byteArray) {
        checkLogin();
        return ConversationFactory.sendRTSAuxiliaryControlData(conversationID, byteArray);
    }
	
	
    // *****************************
    // 9. CONVERSATION STREAM MANAGEMENT
    // *****************************

    /**
     * Adds a message to a conversation.
     *
     * @param conversationID ConversationID
     * @param content    Message to add
     */
    public void addMessageToConversation(final ConversationID conversationID,final  Message content) {
        checkLogin();
        ConversationFactory.addMessageToConversation(conversationID, null, content, getSystemCurrentTimeMillis());
    }

    /**
     * Insert a message after an existing message. See addMessageToConversation.
     *
     * @param conversationID   ConversationID
     * @param parentMessageID previous message
     * @param content      Message to add
     */
    public void addMessageToConversation(final ConversationID conversationID,final  MessageID parentMessageID,final  Message content) {
        checkLogin();

        //Add the message to the conversation
        ConversationFactory
                .addMessageToConversation(conversationID, parentMessageID, content, getSystemCurrentTimeMillis());
    }

    /**
     * Delete a message from this conversation.
     *
     * @param conversationID ConversationID containing the message you wish to delete
     * @param messageID      Unique ID of the specific message you wish to delete.
     */
    public void deleteMessageFromConversation(final ConversationID conversationID,final  MessageID messageID) {
        // A single ID is wrapped in a list so that one timestamp covers the whole delete.
        deleteMessagesFromConversation(conversationID, Collections.singletonList(messageID));
    }

    /**
     * Delete a list of messages from this conversation.
     *
     * @param conversationID ConversationID containing the message you wish to delete
     * @param messageIDs      Unique IDs of specific messages you wish to delete.
     */
    public void deleteMessagesFromConversation(final ConversationID conversationID,final  List<MessageID> messageIDs) {
        checkLogin();
        ConversationFactory.deleteMessagesFromConversation(conversationID, messageIDs, getSystemCurrentTimeMillis());
    }

    /**
     * This method will set the life cycle policy of a conversation.
     *
     * @param conversationID ConversationID
     * @param lifeCyclePolicy life cycle policy
     */
    public void setLifeCyclePolicy(final ConversationID conversationID,final  LifeCyclePolicy lifeCyclePolicy) {
        checkLogin();
        ConversationFactory.setLifeCyclePolicy(conversationID, lifeCyclePolicy);
    }

    /**
     * This method will set the default message life cycle policy of a conversation.
     *
     * @param conversationID        ConversationID
     * @param messageLifeCyclePolicy default message life cycle policy
     */
    public void setDefaultLifeCyclePolicy(final ConversationID conversationID,final  LifeCyclePolicy
            messageLifeCyclePolicy) {
        checkLogin();
        ConversationFactory.setDefaultLifeCyclePolicy(conversationID, messageLifeCyclePolicy);
    }

    /**
     * This method will set the policies of a conversation.
     *
     * @param conversationID                 ConversationID
     * @param spotLightLifeCyclePolicy        life cycle policy
     * @param spotLightDefaultLifeCyclePolicy default message life cycle policy
     * @param distributionPolicy              distribution policy
     * @param defaultDistributionPolicy       default message distribution policy
     */
    public void setPolicy(final ConversationID conversationID,final  LifeCyclePolicy spotLightLifeCyclePolicy,
            final LifeCyclePolicy spotLightDefaultLifeCyclePolicy, final DistributionPolicy distributionPolicy,
            final DistributionPolicy defaultDistributionPolicy) {
        checkLogin();
        ConversationFactory.setPolicy(conversationID,
                spotLightLifeCyclePolicy,
                spotLightDefaultLifeCyclePolicy,
                distributionPolicy,
                defaultDistributionPolicy);
    }

    /**
     * This method will return the life cycle policy of a conversation.
     *
     * @param conversationID ConversationID
     *
     * @return life cycle policy
     */
    public LifeCyclePolicy getLifeCyclePolicy(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getLifeCyclePolicy(conversationID);
    }

    /**
     * Is the LifeCyclePolicy delegated to the contained messages?
     *
     * @param conversationID ConversationID
     *
     * @return True if the LifeCyclePolicy is delegated to the contained messages
     */
    public boolean isDelegatedLifeCyclePolicy(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.isDelegatedLifeCyclePolicy(conversationID);
    }

    /**
     * This method will set the distribution policy of a conversation.
     *
     * @param conversationID    ConversationID
     * @param distributionPolicy The distribution policy
     */
    public void setDistributionPolicy(final ConversationID conversationID,final  DistributionPolicy distributionPolicy) {
        checkLogin();
        ConversationFactory.setDistributionPolicy(conversationID, distributionPolicy);
    }

    /**
     * This method will return the distribution policy of a conversation.
     *
     * @param conversationID ConversationID
     *
     * @return The distribution policy
     */
    public DistributionPolicy getDistributionPolicy(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getDistributionPolicy(conversationID);
    }

    /**
     * Is the DistributionPolicy delegated to the contained messages?
     *
     * @param conversationID ConversationID
     *
     * @return True if the DistributionPolicy is delegated to the contained messages
     */
    public boolean isDelegatedDistributionPolicy(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.isDelegatedDistributionPolicy(conversationID);
    }

    /**
     * Add ConversationChangeListener
     *
     * @param conversationChangeListener Conversation change listener
     */
    public void addConversationChangeListener(final ConversationChangeListener conversationChangeListener) {
        checkLogin();
        this.conversationChangeListeners.addIfAbsent(conversationChangeListener);

        //Tell the ConversationFactory to add the user's listener
        ConversationFactory.addChangeListener(conversationChangeListener);
    }

    /**
     * Remove conversation change listener
     *
     * @param conversationChangeListener Conversation change listener
     */
    public void removeConversationChangeListener(final ConversationChangeListener conversationChangeListener) {
        checkLogin();
        //Remove it from the public listeners
        this.conversationChangeListeners.remove(conversationChangeListener);

        //Tell the Conversation Factory to remove it
        ConversationFactory.removeChangeListener(conversationChangeListener);
    }

    /**
     * Add Tag
     *
     * @param tag              Tag
     * @param conversationID  ConversationID
     * @param targetToDistribute Tag target
     */
    public void addTag(final Tag tag,final ConversationID conversationID, final TagTarget targetToDistribute) {
        checkLogin();
        ConversationFactory.handleAddTag(tag, conversationID, getSystemCurrentTimeMillis(), targetToDistribute, true,
                false);
    }

    /**
     * Delete the tag from the provided Conversation
     *
     * @param tag                       Tag
     * @param conversationID           ConversationID
     * @param tagTarget                Tag target
     * @param removeAssociatedObjects  Whether associated objects should also be removed
     */
    public void deleteTag(final Tag tag,final ConversationID conversationID,final  TagTarget tagTarget,final  boolean removeAssociatedObjects) {
        checkLogin();
        ConversationFactory
                .handleDeleteTag(tag, conversationID, getSystemCurrentTimeMillis(), tagTarget, true, removeAssociatedObjects,
                        false);
    }

    /**
     * Check if the tag is valid for the given conversationID
     *
     * @param tag            Tag
     * @param conversationID ConversationID
     *
     * @return True if the tag is valid
     */
    public boolean isStarTagValid(final Tag tag, final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.isStarTagValid(tag, conversationID);
    }

    // **************************************
    // MIVIVIA VAULT API
    // **************************************

    /**
     * Creates a SCIF vault file system node
     *
     * @param directory The directory to contain the new SCIF vault
     * @param title     The name of the SCIF vault
     * @param image     bytes of jpg or png file representing the image of the SCIF vault
     *
     * @return The created SCIF vault
     */
    public Conversation createSCIF(final VaultNode directory, final String title, final HyperContent image) {
        checkLogin();
        // The SCIF node sits under directory with the given title. The conversation title itself
        // is left null.
        return ConversationFactory
                .createConversation(null, null, image, ConversationType.scif, directory, title, null, null,
                        new ArrayList());
    }

    /**
     * Returns the root MiviVia vault file system conversation
     *
     * @return The root MiviVia vault file system conversation
     */
    public Conversation getVaultFileSystem() {
        checkLogin();
        return ConversationFactory.getVaultFileSystem();
    }

    /**
     * Returns the root MiviVia vault file system Conversation ID
     *
     * @return The root MiviVia vault file system Conversation ID
     */
    public ConversationID getVaultFileSystemID() {
        checkLogin();
        return ConversationFactory.getVaultFileSystemID();
    }

    /**
     * Remove the provided VaultNode from its directory
     *
     * @param vaultNode VaultNode to be removed
     */
    public void removeVaultNode(final VaultNode vaultNode) {
        checkLogin();
        ConversationFactory.removeVaultNode(vaultNode);
    }

    /**
     * Remove the VaultNode given its ID, along with all of its children
     *
     * @param vaultNodeId Vault node ID
     */
    public void removeVaultNodeRecursively(final ConversationID vaultNodeId) {
        checkLogin();
        ConversationFactory.removeVaultNodeRecursively(vaultNodeId);
    }

    /**
     * Rename the provided VaultNode
     *
     * @param vaultNode VaultNode
     * @param name   New name of node
     */
    public void renameVaultNode(final VaultNode vaultNode,final  String name) {
        checkLogin();
        ConversationFactory.renameVaultNode(vaultNode, name);
    }

    /**
     * Moves the given vault node to the specified destination
     *
     * @param vaultNode         vault node to move
     * @param destinationFolder vault node directory
     */
    public void moveVaultNode(final VaultNode vaultNode,final  VaultNode destinationFolder) {
        checkLogin();
        ConversationFactory.moveVaultNode(vaultNode, destinationFolder);
    }

    /**
     * Get root vault node
     *
     * @return Root vault node
     */
    public VaultNode getRootVaultNode() {
        checkLogin();
        return ConversationFactory.getRootVaultNode();
    }

    /**
     * Get vault node by VaultNodeID
     *
     * @param vaultNodeID VaultNodeID
     *
     * @return Vault node
     */
    public VaultNode getVaultNode(final VaultNodeID vaultNodeID) {
        checkLogin();
        return ConversationFactory.getVaultNode(vaultNodeID);
    }

    /**
     * Create vault node
     *
     * @param name           Name of the vault node
     * @param conversationID ConversationID with messages referencing any associated secure files
     *
     * @return The created VaultNode
     */
    public VaultNode createVaultNode(final String name,final  ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.createVaultNode(name, conversationID);
    }

    /**
     * Create vault node
     *
     * @param directory      Parent vault node directory under which the file node will be added
     * @param name           Name of the vault node
     * @param conversationID ConversationID with messages referencing any associated secure files
     *
     * @return The created VaultNode
     */
    public VaultNode createVaultNode(final VaultNode directory,final  String name,final  ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.createVaultNode(directory, name, conversationID);
    }

    /**
     * Add vault node
     *
     * @param directory  Parent vault node directory under which the file node will be added
     * @param vaultNode Vault node to add
     */
    public void addVaultNode(final VaultNode directory,final  VaultNode vaultNode) {
        checkLogin();
        ConversationFactory.addVaultNode(directory, vaultNode);
    }

    /**
     * Get file content from message
     *
     * @param messageID Message ID with embedded File Object
     *
     * @return File content
     */
    public byte[] getFileContentFromMessage(final MessageID messageID) {
        checkLogin();
        return MessageFactory.getFileContentFromMessage(messageID);
    }

    /**
     * Get file name from message
     *
     * @param messageID Message ID with embedded File Object
     *
     * @return File name associated with the file
     */
    public String getFileNameFromMessage(final MessageID messageID) {
        checkLogin();
        return MessageFactory.getFileNameFromMessage(messageID);
    }

    /**
     * Renames the file associated with this message
     *
     * @param messageID ID of the message that contains the file
     * @param fileName  New file name from message
     */
    public void renameFileInMessage(final MessageID messageID, final String fileName) {
        checkLogin();
        MessageFactory.renameFileInMessage(messageID, fileName);
    }

    /**
     * Is right to export
     *
     * @param messageID Message ID to secure file
     *
     * @return True if you have the right to export
     */
    public boolean isRightToExport(final MessageID messageID) {
        checkLogin();
        return MessageFactory.isRightToExport(messageID);
    }

    /**
     * Add vault file system change listener
     *
     * @param vaultFileSystemChangeListener Vault file system change listener
     */
    public void addVaultFileSystemChangeListener(final VaultFileSystemChangeListener vaultFileSystemChangeListener) {
        checkLogin();
        // Vault listeners are registered with ConversationFactory but not kept locally, so
        // purgeListeners does not remove them.
        ConversationFactory.addChangeListener(vaultFileSystemChangeListener);
    }

    /**
     * Remove vault file system change listener
     *
     * @param vaultFileSystemChangeListener Vault file system change listener
     */
    public void removeVaultFileSystemChangeListener(final VaultFileSystemChangeListener
            vaultFileSystemChangeListener) {
        checkLogin();
        ConversationFactory.removeChangeListener(vaultFileSystemChangeListener);
    }

    // *****************************
    // HYPERSPACE CONDUIT
    // *****************************

    /**
     * Set the hyperSpace conduit listener.
     *
     * @param hyperSpaceConduitListener Set this listener to handle these messages.
     */
    public void setHyperSpaceConduitListener(final HyperSpaceConduitListener hyperSpaceConduitListener) {
        checkLogin();
        Transporter.getInstance().setHyperSpaceConduitListener(hyperSpaceConduitListener);
    }

    /**
     * Send hyperSpace conduit data to the given endpoint ID.
     *
     * @param destinationEndpointID Endpoint ID of receiving device
     * @param payload               Data payload
     *
     * @return True if successfully sent HyperSpaceConduitData
     */
    public boolean sendHyperSpaceConduitData(final EndpointID destinationEndpointID,final  byte[] payload) {
        checkLogin();
        return Transporter.getInstance().sendHyperSpaceConduitData(destinationEndpointID, payload);
    }

    /**
     * Send hyperSpace conduit data
     *
     * @param destinationEndpointID Endpoint ID of receiving device
     * @param byteBuf               Byte buffer
     *
     * @return True if successfully sent hyperSpace data
     */
    public boolean sendHyperSpaceConduitData(final EndpointID destinationEndpointID,final  ByteBuf byteBuf) {
        checkLogin();
        return Transporter.getInstance().sendHyperSpaceConduitData(destinationEndpointID, byteBuf);
    }

    // *****************************
    // MESSAGE MANAGEMENT
    // *****************************

    /**
     * Cast my vote for a specific message
     *
     * @param conversationID ConversationID
     * @param messageID      MessageID
     * @param upOrDown    UpVote or DownVote
     */
    public void castMyVote(final ConversationID conversationID,final MessageID messageID,final Vote upOrDown) {
        checkLogin();
        MessageFactory.castMyVote(conversationID, messageID, upOrDown, getSystemCurrentTimeMillis(), true);
    }

    /**
     * Get my message vote
     *
     * @param messageID MessageID
     *
     * @return Vote
     */
    public Vote getMessageVote(final MessageID messageID) {
        checkLogin();
        return MessageFactory.getMyVote(messageID);
    }

    /**
     * Create a normal message that tracks views.
     *
     * @param messageContent Hyper content of the message.
     */
    public Message createMessage(final ConversationID conversationID,final  HyperContent messageContent) {
        return createMessage(conversationID, messageContent, MessageType.normal, true);
    }

    /**
     * Create a normal message that tracks views.
     *
     * @param messageContent         Hyper content of the message.
     * @param associatedParentMessage The parent message of this message.
     */
    public Message createMessage(final ConversationID conversationID,final  HyperContent messageContent,final  MessageID associatedParentMessage) {
        return createMessage(conversationID, messageContent, MessageType.normal, true, associatedParentMessage);
    }

    /**
     * Create a message.
     *
     * @param messageContent Hyper content of the message.
     * @param mType         Message type
     * @param trackReceipts Whether to track views of the message
     */
    public Message createMessage(final ConversationID conversationID,final  HyperContent messageContent,final  MessageType mType,final  boolean trackReceipts) {
        return createMessage(conversationID, messageContent, mType, trackReceipts, null);
    }

    /**
     * Create a message.
     *
     * @param messageContent          Hyper content of the message.
     * @param mType                  Message type
     * @param trackReceipts          Whether to track views of the message
     * @param associatedParentMessage The parent message of this message.
     */
    public Message createMessage(final ConversationID conversationID,final  HyperContent messageContent,final MessageType mType,final boolean trackReceipts,
            final MessageID associatedParentMessage) {
        checkLogin();
        return MessageFactory
                .createMessage(conversationID, messageContent, mType, trackReceipts, associatedParentMessage);
    }

    /**
     * Creates a message containing a file
     *
     * @param conversationID ConversationID
     * @param fileName          File name
     * @param fileContent       File contents
     * @param trackViews        Whether to track views of the message
     *
     * @return Message containing the file
     */
    public Message createMessageContainingFile(final ConversationID conversationID,final  String fileName,final  byte[] fileContent, boolean trackViews) {
        checkLogin();
        return MessageFactory.createMessageContainingFile(conversationID, fileName, fileContent, trackViews);
    }

    /**
     * Create a message with content descriptors.
     *
     * @param messageContent         Hyper content of the message.
     * @param contentDescriptors List of content descriptors with tags and story elements
     * @param associatedMessageID     The parent message of this message.
     * @param listener           Chunk creation listener
     */
    public Message createMessage(final ConversationID conversationID, final MessageID associatedMessageID,
            final HyperContent messageContent,
            final List<ContentDescriptor> contentDescriptors,
            final ChunkCreationListener listener) {

        checkLogin();
        return MessageFactory
                .createMessage(conversationID, associatedMessageID, messageContent, contentDescriptors, listener);
    }

    /**
     * Does the given conversation reference a message
     *
     * @param conversationID ConversationID
     * @param messageID      Message ID
     *
     * @return True if the Conversation contains a reference to the given message.
     */
    public boolean referencesMessage(final ConversationID conversationID,final  MessageID messageID) {
        checkLogin();
        return ConversationFactory.referencesMessage(conversationID, messageID);
    }

    /**
     * Get message IDs owned by the given FederationID
     *
     * @param conversationID Conversation ID
     * @param federationID   Federation ID
     *
     * @return List of message IDs owned by the given FederationID
     */
    public List<MessageID> getMessagesOwnedBy(final ConversationID conversationID,final  FederationID federationID) {
        checkLogin();
        return ConversationFactory.getMessagesOwnedBy(conversationID, federationID);
    }

    /**
     * Get total active messages in a conversation
     *
     * @param conversationID Conversation ID
     *
     * @return Total active messages in a conversation
     */
    public long getTotalActiveMessages(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getTotalActiveMessages(conversationID);
    }

    /**
     * Get root messages in a conversation
     *
     * @param conversationID ConversationID
     *
     * @return List of message IDs
     */
    public List<MessageID> getRootMessageReferences(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getRootMessageReferences(conversationID);
    }

    /**
     * Get all message IDs (root, child, subchild, etc) in a conversation
     *
     * @param conversationID ConversationID
     *
     * @return List of message IDs
     */
    public List<MessageID> getAllMessageReferences(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getAllMessageReferences(conversationID);
    }

    /**
     * Get children of a given message ID
     *
     * @param conversationID ConversationID
     * @param messageID      Message ID
     *
     * @return List of children message IDs
     */
    public List<MessageID> getChildrenOf(final ConversationID conversationID,final  MessageID messageID) {
        checkLogin();
        return ConversationFactory.getChildrenOf(conversationID, messageID);
    }

    /**
     * Get descendants of a message ID
     *
     * @param conversationID ConversationID
     * @param messageID      Message ID
     *
     * @return Descendants of a message ID
     */
    public List<MessageID> getDescendantsOf(final ConversationID conversationID,final  MessageID messageID) {
        checkLogin();
        return ConversationFactory.getDescendantsOf(conversationID, messageID);
    }

    /**
     * Get parent of a given message ID
     *
     * @param conversationID ConversationID
     * @param messageID      Message ID
     *
     * @return MessageID of the parent
     */
    public MessageID getParentOf(final ConversationID conversationID,final  MessageID messageID) {
        checkLogin();
        return ConversationFactory.getParentOf(conversationID, messageID);
    }

    /**
     * Get total children of a given message ID
     *
     * @param conversationID ConversationID
     * @param messageID      Message ID
     *
     * @return Total children of a message ID
     */
    public long getTotalChildrenOf(final ConversationID conversationID,final  MessageID messageID) {
        checkLogin();
        return ConversationFactory.getTotalChildrenOf(conversationID, messageID);
    }

    /**
     * Check to see if a given message ID has children
     *
     * @param conversationID ConversationID
     * @param messageID      Message ID
     *
     * @return True if message has children
     */
    public boolean hasChildren(final ConversationID conversationID,final  MessageID messageID) {
        checkLogin();
        return ConversationFactory.hasChildren(conversationID, messageID);
    }

    /**
     * Get the message depth
     *
     * @param conversationID ConversationID
     * @param messageID      Message ID
     *
     * @return Message depth
     */
    public long getMessageDepth(final ConversationID conversationID,final  MessageID messageID) {
        checkLogin();
        return ConversationFactory.getMessageDepth(conversationID, messageID);
    }

    /**
     * Get the root messages in the given conversation.
     *
     * @param conversationID ConversationID
     *
     * @return A list of root messages
     */
    public List<Message> getRootMessages(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getRootMessages(conversationID);
    }

    /**
     * Get active messages in a conversation
     *
     * @param conversationID ConversationID
     *
     * @return List of active messages in a conversation
     */
    public List<Message> getAllActiveMessages(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getAllActiveMessages(conversationID);
    }

    /**
     * Attach a message to the MessageFactory.
     *
     * @param conversationID ConversationID
     * @param message    A detached MiviVia message
     */
    public void attachMessage(final ConversationID conversationID,final  Message message) {
        checkLogin();
        MessageFactory.attachMessage(conversationID, message);
    }

    /**
     * Get a specific message based on the provided MessageID.
     *
     * @param messageID The unique ID of the message you wish to retrieve.
     *
     * @return The message
     */
    public Message getMessage(final MessageID messageID) {
        checkLogin();
        return MessageFactory.getMessage(messageID);
    }

    /**
     * Get a specific message based on the provided MessageID.
     *
     * @param messageID            The unique ID of the message you wish to retrieve.
     * @param distributedLazyLoad Distributed lazy load
     *
     * @return The message
     */
    public Message getMessage(final MessageID messageID,final  boolean distributedLazyLoad) {
        checkLogin();
        return MessageFactory.getMessage(messageID, distributedLazyLoad);
    }

    /**
     * Get total messages pending write back
     *
     * @param messageIDs MessageIDs
     *
     * @return Total messages pending write back
     */
    public int getTotalMessagesPendingWriteBack(final Set<MessageID> messageIDs) {
        checkLogin();
        return MessageFactory.getTotalMessagesPendingWriteBack(messageIDs);
    }

    /**
     * Retrieve and process the message based on the provided MessageID and MessageProcessor.
     *
     * @param messageID            The unique ID of the message you wish to retrieve.
     * @param distributedLazyLoad Distributed lazy load
     * @param messageProcessor      Message processor
     *
     * @return A future containing the message
     */
    public Future<Message> processMessage(
            final MessageID messageID,
            final boolean distributedLazyLoad,
            final MessageProcessor messageProcessor) {
        checkLogin();
        return MessageFactory.processMessage(messageID, distributedLazyLoad, messageProcessor);
    }

    /**
     * Get public name
     *
     * @param messageID Message ID
     *
     * @return Public name
     */
    public String getPublicName(final MessageID messageID) {
        checkLogin();
        return MessageFactory.getPublicName(messageID);
    }

    /**
     * Get public icon
     *
     * @param messageID Message ID
     *
     * @return Public icon
     */
    public long getPublicIcon(final MessageID messageID) {
        checkLogin();
        return MessageFactory.getPublicIcon(messageID);
    }

    /**
     * Modify a message.
     *
     * @param conversationID     ConversationID containing the message
     * @param messageID          MessageID to be modified
     * @param modifiedHyperContent Hyper content to add or replace
     * @param chunksToRemove   List of RootChunkIDs to remove or null not to remove anything
     * @param contentDescriptors List of content descriptors with tags and story elements
     * @param listener           Chunk creation listener
     */
    public void modifyMessage(
            final ConversationID conversationID,
            final MessageID messageID,
            final HyperContent modifiedHyperContent,
            final List<RootChunkID> chunksToRemove,
            final List<ContentDescriptor> contentDescriptors,
            final ChunkCreationListener listener) {
        checkLogin();
        MessageFactory.modifyMessage(conversationID, messageID, modifiedHyperContent, chunksToRemove, contentDescriptors, listener,
                this.getSystemCurrentTimeMillis());
    }

    /**
     * Replace BodyPart content in the HyperContent
     *
     * @param messageID   MessageID
     * @param uri         URI of the body part to be replaced
     * @param newBodyPart New body part
     */
    public void replaceBodyPart(final MessageID messageID,final  String uri,final  BodyPart newBodyPart) {
        checkLogin();
        MessageFactory.replaceBodyPart(messageID, uri, newBodyPart, getSystemCurrentTimeMillis());
    }

    /**
     * Retrieve a message's hyper content.
     *
     * @param messageID MessageID
     *
     * @return The hyperContent
     */
    public HyperContent getHyperContent(final MessageID messageID) {
        checkLogin();
        return MessageFactory.getHyperContent(messageID);
    }

    /**
     * Get a specific bodyPart of the message.
     *
     * @param messageID  MessageID
     * @param bodyPartID BodyPartID
     *
     * @return The body part
     */
    public BodyPart getBodyPart(final MessageID messageID,final  BodyPartID bodyPartID) {
        checkLogin();
        return MessageFactory.getBodyPart(messageID, bodyPartID);
    }

    /**
     * Set whether to track views
     *
     * @param messageID   MessageID
     * @param trackViews True if views should be tracked, False if views should not be tracked
     */
    public void setTrackViews(final MessageID messageID,final  boolean trackViews) {
        checkLogin();
        MessageFactory.setTrackViews(messageID, trackViews);
    }

    /**
     * Are views tracked?
     *
     * @param messageID MessageID
     *
     * @return True if views are tracked
     */
    public boolean isTrackViews(final MessageID messageID) {
        checkLogin();
        return MessageFactory.isTrackViews(messageID);
    }

    /**
     * Add viewed by my endpoint
     *
     * @param messageID MessageID
     */
    public void addViewedByMe(final MessageID messageID) {
        checkLogin();
        MessageFactory.addViewedByMe(messageID);
    }

    /**
     * Delete viewed by my endpoint
     *
     * @param messageID MessageID
     */
    public void deleteViewedByMe(final MessageID messageID) {
        checkLogin();
        MessageFactory.deleteViewedByMe(messageID);
    }

    /**
     * Get viewed by list
     *
     * @param messageID MessageID
     *
     * @return View by list
     */
    public List<FederationID> getViewedByList(final MessageID messageID) {
        checkLogin();
        return MessageFactory.getViewedByList(messageID);
    }

    /**
     * Add message change listener
     *
     * @param messageChangeListener MessageChangeListener
     * @param messageID             MessageID
     */
    public void addMessageChangeListener(final MessageChangeListener messageChangeListener,final  MessageID messageID) {
        checkLogin();

        //Save in the public message change listeners
        if (messageID != null) {
            messageChangeListeners.put(messageChangeListener, messageID);
        }

        //Alert the message factory to add the new listener
        MessageFactory.addChangeListener(messageChangeListener, messageID);
    }

    /**
     * Remove message change listener
     *
     * @param messageChangeListener MessageChangeListener
     * @param messageID             MessageID
     */
    public void removeMessageChangeListener(final MessageChangeListener messageChangeListener,final  MessageID messageID) {
        checkLogin();

        //Remove from the public message change listeners
        if (messageID != null) {
            // Removes the entry only if it still maps to this messageID.
            messageChangeListeners.remove(messageChangeListener, messageID);
        }

        //Tell the Message Factory to remove the listener
        MessageFactory.removeChangeListener(messageChangeListener, messageID);
    }

    /**
     * Add transfer change listener
     *
     * @param transferChangeListener Transfer change listener
     */
    public void addTransferChangeListener(final TransferChangeListener transferChangeListener) {
        checkLogin();
        MessageFactory.addTransferChangeListener(transferChangeListener);
    }

    /**
     * Remove transfer change listener
     *
     * @param transferChangeListener Transfer change listener
     */
    public void removeTransferChangeListener(final TransferChangeListener transferChangeListener) {
        checkLogin();
        MessageFactory.removeTransferChangeListener(transferChangeListener);
    }

    /**
     * Add message write back listener
     *
     * @param messageWriteBackListener Message write back listener
     */
    public void addMessageWriteBackListener(final MessageWriteBackListener messageWriteBackListener) {
        checkLogin();
        MessageFactory.addWriteBackListener(messageWriteBackListener);
    }

    /**
     * Remove message write back listener
     *
     * @param messageWriteBackListener Message write back listener
     */
    public void removeMessageWriteBackListener(final MessageWriteBackListener
            messageWriteBackListener) {
        checkLogin();
        MessageFactory.removeWriteBackListener(messageWriteBackListener);
    }

    /**
     * Add media marker change listener
     *
     * @param mediaMarkerChangeListener Media marker change listener
     */
    public void addMediaMarkerChangeListener(final MediaMarkerChangeListener mediaMarkerChangeListener) {
        checkLogin();
        MessageFactory.addMediaMarkerChangeListener(mediaMarkerChangeListener);
    }

    /**
     * Remove media marker change listener
     *
     * @param mediaMarkerChangeListener Media marker change listener
     */
    public void removeMediaMarkerChangeListener(final MediaMarkerChangeListener mediaMarkerChangeListener) {
        checkLogin();
        MessageFactory.removeMediaMarkerChangeListener(mediaMarkerChangeListener);
    }

    /**
     * Get location of transferred file for a chunk
     *
     * @param chunkID ChunkID
     *
     * @return Path to transferred file
     */
    public String getTransferredFilePath(final RootChunkID chunkID) {
        checkLogin();
        return MessageFactory.getTransferredFilePath(chunkID);
    }

    /**
     * Get transferred file journal
     *
     * @return Transferred file journal
     */
    public TransferredFileJournal getTransferredFileJournal() {
        checkLogin();
        return MessageFactory.getTransferredFileJournal();
    }

    /**
     * Is file transferred
     *
     * @param rootChunkID RootChunkID
     *
     * @return True if file is transferred
     */
    public boolean isFileTransferred(final RootChunkID rootChunkID) {
        checkLogin();
        return MessageFactory.isFileTransferred(rootChunkID);
    }

    /**
     * Create transfer agent
     *
     * @param conversationID      ConversationID
     * @param rootMessageID       Root MessageID
     * @param rootChunk           Root chunk to transfer
     * @param transferTarget      Transfer target
     * @param baseDirectory       Base directory
     * @param fileName            File name
     * @param sendTransferUpdates Send transfer updates
     * @param fromPost            True if the message is from a post
     *
     * @return Transfer agent
     */
    public TransferAgent createTransferAgent(
            final ConversationID conversationID,
            final MessageID rootMessageID,
            final RootChunk rootChunk,
            final TransferTarget transferTarget,
            final String baseDirectory,
            final String fileName,
            final boolean sendTransferUpdates, final boolean fromPost) {
        checkLogin();
        return MessageFactory.createTransferAgent(conversationID,
                rootMessageID,
                rootChunk,
                transferTarget,
                baseDirectory,
                fileName,
                sendTransferUpdates,
                fromPost);
    }

    /**
     * Get transfer agents
     *
     * @return Transfer agents
     */
    public ArrayList<TransferAgent> getTransferAgents() {
        checkLogin();
        return MessageFactory.getTransferAgents();
    }

    /**
     * Get a specific transfer agent
     *
     * @param chunkID        ChunkID being transferred
     * @param transferTarget Transfer target
     *
     * @return TransferAgent
     */
    public TransferAgent getTransferAgent(final RootChunkID chunkID,final  TransferTarget transferTarget) {
        checkLogin();
        return MessageFactory.getTransferAgent(chunkID, transferTarget);
    }

    /**
     * Resume a transfer agent
     *
     * @param transferAgent Transfer agent
     */
    public void resumeTransferAgent(final TransferAgent transferAgent) {
        checkLogin();
        MessageFactory.resumeTransferAgent(transferAgent);
    }

    /**
     * Suspend an actively transferring file
     *
     * @param transferAgent Transfer agent
     */
    public void suspendTransferAgent(final TransferAgent transferAgent) {
        checkLogin();
        MessageFactory.suspendTransferAgent(transferAgent);
    }

    /**
     * Queue a transfer agent
     *
     * @param transferAgent Transfer agent
     */
    public void queueTransferAgent(final TransferAgent transferAgent) {
        checkLogin();
        MessageFactory.queueTransferAgent(transferAgent);
    }

    /**
     * Is transferred agent active
     *
     * @param transferAgent Transfer agent
     *
     * @return True if transfer agent is active, else false
     */
    public boolean isTransferAgentActive(final TransferAgent transferAgent) {
        checkLogin();
        return MessageFactory.isTransferAgentActive(transferAgent);
    }

    /**
     * Is transferred agent pending
     *
     * @param transferAgent Transfer agent
     *
     * @return True if transfer agent is pending, else false
     */
    public boolean isTransferAgentPending(final TransferAgent transferAgent) {
        checkLogin();
        return MessageFactory.isTransferAgentPending(transferAgent);
    }

    /**
     * Get all send statuses
     *
     * @return List of send statuses
     */
    public ArrayList<SendStatus> getAllSendStatuses() {
        checkLogin();
        return MessageFactory.getAllSendStatuses();
    }

    /**
     * Get send status
     *
     * @param chunkID ChunkID to search for
     *
     * @return Send status
     */
    public SendStatus getSendStatus(final RootChunkID chunkID) {
        checkLogin();
        return MessageFactory.getSendStatus(chunkID);
    }

    /**
     * Get all send statuses in a given conversation
     *
     * @return List of send statuses
     */
    public ArrayList<SendStatus> getSendStatus(final ConversationID conversationID) {
        checkLogin();
        return MessageFactory.getSendStatus(conversationID);
    }

    /**
     * Add PasteBufferListener
     *
     * @param pasteBufferListener Paste buffer listener
     */
    public void addPasteBufferListener(final PasteBufferListener pasteBufferListener) {
        checkLogin();
        this.pasteBufferListeners.addIfAbsent(pasteBufferListener);
        MessageFactory.addPasteBufferListener(pasteBufferListener);
    }

    /**
     * Remove PasteBufferListener
     *
     * @param pasteBufferListener Paste buffer listener
     */
    public void removePasteBufferListener(final PasteBufferListener pasteBufferListener) {
        checkLogin();
        this.pasteBufferListeners.remove(pasteBufferListener);
        MessageFactory.removePasteBufferListener(pasteBufferListener);
    }

    /**
     * Is the paste buffer ready
     *
     * @return Is the paste buffer ready
     */
    public boolean isPasteBufferReady() {
        checkLogin();
        return MessageFactory.isPasteBufferReady();
    }

    /**
     * Get the count of messages in the paste buffer
     *
     * @return The count of messages in the paste buffer
     */
    public long getPasteBufferCount() {
        checkLogin();
        return MessageFactory.getPasteBufferCount();
    }

    /**
     * Clear paste buffer
     */
    public void clearPasteBuffer() {
        checkLogin();
        MessageFactory.clearPasteBuffer();
    }

    /**
     * Add message IDs to the PasteBuffer
     *
     * @param messageIDs Messages to be copied
     */
    public void addToPasteBuffer(final List<MessageID> messageIDs) {
        checkLogin();
        MessageFactory.addToPasteBuffer(messageIDs);
    }

    /**
     * Paste the previously copied messages from the PasteBuffer into the target conversation.
     *
     * @param targetConversationID ConversationID
     * @param copy                 Copy the message
     * @param clear                Clear
     */
    public void copyFromPasteBuffer(final ConversationID targetConversationID,final  boolean copy,final  boolean clear) {
        checkLogin();
        MessageFactory.copyFromPasteBuffer(targetConversationID, copy, clear);
    }

    /**
     * Get distribution policy
     *
     * @param messageID Message ID
     *
     * @return Distribution policy
     */
    public DistributionPolicy getDistributionPolicy(final MessageID messageID) {
        checkLogin();
        return MessageFactory.getDistributionPolicy(messageID);
    }

    /**
     * Set distribution policy
     *
     * @param messageID          Message ID
     * @param distributionPolicy Distribution policy
     */
    public void setDistributionPolicy(final MessageID messageID,final  DistributionPolicy distributionPolicy) {
        checkLogin();
        MessageFactory.setDistributionPolicy(messageID, distributionPolicy);
    }

    /**
     * Get life cycle policy
     *
     * @param messageID Message ID
     *
     * @return Life cycle policy
     */
    public LifeCyclePolicy getLifeCyclePolicy(final MessageID messageID) {
        checkLogin();
        return MessageFactory.getLifeCyclePolicy(messageID);
    }

    /**
     * Set life cycle policy
     *
     * @param messageID       Message ID
     * @param lifeCyclePolicy Life cycle policy
     */
    public void setLifeCyclePolicy(final MessageID messageID,final  LifeCyclePolicy lifeCyclePolicy) {
        checkLogin();
        MessageFactory.setLifeCyclePolicy(messageID, lifeCyclePolicy);
    }

    /**
     * Write a MessageOutcast
     *
     * @param messageID MessageID
     */
    public void outcastMessage(final MessageID messageID) {
        checkLogin();
        MessageFactory.outcastMessage(messageID, true);
    }

    /**
     * Get message outcasts
     *
     * @return Message outcasts
     */
    public List<MessageID> getOutcastMessageIDs() {
        checkLogin();
        return MessageFactory.getOutcasts();
    }

    /**
     * Add a tag to the given MessageID
     *
     * @param tag       Tag
     * @param messageID MessageID
     */
    public void addTag(final Tag tag, final MessageID messageID) {
        checkLogin();
        MessageFactory.handleAddTag(tag, messageID, getSystemCurrentTimeMillis(), true, false);
    }

    /**
     * Delete tag from the given MessageID
     *
     * @param tag                     Tag
     * @param messageID               MessageID
     * @param removeFromConversations Whether the tag should also be removed from conversations
     */
    public void deleteTag(final Tag tag, final MessageID messageID, final boolean removeFromConversations) {
        checkLogin();
        MessageFactory.handleDeleteTag(tag, messageID, getSystemCurrentTimeMillis(), true, removeFromConversations, false);
    }

    /**
     * Check if the tag is valid for the given messageID
     *
     * @param tag       Tag
     * @param messageID MessageID
     *
     * @return True if the tag is valid
     */
    public boolean isStarTagValid(final Tag tag, final MessageID messageID) {
        checkLogin();
        return MessageFactory.isStarTagValid(tag, messageID);
    }

    /**
     * Set conversation content rating
     *
     * @param conversationID ConversationID
     * @param contentRating  Content rating
     */
    public void setConversationContentRating(final ConversationID conversationID, final ContentRating contentRating) {
        checkLogin();
        ConversationFactory.setConversationContentRating(conversationID, contentRating);
    }

    /**
     * Get overall conversation content rating
     *
     * @param conversationID ConversationID
     *
     * @return Content rating
     */
    public ContentRating getOverallConversationContentRating(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getOverallConversationContentRating(conversationID);
    }

    /**
     * Get conversation content rating
     *
     * @return conversation content rating
     */
    public ContentRating getConversationContentRating(final ConversationID conversationID) {
        checkLogin();
        return ConversationFactory.getConversationContentRating(conversationID);
    }

    /**
     * Get overall content rating of a message ID
     *
     * @param messageID Message ID
     *
     * @return Content rating
     */
    public ContentRating getOverallMessageContentRating(final MessageID messageID) {
        checkLogin();
        return MessageFactory.getOverallContentRating(messageID);
    }

    /**
     * Get all outcast (excluded) FederationID's
     *
     * @return All outcast FederationID's
     */
    public List<String> getFederationExclusions() {
        checkLogin();
        // Converts each outcast ID with toString. The same is done for conversations and messages
        // below.
        ArrayList<String> result = new ArrayList<>();
        getOutcastFederationIDs().forEach((federationID) -> {
            result.add(federationID.toString());
        });
        return result;
    }

    /**
     * Get all outcast (excluded) ConversationID's
     *
     * @return All outcast ConversationID's
     */
    public List<String> getConversationExclusions() {
        checkLogin();
        List<String> result = new ArrayList<>();
        getOutcastConversationIDs().forEach((conversationID) -> {
            result.add(conversationID.toString());
        });
        return result;
    }

    /**
     * Get all outcast (excluded) MessageID's
     *
     * @return All outcast MessageID's
     */
    public List<String> getMessageExclusions() {
        checkLogin();
        List<String> result = new ArrayList<>();
        getOutcastMessageIDs().forEach((messageID) -> {
            result.add(messageID.toString());
        });
        return result;
    }

    // **************************************
    // EXTERNAL PROJECTION QUEUE CALLS
    // **************************************
    /**
     * Add a lookup service listener.
     *
     * @param lookupServiceListener LookupService listener
     */
    public void addLookupServiceListener(final LookupServiceListener lookupServiceListener) {
        checkLogin();

        //Add the listener at the lowest layers
        LookupService.addLookupServiceListener(lookupServiceListener);

        //Save this in the user listeners list
        this.lookupServiceListeners.addIfAbsent(lookupServiceListener);
    }

    /**
     * Remove lookup service listener
     *
     * @param lookupServiceListener LookupService listener
     */
    public void removeLookupServiceListener(final LookupServiceListener lookupServiceListener) {
        checkLogin();
        //Remove the listener at the lowest layers
        LookupService.removeLookupServiceListener(lookupServiceListener);

        //Remove this from the user listeners list
        this.lookupServiceListeners.remove(lookupServiceListener);
    }

    // **************************************
    // LOOKUP SERVICE
    // **************************************
    /**
     * Lookup the given projection
     *
     * @param projection Projection object
     */
    public void lookup(final Projection projection) {
        checkLogin();
        LookupService.lookup(projection);
    }

    /**
     * Lookup from an endpoint
     *
     * @param projection   Projection object
     * @param replyHandler The object that will receive the reply
     * @param timeout      The amount of time to wait for a reply
     *
     * @return True if send was successful
     */
    public boolean lookup(final Projection projection,final  ReplyHandler replyHandler,final  long timeout) {
        checkLogin();
        return LookupService.lookup(projection, replyHandler, timeout);
    }

    /**
     * Add external projection processor
     *
     * @param externalProjectionProcessor External projection processor
     */
    public void addExternalProjectionProcessor(final ExternalProjectionProcessorInterface externalProjectionProcessor) {
        checkLogin();
        if (Constants.I_AM_A_REPLICATOR) {
            LookupService.addExternalProjectionProcessor(externalProjectionProcessor);
        } else {
            throw new MiviViaException("Invalid request, wrong endpointType");
        }
    }

    /**
     * Remove external projection processor
     *
     * @param externalProjectionProcessor External projection processor
     */
    public void removeExternalProjectionProcessor(final ExternalProjectionProcessorInterface externalProjectionProcessor) {
        checkLogin();
        if (Constants.I_AM_A_REPLICATOR) {
            LookupService.removeExternalProjectionProcessor(externalProjectionProcessor);
        } else {
            throw new MiviViaException("Invalid request, wrong endpointType");
        }
    }

    /**
     * Get the flow table
     *
     * @return All flows registered
     */
    public ConcurrentHashMap<FlowID, Flow> getFlowTable() {
        checkLogin();
        if (Constants.I_AM_A_REPLICATOR) {
            return Transporter.getInstance().getFlowTable();
        }
        throw new MiviViaException("Invalid request, wrong endpointType");
    }

    /**
     * Optimize flow table
     */
    public void optimizeFlows() {
        checkLogin();
        if (Constants.I_AM_A_REPLICATOR) {
            Transporter.getInstance().optimizeFlows();
        } else {
            throw new MiviViaException("Invalid request, wrong endpointType");
        }
    }

    /**
     * Send lookup reply
     *
     * @param destinationID EndpointID recipient
     * @param projection    Lookup results
     * @param transactionID TransactionID to reply to, or null to send without a reply transaction
     */
    public void sendLookupReply(final EndpointID destinationID,
            final LookupResults projection,
            final TransactionID transactionID) {
        checkLogin();
        if (Constants.I_AM_A_REPLICATOR) {
            // With a transaction ID the results go back as a reply to that request. Without one
            // they are sent as an unsolicited message.
            if (transactionID != null) {
                Transporter.getInstance()
                        .sendReply(destinationID, Payload.lookupResults(destinationID, projection, transactionID));
            } else {
                Transporter.getInstance().send(destinationID, Payload.lookupResults(destinationID, projection));
            }
        } else {
            throw new MiviViaException("Invalid request, wrong endpointType");
        }
    }

    // **************************************
    // APIs THAT APPLY TO ALL ENDPOINT TYPES
    // **************************************
    /**
     * Return words that are similar to the current word
     *
     * @param term String
     *
     * @return List of suggestions
     */
    public List<String> getWordSuggestions(final String term) {
        checkLogin();
        // Throws instead of returning an empty list when the adapter has the syntactic agent
        // disabled.
        if (enableSyntacticAgent()) {
            return SyntacticAgent.getInstance().suggestions(term);
        }
        throw new MiviViaException("SyntacticAgent is disabled");
    }

    /**
     * Autocomplete
     *
     * @param word Word
     *
     * @return Completions of the string
     */
    public List<String> autocomplete(final String word) {
        checkLogin();
        if (enableSyntacticAgent()) {
            return SyntacticAgent.getInstance().autocomplete(word);
        }
        throw new MiviViaException("SyntacticAgent is disabled");
    }
}
