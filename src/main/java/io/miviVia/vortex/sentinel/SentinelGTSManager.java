package io.miviVia.vortex.sentinel;

import io.miviVia.LogListener;
import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.GeoLocation;
import io.miviVia.common.WriteBack;
import io.miviVia.content.BodyPart;
import io.miviVia.content.ContentRating;
import io.miviVia.content.FileType;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.TransferChangeListener;
import io.miviVia.message.TransferTarget;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.Constants;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.Payload;
import io.miviVia.networking.Transporter;
import io.miviVia.thing.SensorSpec;
import io.miviVia.utils.MiviViaThreadFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SentinelGTSManager
            implements LogListener,
                       EndpointChangeListener,
                       EndpointConnectionChangeListener,
                       MessageChangeListener,
                       TransferChangeListener,
                       ConversationChangeListener {
    

    private static final Logger LOG = Logger.getLogger(SentinelGTSManager.class.getSimpleName());
    public static final String GTS_URL = "gtsURL";
    private static final String DEVICE_TYPE_STRING = MiviVia.getDeviceType().name();
    private static final String SOURCE_APPLICATION_STRING = MiviVia.getApplicationType();

    /**
     * The single-threaded executor used by the entire GTS system.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(new MiviViaThreadFactory("SentinelGTSManager"));
    private boolean keepRunning = true;

    private static final long MAX_WRITE_BACK_POSTPONEMENTS = 24;
    /**
     * toSeconds on a value already in seconds leaves it at 5; the WriteBack below is told
     * TimeUnit.SECONDS, so the delay is 5 seconds, postponed at most 24 times.
     */
    private static final long WRITE_BACK_DELAY_TIME = TimeUnit.SECONDS.toSeconds(5);

    private SentinelGTSClient sentinelGTSClient;

    /**
     * The GTS input backlog that needs to be written back
     */
    private final ConcurrentMap<String, List<GTSInput>> writeTokenToGTSInputs = new ConcurrentHashMap<>();

    /**
     * Our writeback logic
     */
    private final WriteBack writeBack;

    /**
     * Our local endpoint ...
     */
    private final EndpointID myEndpointID;

    /**
     * ... and its string representation
     */
    private final String myEndpointIDString;

    /**
     * Tokens to identify which sources are writing GTS data points that automatically get rolled up in the backlog for the periodic flush
     */
    private String logWriteToken;
    private String cohortWriteToken;
    private String contentWriteToken;

    /**
     * True if the feature is enabled. Updated when our own endpoint changes.
     */
    private boolean sentinelGTSFeatureEnabled;
    
    /**
     * Private constructor, prevent instantiation
     */
    private SentinelGTSManager() {
        // get myself familiar with relevant end points and properties
        Endpoint myEndpoint = EndpointFactory.getMyEndpoint();
        myEndpointID = myEndpoint.getEndpointID();
        sentinelGTSFeatureEnabled = myEndpoint.isSentinelGTSEnabled();
        myEndpointIDString = myEndpointID.toString();

        // periodically write back the backlog
        writeBack = new WriteBack(executorService, MAX_WRITE_BACK_POSTPONEMENTS, WRITE_BACK_DELAY_TIME, TimeUnit.SECONDS, () -> {
            // Checked again at flush time because the flag can change between queueing and
            // flushing; the backlog is cleared below either way, so a disabled feature drops
            // queued inputs instead of keeping them.
            if (sentinelGTSFeatureEnabled) { // someone may have disabled it in the mean time
                if (Constants.I_AM_A_REPLICATOR_OR_MCP) {
                    // OK, we are a replicator or an MCP, we can write to the GTS backend directly.
                    if (sentinelGTSClient == null) {
                        setupSentinelGTSClient();
                    }
                    writeTokenToGTSInputs.forEach((String writeToken, List<GTSInput> gtsInputs) -> {
                        // The single client is reconfigured per token, so one token's data must be
                        // set and handed to sendAsync before the next iteration replaces it; this
                        // relies on the flush running on the single executor thread.
                        sentinelGTSClient.setWriteToken(writeToken);
                        sentinelGTSClient.setData(gtsInputs);
                        sentinelGTSClient.sendAsync();
                    });
                } else {
                    // Not a replicator, we need to send our backlog to a replicator for treatment.
                    Transporter.getInstance().sendToReplicator(Payload.gtsInputs(writeTokenToGTSInputs));
                }
            }
            // clear the backlog
            writeTokenToGTSInputs.clear();
        });
        
        // Runs while the singleton is still being built, so anything it calls that reaches
        // getInstance() would re-enter class initialisation of the holder.
        init();
    }
    
    /**
     * Holder
     */
    private static class SingletonHelper{
        /**
         * Created lazily and once by class initialisation on the first getInstance() call, which
         * makes construction thread safe without locking here.
         */
        private static final SentinelGTSManager INSTANCE = new SentinelGTSManager();
    }
    
    /**
     * Singleton pattern so we only ever get one
     * 
     * @return The SentinelGTSManager singleton
     */
    public static SentinelGTSManager getInstance(){
        return SingletonHelper.INSTANCE;
    }
    
    /**
     * Allocates a map of base labels (e.g. common labels for all data points) and returns it for callers
     * @return the base labels for all time series 
     */
    public Map<String, String> getBaseLabels(int capacity) {
                // Two extra slots are reserved for the two labels added here, so callers pass only
                // the number of labels they will add themselves, e.g. 5 for log entries.
                Map<String, String> result = new HashMap<>(capacity+2);
                result.put("deviceType", DEVICE_TYPE_STRING);
                result.put("application", SOURCE_APPLICATION_STRING);
                return result;
    }
    
    
    /**
     * Stops the write back and the executor
     */
    public synchronized void shutdown(){
        // Guarded so repeated calls stop the write back and the executor only once; afterwards the
        // recording methods return early because keepRunning is false.
        if (keepRunning) {
            keepRunning = false;
            writeBack.shutdown();
            executorService.shutdownNow();
        }
    }
    
    /**
     * Called by the constructor
     */
    private void init(){
        // now we are happily ready to go, make clients (if needed)
        if (Constants.I_AM_A_REPLICATOR_OR_MCP && sentinelGTSFeatureEnabled) {
            // The client exists only on a replicator or MCP that had the feature on at
            // construction; if the feature is enabled later, the flush creates it on first use.
            setupSentinelGTSClient();
        }

        // start the core sensors according to the configuration
        enableCoreSensors();

        // ... and be ready to handle start/endings of sensors
        EndpointFactory.addEndpointChangeListener(this);
    }

    /**
     * Make a GTS client, if needed.
     */
    private void setupSentinelGTSClient(){
        String gtsURL = System.getProperty(GTS_URL, "http://10.222.47.185:8080/api/v0");
        sentinelGTSClient = SentinelGTSClient.builder(gtsURL);
    }

    private void writeBackGTS(){
        writeBack.writeBack();
    }


    public void flush(){
        writeBack.flush();
    }




    //
    // PUBLIC RECORDING API
    //

    /**
     * Records a single raw GTS and queues it for write back
     *
     * @param writeToken The writeToken to be use, ignored if null
     * @param gtsInput The gtsInputs, ignored if null
     */
    public void recordGTS(String writeToken, GTSInput gtsInput) {
        if (!sentinelGTSFeatureEnabled) {
            return;
        }
        // Both early returns sit before the lock, so a disabled or stopped manager never touches
        // the write back.
        if (!keepRunning) {
            return;
        }
        try {
            // Taken before the null checks; the returns inside the try still pass through the
            // finally, so the lock is always released.
            writeBack.lock();

            if (writeToken == null) {
                return;
            }
            if (gtsInput == null) {
                return;
            }

            // make sure we have a container for the writeToken
            writeTokenToGTSInputs.computeIfAbsent(writeToken, v -> new ArrayList<>()).add(gtsInput);

            // Requests a write back after every single input; the WriteBack postpones and groups
            // these so a burst turns into one flush.
            writeBackGTS();

        } finally {
            writeBack.unlock();
        }
    }

    /**
     * Records multiple raw GTS and queues it for write back with the geolocation annotated
     *
     * @param sourceAddress The source of the incoming information, for geolocaction annotation.
     * @param writeTokenToGTSInputs The gtsInputs, MUST NOT be null
     */
    public void handleRecordGTSs(InetAddress sourceAddress, Map<String, List<GTSInput>> writeTokenToGTSInputs) {
        // Inputs arriving from other endpoints are only merged when the feature is on here as
        // well; otherwise they are dropped without a log entry.
        if (!keepRunning) {
            return;
        }
        if (!sentinelGTSFeatureEnabled) {
            return;
        }
        if (sourceAddress == null) {
            LOG.log(Level.WARNING, "Can not handleRecordGTS, sourceAddress is null");
            return;
        }
        if (writeTokenToGTSInputs == null) {
            LOG.log(Level.WARNING, "Can not handleRecordGTS, writeTokenToGTSInputs is null");
            return;
        }
        if (writeTokenToGTSInputs.isEmpty()) {
            LOG.log(Level.WARNING, "Can not handleRecordGTS from {0}, writeTokenToGTSInputs is empty", sourceAddress);
            return;
        }

        // OK, if we get here then we actually have content:
        AtomicLong tokens = new AtomicLong();
        AtomicLong inputs = new AtomicLong();
        // Counts are gathered only for the FINE log line below; AtomicLong is used because lambdas
        // cannot assign to local variables.
        writeTokenToGTSInputs.forEach((String token, List<GTSInput> list)->{
            tokens.incrementAndGet();
            inputs.addAndGet(list.size());
        });
        LOG.log(Level.FINE, "Processing {0} writeTokens with {1} GTSInputs from {2}", new Object[] {tokens.get(), inputs.get(), sourceAddress});
        // Location comes from the sender's address, not from our own position, since the inputs
        // describe the remote side.
        GeoLocation geoLocation = Navigator.getInstance().getGeoLocation(sourceAddress);
        AtomicBoolean anotatedLocation = new AtomicBoolean(false);
        // only annotate if we have geo location information
        if (geoLocation != null) {
            // fill in missing geolocation for all gtsInputs
            writeTokenToGTSInputs.forEach((String key, List<GTSInput> list)->{
                // Only missing coordinates are filled, so values set by the sender win; the
                // incoming GTSInput objects are changed in place, before they enter the backlog.
                list.forEach(gtsInput -> {
                    if (gtsInput.latitude == null) {
                        gtsInput.latitude = geoLocation.latitude();
                        anotatedLocation.set(true);
                    }
                    if (gtsInput.longitude == null) {
                        anotatedLocation.set(true);
                        gtsInput.longitude = geoLocation.longitude();
                    }
                    if (gtsInput.elevation == null) {
                        anotatedLocation.set(true);
                        gtsInput.elevation = geoLocation.elevation();
                    }
                });
            });
        }
        if (anotatedLocation.get()) {
            LOG.log(Level.FINER, "Anotated location information for {0}", sourceAddress);
        }

        try {
            // The merge into the shared backlog happens under the write back lock so a concurrent
            // flush cannot clear the map halfway through adding lists.
            writeBack.lock();
            writeTokenToGTSInputs.forEach((String key, List<GTSInput> list)->{
                // make sure we have a container for the writeToken
                this.writeTokenToGTSInputs.computeIfAbsent(key, v -> new ArrayList<>()).addAll(list);
            });
            writeBackGTS();
        } finally {
            writeBack.unlock();
        }
    }

    /**
     * A starBundle got created, record that
     * 
     * @param conversationID The conversationID
     * @param rootChunk The rootChunk
     * @param fileNames The individual files in the starbundle
     */
    public void starBundleCreated(ConversationID conversationID, RootChunk rootChunk, List<String> fileNames) {
        if (!sentinelGTSFeatureEnabled) {
            return;
        }
        // A null token means the content sensor is off, so nothing is built; fileNames must not be
        // null here.
        if (contentWriteToken != null) {
            JSONArray array = new JSONArray();
            fileNames.forEach(array::put);
            GTSInput gtsInput = GTSInput.builder()
                        .setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
                        .setGeoLocation(Navigator.getInstance().getMyGeoLocation())
                        .setGTSClassName("io.miviVia.content.starBundle")
                        .setLabels(createStarDropContentLabels(conversationID, rootChunk, null, fileNames.size()))
                        .setValue(array.toString(0));
            recordGTS(contentWriteToken, gtsInput);
        }
    }

    
    //
    // CORE SENSORS
    //
    
    @Override
    public void log(long timeStamp, Level logLevel, String source, String message, Throwable thrown) {
        if (!sentinelGTSFeatureEnabled) {
            return;
        }
        // only record levels above INFO, and never our own log entries
        if ((logLevel.intValue() > Level.INFO.intValue()) && !Objects.equals(LOG.getName(), source)) { 
            // Five extra slots cover logLevel, thrown, the two source IDs and loggerName.
            Map<String, String> labels = getBaseLabels(5);
            labels.put("logLevel", logLevel.getName());
            if (thrown!=null) {
                // The exception message may be null, in which case the label holds null.
                labels.put("thrown", thrown.getMessage());
            }
            labels.put("sourceEndpointID", myEndpointIDString);
            labels.put("sourceFederationID", EndpointFactory.getMyFederationID().toString());
            labels.put("loggerName", source);
            GTSInput gtsInput = GTSInput.builder()
                        .setGTSClassName("io.miviVia.log")
                        .setTimeStamp(timeStamp, TimeUnit.MILLISECONDS)
                        .setGeoLocation(Navigator.getInstance().getMyGeoLocation())
                        .setLabels(labels)
                        .setValue(message);
            // If the log sensor has been disabled logWriteToken is null and recordGTS drops the
            // entry.
            recordGTS(logWriteToken, gtsInput);
        }
    }
    
    /**
     * Makes the labels for cohort information.
     *
     * @param endpoint The endpoint the labels are made for
     * @return The (pre filled) map ready to accept other labels
     */
    private Map<String, String> getCohortLabels(Endpoint endpoint) {
        // Four extra slots, yet up to six labels are added when an endpoint is given; the map
        // simply grows.
        Map<String, String> labels = getBaseLabels(4);
        labels.put("sourceEndpointID", myEndpointIDString);
        labels.put("sourceFederationID", EndpointFactory.getMyFederationID().toString());
        // With a null endpoint only source labels are set.
        if (endpoint != null) {
            labels.put("destinationEndpointID", endpoint.getEndpointID().toString());
            labels.put("destinationFederationID", endpoint.getFederationID().toString());
            labels.put("destinationApplication", endpoint.getApplicationType());
            labels.put("destinationDeviceType", endpoint.getDeviceType().name());
        }
        return labels;
    }

    /**
     * Enable the core sensors, according to the end host settings
     */
    private void enableCoreSensors() {
        // check if we have a log sensor
        SensorSpec logSensor = EndpointFactory.getLogSensor();
        if (logSensor != null) {
            LOG.log(Level.INFO, "Enabling log sensor");
            logWriteToken = logSensor.writeToken;
            // now add us as a log listener
            MiviVia.getInstance().addLogListener(this);
        }
        // if we have a sensor involving content, enable it
        SensorSpec contentSensor = EndpointFactory.getContentSensor();
        if (contentSensor != null) {
            LOG.log(Level.INFO, "Enabling content sensor");
            contentWriteToken = contentSensor.writeToken;
            MessageFactory.addChangeListener(this, null);
            MessageFactory.addTransferChangeListener(this);
            ConversationFactory.addChangeListener(this);
        }
        // if we have a sensor involving cohort information, enable it
        SensorSpec cohortSensor = EndpointFactory.getCohortSensor();
        if (cohortSensor != null) {
            LOG.log(Level.INFO, "Enabling corhort sensor");
            cohortWriteToken = cohortSensor.writeToken;
            Transporter.getInstance().addEndpointConnectionChangeListener(this);
        }
    }

    /**
     * Each removal runs on the GTS executor under the write back lock because it removes map
     * entries and nulls tokens that the flush and recording paths read.
     */
    private void disableCoreSensors() {
        // note: make sure to lock since we do direct map manipulation here!
        if (!EndpointFactory.isLogSensor() && logWriteToken != null) {
            executorService.submit(() -> {
                try {
                    writeBack.lock();
                    LOG.log(Level.INFO, "Disabling log sensor");
                    MiviVia.getInstance().removeLogListener(this);
                    // Queued but unflushed inputs for the token are discarded, not sent.
                    writeTokenToGTSInputs.remove(logWriteToken);
                    logWriteToken = null;
                }finally {
                    writeBack.unlock();
                }
            });
        }
        if (!EndpointFactory.isContentSensor() && contentWriteToken != null) {
            executorService.submit(() -> {
                try {
                    writeBack.lock();
                    LOG.log(Level.INFO, "Disabling content sensor");
                    writeTokenToGTSInputs.remove(contentWriteToken);
                    contentWriteToken = null;
                    MessageFactory.removeChangeListener(this, null);
                    MessageFactory.removeTransferChangeListener(this);
                    ConversationFactory.removeChangeListener(this);
                } finally {
                    writeBack.unlock();
                }
            });
        }
        if (!EndpointFactory.isCohortSensor() && cohortWriteToken != null) {
            executorService.submit(() -> {
                try {
                    writeBack.lock();
                    LOG.log(Level.INFO, "Disabling cohort sensor");
                    writeTokenToGTSInputs.remove(cohortWriteToken);
                    cohortWriteToken = null;
                    Transporter.getInstance().removeEndpointConnectionChangeListener(this);
                } finally {
                    writeBack.unlock();
                }
            });
        }
    }
    
    
    //
    // EndpointChangeListener interface, changes to our own endpoint we are listening to to determine start/stop of sensors

    @Override
    public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
        // Only changes to our own endpoint start or stop sensors or toggle the feature.
        if (myEndpointID.equals(endpoint.getEndpointID())) {
            switch (changeTarget) {
                case coreSensor:
                    enableCoreSensors();
                    break;
                case endpoint:
                    // the end point has changed, pick up whether the feature is enabled
                    sentinelGTSFeatureEnabled = endpoint.isSentinelGTSEnabled();
                    break;
                default: // ignore
            }
        }
    }

    @Override
    public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {
        // Sensors are turned off only by a coreSensor deletion on our own endpoint;
        // disableCoreSensors then checks which sensor is no longer configured.
        if (ChangeTarget.coreSensor.equals(changeTarget) && myEndpointID.equals(endpoint.getEndpointID())) {
            disableCoreSensors();
        }
    }
    
    
    //
    // EndpointConnectionChangeListener interface, changes to counter parties to report cohort information
    //

    @Override
    public void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType) {
        // Recorded for both connect and disconnect, the value being the isConnected flag; this
        // path does not check sentinelGTSFeatureEnabled, though recordGTS does.
        if (cohortWriteToken != null) {
            GTSInput gtsInput = GTSInput.builder()
                        .setGTSClassName("io.miviVia.cohort")
                        .setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
                        .setGeoLocation(Navigator.getInstance().getGeoLocationOfCounterParty(endpoint))
                        .setLabels(getCohortLabels(endpoint))
                        .setValue(isConnected);
            recordGTS(cohortWriteToken, gtsInput);
        }

        if (Constants.I_AM_A_REPLICATOR && isConnected && endpoint.isMCP()) {
            // get the geolocation
            Navigator.getInstance().getMyGeoLocation();
        }
    }

    @Override
    public void endpointBacklogChanged(Endpoint endpoint, boolean isInSync, double backlogPercent, ConnectionType connectionType) {
        // not recorded by the core sensors
    }



    //
    // THIS BLOCK FOR ALL VARIANTS OF CONTENT FILE EVENTS LISTENING
    // 

    private Map<String, String> createMessageContentLabels(MessageID messageID, RootChunk rootChunk){
        Map<String, String> result = getBaseLabels(5);
        result.put("contentTrackingUUID", messageID.getUuid().toString());
        result.put("sourceFederationID", messageID.getOwner().toString());
        // Messages carry the message UUID and owner; rootChunk must not be null.
        addRootChunkLabels(result, rootChunk);
        return result;
    }

    private Map<String, String> createStarDropContentLabels(
            ConversationID conversationID,
            RootChunk rootChunk,
            TransferTarget transferTarget,
            long totalFilesTransferred) {
        Map<String, String> result = getBaseLabels(8);
        result.put("contentTrackingUUID", conversationID.getUuid().toString());
        result.put("sourceFederationID", conversationID.getOwner().toString());
        if (transferTarget != null) {
            result.put("transferTarget", transferTarget.name());
        }
        // Zero counts as "not known" and leaves the label out.
        if (totalFilesTransferred!=0) {
            result.put("totalFilesTransferred", String.valueOf(totalFilesTransferred));
        }
        addRootChunkLabels(result, rootChunk);
        return result;
    }

    private void addRootChunkLabels(Map<String, String> labels, RootChunk rootChunk) {
        // Star bundles report only their type, unknown or unset types only the name, all other types both.
        switch (rootChunk.fileType == null ? FileType.unknown : rootChunk.fileType) {
            case starBundle:
                labels.put("fileType", rootChunk.fileType.name());
                break;
                
            case unknown:
                labels.put("fileName", rootChunk.fileName);
                break;
                
            default:
                labels.put("fileName", rootChunk.fileName);
                labels.put("fileType", rootChunk.fileType.name());
                break;
        }
        labels.put("fileSize", String.valueOf(rootChunk.fileSize));
        // Rating U is the default and is left out to keep labels small.
        if (!ContentRating.U.equals(rootChunk.fileContentRating)) {
            labels.put("contentRating", rootChunk.fileContentRating.name());
        }
        labels.put("sourceEndpointID", rootChunk.originID.toString());
        // Counts the chunk containers of the root chunk, not the bytes.
        labels.put("totalChunks", String.valueOf(rootChunk.chunkContainers.size()));
    }

    private void recordMessageSensorReading(Message message, String sensorName){
        HyperContent hyperContent = message.getHyperContent();
        if (hyperContent != null) {
            MessageID messageID = message.getMessageID();
            // Only body parts of MIME type "13" are considered; parts without a root chunk are
            // skipped.
            hyperContent.getBodyPartsByMIMEType("13").forEach((BodyPart bodyPart) -> {
                RootChunk rootChunk = bodyPart.getRootChunk();
                if (rootChunk != null) {
                    GTSInput gtsInput = GTSInput.builder()
                                .setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
                                .setGTSClassName(sensorName)
                                .setGeoLocation(Navigator.getInstance().getMyGeoLocation())
                                .setLabels(createMessageContentLabels(messageID, rootChunk));
                    // One GTS input per matching body part, all with the same time of recording
                    // and no value.
                    recordGTS(contentWriteToken, gtsInput);
                }
            });
        }
    }

    @Override
    public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeHint) {
        if (!sentinelGTSFeatureEnabled) {
            return;
        }
        // only report for sensor, don't use other debug info of debug content
        if (contentWriteToken != null && ChangeTarget.message.equals(changeHint) && message.isNormalMessage()) {
            if (ChangeType.add.equals(changeType)) {
                recordMessageSensorReading(message, "io.miviVia.content.created");
            } else if (ChangeType.update.equals(changeType)) {
                recordMessageSensorReading(message, "io.miviVia.content.changed");
            }
        }
    }

    @Override
    public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeHint) {
        if (!sentinelGTSFeatureEnabled) {
            return;
        }
        // only report for sensor, don't use other debug info of debug content
        if (contentWriteToken != null 
                && ChangeTarget.message.equals(changeHint) && message != null && message.isNormalMessage()) {
            recordMessageSensorReading(message, "io.miviVia.content.deleted");
        }
    }
    
    
    //
    // TransferChangeListener interface, all actions involving transfers of files by method of star drops in other words
    // 

    @Override
    public void transferUpdate(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID originID, long totalChunks, long totalBytes, long totalFiles) {
        
    }

    @Override
    public void transferComplete(
            ConversationID conversationID,
            MessageID messageID,
            RootChunk rootChunk,
            TransferTarget transferTarget,
            byte[] buffer,
            String toFileName,
            long totalFiles) {
        if (!sentinelGTSFeatureEnabled) {
            return;
        }
        if (contentWriteToken != null) {
            GTSInput gtsInput = GTSInput.builder()
                        .setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
                        .setGeoLocation(Navigator.getInstance().getMyGeoLocation())
                        .setGTSClassName(conversationID.isOwner(EndpointFactory.getMyFederationID()) ? "io.miviVia.content.origin" : "io.miviVia.content.destination")
                        .setLabels(createStarDropContentLabels(conversationID, rootChunk, transferTarget, totalFiles));
            recordGTS(contentWriteToken, gtsInput);
        }
    }

    @Override
    public void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk) {
        // not recorded
    }

    @Override
    public void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID) {
        // not recorded
    }    

    
    //
    // conversation content events
    //
    
    private void recordConversationSensorReading(Conversation conversation, String sensorName){
        HyperContent hyperContent = conversation.getHyperContent();
        if (hyperContent != null) {
            ConversationID conversationID = conversation.getConversationID();
            hyperContent.getBodyPartsByMIMEType("13").forEach((BodyPart bodyPart) -> {
                RootChunk rootChunk = bodyPart.getRootChunk();
                if (rootChunk != null) {
                    GTSInput gtsInput = GTSInput.builder()
                                .setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
                                .setGTSClassName(sensorName)
                                .setGeoLocation(Navigator.getInstance().getMyGeoLocation())
                                .setLabels(createStarDropContentLabels(conversationID, rootChunk, null, 0));
                    recordGTS(contentWriteToken, gtsInput);
                }
            });
        }
    }
    
    
    //
    // ConversationChangeListener - there for content "created" events for starDrops
    // 

    @Override
    public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {
        if (!sentinelGTSFeatureEnabled) {
            return;
        }
        // only report owned starDrops that were added
        if (contentWriteToken != null 
                && conversation.isStarDrop() && ChangeType.add.equals(changeType) && conversation.isOwner(EndpointFactory.getMyFederationID())) {
            recordConversationSensorReading(conversation, "io.miviVia.content.created");
        }
    }
    
    @Override
    public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
        if (!sentinelGTSFeatureEnabled) {
            return;
        }
        // only report owned starDrops
        if (contentWriteToken != null 
                && conversation.isStarDrop() && conversation.isOwner(EndpointFactory.getMyFederationID())) {
            recordConversationSensorReading(conversation, "io.miviVia.content.deleted");
        }
    }

    @Override
    public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
        
    }

}
