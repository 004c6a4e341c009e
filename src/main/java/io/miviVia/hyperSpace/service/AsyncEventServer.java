/*
 * Builds status reports from the running agent and pushes them to local socket clients and
 * in-process listeners. The single instance registers a zeroization listener, binds a loopback
 * socket, starts a virtual thread to accept clients, and schedules publishReport. On each tick,
 * reportSource builds a report and hands it to the synchronized publish, which writes to every
 * socket, drops the ones that fail, and then calls the listeners. The client list, listener list
 * and zeroizationHint are shared between the accept thread, the scheduler and callers of
 * notifyUninstall, notifyClose and shutdown.
 */
package io.miviVia.hyperSpace.service;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.networking.NetworkStatistics;
import io.miviVia.networking.ReplicatorDiscoveryHint;
import io.miviVia.security.ZeroizationHint;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loopback TCP server for the GUI: once a second every connected client gets the current
 * SystemStatusReport as one JSON object on one line, and every SystemStatusListener gets the same
 * report. Uninstall and close are announced with a report whose shutdown flag is set. The port is
 * chosen by the system; clients learn it from the getAsyncEventServerPort command.
 */
public final class AsyncEventServer {
    private static final Logger LOG = Logger.getLogger(AsyncEventServer.class.getSimpleName());
    /**
     * The listener registered in createInstance writes this field, and each report build reads it.
     * It is volatile so the scheduler thread sees the latest hint.
     */
    private static volatile ZeroizationHint zeroizationHint;

    /**
     * Receives every report the server publishes.
     */
    @FunctionalInterface
    public interface SystemStatusListener {
        void systemStatusReportUpdated(SystemStatusReport report);
    }

    /**
     * Holder idiom: class initialisation creates INSTANCE and registers the listener exactly once,
     * on the first getInstance call.
     */
    private static class SingletonHelper {
        private static final AsyncEventServer INSTANCE = createInstance();
    }

