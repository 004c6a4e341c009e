/*
 * Builds and refreshes the status sidebar: a header with a version label, three status buttons
 * (HyperNet endpoints, core network, device protection), a Connect/Disconnect toggle and an uptime
 * label. It registers with the sentinel agent for protection-event changes and with the system
 * status monitor for periodic reports and offline notices. Each callback pushes its UI changes
 * onto the Swing event thread with invokeLater, so updates run in the order they arrive. Those
 * updates read the shared connected flag (set by the toggle) and the last-seen network state to
 * pick texts, icons and colours. Each status button opens its own detail panel in the main window.
 */
package io.miviVia.hyperSpace.gui;

import io.miviVia.hyperSpace.gui.imageUtils.ImageUtils;
import io.miviVia.hyperSpace.gui.sentinel.SentinelAgent;
import io.miviVia.hyperSpace.gui.sentinel.SentinelAgentChangeListener;
import io.miviVia.hyperSpace.gui.serverUtils.ServerCommand;
import io.miviVia.hyperSpace.gui.serverUtils.SystemStatusMonitor;
import io.miviVia.hyperSpace.gui.serverUtils.SystemStatusReportListener;
import io.miviVia.hyperSpace.gui.swingExtensions.ComponentUtils;
import io.miviVia.hyperSpace.gui.swingExtensions.Constants;
import io.miviVia.hyperSpace.gui.swingExtensions.RoundedBorderPanel;
import io.miviVia.hyperSpace.gui.timeUtils.TimeUtils;
import io.miviVia.hyperSpace.service.SystemStatusReport;
import io.miviVia.networking.ReplicatorDiscoveryHint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public final class OverviewPanel extends JPanel implements SentinelAgentChangeListener, SystemStatusReportListener {
    private static final Logger LOG = Logger.getLogger(OverviewPanel.class.getName());
    
    private JButton ecmButton;
    private JButton coreButton;
    private JButton conduitButton;
    private JButton disconnectButton;
    private JLabel uptimeLabel;
    private RoundedBorderPanel roundedBorderPanel;
    /**
     * Mirrors the user's Connect/Disconnect toggle and starts true. Status reports read it to
     * choose the uptime text and the panel border colour.
     */
    private final AtomicBoolean connected = new AtomicBoolean(true);
    private Color defaultUptimeLabelColor;
    /**
     * Remembers the network state last shown, so the uptime label's colour and text change only
     * when that state flips. It starts true, so the first report without IP addresses turns the
     * label red.
     */
    private boolean isHasIPAddresses = true;
    private final JLabel versionLabel = new JLabel();
    /**
     * Starts empty, so the first report that carries a different version updates the label.
     */
    private String lastVersion = "";

    public OverviewPanel() {
        init();
    }
    
    private void init() {
        setPreferredSize(new Dimension(150, 0));
        setLayout(new MigLayout("wrap 1, align center", "[center]"));
        setBorder(new EmptyBorder(10, 10, 10, 10));
        createOverviewButtons();

        // The listeners are registered after createOverviewButtons has queued its build runnable.
        // Every callback here also goes through invokeLater, so their updates run after the
        // buttons and label exist.
        SentinelAgent.getInstance().addListener(this);
        SystemStatusMonitor.getInstance().addListener(this);
        // Pulls the current event counts once, so the device button is correct before any change
        // notification arrives.
        updateECMButton();
    }

    void createOverviewButtons() {
        LOG.log(Level.FINER, "Showing buttons");
        SwingUtilities.invokeLater( () -> {
            // Clearing first means a repeat call replaces the components instead of adding a
            // second set.
            removeAll();

            add(ComponentUtils.createAppHeader(versionLabel), "center, wrap");

            roundedBorderPanel = new RoundedBorderPanel(20, 3, Constants.WHITE_STAR_ICON_GRAY);
            roundedBorderPanel.setLayout(new MigLayout("wrap 1", "[center]"));
            
            conduitButton = createButton("No HyperNet Endpoints", ImageUtils.hyperspaceConduitsUnAvailable);
            conduitButton.addActionListener((ae) -> HyperSpaceGUI.getInstance().showDetailPanel(new HyperNetEndpointListPanel(false)));
            roundedBorderPanel.add(conduitButton, "wrap, growx, pushx");

            coreButton = createButton("Securing Core Network", ImageUtils.askForReplicatorIcon);
            coreButton.addActionListener((ae) -> HyperSpaceGUI.getInstance().showDetailPanel(new CoreNetworkPanel()));
            roundedBorderPanel.add(coreButton, "wrap, growx, pushx");

            ecmButton = createButton("Securing Device", ImageUtils.ecmCheckingIcon);
            ecmButton.addActionListener((ae) -> HyperSpaceGUI.getInstance().showDetailPanel(new ElectronicCounterMeasurePanel()));
            roundedBorderPanel.add(ecmButton, "growx, pushx");
            add(roundedBorderPanel, "wrap, center");
            add(Box.createVerticalStrut(20), "center, wrap");
            disconnectButton = createDisconnectButton();
            add(disconnectButton, "wrap, center");
            uptimeLabel = new JLabel("Not Connected");
            uptimeLabel.setFont(Constants.listFont);
            // The default colour is captured here so updateECMButton can restore it when the
            // network comes back.
            defaultUptimeLabelColor = uptimeLabel.getForeground();
            add(uptimeLabel, "wrap, center");
            revalidate();
            repaint();
        });
    }
    
    private JButton createDisconnectButton() {
        disconnectButton = new JButton("Disconnect");
        disconnectButton.setMargin(new Insets(7, 20, 7, 20));
        disconnectButton.setFont(Constants.listFont);
        disconnectButton.putClientProperty("JButton.buttonType", "roundRect");
        disconnectButton.setBackground(Constants.WHITE_STAR_BLUE.brighter());
        // Uses the panel background as the text colour to contrast with the blue fill.
        disconnectButton.setForeground(getBackground());
        disconnectButton.addActionListener( ae -> {
            // Each click flips the state. Disconnecting suspends all conduits and disables the
            // core and conduit buttons; connecting resumes the conduits and re-enables both
            // buttons.
            if ( connected.get() ) {
                connected.set(false);
                disconnectButton.setText("Connect");
                ServerCommand.suspendAllConduits();
                coreButton.setEnabled(false);
                conduitButton.setEnabled(false);
            }
            else {
                connected.set(true);
                disconnectButton.setText("Disconnect");
                ServerCommand.resumeAllConduits();
                coreButton.setEnabled(true);
                conduitButton.setEnabled(true);
            }
        });
        return disconnectButton;
    }
    
    private JButton createButton(String text, ImageIcon imageIcon) {
        JButton button = new JButton(text, imageIcon);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setHorizontalTextPosition(SwingConstants.RIGHT);
        button.setIconTextGap(12);
        button.setOpaque(true);
        button.setFont(Constants.headerFont);
        Dimension preferredSize = button.getPreferredSize();
        // Only the height is overridden: for example, a 32-pixel icon gives a 44-pixel button. The
        // width is kept from the preferred size computed with the initial text.
        preferredSize.height = imageIcon.getIconHeight() + 12;
        button.setPreferredSize(preferredSize);
        button.setBackground(Constants.WHITE_STAR_LIGHT_GRAY);
        return button;
    }

    @Override
    public void electronicCounterMeasuresChanged() {
        updateECMButton();
    }

    private void updateECMButton() {
        // Both counts are read on the calling thread. The lambda only captures them, so the button
        // shows the values from this call.
        long totalWarning = SentinelAgent.getInstance().getTotalWarningEventCount();
        long totalCritical = SentinelAgent.getInstance().getTotalCriticalEventCount();
        LOG.log(Level.FINE, "ECM status changed, totalWarning=" + totalWarning + ", totalCritical=" + totalCritical);
        SwingUtilities.invokeLater( () -> {
            // The four branches cover every mix of zero and positive counts. For example, 1
            // warning and 2 critical events give " Device not secure: 1 warning, 2 critical
            // events" with the bad icon and an orange background.
            if ( totalWarning == 0 && totalCritical == 0 ) {
                ecmButton.setText(" Device Secured");
                ecmButton.setIcon(ImageUtils.ecmGoodIcon);
                ecmButton.setBackground(Constants.WHITE_STAR_OFF_GREEN);
            }
            if ( totalWarning > 0 && totalCritical == 0 ) {
                ecmButton.setText(" Device Secured: " + totalWarning + (totalWarning == 1 ? " warning" : " warnings"));
                ecmButton.setIcon(ImageUtils.ecmWarning);
                ecmButton.setBackground(Constants.WHITE_STAR_OFF_GREEN);
            }
            if ( totalWarning > 0 && totalCritical > 0 ) {
                ecmButton.setText(" Device not secure: " + totalWarning + (totalWarning == 1 ? " warning, " : " warnings, ") + totalCritical + (totalCritical == 1 ? " critical event" : " critical events"));
                ecmButton.setIcon(ImageUtils.ecmBadIcon);
                ecmButton.setBackground(Constants.WHITE_STAR_LIGHT_ORANGE);
            }
            if ( totalWarning == 0 && totalCritical > 0 ) {
                ecmButton.setText(" Device not secure: " + totalCritical + (totalCritical == 1 ? " critical event" : " critical events"));
                ecmButton.setIcon(ImageUtils.ecmBadIcon);
                ecmButton.setBackground(Constants.WHITE_STAR_LIGHT_ORANGE);
            }
            boolean networkOK = SentinelAgent.getInstance().isHasIPAddresses();
            // The label colour changes only on a transition. The red "Network Unavailable" text
            // stays up because systemStatusReportUpdated skips uptime text while isHasIPAddresses
            // is false; the next report after recovery rewrites it.
            if ( networkOK && !isHasIPAddresses ) {
                isHasIPAddresses = true;
                uptimeLabel.setForeground(defaultUptimeLabelColor);
            }
            if ( !networkOK && isHasIPAddresses ) {
                isHasIPAddresses = false;
                uptimeLabel.setForeground(Constants.WHITE_STAR_RED);
                uptimeLabel.setText("Network Unavailable");
            }
        });
    }
    
    @Override
    public void systemStatusReportUpdated(SystemStatusReport report) {
        SwingUtilities.invokeLater( () -> {
            coreButton.setText(SystemStatusReport.getCoreNetworkDescription(report));
            // A null report passes a null hint, and ImageUtils chooses the icon for that case.
            coreButton.setIcon(ImageUtils.getCoreStatusIcon(report != null ? report.replicatorDiscoveryHint : null));

            conduitButton.setText(SystemStatusReport.getHyperNetStatusDescription(report));
            // The conduit icon is set to the available image for every report, including a null
            // one.
            conduitButton.setIcon(ImageUtils.hyperspaceConduitsAvailable);

            if ( report != null && isHasIPAddresses) {
                if ( connected.get() ) {
                    // A start time of 0 means no tunnel. Otherwise the elapsed time is now minus
                    // start: for example, 1,000,000 minus 910,000 gives 90,000 ms, which is passed
                    // in milliseconds.
                    if ( report.tunnelStartTime == 0 ) uptimeLabel.setText("Not Connected");
                    else uptimeLabel.setText("Connected: " + TimeUtils.secondsToHMS(System.currentTimeMillis() - report.tunnelStartTime, TimeUnit.MILLISECONDS));
                }
                else uptimeLabel.setText("Disconnected");
            }

            // The buttons turn green whenever the replicator hint is connected. The border turns
            // green only if the user has also left the toggle on Connect.
            if ( (report != null) && ReplicatorDiscoveryHint.connected.equals(report.replicatorDiscoveryHint) ) {
                roundedBorderPanel.setBorderColor(connected.get() ? Constants.WHITE_STAR_OFF_GREEN : Constants.WHITE_STAR_LIGHT_GRAY);
                setButtonBackgroundColor(Constants.WHITE_STAR_OFF_GREEN, Constants.WHITE_STAR_OFF_GREEN);
            }
            else {
                roundedBorderPanel.setBorderColor(Constants.WHITE_STAR_LIGHT_GRAY);
                setButtonBackgroundColor(Constants.WHITE_STAR_LIGHT_GRAY, Constants.WHITE_STAR_LIGHT_GRAY);
            }

            // The label is rewritten only when the reported version differs from the last one
            // shown.
            if ( (report != null) && !Objects.equals(report.applicationVersion, lastVersion) ) {
                lastVersion = report.applicationVersion;
                versionLabel.setText("Version: " + lastVersion);
            }
        });
    }

    private void setButtonBackgroundColor(Color conduitColor, Color coreColor)  {
        conduitButton.setBackground(conduitColor);
        coreButton.setBackground(coreColor);
    }

    @Override
    public void systemOffline() {
        // Resets only the core and conduit buttons, the uptime text and the colours. The device
        // button and version label keep their last values.
        SwingUtilities.invokeLater( () -> {
            coreButton.setText("Service Unavailable");
            coreButton.setIcon(ImageUtils.askForReplicatorIcon);
            conduitButton.setText("Service Unavailable");
            conduitButton.setIcon(ImageUtils.hyperspaceConduitsUnAvailable);
            uptimeLabel.setText("Not Connected");

            roundedBorderPanel.setBorderColor(Constants.WHITE_STAR_ICON_GRAY);
            setButtonBackgroundColor(Constants.WHITE_STAR_LIGHT_GRAY, Constants.WHITE_STAR_LIGHT_GRAY);
        });
    }
    
}
