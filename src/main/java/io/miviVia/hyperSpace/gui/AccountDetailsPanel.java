/*
 * Shows the agent's account and connection details as rows of label and value button, and keeps
 * them current from system status reports. Clicking a value button copies its text to the
 * clipboard. While the panel is displayable, it is registered with the SystemStatusMonitor
 * singleton, which calls systemStatusReportUpdated and systemOffline to rewrite the button texts.
 * An export button writes the texts shown at that moment, plus a timestamp, to a two-column UTF-8
 * CSV file the user picks.
 */
package io.miviVia.hyperSpace.gui;

import io.miviVia.hyperSpace.gui.imageUtils.ImageUtils;
import io.miviVia.hyperSpace.gui.sentinel.SentinelAgent;
import io.miviVia.hyperSpace.gui.sentinel.SentinelEvent;
import io.miviVia.hyperSpace.gui.sentinel.SentinelEventType;
import io.miviVia.hyperSpace.gui.serverUtils.SystemStatusMonitor;
import io.miviVia.hyperSpace.gui.serverUtils.SystemStatusReportListener;
import io.miviVia.hyperSpace.gui.swingExtensions.ComponentUtils;
import io.miviVia.hyperSpace.gui.swingExtensions.Constants;
import io.miviVia.hyperSpace.service.SystemStatusReport;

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
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Each value button starts with empty text and stays empty until the first status report or
 * offline notice arrives.
 */
public class AccountDetailsPanel extends JPanel implements SystemStatusReportListener {
    private final static Logger LOG = Logger.getLogger(AccountDetailsPanel.class.getName());

    private final JButton copyEmailButton = new JButton("");
    final JButton miviViaVersion = new JButton("");
    final JButton applicationVersion = new JButton("");
    final JButton hostNameLabel = new JButton("");
    final JButton endpointIDLabel = new JButton("");
    final JButton federationIDLabel = new JButton("");
    final JButton hyperSpaceIPLabel = new JButton("");

    public AccountDetailsPanel() {
        // The layout has two growing columns, labels right-aligned and values left-aligned, with
        // fixed 10-pixel outer gutters; each "wrap" below ends a row.
        super(new MigLayout("fillx, insets 8", "10! [right, grow] [left, grow] 10!", "[18][][18]"));

        copyEmailButton.setFont(Constants.listFont);
        copyEmailButton.addActionListener(e -> ComponentUtils.copyToClipboard(copyEmailButton));

        hostNameLabel.setFont(Constants.listFont);
        hostNameLabel.addActionListener(e -> ComponentUtils.copyToClipboard(hostNameLabel));

        hyperSpaceIPLabel.setFont(Constants.listFont);
        hyperSpaceIPLabel.addActionListener(e -> ComponentUtils.copyToClipboard(hyperSpaceIPLabel));

        endpointIDLabel.setFont(Constants.listFont);
        endpointIDLabel.addActionListener(e -> ComponentUtils.copyToClipboard(endpointIDLabel));

        federationIDLabel.setFont(Constants.listFont);
        federationIDLabel.addActionListener(e -> ComponentUtils.copyToClipboard(federationIDLabel));

        miviViaVersion.setFont(Constants.listFont);
        miviViaVersion.addActionListener(e -> ComponentUtils.copyToClipboard(miviViaVersion));

        applicationVersion.setFont(Constants.listFont);
        applicationVersion.addActionListener(e -> ComponentUtils.copyToClipboard(applicationVersion));

        add(createLabel("Email Address:"));
        add(copyEmailButton, "wrap");

        add(createLabel("Host Name:"));
        add(hostNameLabel, "wrap");

        add(createLabel("HyperNet IP:"));
        add(hyperSpaceIPLabel, "wrap");

        add(createLabel("Federation ID:"));
        add(federationIDLabel, "wrap");

        add(createLabel("Endpoint ID:"));
        add(endpointIDLabel, "wrap");

        add(createLabel("App Version:"));
        add(applicationVersion, "wrap");

        add(createLabel("MiviVia Version:"));
        add(miviViaVersion, "wrap");

        // This spacer spans both columns and separates the value rows from the export button.
        add(Box.createVerticalStrut(38), "span 2, wrap");

        JButton exportButton = new JButton("Export CSV", ImageUtils.spreadsheetIcon);
        exportButton.setFont(Constants.listFont);
        // The button texts are read when the button is clicked, so the export holds whatever the
        // panel shows then, including "No Service" placeholders.
        exportButton.addActionListener(e -> exportToCsv(copyEmailButton, hostNameLabel,
                federationIDLabel, endpointIDLabel, applicationVersion, miviViaVersion));

        add(exportButton, "span 2, center, wrap");

        add(Box.createVerticalStrut(18), "span 2, wrap");

        JLabel clickHintLabel = new JLabel("*Click any field to copy");
        clickHintLabel.setFont(Constants.listFont);
        add(clickHintLabel, "span 2, center, wrap");

        LOG.log(Level.INFO, "Account Details Panel Initialized");
    }