    public static AsyncEventServer getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Called on every publish. The package-private constructor accepts it, so a source other than
     * buildSystemStatusReport can be passed in.
     */
    private final Supplier<SystemStatusReport> reportSource;
    private final CopyOnWriteArrayList<SystemStatusListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lets publish iterate while the accept thread adds sockets, and lets failed
     * sockets be removed during that iteration.
     */
    private final CopyOnWriteArrayList<Socket> clients = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().factory());
    /**
     * Stays null if binding fails. In that case getPort returns -1 and shutdown skips closing it.
     */
    private ServerSocket serverSocket;
    private volatile boolean keepRunning = true;

    private static AsyncEventServer createInstance() {
        MiviVia.getInstance().addZeroizationListener(hint -> zeroizationHint = hint);
        return new AsyncEventServer(AsyncEventServer::buildSystemStatusReport);
    }

    AsyncEventServer(Supplier<SystemStatusReport> reportSource) {
        this.reportSource = reportSource;
        try {
            // Port 0 lets the system pick a free port. The backlog is 50, and the socket is bound
            // to the loopback address.
            serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            LOG.log(Level.INFO, "Async Event Server on port {0}", serverSocket.getLocalPort());
            Thread.ofVirtual().name("async event server").start(this::acceptClients);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Failed to start Async Event Server", ex);
        }
        // The schedule is set up even when binding failed, so listeners still get reports. The
        // first run is immediate, and each later run starts one second after the previous one
        // ends.
        executor.scheduleWithFixedDelay(this::publishReport, 0, 1, TimeUnit.SECONDS);
    }

    private void acceptClients() {
        // accept blocks. shutdown clears keepRunning and then closes the socket, so the resulting
        // exception ends the loop without a warning.
        while (keepRunning) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                clients.add(socket);
                LOG.log(Level.FINE, "Async event client attached {0}", socket.getRemoteSocketAddress());
            } catch (IOException ex) {
                if (keepRunning) {
                    LOG.log(Level.WARNING, "Async Event Server accept failed", ex);
                }
            }
        }
    }

    public int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    public void addSystemStatusListener(SystemStatusListener listener) {
        // addIfAbsent means that adding the same listener twice still delivers each report to it
        // only once.
        listeners.addIfAbsent(listener);
    }

    public void removeSystemStatusListener(SystemStatusListener listener) {
        listeners.remove(listener);
    }

    public SystemStatusReport createSystemStatusReport() {
        return reportSource.get();
    }

    /**
     * Settings pushed to this device by settings tags; empty until the user is logged in.
     */
    public Map<String, String> getSettings() {
        return readSettings();
    }

    private static Map<String, String> readSettings() {
        MiviVia ws = MiviVia.getInstance();
        // When logged out, this returns an immutable empty map.
        return ws.isLoggedIn() ? SettingsTagConfiguration.readSettingsFromTags(ws.getMyPublicTags()) : Map.of();
    }

    public void notifyUninstall() {
        LOG.log(Level.INFO, "Notifying async event clients of uninstall");
        publishShutdown();
    }

    public void notifyClose() {
        LOG.log(Level.INFO, "Notifying async event clients of close");
        publishShutdown();
    }

    private void publishShutdown() {
        SystemStatusReport report = createSystemStatusReport();
        // The report is built for this call, so setting the flag here leaves the periodic reports
        // unchanged.
        report.shutdown = true;
        publish(report);
    }

    private void publishReport() {
        // The catch matters because an exception escaping a scheduleWithFixedDelay task cancels
        // all of its later runs.
        try {
            publish(createSystemStatusReport());
        } catch (Exception ex) {
            LOG.log(Level.FINER, "Failed to create system status report", ex);
        }
    }

    /**
     * synchronized stops shutdown notices and the periodic tick from interleaving their lines on
     * the same socket.
     */
    private synchronized void publish(SystemStatusReport report) {
        // The line is encoded once and the same bytes are written to every client.
        byte[] line = (report.toJSON().toString(0) + "\n").getBytes(StandardCharsets.UTF_8);
        clients.forEach(socket -> {
            try {
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(line);
                outputStream.flush();
            } catch (IOException ex) {
                // A write failure is treated as a disconnect: the socket is removed and closed,
                // and iteration continues over the list's snapshot.
                LOG.log(Level.FINE, "Async event client detached {0}", socket.getRemoteSocketAddress());
                clients.remove(socket);
                close(socket);
            }
        });
        // Listeners run after the sockets, on the publishing thread. Each failure is caught
        // separately, so one listener can't block the others.
        listeners.forEach(listener -> {
            try {
                listener.systemStatusReportUpdated(report);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "System status listener failed", ex);
            }
        });
    }

    public void shutdown() {
        // Cleared before the socket is closed, so acceptClients treats the exception from accept
        // as a normal stop.
        keepRunning = false;
        // shutdownNow interrupts a publish that is in progress and cancels later ticks.
        executor.shutdownNow();
        if (serverSocket != null) {
            close(serverSocket);
        }
        clients.forEach(this::close);
        clients.clear();
    }

    private void close(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignore) {
        }
    }

    private static SystemStatusReport buildSystemStatusReport() {
        HyperSpace hyperSpace = HyperSpace.getInstance();
        MiviVia ws = MiviVia.getInstance();
        boolean loggedIn = ws.isLoggedIn();
        // These stay null or 0 when logged out, so such a report carries only the initialisation,
        // version and shutdown fields.
        ReplicatorDiscoveryHint hint = null;
        String endpointName = null;
        String emailAddress = null;
        EndpointID endpointID = null;
        FederationID federationID = null;
        EndpointID replicatorID = null;
        String replicatorIPAddress = null;
        long tunnelStartTime = 0;
        String myHyperSpaceIP = null;
        List<HyperNetEndpointStatistics> statistics = null;
        if (loggedIn) {
            // When simulateNoIPAddresses is on, waitingForIPAddress is reported instead of the
            // real hint.
            hint = hyperSpace.isSimulateNoIPAddresses() ? ReplicatorDiscoveryHint.waitingForIPAddress : ws.getReplicatorDiscoveryHint();
            endpointName = HostNameUtils.extractMyHyperNetName();
            emailAddress = ws.getMyEndpoint().getSignedEmailAddress().emailAddress;
            endpointID = ws.getMyEndpointID();
            federationID = ws.getMyFederationID();
            List<EndpointID> replicatorIDs = ws.getReplicatorIDs();
            // Only the first replicator ID is reported. Its IP stays null unless statistics with a
            // remote address exist.
            if (ws.isReplicatorConnected() && !replicatorIDs.isEmpty()) {
                replicatorID = replicatorIDs.getFirst();
                NetworkStatistics replicatorStatistics = ws.getNetworkStatistics(replicatorID);
                if (replicatorStatistics != null && replicatorStatistics.getRemoteInetAddress() != null) {
                    replicatorIPAddress = replicatorStatistics.getRemoteInetAddress().getHostAddress();
                }
            }
            // The tunnel start time, own HyperSpace IP and endpoint statistics are filled in only
            // while on line.
            if (!hyperSpace.isNotOnline()) {
                tunnelStartTime = TunnelManager.getInstance().getTunnelStartTime();
                myHyperSpaceIP = TunnelManager.getInstance().ipv4AddressString;
                statistics = HyperSpace.getHyperNetEndpointStatisticsSnapshot(HyperSpaceConduitManager.getInstance().getHyperSpaceConduits(),
                        ws.getNetworkStatistics(), myHyperSpaceIP, false);
            }
        }
        // zeroizationHint is read here at build time, and readSettings is called again for every
        // report.
        return new SystemStatusReport(ws.isInitialized(), loggedIn, hint, HyperSpace.getDevelopmentMode(), HyperSpace.getApplicationVersion(),
                HyperSpace.getMiviViaVersion(), endpointName, emailAddress, statistics, MiviVia.getEndpointType(), false, hyperSpace.isShutdown(),
                endpointID, federationID, replicatorID, replicatorIPAddress, tunnelStartTime, zeroizationHint, myHyperSpaceIP,
                readSettings());
    }
}
