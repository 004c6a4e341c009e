/*
 * Shows the sentinel agent's recorded events in a sortable table and lets the user check rows,
 * delete them from the agent or export the visible rows as CSV. The panel keeps its own copy of
 * the agent's event list in sentinelEvents. The table model holds a second copy plus the set of
 * checked events, and every change to the rows reaches the model through setEvents. Row
 * highlighting and the checkbox column share that one checked set, so selecting rows checks them
 * and the buttons rewrite it. Agent notifications refetch the list on a worker thread and hand any
 * new list to the table on the EDT.
 */
package io.miviVia.hyperSpace.gui;

import io.miviVia.hyperSpace.gui.imageUtils.ImageUtils;
import io.miviVia.hyperSpace.gui.sentinel.SentinelAgent;
import io.miviVia.hyperSpace.gui.sentinel.SentinelAgentChangeListener;
import io.miviVia.hyperSpace.gui.sentinel.SentinelEvent;
import io.miviVia.hyperSpace.gui.sentinel.SentinelEventType;
import io.miviVia.hyperSpace.gui.swingExtensions.Constants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * Registers itself with the SentinelAgent singleton during construction and unregisters in
 * removeNotify, so an instance receives change notifications from construction until it leaves its
 * container.
 */
public final class ElectronicCounterMeasurePanel extends JPanel implements SentinelAgentChangeListener {
    private final static Logger LOG = Logger.getLogger(ElectronicCounterMeasurePanel.class.getName());
    /**
     * Last event list taken from the agent, kept so a notification can skip refreshing the table
     * when nothing changed; the list object is also the monitor the notification workers
     * synchronize on.
     */
    private final CopyOnWriteArrayList<SentinelEvent> sentinelEvents = new CopyOnWriteArrayList<>();
    private final SentinelEventTableModel tableModel = new SentinelEventTableModel();
    private JTable eventTable;
    /**
     * Assigned in init only after the selection and model listeners are registered, which is why
     * updateDeleteButtonState checks it for null.
     */
    private JButton deleteButton;

    public ElectronicCounterMeasurePanel() {
        init();
    }

