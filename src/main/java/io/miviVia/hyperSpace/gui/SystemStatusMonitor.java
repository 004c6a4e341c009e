/*
 * Shows two badge icons on a supplied panel, one for the core network connection and one counting
 * point-to-point conduits, each with a right-click popup menu of service actions, and keeps them
 * current from status reports fetched through ServerCommand. Construction builds the menus and
 * badges, applies one report at once, then starts a background thread that waits for each next
 * report and passes it to updateState. The keepRunning flag and lastSystemStatusReport are shared
 * by that thread, Swing event handlers and shutdown. A null report or a shutdown call ends
 * monitoring. An optional frame shows network statistics, refreshed each second by its own thread
 * while open and not minimized.
 */
package io.miviVia.hyperSpace.gui;

import io.miviVia.hyperSpace.gui.badgeIcon.BadgeLabel;
import io.miviVia.hyperSpace.gui.badgeIcon.BadgeShape;
import io.miviVia.hyperSpace.service.AgentConfiguration;
import io.miviVia.hyperSpace.service.PowerPolicy;
import io.miviVia.hyperSpace.service.SystemStatusReport;

import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class SystemStatusMonitor {
    private static final Logger LOG = Logger.getLogger(SystemStatusMonitor.class.getSimpleName());
    private BadgeLabel coreLabel;
    private BadgeLabel hyperspaceConduitLabel;
    final JComponent mainPanel;
    /**
     * Cleared only by shutdown; both refresh loops and updateState read it to decide whether to
     * keep working.
     */
    private boolean keepRunning = true;
    private Thread monitorThread;
    private JMenuItem visualizeHyperSpaceConduitsMenuItem;
    /**
     * Latest non-null report applied while running; the show-email and show-host-name actions read
     * from it and do nothing until the first report has arrived.
     */
    private SystemStatusReport lastSystemStatusReport;

    /**
     * The object is live on return: init builds the badges on mainPanel and starts the monitor
     * thread.
     */
    SystemStatusMonitor(JComponent mainPanel) {
        this.mainPanel = mainPanel;
        init();
    }

    /**
     * Two AgentConfiguration flags pick the leading entries: a federation agent gets
     * change-password only in high-security mode, any other agent gets show-email instead. The
     * host name, log level, support, power policy, zeroize and reset entries are added in every
     * case, grouped by separators.
     */
    private JPopupMenu createCoreMenu() {
        JPopupMenu coreMenu = new JPopupMenu();
        if (AgentConfiguration.FEDERATION_AGENT) {
            if (AgentConfiguration.HIGH_SECURITY_MODE) {
                JMenuItem changePasswordMenuItem = new JMenuItem("Change password", ImageUtils.editIcon);
                changePasswordMenuItem.setToolTipText("Change your HyperSpace password");
                changePasswordMenuItem.addActionListener(actionEvent -> GUI.getInstance().showChangePassword());
                coreMenu.add(changePasswordMenuItem);
                coreMenu.add(new JPopupMenu.Separator());
            }
        } else {
            coreMenu.add(getShowIdentityMenuItem());
        }
        JMenuItem changeHostNameMenuItem = new JMenuItem("Change Host Name", ImageUtils.editIcon);
        changeHostNameMenuItem.setToolTipText("Change your HyperSpace host name");
        changeHostNameMenuItem.addActionListener(actionEvent -> GUI.getInstance().showChangeHostName());
        coreMenu.add(changeHostNameMenuItem);
        JMenuItem showHostNameMenuItem = createShowHostNameMenuItem();
        coreMenu.add(showHostNameMenuItem);

        coreMenu.add(new JPopupMenu.Separator());
        coreMenu.add(createSetLogLevelMenuItem());
        JMenuItem miviViaSupportMenuItem = new JMenuItem("Acme Support ", ImageUtils.hyperLinkIcon);
        miviViaSupportMenuItem.setToolTipText("Report a problem or feature request to Acme");
        miviViaSupportMenuItem.addActionListener(event -> GuiUtils.showURL("https://helpdesk.example/servicedesk/customer/portal/1"));
        coreMenu.add(miviViaSupportMenuItem);
        coreMenu.add(new JPopupMenu.Separator());
        coreMenu.add(createSetPowerPolicyMenuItem());
        coreMenu.add(new JPopupMenu.Separator());
        coreMenu.add(createZeroizeMenuItem());
        coreMenu.add(createResetMenuItem());
        return coreMenu;
    }

    private JMenuItem createResetMenuItem() {
        JMenuItem resetMenuItem = new JMenuItem("Reset HyperSpace", ImageUtils.resetIcon);
        resetMenuItem.setToolTipText("Reset the HyperSpace background service");
        resetMenuItem.addActionListener(ae -> {
            // The dialog is anchored to the core badge; only an explicit Yes sends the reboot
            // command, and No or closing the dialog does nothing.
            int result = JOptionPane.showConfirmDialog(coreLabel, "Reset HyperSpace Service?", "Reset HyperSpace Service", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (result == JOptionPane.YES_OPTION) {
                ServerCommand.reboot(-1);
            }
        });
        return resetMenuItem;
    }

    private JMenuItem getShowIdentityMenuItem() {
        JMenuItem showIdentityMenuItem = new JMenuItem("Show Email Address");
        showIdentityMenuItem.setToolTipText("Show Email Address");
        showIdentityMenuItem.setIcon(ImageUtils.showEmailIcon);
        // showIdentity is called on a new thread rather than on the event dispatch thread.
        showIdentityMenuItem.addActionListener(actionEvent -> SwingUtilities.invokeLater(() -> {
            if (lastSystemStatusReport != null) {
                new Thread(() -> GUI.getInstance().showIdentity(lastSystemStatusReport.emailAddress)).start();
            }
        }));
        return showIdentityMenuItem;
    }

    /**
     * java.util.logging level names from least to most verbose; the selected string goes unchanged
     * to ServerCommand.setLogLevel.
     */
    private static final Object[] logLevels = {"OFF", "SEVERE", "WARNING", "INFO", "CONFIG", "FINE", "FINER", "FINEST", "ALL"};

    private JMenuItem createSetLogLevelMenuItem() {
        JMenuItem logLevelMenuItem = new JMenuItem("Set log level ...", ImageUtils.logLevelIcon);
        logLevelMenuItem.setToolTipText("Set system log level");
        logLevelMenuItem.addActionListener(ignored -> {
            SwingUtilities.invokeLater(() -> {
                // The level reported by the service preselects the dialog choice; cancelling
                // returns null and leaves the level as it was.
                Object currentSelection = ServerCommand.getLogLevel();
                Object result = JOptionPane.showInputDialog(coreLabel,
                        "Select log level:",
                        "Set System Log Level",
                        JOptionPane.QUESTION_MESSAGE,
                        ImageUtils.largeLogLevelIcon, //use icon
                        logLevels,
                        currentSelection);

                if (result != null) {
                    ServerCommand.setLogLevel((String) result);
                }
            });
        });
        return logLevelMenuItem;
    }

    private JMenuItem createSetPowerPolicyMenuItem() {
        JMenuItem menuItem = new JMenuItem("Set power policy ...", ImageUtils.powerPolicyIcon);
        menuItem.setToolTipText("Set power policy");
        menuItem.addActionListener(ignored -> {
            SwingUtilities.invokeLater(() -> {
                // Options are the PowerPolicy constant names in declaration order, so the chosen
                // string always converts back through valueOf.
                Object currentPowerPolicy = ServerCommand.getPowerPolicy().name();
                ArrayList<Object> array = new ArrayList<>();
                for (PowerPolicy powerPolicy : PowerPolicy.values()) {
                    array.add(powerPolicy.name());
                }
                Object[] possiblePowerPolicyValues = array.toArray();
                Object selectedPowerPolicy = JOptionPane.showInputDialog(coreLabel,
                        "Select power policy:",
                        "Set power policy",
                        JOptionPane.QUESTION_MESSAGE,
                        ImageUtils.largePowerPolicyIcon, //use icon
                        possiblePowerPolicyValues,
                        currentPowerPolicy);
                // A cancelled dialog returns null, so no command is sent.
                if (selectedPowerPolicy != null && selectedPowerPolicy != currentPowerPolicy) {
                    ServerCommand.setPowerPolicy(PowerPolicy.valueOf((String) selectedPowerPolicy));
                }
            });
        });
        return menuItem;
    }

    private JMenuItem createZeroizeMenuItem() {
        JMenuItem zeroizeMenuItem = new JMenuItem("Zeroize", ImageUtils.zeroizeIcon);
        zeroizeMenuItem.setToolTipText("Zeroize this application, removing all user data");
        zeroizeMenuItem.addActionListener(ignored -> {
            SwingUtilities.invokeLater(() -> {
                // Only Yes triggers zeroize; No or closing the dialog leaves all data in place.
                int result = JOptionPane.showConfirmDialog(coreLabel, "Permanently delete all information?", "Zeroize Application", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (result == JOptionPane.YES_OPTION) {
                    ServerCommand.zeroize();
                }
            });
        });
        return zeroizeMenuItem;
    }

    private JMenuItem createShowHostNameMenuItem() {
        JMenuItem menuItem = new JMenuItem("Show Host Name");
        menuItem.setToolTipText("Show this systems DNS host name");
        menuItem.setIcon(ImageUtils.showEmailIcon);
        menuItem.addActionListener(actionEvent -> SwingUtilities.invokeLater(() -> {
            if (lastSystemStatusReport != null) {
                new Thread(() -> GUI.getInstance().showHostName(lastSystemStatusReport.endpointName)).start();
            }
        }));
        return menuItem;
    }

    /**
     * Called from updateState on the monitor thread, so the change is posted to the event thread;
     * the item is enabled only while the conduit badge counts at least one.
     */
    private void updateHyperSpaceConduitState() {
        SwingUtilities.invokeLater(() -> visualizeHyperSpaceConduitsMenuItem.setEnabled(hyperspaceConduitLabel.getBadgeCounter() > 0));
    }

    /**
     * True while the statistics frame should refresh; closing the frame or shutdown clears it,
     * which ends the refresh loop after its current one-second sleep.
     */
    private final AtomicBoolean monitorActive = new AtomicBoolean(false);
    /**
     * A missing frame or a set ICONIFIED bit counts as hidden, so the refresh loop skips fetching
     * reports; a state of ICONIFIED together with MAXIMIZED_BOTH still counts as hidden.
     */
    private boolean isMonitorVisible() {
        if (hyperSpaceFrame == null) {
            return false;
        } else {
            return (hyperSpaceFrame.getExtendedState() & java.awt.Frame.ICONIFIED) == 0;
        }
    }

    /**
     * The first call builds the frame and its refresh thread; while that frame exists, later calls
     * only restore and focus it.
     */
    private void showHyperSpaceConduitVisualization() {
        monitorActive.set(true);
        if (hyperSpaceFrame == null) {
            // Built from a report fetched right away, so pack has real content to size the frame
            // before the first refresh.
            NetworkStatisticsPanel networkStatisticsPanel = new NetworkStatisticsPanel(ServerCommand.getSystemStatusReport());
            JScrollPane scrollPane = new JScrollPane(networkStatisticsPanel);
            new Thread(() -> {
                LOG.log(Level.INFO, "Network Statistics Visualization Started");
                monitorActive.set(true);
                while (keepRunning && monitorActive.get()) {
                    try {
                        if (isMonitorVisible()) {
                            // Rebuild the panel while keeping the user's scroll position
                            SystemStatusReport report = ServerCommand.getSystemStatusReport();
                            // Scroll bars are read and written on the event thread, since the loop
                            // thread must not touch Swing components; replacing the viewport view
                            // would otherwise reset them.
                            SwingUtilities.invokeLater(() -> {
                                int verticalPosition = scrollPane.getVerticalScrollBar().getValue();
                                int horizontalPosition = scrollPane.getHorizontalScrollBar().getValue();
                                scrollPane.setViewportView(new NetworkStatisticsPanel(report));
                                scrollPane.getVerticalScrollBar().setValue(verticalPosition);
                                scrollPane.getHorizontalScrollBar().setValue(horizontalPosition);
                            });
                        }
                        // The pause runs even while minimized, so a hidden frame costs one
                        // visibility check per second; an interrupt or any other failure is logged
                        // and the loop carries on.
                        TimeUnit.SECONDS.sleep(1);
                    } catch (Exception ex) {
                        LOG.log(Level.WARNING, "Network Statistics Visualization Failed", ex);
                    }
                }
                // Logs both flags so the log shows whether shutdown or a closed frame ended the
                // loop.
                LOG.log(Level.INFO, "Network Statistics Visualization Ended {0} {1}", new Object[]{keepRunning, monitorActive.get()});
            }, "Network Statistics Monitor").start();
            // Clearing the field on closing means the next menu click builds a fresh frame and
            // thread, while DISPOSE_ON_CLOSE releases the old window.
            hyperSpaceFrame = new JFrame() {
                @Override
                protected void processWindowEvent(WindowEvent we) {
                    // Closing the window stops the refresh thread and allows a new frame to be created
                    if (WindowEvent.WINDOW_CLOSING == we.getID()) {
                        hyperSpaceFrame = null;
                        monitorActive.set(false);
                    }
                    super.processWindowEvent(we);
                }
            };
            hyperSpaceFrame.setTitle("HyperSpace Conduits");
            hyperSpaceFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            hyperSpaceFrame.setContentPane(scrollPane);

            hyperSpaceFrame.pack();
            // A null reference component centers the frame on the screen.
            hyperSpaceFrame.setLocationRelativeTo(null);
            hyperSpaceFrame.setVisible(true);
        } else {
            // Restores a minimized frame before showing and focusing it.
            hyperSpaceFrame.setState(JFrame.NORMAL);
            hyperSpaceFrame.setVisible(true);
            hyperSpaceFrame.requestFocus();
        }
    }

    private JFrame hyperSpaceFrame;

    private JPopupMenu createHyperSpaceConduitMenu() {
        JPopupMenu hyperSpaceConduitMenu = new JPopupMenu();
        // Kept in a field so updateHyperSpaceConduitState can toggle it; the call below applies
        // the current badge count, which was set to zero when the badge was created.
        visualizeHyperSpaceConduitsMenuItem = new JMenuItem("Visualize HyperSpace Conduits");
        visualizeHyperSpaceConduitsMenuItem.setIcon(ImageUtils.visualizeIcon);
        hyperSpaceConduitMenu.add(visualizeHyperSpaceConduitsMenuItem);
        visualizeHyperSpaceConduitsMenuItem.setToolTipText("Visualize HyperSpace Conduits");
        visualizeHyperSpaceConduitsMenuItem.addActionListener(ae -> showHyperSpaceConduitVisualization());
        updateHyperSpaceConduitState();
        return hyperSpaceConduitMenu;
    }

    private void init() {
        LOG.log(Level.INFO, "Starting system status monitor");
        createCoreMenu();
        // Starts with the disconnected icon and a zero counter until a report says otherwise.
        coreLabel = GuiUtils.createAndAddBadge(mainPanel, ImageUtils.coreDisconnectedIcon, 0, BadgeShape.circle, "");
        coreLabel.setComponentPopupMenu(createCoreMenu());

        hyperspaceConduitLabel = GuiUtils.createAndAddBadge(mainPanel, ImageUtils.hyperspaceConduitIcon, 0, BadgeShape.circle, "Point to point quantum networks");
        hyperspaceConduitLabel.setComponentPopupMenu(createHyperSpaceConduitMenu());


        // The first report is applied synchronously so the badges reflect the service before the
        // thread starts; if it is null, updateState shuts down and the new thread exits at once
        // because keepRunning is already false.
        updateState(ServerCommand.getSystemStatusReport());
        monitorThread = new Thread(() -> {
            while (keepRunning) {
                try {
                    // Each wait has a ten-second limit; exceptions are logged and retried, and a
                    // null result, whatever its cause, makes updateState shut the monitor down.
                    updateState(ServerCommand.waitForSystemStatusReport(10, TimeUnit.SECONDS));
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "System Status Monitor fault", ex);
                }
            }
        }, "System Status Monitor");
        monitorThread.start();
    }

    /**
     * The keepRunning check makes repeated calls act once, including the call made from the
     * synchronized updateState on the same lock. Interrupting wakes the monitor thread from its
     * wait, while the statistics thread stops through monitorActive.
     */
    public synchronized void shutdown() {
        if (keepRunning) {
            keepRunning = false;
            LOG.log(Level.INFO, "System status monitor shutdown");
            if (monitorThread != null) {
                monitorThread.interrupt();
            }
            if (hyperSpaceFrame != null) {
                monitorActive.set(false);
                hyperSpaceFrame.setVisible(false);
                hyperSpaceFrame.dispose();
                // Clearing the field makes isMonitorVisible return false for a refresh loop that
                // has not yet seen the cleared flag.
                hyperSpaceFrame = null;
            }
        }
    }

    /**
     * Synchronized with shutdown, so no report is applied once shutdown has run. Checks go in
     * order: an uninitialized service leads to profile creation, a logged-out user to the login
     * screen, and only a logged-in state updates the core icon and conduit count.
     */
    private synchronized void updateState(SystemStatusReport systemStatusReport) {
        if (systemStatusReport != null && keepRunning) {
            lastSystemStatusReport = systemStatusReport;
            if (!lastSystemStatusReport.isInitialized) {
                hyperspaceConduitLabel.setBadgeCounter(0);
                GUI.getInstance().showCreateUserProfile();
            } else if (!lastSystemStatusReport.isLoggedIn) {
                hyperspaceConduitLabel.setBadgeCounter(0);
                GUI.getInstance().showLogin();
            } else {
                if (lastSystemStatusReport.isCoreConnected) {
                    coreLabel.setIcon(ImageUtils.coreConnectedIcon);
                    coreLabel.setToolTipText("Connected to quantum core network");
                } else {
                    coreLabel.setIcon(ImageUtils.coreDisconnectedIcon);
                    coreLabel.setToolTipText("Not connected to quantum core network");
                }
                if (lastSystemStatusReport.conduits != null) {
                    // For example a report listing three conduits shows 3 on the badge and enables
                    // the visualize item.
                    hyperspaceConduitLabel.setBadgeCounter(lastSystemStatusReport.conduits.size());
                    updateHyperSpaceConduitState();
                } else {
                    // A null conduit list is shown as zero.
                    hyperspaceConduitLabel.setBadgeCounter(0);
                }
            }
        } else {
            // Reached for a null report or one arriving after shutdown: the connecting screen is
            // shown and monitoring stops, and in the second case shutdown finds keepRunning false
            // and does nothing more.
            GUI.getInstance().showConnectingToService();
            shutdown();
        }
    }
}
