/*
 * Shows one network endpoint's settings and traffic counters as a column of label and value pairs,
 * where each value is a button that copies its text to the clipboard. The constructor takes the
 * endpoint's destination IP from the selected list row, fills the fields from that row, and then
 * registers with the status monitor. Each later report is passed to the event dispatch thread,
 * searched for the same IP, and used to refresh the fields; if that IP is gone, the panel
 * unregisters and replaces itself with the endpoint list. Two action buttons export the displayed
 * text as a two-column CSV file or ask the server to clear the endpoint's counters. The panel
 * stays subscribed until it leaves the component hierarchy or its endpoint disappears.
 */
package io.miviVia.hyperSpace.gui;

import io.miviVia.hyperSpace.gui.imageUtils.GuiUtils;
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
import io.miviVia.hyperSpace.service.HyperNetEndpointStatistics;
import io.miviVia.hyperSpace.service.SystemStatusReport;

import java.awt.Color;
import java.awt.FlowLayout;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Detail panel displaying configuration and runtime information for a selected HyperNet endpoint.
 *
 * <p>
 * The panel is launched from the HyperNet Endpoint list and updates whenever the backend
 * system status reports new endpoint data.
 * </p>
 *
 * <p>
 * Features include:
 * </p>
 * <ul>
 *     <li>Automatic updates from {@link SystemStatusMonitor}</li>
 *     <li>Click-to-copy field values</li>
 *     <li>CSV export</li>
 *     <li>Endpoint statistics reset</li>
 * </ul>
 */
public final class HyperNetEndpointDetailPanel extends JPanel implements SystemStatusReportListener {

    /**
     * Shown in place of any nullable field that is missing; because the export reads the displayed
     * text, it also appears in the CSV.
     */
    private static final String UNKNOWN = "Unknown";
    private static final Color PANEL_BORDER_COLOR = Constants.WHITE_STAR_BLUE;

    /**
     * Holds only the destination IP, which is the key matched against each report's entries, so
     * the panel keeps following the endpoint after the original row is out of date.
     */
    private record EndpointRef(String destinationIPAddress) {

    }

    /**
     * Original row selected from the list panel.
     */
    private final HyperNetEndpointListPanel.ConduitRow row;

    /**
     * Rounded content panel containing endpoint information.
     */
    private final JPanel contentPanel =
            new RoundedBorderPanel(
                    15,
                    3,
                    PANEL_BORDER_COLOR);

    /**
     * Minimal reference used to refresh endpoint data from future status reports.
     */
    private final EndpointRef endpointRef;

    /**
     * Read-only value fields displayed in the panel.
     */
    private final JButton hostNameValue = createValueButton();
    /**
     * Each button starts as "-" until updateFromRow fills it; field initializers run before the
     * constructor body, so all of them exist when init adds them to the layout.
     */
    private final JButton activeValue = createValueButton();
    private final JButton endpointIdValue = createValueButton();
    private final JButton applicationTypeValue = createValueButton();
    private final JButton packetsSentValue = createValueButton();
    private final JButton bytesSentValue = createValueButton();
    private final JButton packetsReceivedValue = createValueButton();
    private final JButton bytesReceivedValue = createValueButton();
    private final JButton connectedValue = createValueButton();
    private final JButton connectionTypeValue = createValueButton();
    private final JButton remoteAddressValue = createValueButton();
    private final JButton localAddressValue = createValueButton();
    private final JButton backlogValue = createValueButton();
    private final JButton hyperSpaceIPValue = createValueButton();
    private final JButton tagsValue = createValueButton();

    /**
     * Creates a new detail panel for the supplied endpoint row.
     *
     * @param row HyperNet endpoint row selected from the list panel
     */
    public HyperNetEndpointDetailPanel(final HyperNetEndpointListPanel.ConduitRow row) {
        // Both row and row.endpointStatistics are dereferenced here, so neither may be null when
        // the panel is built.
        this.row = row;
        this.endpointRef =
                new EndpointRef(
                        row.endpointStatistics.destinationIPAddress);

        // init runs last so that row and endpointRef are set before it fills the fields and
        // registers as a listener.
        init();
    }

