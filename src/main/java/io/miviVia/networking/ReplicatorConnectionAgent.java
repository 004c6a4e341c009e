/*
 * Finds and keeps a connection to a replicator by running a single-threaded state machine over a
 * queue of discovery events. Listener callbacks from endpoints, the transporter, salutations and
 * the navigator policy only queue events, and the one event thread applies each one in
 * `handleEvent` according to `currentState`. While discovering, the agent takes core addresses one
 * at a time and asks the load balancer at each for a recommended replicator. It then requests a
 * salutation with that replicator and waits for `endpointConnected` to report the connection.
 * Failures schedule a delayed `timeout` event that restarts the attempt, and hints and state
 * changes are pushed to the registered listeners.
 */
package io.miviVia.networking;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.PollingInputStream;
import io.miviVia.common.RecommendedReplicator;
import io.miviVia.common.ReplicatorRequest;
import io.miviVia.common.SelectorScheduler;
import io.miviVia.common.WriteBack;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.salutation.SalutationListener;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.Reason;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process-wide singleton whose callbacks may run on other threads; they hand work to the event
 * thread through `eventQueue` instead of changing the discovery state directly.
 */
public class ReplicatorConnectionAgent implements EndpointChangeListener, EndpointConnectionChangeListener,
      SalutationListener, NavigatorPolicyChangeListener {
   private static final Logger LOG = Logger.getLogger
         (ReplicatorConnectionAgent.class.getSimpleName());
   /**
    * Name of the system property that selects the load balancer protocol; the constructor accepts
    * 0, 1 or 2.
    */
   private static final String LOAD_BALANCER_PROTOCOL_KEY = "loadBalancerProtocol";
   private static final int DEFAULT_LOAD_BALANCER_PROTOCOL = 2;
   private static final String DEFAULT_LOAD_BALANCER_PROTOCOL_AS_STRING =
         String.valueOf(DEFAULT_LOAD_BALANCER_PROTOCOL);
   /**
    * Cleared once by `shutdown`. The event loop, `setState` and `setHint` check it so that nothing
    * further happens after shutdown.
    */
   private boolean keepRunning=true;
   /**
    * Runs the delayed `timeout` events and the `WriteBack` callbacks; `shutdown` stops it with
    * `shutdownNow`.
    */
   private final ScheduledExecutorService executorService =
         new SelectorScheduler("ReplicatorConnectionAgent", true);
   /**
    * Unbounded queue, so `queueEvent` never blocks the calling listener thread; events are handled
    * in arrival order.
    */
   private final BlockingQueue<DiscoveryEvent> eventQueue = new LinkedBlockingQueue<>();
   /**
    * At most one pending backoff timer; `setTimeout` cancels the previous one before scheduling,
    * so only the latest delay fires.
    */
   private ScheduledFuture<?> timeoutFuture;
   /**
    * Core addresses still to try in this round. `askLoadBalancerForReplicatorRecommendation`
    * removes one per attempt and refills the list from the `Navigator` only once it is empty.
    */
   private final ArrayList<InetAddress> pendingCoreAddresses = new ArrayList<>();
   /** ID of the connected replicator */
   private EndpointID replicatorID;
   /** replicatorID when sent salutation request. May be different from replicatorID */
   private EndpointID salutationEndpointID;
   private final Random random = new Random();
   private EndpointID myEndpointID;
   private final MiviVia ws = MiviVia.getInstance();
   /**
    * Tag changes are routed through this `WriteBack`, built with the scheduler, 15, 2 seconds and
    * a callback. The callback queues `tagsChanged`, so trust checks run on the event thread rather
    * than in the caller.
    */
   private final WriteBack tagProcessor = new WriteBack(executorService, 15, 2, TimeUnit.SECONDS, () ->
         queueEvent(DiscoveryEvent.tagsChanged));
   /**
    * Fixed at construction. Protocol 1 selects the V1 load balancer ports and sends no request
    * line; 0 and 2 use the other ports and send a `ReplicatorRequest`.
    */
   private final int loadbalancerProtocol;
   private ReplicatorDiscoveryHint replicatorDiscoveryHint;
   /**
    * Copy-on-write list, so listeners can be added or removed while a hint or state change is
    * being delivered.
    */
   private final CopyOnWriteArrayList<ReplicatorConnectionAgentListener> listeners =
         new CopyOnWriteArrayList<>();

   /**
    * Read and changed by `handleEvent` on the event thread. `isReplicatorDiscovery` reads it from
    * any thread.
    */
   private ReplicatorDiscoveryState currentState=ReplicatorDiscoveryState.startup;
   private static volatile ReplicatorConnectionAgent instance;
   /**
    * Double-checked lazy creation on the volatile `instance`. `init` runs on every call, so an
    * initialization deferred because the KeyVault was locked is retried on a later call.
    */
   public static ReplicatorConnectionAgent getInstance() {
      ReplicatorConnectionAgent result = instance;
      if (result == null) {
         synchronized (ReplicatorConnectionAgent.class) {
            result = instance;
            if (result == null) {
               instance = result = new ReplicatorConnectionAgent();
            }
         }
      }
      result.init();
      return result;
   }
   /**
    * Guard flags for the synchronized `init`. `initializing` is reset in `finally` blocks, so an
    * exception during setup leaves a later call free to retry.
    */
   private boolean initialized;
   private boolean initializing;

   /**
    * Reads the protocol from the system property. A non-numeric value such as "abc" falls back to
    * 2 through the catch, and an out-of-range value such as 5 falls back to 2 through the range
    * check.
    */
   private ReplicatorConnectionAgent() {
      int protocol;
      try {
         protocol = Integer.parseInt(System.getProperty(LOAD_BALANCER_PROTOCOL_KEY,
               DEFAULT_LOAD_BALANCER_PROTOCOL_AS_STRING));
      }
      catch (Exception ex) {
         LOG.log(Level.WARNING, "Failed to load balancer protocol, wrong number supplied", ex);
         protocol = DEFAULT_LOAD_BALANCER_PROTOCOL;
      }
      if (protocol < 0 || protocol > 2) {
         LOG.log(Level.WARNING, "Invalid load balancer protocol: {0}, switching to default",
               protocol);
         protocol = DEFAULT_LOAD_BALANCER_PROTOCOL;
      }
      loadbalancerProtocol = protocol;
   }

   /**
    * Does nothing once initialized or while the KeyVault is locked. Otherwise it starts the event
    * thread, registers the listeners and queues the first event that takes the machine out of
    * `startup`.
    */
   private synchronized void init() {
      if (initialized || initializing) {
         return;
      }
      if (!io.miviVia.security.SecurityManager.getInstance().isKeyVaultUnlocked()) {
         LOG.log(Level.FINE, """
               Deferring replicator connection agent initialization until KeyVault is unlocked""");
         return;
      }
      initializing = true;
      // When this constant is false, the agent prints a stack trace and marks itself initialized
      // without starting the event thread or registering any listener.
      if (!Constants.I_AM_A_HUMAN_OR_THING) {
         try {
            new Exception("STACK TRACE").printStackTrace();
            initialized = true;
         }
         finally {
            initializing = false;
         }
         return;
      }
      try {
         //
         // Start the event queue thread.
         //
         LOG.log(Level.INFO, "Replicator connection agent initialized, currentState: {0}, " +
               "protocol version {1}", new Object[] {currentState, loadbalancerProtocol});
         // The only thread that calls `handleEvent`, so state transitions and the attempt helpers
         // never run concurrently with each other.
         Thread.ofPlatform()
               .name("Replicator connection agent event queue")
               .start(() -> {
            while (keepRunning) {
               try {
                  DiscoveryEvent currentEvent = eventQueue.take();
                  // The `shutdown` event exists only to wake `take`; skipping it returns to the
                  // loop test, which ends the loop because `shutdown` cleared `keepRunning` first.
                  if (currentEvent.equals(DiscoveryEvent.shutdown)) {
                     continue;
                  }
                  handleEvent(currentEvent);
               }
               catch (InterruptedException ex) {
                  LOG.log(Level.WARNING, "Exception processing event: currentState [" +
                        currentState + "]", ex);
               }
            }
         });
         // Listeners are registered before the policy is read, so a policy change that happens in
         // between still produces a queued event.
         EndpointFactory.addEndpointChangeListener(this);
         Transporter.getInstance().addEndpointConnectionChangeListener(this);
         Navigator.getInstance().addNavigatorPolicyChangeListener(this);
         //
         // Now that all the listeners are registered, we can get the current
         // navigator policy and change state based on that.
         //
         NavigatorPolicy currentPolicy = Navigator.getInstance().getNavigatorPolicy();
         myEndpointID = EndpointFactory.getMyEndpointID();
         // Offline and mandatory-update policies start the machine in the offLine path. Every
         // other policy queues `replicatorDisconnected`, which `startup` turns into discovery.
         switch (currentPolicy) {
         case offLine, mandatoryUpdateRequired -> queueEvent(DiscoveryEvent.offLine);
         default -> queueEvent(DiscoveryEvent.replicatorDisconnected);
         }
         initialized = true;
      }
      finally {
         initializing = false;
      }
   }

   /**
    * Notifies listeners only when the hint actually changes, so repeated `backoffDelay` calls
    * produce one notification. After shutdown the hint is frozen.
    */
   private synchronized void setHint(ReplicatorDiscoveryHint replicatorDiscoveryHint) {
      if (keepRunning && !Objects.equals(replicatorDiscoveryHint, this.replicatorDiscoveryHint)) {
         this.replicatorDiscoveryHint = replicatorDiscoveryHint;
         listeners.forEach(listener -> listener.hint(replicatorDiscoveryHint));
      }
   }

   public ReplicatorDiscoveryHint getHint() {
      return replicatorDiscoveryHint;
   }

   public EndpointID getReplicatorID() {
      return replicatorID;
   }

   public Endpoint getReplicator() {
      return EndpointFactory.getEndpoint(replicatorID);
   }

   /**
    * True in every state except `connected`, including `startup` and `offLine`.
    */
   public boolean isReplicatorDiscovery() {
      return !ReplicatorDiscoveryState.connected.equals(currentState);
   }

   //
   // External API - use these to send events to the replicator connection agent.
   //
   public void tagsChanged() {
      // Does not queue an event directly; the `WriteBack` callback queues `tagsChanged` later.
      tagProcessor.writeBack();
   }

   /**
    * Safe to call from any thread; the event is handled later on the event thread.
    */
   public void queueEvent(DiscoveryEvent currentEvent) {
      eventQueue.add(currentEvent);
   }

   public void addListener(ReplicatorConnectionAgentListener listener) {
      listeners.addIfAbsent(listener);
   }

   public void removeListener(ReplicatorConnectionAgentListener listener) {
      listeners.remove(listener);
   }

   //
   // Internal methods for state processing.
   //
   private void setState(DiscoveryEvent currentEvent, ReplicatorDiscoveryState nextState) {
      // Listeners hear about every processed event. When the state does not change they receive
      // the same state as both the old and the new value.
      if (keepRunning) {
         if (!currentState.equals(nextState)) {
            LOG.log(Level.FINE, "Event ({0}) new state [{1}]", new Object[] {currentEvent, nextState});
            ReplicatorDiscoveryState lastState = currentState;
            currentState = nextState;
            listeners.forEach(listener -> listener.stateChanged(lastState, currentEvent, nextState));
         }
         else {
            LOG.log(Level.FINE, "Event ({0}) processed, state unchanged", currentEvent);
            listeners.forEach(listener -> listener.stateChanged
                  (currentState, currentEvent, currentState));
         }
      }
   }

   /**
    * Durations below 1 are logged as invalid but still scheduled, because of `Math.max`. For
    * example, 0 or -4 both fire after 1 second. The `backoffDelay` hint is set for every call.
    */
   private void setTimeout(long duration) {
      cancelTimeout();
      if (duration < 1) {
         LOG.log(Level.INFO, "Invalid timeout: {0}", duration);
      }
      else if (duration > 1) {
         LOG.log(Level.INFO, "Delaying for {0} seconds", duration);
      }
      else {
         LOG.log(Level.INFO, "Delaying for 1 second");
      }
      // The `timeout` event is handled by state. `replicatorDiscovery` starts a new load balancer
      // attempt on it, and `offLine` ignores it.
      timeoutFuture = executorService.schedule(() -> queueEvent(DiscoveryEvent.timeout),
            Math.max(duration, 1), TimeUnit.SECONDS);
      setHint(ReplicatorDiscoveryHint.backoffDelay);
   }

   private void cancelTimeout() {
      if (timeoutFuture != null && !timeoutFuture.isCancelled()) {
         timeoutFuture.cancel(true);
      }
      timeoutFuture = null;
   }

   /**
    * Four-way choice by protocol and address family. For example, protocol 2 with an IPv4 address
    * uses `getLoadBalancerIPV4Port`, and protocol 1 with an IPv6 address uses
    * `getV1LoadBalancerIPV6Port`.
    */
   private int getPort(InetAddress coreAddress) {
      return loadbalancerProtocol == 1 ? coreAddress instanceof Inet4Address ?
            Navigator.getInstance().getV1LoadBalancerIPV4Port() :
            Navigator.getInstance().getV1LoadBalancerIPV6Port() :
            coreAddress instanceof Inet4Address ? Navigator.getInstance().getLoadBalancerIPV4Port() :
                  Navigator.getInstance().getLoadBalancerIPV6Port();

   }

   /**
    * Ask the load balancer at the next core address for a replicator recommendation,
    * then request a relationship with the recommended replicator.
    */
   private void askLoadBalancerForReplicatorRecommendation() {
      // Refills the address list at the start of a round. If the `Navigator` still returns none,
      // it queues `noAddresses`, which leads to a random delay.
      if (pendingCoreAddresses.isEmpty()) {
         pendingCoreAddresses.addAll(Navigator.getInstance().selectCoreAddresses());
         if (pendingCoreAddresses.isEmpty()) {
            LOG.log(Level.INFO, "No core addresses found");
            setHint(ReplicatorDiscoveryHint.waitingForIPAddress);
            queueEvent(DiscoveryEvent.noAddresses);
            return;
         }
      }
      cancelTimeout();
      // Each call consumes one address. Successive `salutationFailed` events therefore walk the
      // list, and the next call after it is exhausted starts a fresh round.
      InetAddress coreAddress = pendingCoreAddresses.remove(0);
      try (Socket socket = new Socket()) {
         int port = getPort(coreAddress);
         LOG.log(Level.FINE, "Attempting connection to {0}:{1}", new Object[] {coreAddress, port});
         // Waits up to 3000 ms. Connection failures and timeouts throw and end up in the catch,
         // which queues `connectionFailed`. The try-with-resources closes the socket after the
         // single response line has been read.
         socket.connect(new InetSocketAddress(coreAddress, port), 3000);
         if (!socket.isConnected()) {
            LOG.log(Level.FINE, "Timeout waiting for connection to {0}", coreAddress);
            setHint(ReplicatorDiscoveryHint.backoffDelay);
            queueEvent(DiscoveryEvent.connectionFailed);
         }
         else {
            // Under protocol 1 the load balancer is expected to answer without a request. Other
            // protocols first send one newline-terminated `ReplicatorRequest` built from this
            // endpoint.
            if (loadbalancerProtocol == 1) {
               LOG.log(Level.FINER, "Connected to {0}:{1}", new Object[] {coreAddress, port});
            }
            else {
               LOG.log(Level.FINER, "Connected to {0}:{1}, sending replicatorRequest",
                     new Object[] {coreAddress, port});
               BufferedWriter bufferedWriter =
                     new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
               bufferedWriter.write(new ReplicatorRequest(EndpointFactory
                     .getMyEndpoint()).toString());
               bufferedWriter.newLine();
               bufferedWriter.flush();
            }
            LOG.log(Level.FINER, "Waiting for Recommended Replicator");
            setHint(ReplicatorDiscoveryHint.askingForReplicator);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader
                  (new PollingInputStream(socket.getInputStream(), 3, TimeUnit.SECONDS)));
            //
            // Load balancer answers with either a Recommended Replicator
            // or {} if it couldn't come up with one.
            //
            String line = bufferedReader.readLine();
            LOG.log(Level.FINER, "Read {0}", line);
            // Only a line that both starts with "{" and ends with "}" is considered. A null line
            // from a closed stream, or any other text, counts as no recommendation.
            if (line != null && line.startsWith("{") && line.endsWith("}")) {
               // "{}" has length 2 and is the load balancer's empty answer. Anything of length 3
               // or more is parsed as a `RecommendedReplicator`.
               if (line.length() < 3) {
                  LOG.log(Level.WARNING, "MCP did not recommend a replicator");
                  setHint(ReplicatorDiscoveryHint.backoffDelay);
                  queueEvent(DiscoveryEvent.noRecommendedReplicator);
               } else {
                  LOG.log(Level.FINER, "Extract recommended replicator from response");
                  RecommendedReplicator recommendedReplicator = RecommendedReplicator.fromJSON(new JSONObject(line));
                  // If this build's API version is below the minimum the replicator demands for
                  // this distribution, the agent switches the navigator policy to
                  // `mandatoryUpdateRequired` and queues no retry event itself.
                  if (MiviVia.getAPIVersion() < recommendedReplicator.getMinimumAPIVersion(MiviVia.getSoftwareDistribution())) {
                     LOG.log(Level.WARNING, "Mandatory update required, current api {0}, required {1}, softwareDistribution {2}",
                           new Object[] {MiviVia.getAPIVersion(), recommendedReplicator.getMinimumAPIVersion(MiviVia.getSoftwareDistribution()),
                                 MiviVia.getSoftwareDistribution().name()});
                     Navigator.getInstance().setNavigatorPolicy(NavigatorPolicy.mandatoryUpdateRequired);
                     MiviVia.mandatorySoftwareUpdateRequired();
                     setHint(ReplicatorDiscoveryHint.disconnected);
                  } else {
                     LOG.log(Level.FINER, "Got signet from {0}, Starting salutations with replicator",
                           coreAddress);
                     io.miviVia.security.SecurityManager.getInstance()
                           .setCoreEncodedPublicKeys(recommendedReplicator.coreSignet);
                     // The agent registers as a salutation listener before requesting the
                     // relationship, so a rejection from the recommended replicator reaches
                     // `salutationRejected`. `salutationEndpointID` records which counterparty to
                     // match.
                     SalutationManager.getInstance().addListener(this);
                     setHint(ReplicatorDiscoveryHint.startingSalutations);
                     salutationEndpointID = recommendedReplicator.replicatorSignet.getEndpointID();
                     LOG.log(Level.FINE, "Starting salutations with replicator");
                     SalutationManager.getInstance().requestRelationship
                           (Collections.singletonList(recommendedReplicator.replicatorSignet),
                                 true, false, null);
                  }
               }
            }
            else {
               LOG.log(Level.WARNING, "MCP did not recommend a replicator");
               setHint(ReplicatorDiscoveryHint.backoffDelay);
               queueEvent(DiscoveryEvent.noRecommendedReplicator);
            }
         }
      }
      catch (Exception ex) {
         LOG.log(Level.WARNING, "Exception trying to get a replicator recommendation", ex);
         setHint(ReplicatorDiscoveryHint.backoffDelay);
         queueEvent(DiscoveryEvent.connectionFailed);
      }
   }

   /**
    * Runs after the transition to `connected`. It stops listening for salutations and tells every
    * human-or-thing FIB counterparty that the replicator is available, then starts community
    * synchronization.
    */
   private void doReplicatorConnected() {
      LOG.log(Level.INFO, "Replicator Connected");
      setHint(ReplicatorDiscoveryHint.connected);
      SalutationManager.getInstance().removeListener(this);
      LOG.log(Level.FINER, "Replicator set to {0}", replicatorID);
      Transporter.getInstance().fib.forEach((counterPartyID, fibEntry) -> {
         if (fibEntry.counterPartyIsHumanOrThing) {
            Transporter.getInstance().routeFibEntryEvent(FibEntryEvent.replicatorConnected(counterPartyID));
         }
      });
      AutonomicSynchronizer.getInstance().synchronizeCommunities();
   }

   /**
    * Announces the disconnection to the FIB only if a replicator was recorded. In every case it
    * resets discovery and schedules the first attempt.
    */
   private void doReplicatorDisconnected() {
      setHint(ReplicatorDiscoveryHint.disconnected);
      if (replicatorID != null) {
         LOG.log(Level.INFO, "Replicator Disconnected");
         replicatorID = null;
         Transporter.getInstance().fib.forEach((counterPartyID, fibEntry) -> {
            if (fibEntry.counterPartyIsHumanOrThing) {
               Transporter.getInstance().routeFibEntryEvent
                     (FibEntryEvent.replicatorDisconnected(counterPartyID));
            }
         });
      }
      LOG.log(Level.FINE, "Prepare to start discovery");
      // Clearing the list makes the next attempt ask the `Navigator` for fresh core addresses
      // instead of continuing an old round.
      pendingCoreAddresses.clear();
      SalutationManager.getInstance().removeListener(this);
      // One-second delay; the resulting `timeout` event in `replicatorDiscovery` triggers
      // `askLoadBalancerForReplicatorRecommendation`.
      setTimeout(1);
   }

   /**
    * Does not cancel a pending timer, but `offLine` ignores `timeout` events, so a late timer has
    * no effect.
    */
   private void goOffLine() {
      LOG.log(Level.FINE, "Go offline");
      setHint(ReplicatorDiscoveryHint.offLine);
      replicatorID = null;
      pendingCoreAddresses.clear();
      SalutationManager.getInstance().removeListener(this);
   }

   /**
    * Used after `noAddresses`, `connectionFailed` or `noRecommendedReplicator`. It forgets any
    * pending salutation before backing off.
    */
   private void doRandomDelay() {
      replicatorID = null;
      salutationEndpointID = null;
      SalutationManager.getInstance().removeListener(this);
      // Gaussian around 10 seconds with spread 5, floored at 3. For example, g = 0 gives 10; g = 1
      // gives 15; g = -1.5 gives (long) 2.5 = 2 and then 3; g = -3 gives |-5| = 5.
      final long randomDelay = Math.max(3, Math.abs((long) (10 + random.nextGaussian() * 5)));
      LOG.log(Level.FINER, "Delaying for {0} seconds", randomDelay);
      setTimeout(randomDelay);
   }

   /**
    * Collects the IDs of this endpoint's public tags whose flavor is "io.miviVia.replicator".
    */
   private List<TagID> getMyReplicatorTagIDs() {
      LOG.log(Level.FINER, "Getting my replicator tags");
      ArrayList<TagID> result = new ArrayList<>();
      for (Tag tag : ws.getMyPublicTags()) {
         if (tag.isTagFlavor("io.miviVia.replicator")) {
            LOG.log(Level.FINER, "Tag [{0}] is the correct flavor", tag.tagName);
            result.add(tag.tagID);
         }
      }
      return result;
   }

   private boolean doIStillTrustMyReplicator(Endpoint replicator) {
      List<TagID> myReplicatorTags = getMyReplicatorTagIDs();
      if (replicator.isPrivateReplicator()) {
         for (Tag tag : replicator.getPublicTags()) {
            if (tag.isTagFlavor("io.miviVia.replicator") && myReplicatorTags.contains(tag.tagID)) {
               return true;
            }
         }
         return false;
      }
      return myReplicatorTags.isEmpty();
   }

   /**
    * Runs only in `connected`. It revokes the relationship when the current replicator no longer
    * passes the trust check, and skips the check if the replicator endpoint cannot be found.
    */
   private void processTagsChanged() {
      LOG.log(Level.FINE, "Processing tags changed");
      if (replicatorID != null) {
         Endpoint replicator = getReplicator();
         if (replicator != null && !doIStillTrustMyReplicator(replicator)) {
            LOG.log(Level.FINE, "Revoking relationship with replicator, lack of trust");
            SalutationManager.getInstance().revokeRelationship(replicator.getFederationID(), false);
         }
      }
   }

   /**
    * Dispatches on the current state first and then on the event. Any pair not listed is logged as
    * unexpected and ignored.
    */
   private void handleEvent(DiscoveryEvent currentEvent) {
      switch (currentState) {
      case startup -> {
         switch (currentEvent) {
         case onLine, replicatorDisconnected -> {
            setState(currentEvent, ReplicatorDiscoveryState.replicatorDiscovery);
            doReplicatorDisconnected();
         }
         case offLine -> {
            setState(currentEvent, ReplicatorDiscoveryState.offLine);
            goOffLine();
         }
         default -> LOG.log(Level.WARNING, "Unexpected event {0} in state {1}",
               new Object[] {currentEvent, currentState});
         }
      }
      case offLine -> {
         switch (currentEvent) {
            // Going online returns to `startup` and re-queues `replicatorDisconnected`. `startup`
            // then moves to `replicatorDiscovery` and schedules the first attempt.
            case onLine -> {
               setState(currentEvent, ReplicatorDiscoveryState.startup);
               queueEvent(DiscoveryEvent.replicatorDisconnected);
            }
            // These events can still arrive from earlier timers or endpoint deletions, and they
            // are ignored while offline.
            case replicatorDisconnected, timeout -> {
            }
            default -> LOG.log(Level.WARNING, "Unexpected event {0} in state {1}",
                  new Object[] {currentEvent, currentState});
         }
      }
      case replicatorDiscovery -> {
         switch (currentEvent) {
         // Each of these starts another load balancer attempt with the next pending core address.
         case replicatorDisconnected, timeout, salutationFailed, signetChanged ->
               askLoadBalancerForReplicatorRecommendation();
         case offLine -> {
            setState(currentEvent, ReplicatorDiscoveryState.offLine);
            goOffLine();
         }
         case replicatorConnected -> {
            setState(currentEvent, ReplicatorDiscoveryState.connected);
            doReplicatorConnected();
         }
         // Every failure before a salutation is requested backs off for a random delay, and its
         // `timeout` then starts the next attempt.
         case noAddresses, connectionFailed, noRecommendedReplicator -> doRandomDelay();
         default -> LOG.log(Level.WARNING, "Unexpected event {0} in state {1}",
               new Object[] {currentEvent, currentState});
         }
      }
      case connected -> {
         switch (currentEvent) {
         case replicatorDisconnected -> {
            setState(currentEvent, ReplicatorDiscoveryState.replicatorDiscovery);
            doReplicatorDisconnected();
         }
         case offLine -> {
            setState(currentEvent, ReplicatorDiscoveryState.offLine);
            goOffLine();
         }
         // Only in `connected` do tag changes trigger the trust check. In `replicatorDiscovery`,
         // `tagsChanged` falls through to the unexpected-event log.
         case tagsChanged -> processTagsChanged();
         default -> LOG.log(Level.WARNING, "Unexpected event {0} in state {1}",
               new Object[] {currentEvent, currentState});
         }
      }
      default -> LOG.log(Level.WARNING, "Unexpected event {0} in state {1}", new Object[]
            {currentEvent, currentState});
      }
   }

   /**
    * Runs once. It removes listeners only if `init` registered them, wakes the event thread with a
    * `shutdown` event and cancels scheduled timers and write-backs.
    */
   public synchronized void shutdown() {
      if (keepRunning) {
         keepRunning = false;
         if (initialized) {
            EndpointFactory.removeEndpointChangeListener(this);
            SalutationManager.getInstance().removeListener(this);
            Navigator.getInstance().removeNavigatorPolicyChangeListener(this);
         }
         queueEvent(DiscoveryEvent.shutdown);
         executorService.shutdownNow();
      }
   }

   //
