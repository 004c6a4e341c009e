/*
 * Keeps a live view of server status by reading newline-delimited JSON status reports from an
 * async event socket and handing each one to registered listeners. A virtual thread asks
 * ServerCommand for the event port, retrying every second until a positive port comes back and a
 * socket opens. It then starts a second virtual thread that parses each line into
 * lastSystemStatusReport and calls notifyListeners. When that stream ends or fails and shutdown
 * has not been called, the report is cleared, listeners hear the offline state and the port lookup
 * starts over after a second.
 */
package io.miviVia.hyperSpace.gui.serverUtils;

import io.miviVia.hyperSpace.gui.timeUtils.TimeUtils;
import io.miviVia.hyperSpace.service.SystemStatusReport;
import io.miviVia.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemStatusMonitor {

    private static final Logger LOG = Logger.getLogger(SystemStatusMonitor.class.getSimpleName());
    /**
     * Built when the class loads, so the constructor's background lookup starts on first use of
     * the class.
     */
    private static final SystemStatusMonitor INSTANCE = new SystemStatusMonitor();

    private final CopyOnWriteArrayList<SystemStatusReportListener> listeners = new CopyOnWriteArrayList<>();
    private boolean keepRunning = true;
    public SystemStatusReport lastSystemStatusReport;
    /**
     * Makes systemOffline fire once per outage: set on the first null report, cleared when a
     * report arrives.
     */
    private boolean recordedSystemOffline = false;
    /**
     * A value of -1 means no port is known yet; the lookup loop keeps running while it holds -1.
     */
    private int asyncEventServerPort = -1;
    private Socket asyncEventServerSocket;

    //<editor-fold defaultstate="collapsed" desc="Constructors">

    public static SystemStatusMonitor getInstance() {
        return INSTANCE;
    }

    private SystemStatusMonitor() {
        this.init();
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Initialize">

    private void init() {
        this.configureAsyncEventServerClient();
    }

    /**
     * Each call resets the port and starts a new lookup thread; the reader thread calls this again
     * after a lost connection.
     */
    private void configureAsyncEventServerClient() {
        asyncEventServerPort = -1;
        Thread.ofVirtual().name("configure async event client").start(() -> {
            LOG.log(Level.INFO, "Configuring system status report monitor");
            // The loop ends only once a socket has opened, since a failed connect puts the port
            // back to -1.
            while (asyncEventServerPort == -1) {

                // A result of zero or less is taken as the server being unreachable and is handled
                // by the else branch.
                asyncEventServerPort = ServerCommand.getAsyncEventServerPort();
                if (asyncEventServerPort > 0) {
                    LOG.log(Level.INFO, "Async Event Server Port: {0}", asyncEventServerPort);

                    try {
                        asyncEventServerSocket = new Socket("localhost", asyncEventServerPort);
                        Thread.ofVirtual().name("read async events").start(() -> {
                            BufferedReader reader;
                            try {
                                reader = new BufferedReader(new InputStreamReader(asyncEventServerSocket.getInputStream()));
                                LOG.log(Level.INFO, "Connected to Async Event Server on port {0}", asyncEventServerPort);
                                // readLine blocks; shutdown closes the socket, which ends the
                                // blocked read with an exception or null.
                                while (keepRunning) {
                                    String line = reader.readLine();
                                    if (line == null) {
                                        break;
                                    }
                                    // Each line must hold one whole JSON object; a parse failure
                                    // lands in the catch below and leads to a reconnect.
                                    lastSystemStatusReport = SystemStatusReport.fromJSON(new JSONObject(line));
                                    notifyListeners();
                                }
                                LOG.log(Level.INFO, "Async Event Server connection closed");
                                reader.close();
                            } catch (Exception e) {
                                LOG.log(Level.WARNING, "Failed to read from Async Event Server", e);
                            }
                            try {
                                if (asyncEventServerSocket != null && asyncEventServerSocket.isConnected()) {
                                    asyncEventServerSocket.close();
                                }
                            } catch (Exception e) {
                            }
                            // Reconnect after the connection is lost unless shutting down
                            if (keepRunning) {
                                // Clearing the report before notifying makes listeners get
                                // systemOffline rather than a stale report.
                                lastSystemStatusReport = null;
                                notifyListeners();
                                TimeUtils.sleep(1L, TimeUnit.SECONDS);
                                configureAsyncEventServerClient();
                            }
                        });
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "Failed to connect to Async Event Server", e);
                        // Reset so the outer loop asks for the port again after a one second
                        // pause.
                        asyncEventServerPort = -1;
                        TimeUtils.sleep(1L, TimeUnit.SECONDS);
                    }

                } else {
                    // Each failed lookup notifies listeners, but recordedSystemOffline lets only
                    // the first one reach systemOffline.
                    asyncEventServerPort = -1;
                    lastSystemStatusReport = null;
                    notifyListeners();
                    TimeUtils.sleep(1L, TimeUnit.SECONDS);
                }
            }

            LOG.log(Level.INFO, "System status report monitor configured");
        });

    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Setter's & Getter's">
    public void addListener(SystemStatusReportListener listener) {
        // addIfAbsent stops a listener added twice from being called twice per report.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(SystemStatusReportListener listener) {
        listeners.remove(listener);
    }

    public SystemStatusReport getLastSystemStatusReport() {
        return lastSystemStatusReport;
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Update Status">
    private void notifyListeners() {
        // Example: two null reports in a row call systemOffline once; a report followed by a null
        // calls systemStatusReportUpdated, then systemOffline.
        if (lastSystemStatusReport == null) {
            if (!recordedSystemOffline) {
                recordedSystemOffline = true;
                listeners.forEach(SystemStatusReportListener::systemOffline);
            }
        } else {
            listeners.forEach(listener -> listener.systemStatusReportUpdated(lastSystemStatusReport));
            recordedSystemOffline = false;
        }
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Shutdown">
    public synchronized void shutdown() {
        // The check makes a second call to shutdown do nothing.
        if (keepRunning) {
            keepRunning = false;
            LOG.log(Level.INFO, "Shutting down system status monitor");
            if (asyncEventServerSocket != null && asyncEventServerSocket.isConnected()) {
                try {
                    asyncEventServerSocket.close();
                } catch (Exception e) {
                }
            }
        }
    }

    //</editor-fold>
}
