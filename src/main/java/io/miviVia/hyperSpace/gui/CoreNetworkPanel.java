/*
 * Shows the core network connection state in five clickable fields, each of which copies its text
 * to the clipboard, and offers a service reset and a CSV export of the same fields. Reports from
 * SystemStatusMonitor reach updateSystemStatus through both listener callbacks. A null report,
 * which systemOffline sends, puts every field into its unavailable state. The constructor fills
 * the fields from the monitor's last report before it registers the panel, removeNotify
 * unregisters it, and addNotify registers it again. The export reads the fields' current text, so
 * the saved file matches what is on screen.
 */
package io.miviVia.hyperSpace.gui;

import io.miviVia.hyperSpace.gui.imageUtils.ImageUtils;
import io.miviVia.hyperSpace.gui.sentinel.SentinelAgent;
import io.miviVia.hyperSpace.gui.sentinel.SentinelEvent;
import io.miviVia.hyperSpace.gui.sentinel.SentinelEventType;
import io.miviVia.hyperSpace.gui.serverUtils.ServerCommand;
import io.miviVia.hyperSpace.gui.serverUtils.SystemStatusMonitor;
import io.miviVia.hyperSpace.gui.serverUtils.SystemStatusReportListener;
import io.miviVia.hyperSpace.gui.swingExtensions.ComponentUtils;
import io.miviVia.hyperSpace.gui.swingExtensions.Constants;
import io.miviVia.hyperSpace.gui.swingExtensions.RoundedBorderPanel;
import io.miviVia.hyperSpace.gui.timeUtils.TimeUtils;
import io.miviVia.hyperSpace.service.SystemStatusReport;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public final class CoreNetworkPanel extends JPanel implements SystemStatusReportListener {

    private static final Logger LOG = Logger.getLogger(CoreNetworkPanel.class.getName());

    /**
     * Each value is a button rather than a label so that a click copies it. These are field
     * initializers, so they exist before the constructor calls init, which lays them out and fills
     * them.
     */
    private final JButton replicatorStatus = createValueButton("Unknown");
    private final JButton replicatorEndpointID = createValueButton("Unknown");
    private final JButton replicatorIPAddress = createValueButton("Unknown");
    private final JButton coreURL = createValueButton("Unknown");
    private final JButton connectionTime = createValueButton("Unknown");

    public CoreNetworkPanel() {
        init();
    }

    private void init() {
        // One centred column in which the title, the status box, the buttons and the copy hint
        // each take their own row through wrap.
        setLayout(new MigLayout("fillx, wrap 1", "[center]", "[][][]"));

        JLabel titleLabel = new JLabel("Core Network", SwingConstants.CENTER);
        titleLabel.setFont(Constants.headerFont);
        add(titleLabel, "center, wrap");
        add(Box.createVerticalStrut(20), "wrap");

        // Status panel with rounded border
        RoundedBorderPanel statusPanel = new RoundedBorderPanel(15, 3, Constants.WHITE_STAR_BLUE);
        // Two columns: right-aligned captions beside left-aligned values, with each pair ending
        // its row through wrap.
        statusPanel.setLayout(new MigLayout("fillx, wrap 2", "[][]"));

        JLabel coreStatusLabel = createLabel("Core Network: ");
        coreStatusLabel.setFont(Constants.headerFont);
        statusPanel.add(coreStatusLabel, "right");
        coreURL.setFont(Constants.listFont);
        statusPanel.add(coreURL, "left, wrap");

        JLabel replicatorStatusLabel = createLabel("Replicator Status: ");
        replicatorStatusLabel.setFont(Constants.headerFont);
        statusPanel.add(replicatorStatusLabel, "right");
        statusPanel.add(replicatorStatus, "left, wrap");
        replicatorStatus.setFont(Constants.listFont);

        JLabel replicatorIPAddressLabel = createLabel("Replicator IP Address: ");
        replicatorIPAddressLabel.setFont(Constants.headerFont);
        statusPanel.add(replicatorIPAddressLabel, "right");
        statusPanel.add(replicatorIPAddress, "left, wrap");
        replicatorIPAddress.setFont(Constants.listFont);

        JLabel replicatorEndpointIDLabel = createLabel("Replicator Endpoint ID: ");
        replicatorEndpointIDLabel.setFont(Constants.headerFont);
        statusPanel.add(replicatorEndpointIDLabel, "right");
        statusPanel.add(replicatorEndpointID, "left, wrap");
        replicatorEndpointID.setFont(Constants.listFont);

        JLabel connectionTimeLabel = createLabel("Connection Time: ");
        connectionTimeLabel.setFont(Constants.headerFont);
        statusPanel.add(connectionTimeLabel, "right");
        connectionTime.setFont(Constants.listFont);
        statusPanel.add(connectionTime, "left, wrap");

        add(statusPanel, "center, wrap");

        add(Box.createVerticalStrut(20), "wrap");
        JButton resetButton = createButton("Reset HyperSpace™ Background Service", ImageUtils.resetIcon);
        resetButton.setToolTipText("Reset the HyperSpace™ background service");
        // Shows placeholders at once because the reboot makes the current values stale. The next
        // report, or systemOffline, overwrites them.
        resetButton.addActionListener(event -> {
            coreURL.setText("Service Unavailable");
            replicatorStatus.setText("Service Unavailable");
            replicatorIPAddress.setText("Service Unavailable");
            connectionTime.setText("N/A");
            ServerCommand.reboot(-1);
        });
        JButton exportButton = createButton("Export CSV", ImageUtils.spreadsheetIcon);
        exportButton.addActionListener(event -> exportToCsv());
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 0));
        buttonPanel.add(resetButton);
        buttonPanel.add(exportButton);
        add(buttonPanel, "center, wrap");
        add(Box.createVerticalStrut(20), "wrap");
        add(createLabel("*Click any field to copy"), "center, wrap");

        // Filled before registering, so the panel starts from the last report the monitor holds
        // rather than waiting for the next update. If that report is null, the fields show Service
        // Unavailable instead of Unknown.
        updateSystemStatus(SystemStatusMonitor.getInstance().getLastSystemStatusReport());
        SystemStatusMonitor.getInstance().addListener(this);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Re-registers after an earlier removeNotify; addListener ignores a panel already registered.
        SystemStatusMonitor.getInstance().addListener(this);
    }

    @Override
    public void removeNotify() {
        LOG.log(Level.FINE, "Stopping Core Network Monitor");
        // Registered in init and addNotify, so removing the panel must unregister it, or the monitor keeps
        // calling a detached panel and holds a reference to it.
        SystemStatusMonitor.getInstance().removeListener(this);
        super.removeNotify();
    }

    /**
     * Synchronized on the panel, so overlapping callbacks apply one whole report at a time. Any
     * exception is logged and swallowed: fields set before the failure keep their new text and the
     * rest keep their old text.
     */
    private synchronized void updateSystemStatus(SystemStatusReport systemStatusReport) {
        try {
            if (systemStatusReport == null) {
                LOG.log(Level.FINE, "System status report is null");
                replicatorStatus.setText("Service Unavailable");
                replicatorIPAddress.setText("Service Unavailable");
                replicatorEndpointID.setText("Service Unavailable");
                coreURL.setText("Service Unavailable");
                connectionTime.setText("N/A");
            } else {
                LOG.log(Level.FINER, "Process updateSystemStatus");
                replicatorStatus.setText(SystemStatusReport.getCoreNetworkDescription(systemStatusReport));
                replicatorIPAddress.setText(getReplicatorIPAddressString(systemStatusReport));
                // The core URL comes from ServerCommand, not from the report, so it is refreshed
                // whenever any non-null report arrives.
                coreURL.setText(ServerCommand.getCoreURL());
                connectionTime.setText(TimeUtils.getCoreConnectionTimeAsString(systemStatusReport));
                replicatorEndpointID.setText(systemStatusReport.replicatorID != null ? systemStatusReport.replicatorID.toString() : "Service Unavailable");
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * A missing replicator ID and a null or blank address both count as not connected. For
     * example, an ID with the address " " gives Not connected, while an ID with a non-blank
     * address returns that address unchanged.
     */
    private String getReplicatorIPAddressString(SystemStatusReport systemStatusReport) {
        if (systemStatusReport.replicatorID == null) {
            return "Not connected";
        }
        if (systemStatusReport.replicatorIPAddress == null || systemStatusReport.replicatorIPAddress.isBlank()) {
            return "Not connected";
        }
        return systemStatusReport.replicatorIPAddress;
    }

    private JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(Constants.listFont);
        return label;
    }

    /**
     * The listener captures this button, so a click copies the field's text at click time, which
     * changes as reports arrive.
     */
    private JButton createValueButton(String text) {
        JButton button = new JButton(text);
        button.setFont(Constants.listFont);
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.addActionListener(event -> ComponentUtils.copyToClipboard(button));
        return button;
    }

    /**
     * Opens an Export dialog preset to core-network.csv and returns quietly if the user does
     * anything other than approve.
     */
    private void exportToCsv() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Export Core Network Details");
        chooser.setSelectedFile(new File("core-network.csv"));
        int result = chooser.showDialog(this, "Export");
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File outputFile = chooser.getSelectedFile();
        // The check ignores case: report becomes report.csv, while DATA.CSV is kept as it is.
        if (!outputFile.getName().toLowerCase().endsWith(".csv")) {
            outputFile = new File(outputFile.getParentFile(), outputFile.getName() + ".csv");
        }
        // Written as UTF-8 through a new FileOutputStream, which replaces any existing file
        // without asking. The try-with-resources closes the writer on both success and failure.
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8))) {
            writer.write("Field,Value");
            writer.newLine();
            // Local time in ISO form, with no zone offset.
            writeCsvRow(writer, "Exported At", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            writeCsvRow(writer, "Core Network", coreURL.getText());
            writeCsvRow(writer, "Replicator Status", replicatorStatus.getText());
            writeCsvRow(writer, "Replicator IP Address", replicatorIPAddress.getText());
            writeCsvRow(writer, "Replicator Endpoint ID", replicatorEndpointID.getText());
            writeCsvRow(writer, "Connection Time", connectionTime.getText());
            // Runs inside the try after all rows have been handed to the writer, so a failure here
            // is also reported to the user as a failed export.
            SentinelAgent.getInstance().recordEvent(new SentinelEvent(SentinelEventType.information,
                    "Exported core network details to [" + outputFile.getAbsolutePath() + "]"));
        } catch (Exception ex) {
            // Any exception, such as a file that cannot be opened, is shown in a dialog with its
            // message and is not logged.
            JOptionPane.showMessageDialog(this, "Export failed: " + ex.getMessage(), "Export Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void writeCsvRow(BufferedWriter writer, String field, String value) throws IOException {
        writer.write(csvValue(field));
        writer.write(',');
        writer.write(csvValue(value));
        writer.newLine();
    }

    /**
     * Quotes a value only when it holds a comma, a quote, CR or LF, and doubles any inner quotes:
     * a "b", c becomes "a ""b"", c". Plain values pass through unchanged, and null becomes an
     * empty field.
     */
    private String csvValue(String value) {
        if (value == null) {
            return "";
        }
        boolean needsQuotes = value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r");
        if (!needsQuotes) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Builds an action button with the icon to the left of the text. The icon must not be null,
     * because its height sets the button height.
     */
    private JButton createButton(String text, Icon icon) {
        JButton button = new JButton(text, icon);
        button.setMargin(new Insets(10, 15, 10, 15));
        button.setIconTextGap(10);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setHorizontalTextPosition(SwingConstants.RIGHT);
        button.setOpaque(true);
        button.setFont(Constants.listFont);

        Dimension preferredSize = button.getPreferredSize();
        // The height is the icon height plus 6 pixels above and below, so a 32-pixel icon gives
        // 44. The computed preferred width is kept.
        preferredSize.height = icon.getIconHeight() + (2 * 6);
        button.setPreferredSize(preferredSize);

        return button;
    }

    @Override
    public void systemStatusReportUpdated(SystemStatusReport report) {
        updateSystemStatus(report);
    }

    @Override
    public void systemOffline() {
        // Offline is handled like a missing report, so every field shows its unavailable text.
        updateSystemStatus(null);
    }
}