    @Override
    public void removeNotify() {
        // The panel unregisters before its peer is torn down, so the monitor stops updating it
        // once it leaves the displayable hierarchy; addNotify registers it again if it is
        // reattached.
        SystemStatusMonitor.getInstance().removeListener(this);
        super.removeNotify();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The panel registers only after super.addNotify has made it displayable.
        SystemStatusMonitor.getInstance().addListener(this);
    }

    private JComponent createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(Constants.headerFont);
        return label;
    }

    private void exportToCsv(JButton emailButton, JButton hostButton, JButton federationButton,
            JButton endpointButton, JButton appButton, JButton miviViaButton) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Export Account Details");
        // Suggests a default file name in the chooser's current directory.
        chooser.setSelectedFile(new File("account-details.csv"));

        int result = chooser.showDialog(this, "Export");
        // Cancel, close or a chooser error returns without writing anything.
        if(result != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File selectedFile = chooser.getSelectedFile();
        // Appends the extension when it is missing, ignoring case: "report" becomes "report.csv",
        // while "Report.CSV" is kept as it is.
        if(!selectedFile.getName().toLowerCase().endsWith(".csv")) {
            selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".csv");
        }

        // try-with-resources closes and flushes the writer on success and on failure;
        // FileOutputStream truncates an existing file, so it is overwritten.
        try(BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(selectedFile), StandardCharsets.UTF_8))) {
            writer.write("Field,Value");
            writer.newLine();

            // The timestamp is the local date-time in ISO form, with no zone offset.
            writeCsvRow(writer, "Exported At", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            writeCsvRow(writer, "Email Address", emailButton.getText());
            writeCsvRow(writer, "Host Name", hostButton.getText());
            writeCsvRow(writer, "HyperNet IP", hyperSpaceIPLabel.getText());
            writeCsvRow(writer, "Federation ID", federationButton.getText());
            writeCsvRow(writer, "Endpoint ID", endpointButton.getText());
            writeCsvRow(writer, "App Version", appButton.getText());
            writeCsvRow(writer, "MiviVia Version", miviViaButton.getText());

            // The sentinel event is recorded only after every row has been written without an
            // exception.
            SentinelAgent.getInstance().recordEvent(new SentinelEvent(SentinelEventType.information,
                    "Exported account details to [" + selectedFile.getAbsolutePath() + "]"));
        } catch(Exception ex) {
            // Any exception from opening, writing or closing the file is shown in a modal error
            // dialog and is not rethrown.
            JOptionPane.showMessageDialog(this, "Export failed: " + ex.getMessage(),
                    "Export Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Writes one record: the escaped field name, a comma, the escaped value, then the platform
     * line separator from newLine.
     */
    private void writeCsvRow(BufferedWriter writer, String field, String value) throws IOException {
        writer.write(csvValue(field));
        writer.write(',');
        writer.write(csvValue(value));
        writer.newLine();
    }

    /**
     * Escapes one CSV cell. A null value becomes an empty cell, and plain text passes through
     * unchanged. Text containing a comma, a quote, CR or LF is wrapped in quotes with inner quotes
     * doubled: a,b becomes "a,b", and say "hi" becomes "say ""hi""".
     */
    private String csvValue(String value) {
        if(value == null) {
            return "";
        }

        boolean needsQuotes = value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r");
        if(!needsQuotes) {
            return value;
        }

        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    @Override
    public void systemStatusReportUpdated(SystemStatusReport systemStatusReport) {
        // Copies the report fields into the buttons. The host name gets a ".hs" suffix, so an
        // endpointName of laptop shows as laptop.hs.
        copyEmailButton.setText(systemStatusReport.emailAddress);
        miviViaVersion.setText(systemStatusReport.miviViaVersion);
        applicationVersion.setText(systemStatusReport.applicationVersion);
        hostNameLabel.setText(systemStatusReport.endpointName + ".hs");
        // The two IDs are updated together and only when both are present; otherwise both keep
        // their previous text, which may be empty or "No Service".
        if(systemStatusReport.endpointID != null && systemStatusReport.federationID != null) {
            endpointIDLabel.setText(systemStatusReport.endpointID.toString());
            federationIDLabel.setText(systemStatusReport.federationID.toString());
        }
        // A missing HyperNet IP is shown as "Service Unavailable" so the old address is not left
        // on screen.
        hyperSpaceIPLabel.setText(systemStatusReport.myHyperSpaceIP != null ? systemStatusReport.myHyperSpaceIP : "Service Unavailable");
    }

    @Override
    public void systemOffline() {
        // Replaces every value with "No Service". The next report restores them, except the two
        // IDs if that report lacks either one.
        copyEmailButton.setText("No Service");
        miviViaVersion.setText("No Service");
        applicationVersion.setText("No Service");
        hostNameLabel.setText("No Service");
        endpointIDLabel.setText("No Service");
        federationIDLabel.setText("No Service");
        hyperSpaceIPLabel.setText("No Service");
    }
}