    private void init() {
        setLayout(new BorderLayout());

        eventTable = new JTable(tableModel);
        eventTable.setFillsViewportHeight(true);
        eventTable.setFont(Constants.listFont);
        eventTable.setRowHeight(eventTable.getRowHeight() + 4);
        eventTable.setRowSelectionAllowed(true);
        eventTable.setColumnSelectionAllowed(false);
        eventTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The checkbox column is pinned at 40 pixels by equal preferred, minimum and maximum
        // widths; the type and timestamp columns get capped widths, while the description column
        // is left uncapped.
        eventTable.getColumnModel().getColumn(0).setPreferredWidth(40);
        eventTable.getColumnModel().getColumn(0).setMaxWidth(40);
        eventTable.getColumnModel().getColumn(0).setMinWidth(40);
        eventTable.getColumnModel().getColumn(1).setPreferredWidth(140);
        eventTable.getColumnModel().getColumn(1).setMaxWidth(180);
        eventTable.getColumnModel().getColumn(2).setPreferredWidth(220);
        eventTable.getColumnModel().getColumn(2).setMaxWidth(260);
        // Mirrors the table's row selection into the model's checked set: each change of
        // highlighted rows replaces the checked events, so clicking rows checks exactly those
        // rows.
        eventTable.getSelectionModel().addListSelectionListener(e -> {
            // Skips the intermediate events fired while a mouse drag is still extending the
            // selection, so only the final selection is applied.
            if (e.getValueIsAdjusting()) {
                return;
            }
            int[] selectedRows = eventTable.getSelectedRows();
            Set<SentinelEvent> selectedEvents = new HashSet<>();
            for (int row : selectedRows) {
                // View rows differ from model rows once the sorter reorders them, so each index is
                // converted before the event is looked up; the bounds check drops indices that do
                // not fit the model's current row count.
                int modelRow = eventTable.convertRowIndexToModel(row);
                if (modelRow >= 0 && modelRow < tableModel.getRowCount()) {
                    selectedEvents.add(tableModel.getEventAt(modelRow));
                }
            }
            tableModel.setSelectedEvents(selectedEvents);
            updateDeleteButtonState();
        });

        // Any model change, including setEvents dropping checked events that left the list,
        // re-evaluates whether Delete can be enabled.
        tableModel.addTableModelListener(e -> updateDeleteButtonState());

        TableRowSorter<SentinelEventTableModel> sorter = new TableRowSorter<>(tableModel);
        // Timestamps are exposed as Long, so this default sort orders rows numerically by time,
        // newest first; the CSV export writes rows in this same view order.
        sorter.setSortKeys(List.of(new RowSorter.SortKey(SentinelEventTableModel.TIMESTAMP_COLUMN, SortOrder.DESCENDING)));
        eventTable.setRowSorter(sorter);

        // Columns 1 and 3 share the color renderer; column 2 also tints its text but first formats
        // the epoch milliseconds as a date.
        eventTable.getColumnModel().getColumn(0).setCellRenderer(new CheckboxEventRenderer());
        eventTable.getColumnModel().getColumn(1).setCellRenderer(new EventColorRenderer());
        eventTable.getColumnModel().getColumn(2).setCellRenderer(new TimestampRenderer());
        eventTable.getColumnModel().getColumn(3).setCellRenderer(new EventColorRenderer());
        eventTable.getTableHeader().setFont(Constants.subHeaderBoldFont);

        JScrollPane scrollPane = new JScrollPane(eventTable);
        scrollPane.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Constants.WHITE_STAR_ORANGE, 2),
                "Sentinel Events:",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                Constants.listFont,
                Constants.WHITE_STAR_ORANGE
        ));
        add(scrollPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

        // Select All and Deselect All rewrite the checked set directly in the model and then
        // refresh the Delete button.
        JButton selectAllButton = createButton("Select All", e -> {
            tableModel.setAllSelected(true);
            updateDeleteButtonState();
        });
        selectAllButton.setIcon(ImageUtils.selectAllIcon);
        buttonPanel.add(selectAllButton);

        JButton deselectAllButton = createButton("Deselect All", e -> {
            tableModel.setAllSelected(false);
            updateDeleteButtonState();
        });
        deselectAllButton.setIcon(ImageUtils.deselectAllIcon);
        buttonPanel.add(deselectAllButton);

        deleteButton = createButton("Delete Selected", e -> deleteSelectedEvents());
        deleteButton.setIcon(ImageUtils.deleteIcon);
        buttonPanel.add(deleteButton);

        JButton exportButton = createButton("Export CSV", e -> exportToCsv());
        exportButton.setIcon(ImageUtils.spreadsheetIcon);
        buttonPanel.add(exportButton);

        add(buttonPanel, BorderLayout.SOUTH);

        // Seeds the sentinelEvents cache and the table from the agent.
        sentinelEvents.addAll(SentinelAgent.getInstance().getSentinelEvents());
        // The model gets its own copy, so later changes to the cache do not alter the rows the
        // table is showing.
        tableModel.setEvents(new ArrayList<>(sentinelEvents));
        updateDeleteButtonState();

        // Registered last, after the cache has been filled, so the first notification compares
        // against the seeded list.
        SentinelAgent.getInstance().addListener(this);
    }

    private JButton createButton(String text, ActionListener listener) {
        JButton button = new JButton(text);
        button.setFont(Constants.listFont);
        button.addActionListener(listener);
        return button;
    }

    /**
     * Deletes the checked events from the agent one by one, then removes the same events from the
     * local cache by equality and rebuilds the table from what remains. setEvents then drops the
     * deleted events from the checked set, which leaves it empty and disables Delete. With nothing
     * checked the method returns before touching the agent.
     */
    private void deleteSelectedEvents() {
        List<SentinelEvent> selected = tableModel.getSelectedEvents();
        if (selected.isEmpty()) return;

        selected.forEach(SentinelAgent.getInstance()::deleteSentinelEvent);
        sentinelEvents.removeAll(selected);
        tableModel.setEvents(new ArrayList<>(sentinelEvents));
        updateDeleteButtonState();
    }

    /**
     * Delete is enabled exactly when at least one event is checked.
     */
    private void updateDeleteButtonState() {
        if (deleteButton != null) {
            deleteButton.setEnabled(!tableModel.getSelectedEvents().isEmpty());
        }
    }

    /**
     * Writes a header row, a row holding the export time, then one row per table row in the
     * current sort order, with timestamps in the same pattern the table shows. A successful export
     * is recorded as an information event carrying the file path; any exception, including one
     * from that recording call, is reported in an error dialog instead.
     */
    private void exportToCsv() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Export Sentinel Events");
        chooser.setSelectedFile(new File("sentinel-events.csv"));

        // Cancelling or closing the dialog returns without writing anything.
        int result = chooser.showDialog(this, "Export");
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File selectedFile = chooser.getSelectedFile();
        // Adds the extension when it is missing, checked case-insensitively: "events" becomes
        // "events.csv", while "LOG.CSV" is kept as it is.
        if (!selectedFile.getName().toLowerCase().endsWith(".csv")) {
            selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".csv");
        }
        // The try block closes the writer even when a write fails; the file is created or
        // truncated before the first row, so a failure part way can leave only some rows in it.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(selectedFile), StandardCharsets.UTF_8))) {
            writer.write("Event,Timestamp,Description");
            writer.newLine();

            // The second row reuses the Event column as a label and carries the local export time
            // in ISO form, with a T between date and time.
            writer.write("Exported At," + csvValue(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)));
            writer.newLine();

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Iterating view rows and converting each to a model row writes the events in the
            // order the user sees them.
            for (int viewRow = 0; viewRow < eventTable.getRowCount(); viewRow++) {
                int modelRow = eventTable.convertRowIndexToModel(viewRow);
                SentinelEvent event = tableModel.getEventAt(modelRow);
                // A null type or null description becomes an empty field rather than the text
                // null.
                String eventType = event.sentinelEventType == null ? "" : event.sentinelEventType.name();
                String timestamp = dateFormat.format(new Date(event.eventTimestamp));
                writer.write(csvValue(eventType));
                writer.write(',');
                writer.write(csvValue(timestamp));
                writer.write(',');
                writer.write(csvValue(event.eventDescription == null ? "" : event.eventDescription));
                writer.newLine();
            }

            SentinelAgent.getInstance().recordEvent(new SentinelEvent(SentinelEventType.information,
                    "Exported events to [" + selectedFile.getAbsolutePath() + "]"));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Failed to export CSV: " + ex.getMessage(),
                    "Export Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Quotes a field only when it holds a comma, a double quote, CR or LF, doubling any inner
     * quotes: a"b,c becomes "a""b,c". Plain text passes through unquoted, and null becomes an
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

    @Override
    public void removeNotify() {
        LOG.log(Level.FINE, "Stop monitoring Electronic Counter Measures events.");
        super.removeNotify();
        SentinelAgent.getInstance().removeListener(this);
    }

    /**
     * The fetch runs on a new platform thread named "ECM" for each notification. Workers fetch,
     * compare and update the cache one at a time under the cache lock, and each worker's table
     * update is posted to the EDT in that same order.
     */
    @Override
    public void electronicCounterMeasuresChanged() {
        // Fetch the events off the EDT and only refresh the table when they differ
        Thread.ofPlatform().name("ECM").start(() -> {
          synchronized (sentinelEvents) {
            List<SentinelEvent> latest = SentinelAgent.getInstance().getSentinelEvents();
            // List equality compares elements in order, so a refetch with the same events in the
            // same order skips both the cache rewrite and the table refresh, while a mere
            // reordering counts as a change.
            if (!latest.equals(new ArrayList<>(sentinelEvents))) {
                sentinelEvents.clear();
                sentinelEvents.addAll(latest);
                // The model is handed a fresh copy of latest rather than the list the agent
                // returned.
                SwingUtilities.invokeLater(() -> tableModel.setEvents(new ArrayList<>(latest)));
            }
          }
        });
    }

    /**
     * Holds the displayed rows in model order and the set of checked events; checks are keyed by
     * event equality, not by row index, so they follow an event when the list is replaced or
     * re-sorted.
     */
    private final static class SentinelEventTableModel extends AbstractTableModel {
        private final static int SELECT_COLUMN = 0;
        private final static int TYPE_COLUMN = 1;
        private final static int TIMESTAMP_COLUMN = 2;
        private final static int DESCRIPTION_COLUMN = 3;
        /**
         * Order matches the column index constants above; the empty first header labels the
         * checkbox column.
         */
        private final static String[] COLUMNS = new String[]{"", "Event", "Timestamp", "Description"};

        private final List<SentinelEvent> events = new ArrayList<>();
        private final Set<SentinelEvent> selectedEvents = new HashSet<>();

        @Override
        public int getRowCount() {
            return events.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Boolean makes JTable edit column 0 with its checkbox editor, and Long lets the
            // sorter compare timestamps as numbers rather than as text.
            return switch (columnIndex) {
                case SELECT_COLUMN -> Boolean.class;
                case TIMESTAMP_COLUMN -> Long.class;
                case TYPE_COLUMN -> SentinelEventType.class;
                default -> String.class;
            };
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the checkbox column can be edited, and its edits arrive in setValueAt.
            return columnIndex == SELECT_COLUMN;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            SentinelEvent event = events.get(rowIndex);
            return switch (columnIndex) {
                case SELECT_COLUMN -> selectedEvents.contains(event);
                case TYPE_COLUMN -> event.sentinelEventType;
                case TIMESTAMP_COLUMN -> event.eventTimestamp;
                case DESCRIPTION_COLUMN -> event.eventDescription;
                default -> "";
            };
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex != SELECT_COLUMN) {
                return;
            }

            SentinelEvent event = events.get(rowIndex);
            // Anything other than Boolean.TRUE, including null, counts as unchecking.
            boolean selected = Boolean.TRUE.equals(aValue);
            if (selected) {
                selectedEvents.add(event);
            } else {
                selectedEvents.remove(event);
            }

            fireTableRowsUpdated(rowIndex, rowIndex);
        }

        void setEvents(List<SentinelEvent> newEvents) {
            events.clear();
            events.addAll(newEvents);
            // Keeps only the checks whose event is still present: with A and B checked and new
            // rows B and C, only B stays checked.
            selectedEvents.retainAll(events);
            // Signals a full change, so the sorter re-sorts and every row repaints.
            fireTableDataChanged();
        }

        void setAllSelected(boolean selected) {
            selectedEvents.clear();
            if (selected) {
                selectedEvents.addAll(events);
            }
            fireTableDataChanged();
        }

        List<SentinelEvent> getSelectedEvents() {
            // Returns a copy in the set's iteration order, which need not match the table order.
            return new ArrayList<>(selectedEvents);
        }

        SentinelEvent getEventAt(int rowIndex) {
            return events.get(rowIndex);
        }

        /**
         * Replaces the checks with the set built by the row-selection listener; the empty check
         * avoids firing an update for the range 0 to -1.
         */
        void setSelectedEvents(Set<SentinelEvent> newSelection) {
            selectedEvents.clear();
            selectedEvents.addAll(newSelection);
            if (!events.isEmpty()) {
                fireTableRowsUpdated(0, events.size() - 1);
            }
        }
    }

    /**
     * Plain text renderer for the type and description columns, tinted by the row's event type
     * through applyEventColor.
     */
    private final class EventColorRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            applyEventColor(table, row, isSelected, component);
            return component;
        }
    }

    /**
     * Draws column 0 as a centered checkbox from the Boolean value; one instance serves every
     * cell, so each call sets the state afresh, and it does not apply the table's selection
     * colors.
     */
    private static final class CheckboxEventRenderer extends JCheckBox implements TableCellRenderer {
        private CheckboxEventRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
            setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            setSelected(Boolean.TRUE.equals(value));
            return this;
        }
    }

    private final class TimestampRenderer extends DefaultTableCellRenderer {
        /**
         * Uses the same pattern as the CSV export, so the table and the file show timestamps in
         * the same form.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            applyEventColor(table, row, isSelected, component);
            return component;
        }

        @Override
        protected void setValue(Object value) {
            // The model supplies epoch milliseconds as Long; any other value, such as null, goes
            // through the default text handling.
            if (value instanceof Long timestamp) {
                setText(dateFormat.format(new Date(timestamp)));
            } else {
                super.setValue(value);
            }
        }
    }

    /**
     * Sets only the foreground: selected rows use the table's selection color, warning events
     * blue, critical events orange, and all others, including rows whose event or type is null,
     * the table's default. The view row is converted because the sorter may show rows in a
     * different order from the model.
     */
    private void applyEventColor(JTable table, int viewRow, boolean isSelected, Component component) {
        if (isSelected) {
            component.setForeground(table.getSelectionForeground());
            return;
        }

        int modelRow = table.convertRowIndexToModel(viewRow);
        // A view index that does not map into the current model falls back to the default color.
        if (modelRow < 0 || modelRow >= tableModel.getRowCount()) {
            component.setForeground(table.getForeground());
            return;
        }

        SentinelEvent event = tableModel.getEventAt(modelRow);
        if (event == null || event.sentinelEventType == null) {
            component.setForeground(table.getForeground());
            return;
        }

        if (event.sentinelEventType == SentinelEventType.warning) {
            component.setForeground(Constants.WHITE_STAR_BLUE);
        } else if (event.sentinelEventType == SentinelEventType.critical) {
            component.setForeground(Constants.WHITE_STAR_ORANGE);
        } else {
            // Every branch sets a color because the renderer component is reused across cells and
            // would otherwise keep the previous cell's tint.
            component.setForeground(table.getForeground());
        }
    }
}
