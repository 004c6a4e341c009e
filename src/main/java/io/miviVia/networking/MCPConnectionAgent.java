/*
 * Finds and keeps a connection from this replicator to the MCP, through a singleton state machine.
 * The listener callbacks from endpoints, the transporter, the salutation manager and the navigator
 * policy only put DiscoveryEvent values on a queue. One platform thread takes them in order and
 * passes each to handleEvent, which switches first on currentState and then on the event. During
 * discovery, askMCPDiscoveryServerForPermissionToJoinCore sends this endpoint's identity to a core
 * address, reads back an MCP signet and asks for a salutation; success arrives later as an
 * endpointConnected callback. Failed attempts are retried after a jittered delay, through a
 * scheduled task that queues a timeout event.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.PollingInputStream;
import io.miviVia.common.SelectorScheduler;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.salutation.SalutationListener;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.vortex.agents.Reason;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MCPConnectionAgent implements EndpointChangeListener, EndpointConnectionChangeListener, SalutationListener, NavigatorPolicyChangeListener
{
    private static final Logger LOG = Logger.getLogger( MCPConnectionAgent.class.getSimpleName());
    /**
     * Loop condition for the event thread; shutdown clears it and then queues a shutdown event so
     * that a blocked take() returns and the loop sees the flag.
     */
    private boolean keepRunning = true;
    /**
     * Runs only the tasks scheduled by setTimeout, and each of those only queues an event, so all
     * state changes still happen on the event thread.
     */
    private final ScheduledExecutorService executorService = new SelectorScheduler( "MCPConnectionAgent", true );
    private final MiviVia ws = MiviVia.getInstance();
    /**
     * Unbounded FIFO fed by callbacks, timeouts and handleEvent itself; the one consumer thread
     * means handleEvent never overlaps with itself.
     */
    private final BlockingQueue<DiscoveryEvent> eventQueue = new LinkedBlockingQueue<>();
    /**
     * At most one pending timeout: setTimeout cancels the previous one before it schedules a new
     * one.
     */
    private ScheduledFuture<?> timeoutFuture;
    /**
     * Addresses still to try in the current round; it is refilled from the Navigator only when
     * empty, and each attempt removes the head, so retries walk the whole selection before a fresh
     * one is requested.
     */
    private final ArrayList<InetAddress> pendingCoreAddresses = new ArrayList<>();
    /**
     * Set when the transporter reports a connected MCP; cleared on disconnect, pause and going
     * offline.
     */
    private EndpointID mcpID;
    /**
     * Endpoint ID from the signet returned by the discovery server, kept so that
     * salutationRejected can tell whether a rejection came from that MCP.
     */
    private EndpointID salutationMCPID;
    /**
     * Compared in endpointChanged to spot changes to this endpoint's own signet.
     */
    private final EndpointID myEndpointID;
    private final Random random = new Random();

    // Discovery States
    enum DiscoveryState
    {
        /**
         * startup only acts on the first event queued by init or after onLine; mcpDiscovery loops
         * through connection attempts; connected waits for a disconnect; offLine ignores
         * everything except onLine.
         */
        startup,
        mcpDiscovery,
        connected,
        shutdown,
        offLine
    }

    /**
     * Starting in startup means the first event that init queues decides the first real
     * transition.
     */
    private DiscoveryState currentState = DiscoveryState.startup;

    /**
     * The JVM initialises this holder class once, on the first getInstance call, so the
     * constructor (and with it the thread start and listener registration in init) runs only once.
     */
    private static class SingletonHelper
    {
        private static final MCPConnectionAgent INSTANCE = new MCPConnectionAgent();
    }

    public static MCPConnectionAgent getInstance()
    {
        return SingletonHelper.INSTANCE;
    }

    private MCPConnectionAgent()
    {
        // Read before init so that the listeners registered there can compare against it.
        myEndpointID = EndpointFactory.getMyEndpointID();
        init();
    }

    private boolean isNotAllowedToConnectToMCP()
    {
        // True on every non-replicator; init then returns early, so no event thread drains the
        // queue and no listeners are registered.
        return !Constants.I_AM_A_REPLICATOR;
    }

    private void init()
    {
        // Only replicators run this feature
        if ( isNotAllowedToConnectToMCP() )
        {
            // Writes the current call stack to standard error; the instance still exists but stays
            // inert.
            new Exception( "STACK TRACE" ).printStackTrace();
            return;
        }
        LOG.log( Level.INFO, "MCP connection agent initialized, currentState: {0}", currentState );
        // A single consumer thread; an interrupt is swallowed and the loop re-checks keepRunning.
        Thread.ofPlatform().name( "MCP connection agent event queue" ).start( () -> {
            while ( keepRunning )
            {
                try
                {
                    // Block indefinitely until an event is available
                    DiscoveryEvent currentEvent = eventQueue.take();
                    // The shutdown event only wakes the loop up
                    if ( currentEvent.equals( DiscoveryEvent.shutdown ) )
                    {
                        // By the time this event arrives, shutdown has already cleared
                        // keepRunning, so the loop ends here.
                        continue;
                    }
                    handleEvent( currentEvent );
                }
                catch ( InterruptedException ignored )
                {
                }
            }
        } );
        // Registration comes after the thread starts, so callbacks fired from now on can be queued
        // ahead of the initial event queued below; in startup those are only logged unless they
        // are pauseDiscovery, mcpDisconnected or offLine.
        EndpointFactory.addEndpointChangeListener( this );
        Transporter.getInstance().addEndpointConnectionChangeListener( this );
        Navigator.getInstance().addNavigatorPolicyChangeListener( this );

        // Initialize the initial discovery state
        NavigatorPolicy currentPolicy = Navigator.getInstance().getNavigatorPolicy();
        // The policy picks the first event: offLine or mandatoryUpdateRequired go offline
        // directly, and any other policy starts or pauses discovery depending on provisioning.
        switch ( currentPolicy )
        {
            case offLine, mandatoryUpdateRequired:
                queueEvent( DiscoveryEvent.offLine );
                break;
            default:
                // Start discovery based upon whether we have been provisioned yet
                if ( ws.getMyEndpoint().isProvisioned() )
                {
                    // Assume that by default we are NOT connected
                    queueEvent( DiscoveryEvent.mcpDisconnected );
                }
                else
                {
                    // Don't start discovery until we have been provisioned
                    queueEvent( DiscoveryEvent.pauseDiscovery );
                }
                break;
        }
    }

    /**
     * Callable from any thread; add on this unbounded queue does not block.
     */
    public void queueEvent( DiscoveryEvent currentEvent )
    {
        eventQueue.add( currentEvent );
    }

    /**
     * Only records and logs the state; each caller runs the matching action after it.
     */
    private void setState( DiscoveryEvent currentEvent, DiscoveryState nextState )
    {
        if ( !currentState.equals( nextState ) )
        {
            LOG.log( Level.FINE, "Event ({0}) new state [{1}]", new Object[]{ currentEvent, nextState } );
            currentState = nextState;
        }
        else
        {
            LOG.log( Level.FINE, "Event ({0}) processed, state unchanged", currentEvent );
        }
    }

    private void setTimeout( long duration, TimeUnit timeUnit )
    {
        cancelTimeout();
        // When the task fires it queues timeout, which leads to another join attempt only in
        // mcpDiscovery; in any other state it is logged as unexpected.
        timeoutFuture = executorService.schedule( () -> queueEvent( DiscoveryEvent.timeout ), duration, timeUnit );
    }

    private void cancelTimeout()
    {
        if ( timeoutFuture != null && !timeoutFuture.isCancelled() )
        {
            // Passing true may interrupt the task if it is already running; the field is then
            // reset so the next call schedules afresh.
            timeoutFuture.cancel( true );
        }
        timeoutFuture = null;
    }

    /**
     * Makes exactly one attempt on the event thread and blocks it for the connect and read. The
     * outcome is a queued noAddresses, connectionFailed or pauseDiscovery, or a salutation request
     * whose result arrives later through endpointConnected or salutationRejected.
     */
    private void askMCPDiscoveryServerForPermissionToJoinCore()
    {
        // Get the list of new core addresses ready
        if ( pendingCoreAddresses.isEmpty() )
        {
            pendingCoreAddresses.addAll( Navigator.getInstance().selectCoreAddresses() );
            // If the list is now empty there be trouble ahead
            if ( pendingCoreAddresses.isEmpty() )
            {
                LOG.log( Level.INFO, "No core addresses found" );
                queueEvent( DiscoveryEvent.noAddresses );
                return;
            }
        }
        // Cancelling first stops an earlier scheduled timeout from starting a second attempt after
        // this one.
        cancelTimeout();
        InetAddress coreAddress = pendingCoreAddresses.remove( 0 );
        try ( Socket socket = new Socket() )
        {
            LOG.log( Level.FINE, "Attempting connection to {0}", coreAddress );
            // connect either succeeds or throws, for example a SocketTimeoutException after 3000
            // ms, which the catch below turns into connectionFailed.
            socket.connect( new InetSocketAddress( coreAddress, Navigator.getInstance().getDiscoveryPort() ), 3_000 );
            if ( !socket.isConnected() )
            {
                LOG.log( Level.FINER, "Timeout waiting for connection to {0}", coreAddress );
                queueEvent( DiscoveryEvent.connectionFailed );
                return;
            }
            LOG.log( Level.FINE, "Connected to {0}, sending identity", coreAddress );
            BufferedWriter bufferedWriter = new BufferedWriter( new OutputStreamWriter( socket.getOutputStream() ) );
            // The identity is one line holding the hashed email address, and the server answers
            // with one line.
            bufferedWriter.write( EndpointFactory.getMyEndpoint().getSignedEmailAddress().hashedEmailAddress );
            bufferedWriter.newLine();
            bufferedWriter.flush();
            LOG.log( Level.FINE, "Waiting for MCP Signet" );
            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( new PollingInputStream( socket.getInputStream(), 3, TimeUnit.SECONDS ) ) );
            // readLine returns null at end of stream; startsWith then throws a
            // NullPointerException, which is handled below as connectionFailed.
            String line = bufferedReader.readLine();
            LOG.log( Level.FINER, "Read {0}", line );
            // A reply must be framed by braces: "{}" has length 2 and counts as a rejection, while
            // anything longer is parsed as the MCP's signet JSON.
            if ( line.startsWith( "{" ) && line.endsWith( "}" ) )
            {
                // Looks good
                // Did we get rejected?
                if ( line.length() < 3 )
                {
                    // Stop discovery
                    LOG.log( Level.WARNING, "MCP rejected us, might need to re-provision this device" );
                    queueEvent( DiscoveryEvent.pauseDiscovery );
                }
                else
                {
                    LOG.log( Level.FINE, "Extract signet from response" );
                    Signet mcpSignet = Signet.fromJSON( new JSONObject( line ) );
                    // Update the signing key in the endpoint
                    io.miviVia.security.SecurityManager.getInstance().setCoreEncodedPublicKeys( mcpSignet );
                    // Start salutations with the MCP
                    SalutationManager.getInstance().addListener( this ); // This is nasty, I have added (and removed) a salutation listener
                    LOG.log( Level.FINER, "Starting salutations with MCP" );
                    salutationMCPID = mcpSignet.getEndpointID();
                    // No timeout is pending after this branch, so the next step depends on the
                    // callbacks or on an event such as signetChanged.
                    SalutationManager.getInstance().requestRelationship( Collections.singletonList( mcpSignet ), true, false, null );
                }
            }
            else
            {
                // Likely not connected or closing
                queueEvent( DiscoveryEvent.connectionFailed );
            }
        }
        catch ( Exception ex )
        {
            // Socket error
            LOG.log( Level.WARNING, "Exception while to connect to MCP", ex );
            // Any I/O error, JSON parse error or null reply ends up here, and mcpDiscovery answers
            // with a random delay before the next attempt.
            queueEvent( DiscoveryEvent.connectionFailed );
        }
    }

    /**
     * Clears both IDs, stops listening for salutations, forces the navigator policy to offLine and
     * drops the provisioned and privateReplicator features; only an onLine event leaves the
     * offLine state afterwards.
     */
    private void doPauseDiscovery()
    {
        mcpID = null;
        salutationMCPID = null;
        SalutationManager.getInstance().removeListener( this );
        Navigator.getInstance().setNavigatorPolicy( NavigatorPolicy.offLine );
        // Drop the provisioned and private replicator features from this endpoint
        EndpointFactory.removeEndpointFeature( EndpointFeature.provisioned );
        EndpointFactory.removeEndpointFeature( EndpointFeature.privateReplicator );
    }

    /**
     * Replays the connection of each connected human or thing endpoint to the MCP, counting only
     * sends that succeeded.
     */
    private void doMCPConnected()
    {
        LOG.log( Level.INFO, "MCP Connected" );
        SalutationManager.getInstance().removeListener( this );
        // After connection is established, any existing ENDPOINT CONNECTIONS and HUMAN OR THING states need to be forwarded to the MCP
        List<Endpoint>  endPoints = EndpointFactory.getAllOtherEndpoints();
        int totalSent = 0;
        for ( Endpoint endpoint : endPoints )
        {
            if ( endpoint.isHumanOrThing() && Transporter.getInstance().isConnected( endpoint.getEndpointID() ) )
            {
                // This is a connected human or thing, repeat the signal to the MCP
                Payload payload = Payload.endpointConnected(endpoint);
                if ( ! Transporter.getInstance().sendToMCP( payload ) )
                {
                    LOG.log( Level.WARNING, "Unable to send endpointConnected to MCP" );
                }
                else
                {
                    totalSent++;
                }
            }
        }
        if ( totalSent > 0 )
        {
            LOG.log( Level.INFO, "MCP Connected: sending {0} existing endpoint connections to synchronize state", totalSent );
        }
        else
        {
            LOG.log( Level.INFO, "MCP Connected: no endpoints to synchronize" );
        }
    }

    // Public method to get the MCP's EndpointID
    public EndpointID getMCPID() {
        // Null before the first mcpConnected and after any disconnect, pause or going offline; a
        // transporter callback writes it from its own thread.
        return mcpID;
    }

    // Getter method to retrieve the Endpoint object for the MCP
    public Endpoint getMCP() {
        // Resolves whatever mcpID currently holds through EndpointFactory.
        return EndpointFactory.getEndpoint(mcpID);
    }


    /**
     * Clearing the addresses makes the next attempt take a fresh selection from the Navigator; the
     * 1 s timeout then starts that attempt from the mcpDiscovery state.
     */
    private void doMCPDisconnected()
    {
        if ( mcpID != null )
        {
            LOG.log( Level.INFO, "MCP Disconnected" );
            mcpID = null;
        }
        LOG.log( Level.FINE, "Prepare to start discovery" );
        // Clear the list of addresses
        pendingCoreAddresses.clear();
        SalutationManager.getInstance().removeListener( this );
        // Start the discovery process 1 second from now
        setTimeout( 1, TimeUnit.SECONDS );
    }

    /**
     * Unlike doPauseDiscovery, this keeps salutationMCPID and the endpoint features and leaves any
     * pending timeout in place; a timeout that fires while offline is only logged.
     */
    private void goOffLine()
    {
        // Disconnect from MCP
        LOG.log( Level.FINE, "Go offline" );
        // Clear state
        mcpID = null;
        pendingCoreAddresses.clear();
        SalutationManager.getInstance().removeListener( this );
    }

    private void doRandomDelay()
    {
        // This is the time between discovery attempts
        long randomDelay = Math.max( 3, Math.abs( (long) ( 10 + random.nextGaussian() * 5 ) ) );
        LOG.log( Level.FINER, "Delaying for {0} seconds", randomDelay );
        setTimeout( randomDelay, TimeUnit.SECONDS );
    }

    /**
     * Only the listed state and event pairs do anything; every other pair is logged as a warning
     * and leaves the state as it was.
     */
    private void handleEvent( DiscoveryEvent currentEvent )
    {
        switch ( currentState )
        {
            case startup:
                // This should check whether we have been provisioned or not
                switch ( currentEvent )
                {
                    case pauseDiscovery:
                        // Not provisioned, so don't start discovery
                        setState( currentEvent, DiscoveryState.offLine );
                        doPauseDiscovery();
                        break;
                    case mcpDisconnected:
                        // This takes us into discovery state to start looking for an MCP
                        setState( currentEvent, DiscoveryState.mcpDiscovery );
                        doMCPDisconnected();
                        break;
                    case offLine:
                        setState( currentEvent, DiscoveryState.offLine );
                        goOffLine();
                        break;
                    default:
                        LOG.log( Level.WARNING, "Unexpected event {0} in state {1}", new Object[]{ currentEvent, currentState } );
                        break;
                }
                break;
            case mcpDiscovery:
                // The discovery process looks for the MCP
                switch ( currentEvent )
                {
                    // In discovery, mcpDisconnected, timeout, salutationFailed and signetChanged
                    // start an attempt at once, while noAddresses and connectionFailed wait for a
                    // random delay first.
                    case mcpDisconnected:
                        // We were disconnected from MCP or it initially started
                        askMCPDiscoveryServerForPermissionToJoinCore();
                        break;
                    case timeout:
                        // If we haven't been able to connect yet, try again
                        askMCPDiscoveryServerForPermissionToJoinCore();
                        break;
                    case noAddresses:
                        // Try again later.
                        doRandomDelay();
                        break;
                    case connectionFailed:
                        // Try again later
                        doRandomDelay();
                        break;
                    case salutationFailed:
                        // MCP on end of connection failed exchanging salutations
                        askMCPDiscoveryServerForPermissionToJoinCore();
                        break;
                    case offLine:
                        setState( currentEvent, DiscoveryState.offLine );
                        goOffLine();
                        break;
                    case pauseDiscovery:
                        setState( currentEvent, DiscoveryState.offLine );
                        doPauseDiscovery();
                        break;
                    case mcpConnected:
                        // All clear, mcp is connected
                        setState( currentEvent, DiscoveryState.connected );
                        doMCPConnected();
                        break;
                    case signetChanged:
                        askMCPDiscoveryServerForPermissionToJoinCore();
                        break;
                    default:
                        LOG.log( Level.WARNING, "Unexpected event {0} in state {1}", new Object[]{ currentEvent, currentState } );
                        break;
                }
                break;
            case connected:
                // Connected to MCP
                switch ( currentEvent )
                {
                    // While connected, only a disconnect or going offline changes the state;
                    // signetChanged, timeout and the like are just logged.
                    case mcpDisconnected:
                        // Disconnected again, so off to discovery
                        setState( currentEvent, DiscoveryState.mcpDiscovery );
                        doMCPDisconnected();
                        break;
                    case offLine:
                        setState( currentEvent, DiscoveryState.offLine );
                        goOffLine();
                        break;
                    default:
                        LOG.log( Level.WARNING, "Unexpected event {0} in state {1}", new Object[]{ currentEvent, currentState } );
                        break;
                }
                break;
            case offLine:
                switch ( currentEvent )
                {
                    case onLine:
                        // No longer restricted, start over
                        setState( currentEvent, DiscoveryState.startup );
                        // This part is replicated in the startup initialization of the class
                        if ( ws.getMyEndpoint().isProvisioned() )
                        {
                            // Kick off the discovery process immediately (if we have been provisioned)
                            queueEvent( DiscoveryEvent.mcpDisconnected );
                        }
                        else
                        {
                            queueEvent( DiscoveryEvent.pauseDiscovery );
                        }
                        break;
                    default:
                        LOG.log( Level.WARNING, "Unexpected event {0} in state {1}", new Object[]{ currentEvent, currentState } );
                        break;
                }
                break;
            default:
                LOG.log( Level.WARNING, "Unexpected event {0} in state {1}", new Object[]{ currentEvent, currentState } );
                break;
        }
    }

    /**
     * Synchronized together with the keepRunning guard, so repeated calls do nothing; shutdownNow
     * also cancels any pending timeout task.
     */
    public synchronized void shutdown()
    {
        if ( keepRunning )
        {
            keepRunning = false;
            EndpointFactory.removeEndpointChangeListener( this );
            SalutationManager.getInstance().removeListener( this );
            Navigator.getInstance().removeNavigatorPolicyChangeListener( this );
            // Stop the eventQueue
            queueEvent( DiscoveryEvent.shutdown );
            executorService.shutdownNow();
        }
    }

    /**
     * Among the salutation callbacks implemented here, only salutationRejected changes anything.
     */
    @Override
    public void requestRelationship( Endpoint endpoint, ConversationID conversationID, TransactionID transactionID )
    {

    }

    @Override
    public void requestToJoinFederation( Endpoint endpoint, TransactionID transactionID )
    {

    }

    @Override
    public void receiveSignet( String phoneNumber, String endpointName, Signet signet )
    {

    }

    @Override
    public void requestIntroduction( Endpoint requester, List<Endpoint> endpoints, List<FederationID> federationIDs )
    {

    }

    @Override
    public void salutationRejected( FederationID federationID, EndpointID endpointID, Reason reason )
    {
        // Objects.equals ignores rejections from other endpoints and, once the ID is cleared, any
        // repeat rejection from the same one.
        if ( Objects.equals( salutationMCPID, endpointID ) )
        {
            // MCP rejected the trust relationship
            LOG.log( Level.WARNING, "MCP rejected relationship because: {0}", reason );
            // Handle this
            queueEvent( DiscoveryEvent.pauseDiscovery );
            salutationMCPID = null;
        }
    }

    @Override
    public void endpointChanged( Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget )
    {
        // An added MCP clears salutationMCPID; a change to this endpoint's own signet queues
        // signetChanged, which only acts in mcpDiscovery.
        if ( endpoint.isMCP() && ChangeType.add.equals( changeType ) )
        {
            // MCP endpoint known now
            salutationMCPID = null;
        }
        // React when our signet changes, if this happens, a discovery query with the new signet is in order
        else if ( endpoint.getEndpointID().equals( myEndpointID ) && ChangeTarget.signet.equals( changeTarget ) )
        {
            queueEvent( DiscoveryEvent.signetChanged );
        }
    }

    @Override
    public void endpointDeleted( Endpoint endpoint, ChangeTarget changeTarget )
    {
        // Deleting any MCP endpoint restarts discovery, whether or not it matches mcpID.
        if ( ChangeTarget.endpoint.equals( changeTarget ) )
        {
            if ( endpoint.isMCP() )
            {
                // MCP was deleted, redo discovery
                queueEvent( DiscoveryEvent.mcpDisconnected );
            }
        }
    }

    @Override
    public void navigatorPolicyChanged( NavigatorPolicy navigatorPolicy )
    {
        // Policy values not listed queue nothing; onLine is acted on only in the offLine state.
        switch ( navigatorPolicy )
        {
            case offLine, mandatoryUpdateRequired:
                queueEvent( DiscoveryEvent.offLine );
                break;
            case coreOnly, hybrid, unrestricted:
                // Let the main states decide whether to go online
                queueEvent( DiscoveryEvent.onLine );
                break;
        }
    }

    @Override
    public void endpointConnected( Endpoint endpoint, boolean isConnected, ConnectionType connectionType )
    {
        // mcpID is set on the callback thread before the event is queued, so doMCPConnected sees
        // it; a disconnect counts only when it matches the current mcpID.
        if (endpoint.isMCP() && isConnected)
        {
            mcpID = endpoint.getEndpointID();
            queueEvent( DiscoveryEvent.mcpConnected );
        }
        else if ( endpoint.isMCP() && Objects.equals( mcpID, endpoint.getEndpointID() ) )
        {
            queueEvent( DiscoveryEvent.mcpDisconnected );
        }
    }

    /**
     * Backlog progress does not affect discovery.
     */
    @Override
    public void endpointBacklogChanged( Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType )
    {

    }
}