    /**
     * Initializes panel layout, controls, and event handlers.
     */
    private void init() {
        // A single centered column of three rows (title, growing content, actions) with 14-pixel
        // gaps between them.
        setLayout(new MigLayout("fill, insets 0", "[center]", "[]14[grow]14[]"));

        contentPanel.setOpaque(false);
        // With "wrap 2", every addLabel/addValue pair fills one row, so calls must stay in
        // label-then-value order; one unpaired call shifts every later row into the wrong column.
        contentPanel.setLayout(new MigLayout("wrap 2", "[right][left]", "[]"));

        final JLabel titleLabel = new JLabel("HyperNet Endpoint", javax.swing.SwingConstants.CENTER);
        titleLabel.setFont(Constants.headerFont);
        add(titleLabel, "center, wrap");

        // The display order here is separate from both the field declaration order and the CSV
        // order, so reordering one leaves the others unchanged.
        addLabel("Host Name:");
        addValue(hostNameValue);
        addLabel("HyperNet IP:");
        addValue(hyperSpaceIPValue);
        addLabel("Tags:");
        addValue(tagsValue);
        addLabel("Status:");
        addValue(activeValue);
        addLabel("Endpoint ID:");
        addValue(endpointIdValue);
        addLabel("Application Type:");
        addValue(applicationTypeValue);
        addLabel("Packets Sent:");
        addValue(packetsSentValue);
        addLabel("Bytes Sent:");
        addValue(bytesSentValue);
        addLabel("Packets Received:");
        addValue(packetsReceivedValue);
        addLabel("Bytes Received:");
        addValue(bytesReceivedValue);
        addLabel("Connected:");
        addValue(connectedValue);
        addLabel("Connection Type:");
        addValue(connectionTypeValue);
        addLabel("Remote Address:");
        addValue(remoteAddressValue);
        addLabel("Local Address:");
        addValue(localAddressValue);
        addLabel("Backlog:");
        addValue(backlogValue);

        add(contentPanel, "center, wrap");

        final JButton clearStatsButton = new JButton("Clear Network Statistics", ImageUtils.deleteIcon);
        clearStatsButton.setFont(Constants.listFont);
        clearStatsButton.addActionListener(e -> clearNetworkStatistics());

        final JButton exportButton = new JButton("Export CSV", ImageUtils.spreadsheetIcon);
        exportButton.setFont(Constants.listFont);
        exportButton.addActionListener(e -> exportToCsv());

        final JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 0));
        actionPanel.add(clearStatsButton);
        actionPanel.add(exportButton);

        add(actionPanel, "center, wrap");

        // Fills the fields from the selected row before any report arrives, so the user sees data
        // at once instead of "-".
        updateFromRow(row);

        // Registration comes last, after every component exists; updates from the monitor always
        // reach the fields through invokeLater.
        SystemStatusMonitor.getInstance().addListener(this);
    }

    /**
     * Adds a descriptive label to the content panel.
     *
     * @param text label text
     */
    private void addLabel(final String text) {
        final JLabel label = new JLabel(text);
        label.setFont(Constants.headerFont);
        contentPanel.add(label, "right");
    }

    /**
     * Adds a value button to the content panel.
     *
     * @param button value button
     */
    private void addValue(final JButton button) {
        contentPanel.add(button, "left");
    }

    /**
     * Creates a read-only value button that copies its text to the clipboard when clicked.
     *
     * @return configured value button
     */
    private JButton createValueButton() {
        final JButton button = new JButton("-");
        button.setFont(Constants.listFont);
        button.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        // The lambda captures this particular button, so each value copies its own text.
        button.addActionListener(e -> ComponentUtils.copyToClipboard(button));

        return button;
    }

    /**
     * Removes the panel as a system status listener when removed from the hierarchy.
     */
    @Override
    public void removeNotify() {
        // Unregistering before the superclass call means this panel stops receiving reports once
        // it is removed from the hierarchy.
        SystemStatusMonitor.getInstance().removeListener(this);

        super.removeNotify();
    }

    /**
     * Receives system-status updates and schedules UI updates
     * on the Swing Event Dispatch Thread.
     *
     * @param report latest system-status report
     */
    @Override
    public void systemStatusReportUpdated(final SystemStatusReport report) {
        // The report may arrive on a non-Swing thread, so the refresh is queued on the event
        // dispatch thread, where Swing components have to be changed.
        javax.swing.SwingUtilities.invokeLater(() -> updateFromReport(report));
    }

    /**
     * When the system goes offline, the GUI switches to the overview panel, and that change is
     * also queued on the event dispatch thread.
     */
    @Override
    public void systemOffline() {
        javax.swing.SwingUtilities.invokeLater(() -> HyperSpaceGUI
                .getInstance()
                .showOverviewPanelFromExternal());
    }

    /**
     * Updates the detail panel from the latest system-status report.
     *
     * <p>
     * If the endpoint no longer exists, the user is returned to the endpoint list panel.
     * </p>
     *
     * @param report latest system-status report
     */
    private void updateFromReport(final SystemStatusReport report) {
        // With no report or no IP to match, the current values stay as they are.
        if (report == null || endpointRef.destinationIPAddress() == null) {
            return;
        }

        HyperNetEndpointStatistics endpoint = null;

        // A linear search by exact string equality; the loop stops at the first hit, so if a
        // report holds two entries with the same IP, only the first one is shown.
        for (final HyperNetEndpointStatistics candidate : report.hyperNetEndpointStatistics) {
            if (endpointRef.destinationIPAddress().equals(candidate.destinationIPAddress)) {
                endpoint = candidate;
                break;
            }
        }

        // The endpoint is no longer reported. The panel unregisters first so that no further
        // reports reach it after it has been replaced.
        if (endpoint == null) {
            SystemStatusMonitor.getInstance().removeListener(this);

            HyperSpaceGUI.getInstance().showDetailPanel(new HyperNetEndpointListPanel(true));
            // The list panel is now shown in the detail slot, so the back action is pointed at the
            // overview instead of at the list.
            HyperSpaceGUI.getInstance().setBackActionToOverview();

            // The relayout is queued again so it runs after the panel swap has been processed; the
            // null check covers a missing content pane.
            javax.swing.SwingUtilities.invokeLater(() -> {
                if (HyperSpaceGUI.getInstance().getContentPane() != null) {
                    HyperSpaceGUI.getInstance().getContentPane().invalidate();
                    HyperSpaceGUI.getInstance().getContentPane().revalidate();
                    HyperSpaceGUI.getInstance().getContentPane().repaint();
                }
            });

            return;
        }

        // Delegates to the statistics overload, the same one the initial fill reaches through the
        // row overload.
        updateFromRow(endpoint);
    }

    /**
     * Updates UI fields from a selected endpoint row.
     *
     * @param row endpoint row
     */
    private void updateFromRow(final HyperNetEndpointListPanel.ConduitRow row) {
        if (row == null) {
            return;
        }

        // Unwraps the row so that both the initial fill and report refreshes share one
        // field-setting path.
        updateFromRow(row.endpointStatistics);
    }

    /**
     * Updates UI fields from endpoint statistics.
     *
     * @param endpoint endpoint statistics
     */
    private void updateFromRow(final HyperNetEndpointStatistics endpoint) {
        if (endpoint == null) {
            return;
        }

        // Every nullable text field follows this pattern: the value if present, otherwise UNKNOWN.
        hostNameValue.setText(endpoint.dnsEntryName != null ? endpoint.dnsEntryName : UNKNOWN);

        activeValue.setText(endpoint.active ? "Online" : "Offline");
        endpointIdValue.setText(endpoint.viaEndpointID != null ? endpoint.viaEndpointID.toString() : UNKNOWN);

        // Uses viaApplicationType, or type when that is null; the single chosen value drives both
        // the label text and the icon, so the two agree.
        final String applicationType = endpoint.viaApplicationType != null
                ? endpoint.viaApplicationType
                : endpoint.type;

        applicationTypeValue.setText(getApplicationTypeText(endpoint, applicationType));
        applicationTypeValue.setIcon(ImageUtils.getIconForApplicationType(applicationType));

        // "%,d" groups digits with the locale's separator, for example 1234567 becomes "1,234,567"
        // in an English locale.
        packetsSentValue.setText(String.format("%,d", endpoint.tx));
        bytesSentValue.setText(String.format("%,d", endpoint.txBytes));
        packetsReceivedValue.setText(String.format("%,d", endpoint.rx));
        bytesReceivedValue.setText(String.format("%,d", endpoint.rxBytes));

        // The uptime is passed as a count of seconds, and TimeUtils formats it as hours, minutes
        // and seconds.
        connectedValue.setText(TimeUtils.secondsToHMS(endpoint.getUpTime(), TimeUnit.SECONDS));

        connectionTypeValue.setText(endpoint.connectionType != null
                ? endpoint.connectionType.name()
                : UNKNOWN);

        // The icon is set to null when there is no connection type, so an icon from an earlier
        // report does not linger.
        connectionTypeValue.setIcon(endpoint.connectionType != null
                ? ImageUtils.getConduitStatusIcon(endpoint.connectionType, endpoint.active)
                : null);

        remoteAddressValue.setText(endpoint.remoteIPAddress != null ? endpoint.remoteIPAddress : UNKNOWN);

        localAddressValue.setText(endpoint.localIPAddress != null ? endpoint.localIPAddress : UNKNOWN);

        // Shown as current backlog over peak backlog, for example 12 and 1500 become "12/1,500".
        backlogValue.setText(String.format("%,d/%,d", endpoint.backLog, endpoint.peakBacklog));

        hyperSpaceIPValue.setText(endpoint.destinationIPAddress != null
                ? endpoint.destinationIPAddress
                : UNKNOWN);

        // Missing tags show as blank rather than UNKNOWN.
        tagsValue.setText(endpoint.tagNames != null ? endpoint.tagNames : "");
    }

    /**
     * Resolves a display-friendly application type description.
     *
     * @param endpoint endpoint statistics
     * @param applicationType raw application type
     * @return display-friendly application type text
     */
    private String getApplicationTypeText(
            final HyperNetEndpointStatistics endpoint,
            final String applicationType) {
        // The proxied flag overrides the application type in the text only; the icon set by the
        // caller still comes from applicationType.
        if (endpoint.proxiedDevice) {
            return "Proxied Device";
        }

        return applicationType != null
                ? GuiUtils.getDescriptionForApplicationType(applicationType)
                : UNKNOWN;
    }

    /**
     * Exports the current endpoint details to a user-selected CSV file.
     */
    private void exportToCsv() {
        // Exports the text currently on screen, not the raw statistics, so grouped numbers such as
        // "1,234" contain commas and are quoted by csvValue.
        final JFileChooser chooser = new JFileChooser();

        chooser.setDialogTitle("Export HyperNet Endpoint");
        chooser.setSelectedFile(new File("hypernet-endpoint.csv"));

        final int result = chooser.showDialog(this, "Export");

        // Cancelling or closing the dialog writes nothing.
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File selectedFile = chooser.getSelectedFile();

        // The extension check ignores case, so "DATA.CSV" is kept as it is while "report" becomes
        // "report.csv" in the same folder.
        if (!selectedFile.getName().toLowerCase().endsWith(".csv")) {
            selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".csv");
        }

        // Written as UTF-8 regardless of the platform default; try-with-resources closes the
        // writer, which flushes the rows to disk.
        try (BufferedWriter writer =
                     new BufferedWriter(
                             new OutputStreamWriter(
                                     new FileOutputStream(selectedFile),
                                     StandardCharsets.UTF_8))) {
            writer.write("Field,Value");
            writer.newLine();

            // The timestamp is in local time with no zone offset.
            writeCsvRow(writer, "Exported At", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            writeCsvRow(writer, "Host Name", hostNameValue.getText());
            writeCsvRow(writer, "tags", tagsValue.getText());
            writeCsvRow(writer, "HyperNet IP", hyperSpaceIPValue.getText());
            writeCsvRow(writer, "Active", activeValue.getText());
            writeCsvRow(writer, "Endpoint ID", endpointIdValue.getText());
            writeCsvRow(writer, "Application Type", applicationTypeValue.getText());
            writeCsvRow(writer, "Packets Sent", packetsSentValue.getText());
            writeCsvRow(writer, "Bytes Sent", bytesSentValue.getText());
            writeCsvRow(writer, "Packets Received", packetsReceivedValue.getText());
            writeCsvRow(writer, "Bytes Received", bytesReceivedValue.getText());
            writeCsvRow(writer, "Connected", connectedValue.getText());
            writeCsvRow(writer, "Connection Type", connectionTypeValue.getText());
            writeCsvRow(writer, "Remote Address", remoteAddressValue.getText());
            writeCsvRow(writer, "Local Address", localAddressValue.getText());
            writeCsvRow(writer, "Backlog", backlogValue.getText());

            // The event is recorded only after every row is written; any exception before this
            // point skips it and goes to the error dialog.
            SentinelAgent.getInstance().recordEvent(
                    new SentinelEvent(
                            SentinelEventType.information,
                            "Exported HyperNet endpoint details to [" + selectedFile.getAbsolutePath() + "]"));
        } catch (Exception ex) {
            // Any exception, including an I/O failure on open or write, is reported to the user
            // with its message instead of being propagated.
            JOptionPane.showMessageDialog(
                    this,
                    "Export failed: " + ex.getMessage(),
                    "Export Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Clears network statistics for the currently selected endpoint on the server.
     */
    private void clearNetworkStatistics() {
        // Validates against the row captured at construction, whose IP is the same key endpointRef
        // tracks; a blank IP is rejected as well as a null one.
        if ((row == null)
                || (row.endpointStatistics == null)
                || (row.endpointStatistics.destinationIPAddress == null)
                || row.endpointStatistics.destinationIPAddress.isBlank()) {
            JOptionPane.showMessageDialog(
                    this,
                    "No HyperNet endpoint IP address available to clear network statistics.",
                    "Clear Statistics",
                    JOptionPane.WARNING_MESSAGE);

            return;
        }

        // The displayed counters are not reset here; new values appear only when a later status
        // report carries them.
        ServerCommand.clearNetworkStatistics(row.endpointStatistics.destinationIPAddress);

        // The log entry uses the displayed host name, which may be UNKNOWN.
        SentinelAgent.getInstance().recordEvent(
                new SentinelEvent(
                        SentinelEventType.information,
                        "Cleared network statistics for host [" + hostNameValue.getText() + "]"));
    }

    /**
     * Writes one CSV row.
     *
     * @param writer output writer
     * @param field field name
     * @param value field value
     * @throws IOException if writing fails
     */
    private void writeCsvRow(
            final BufferedWriter writer,
            final String field,
            final String value) throws IOException {
        // The field name and the value are both escaped; newLine writes the platform line
        // separator, and that separator is also one of the characters that force quoting.
        writer.write(csvValue(field));
        writer.write(',');
        writer.write(csvValue(value));
        writer.newLine();
    }

    /**
     * Converts a value into a safe CSV-compatible string.
     *
     * @param value value to convert
     * @return CSV-safe value
     */
    private String csvValue(final String value) {
        // A null value becomes an empty cell rather than the text "null".
        if (value == null) {
            return "";
        }

        // Quoting is needed only when a comma, double quote, carriage return or line feed would
        // otherwise break the row or column structure.
        final boolean needsQuotes =
                value.contains(",")
                        || value.contains("\"")
                        || value.contains("\n")
                        || value.contains("\r");

        if (!needsQuotes) {
            return value;
        }

        // Inner quotes are doubled and the whole value is wrapped, for example a"b,c becomes
        // "a""b,c".
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