// SalutationListener methods
//
   @Override
   public void requestRelationship(Endpoint requester, ConversationID conversationID,
                                   TransactionID transactionID) {
   }

   /**
    * These salutation callbacks take no action here, because the agent only reacts to rejections
    * of its own salutation request.
    */
   @Override
   public void requestToJoinFederation(Endpoint requester, TransactionID transactionID) {
   }

   @Override
   public void receiveSignet(String userID, String endpointName, Signet signet) {
      // ignore
   }

   @Override
   public void requestIntroduction(Endpoint requester, List<Endpoint> endpointSignetList,
                                   List<FederationID> startingFederationIDs) {
   }

   @Override
   public void salutationRejected(FederationID federationID, EndpointID counterPartyID, Reason reason) {
      // Ignores rejections from any counterparty other than the one currently being saluted. A
      // match queues `salutationFailed`, which tries the next core address.
      if (Objects.equals(salutationEndpointID, counterPartyID)) {
         //
         // If we get rejected, try the next core address in the list.
         //
         LOG.log(Level.WARNING, "Replicator rejected relationship because: {0}", reason);
         SalutationManager.getInstance().removeListener(this);
         setHint(ReplicatorDiscoveryHint.backoffDelay);
         queueEvent(DiscoveryEvent.salutationFailed);
         salutationEndpointID = null;
      }
   }

   //
   // EndpointChangeListener Methods
   //
   @Override
   public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
      EndpointID endpointID = endpoint.getEndpointID();
      // When any replicator endpoint is added, the hint becomes `startingConnection` and the
      // pending salutation target is forgotten. The agent waits for `endpointConnected` to
      // confirm.
      if (ChangeType.add.equals(changeType) && endpoint.isReplicator()) {
         setHint(ReplicatorDiscoveryHint.startingConnection);
         salutationEndpointID = null;
      }
      else if (Objects.equals(myEndpointID, endpointID) ||
            Objects.equals(replicatorID, endpointID)) {
         // For this endpoint or the current replicator, tag changes go through the `WriteBack` and
         // signet changes queue `signetChanged`. Other change targets are ignored.
         switch (changeTarget) {
         case tag -> tagsChanged();
         case signet -> queueEvent(DiscoveryEvent.signetChanged);
         }
      }
   }

   @Override
   public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {

      EndpointID endpointID = endpoint.getEndpointID();
      // Deleting any replicator endpoint, not only the current one, queues
      // `replicatorDisconnected`. Tag deletions on this endpoint or the current replicator rerun
      // the trust check.
      if (ChangeTarget.endpoint.equals(changeTarget) && endpoint.isReplicator()) {
         LOG.log(Level.INFO, "Replicator deleted");
         queueEvent(DiscoveryEvent.replicatorDisconnected);
      }
      else if (ChangeTarget.tag.equals(changeTarget) &&
            (Objects.equals(myEndpointID, endpointID) || Objects.equals(replicatorID, endpointID))) {
         LOG.log(Level.INFO, "Tags deleted");
         tagsChanged();
      }
   }

   @Override
   public void navigatorPolicyChanged(NavigatorPolicy navigatorPolicy) {
      // Maps policies onto the two events the state machine understands; any other policy queues
      // nothing.
      switch (navigatorPolicy) {
         case offLine, mandatoryUpdateRequired -> queueEvent(DiscoveryEvent.offLine);
         case hybrid, coreOnly, unrestricted -> queueEvent(DiscoveryEvent.onLine);
      }
   }

   @Override
   public void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType expected) {
      // The first connected replicator becomes `replicatorID` before the event is queued, so
      // `doReplicatorConnected` can log it. Disconnect notifications (`isConnected` false) are not
      // handled here.
      if (endpoint.isReplicator() && isConnected) {
         replicatorID = endpoint.getEndpointID();
         salutationEndpointID = null;
         queueEvent(DiscoveryEvent.replicatorConnected);
      }
   }

   @Override
   public void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType expected) {
   }

}
