/*
 * Displays the HyperNet endpoints from the latest system status report as a filterable, sortable
 * Swing list, and opens a detail panel for the row the user picks. Each report runs on the event
 * thread through updateFromReport. It merges the report into persistent ConduitRow objects keyed
 * by trafficKey, then either rebuilds the filtered, sorted model or only repaints it. It also
 * keeps the selection and scroll position. A per-key PacketTrafficState compares packet counters
 * between reports and drives a Lottie traffic animation on visible active rows, repainted by a
 * timer while any of them plays. CopyAwareList and ConduitCellRenderer together turn a press on a
 * row's copy button into a clipboard copy of the host name.
 */
package io.miviVia.hyperSpace.gui;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.hyperSpace.gui.imageUtils.ImageUtils;
import io.miviVia.hyperSpace.gui.lottie.LottieIcon;
import io.miviVia.hyperSpace.gui.serverUtils.SystemStatusMonitor;
import io.miviVia.hyperSpace.gui.serverUtils.SystemStatusReportListener;
import io.miviVia.hyperSpace.gui.swingExtensions.Constants;
import io.miviVia.hyperSpace.gui.swingExtensions.RoundedBorderPanel;
import io.miviVia.hyperSpace.gui.swingExtensions.RoundedLineBorder;
import io.miviVia.hyperSpace.gui.timeUtils.TimeUtils;
import io.miviVia.hyperSpace.service.HyperNetEndpointStatistics;
import io.miviVia.hyperSpace.service.SystemStatusReport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public final class HyperNetEndpointListPanel extends JPanel implements SystemStatusReportListener {
    /**
     * Resource location handed to every LottieIcon built by createTrafficIcon.
     */
    private static final String LOTTIE_RESOURCE_DIR = "io/miviVia/gui/lottie";
    private static final String LOTTIE_TRAFFIC_FILE = "PacketTraffic.json";

    public static final Color ACTIVE_ICON_COLOR = new Color(46, 204, 113);
    /**
     * Fully transparent, so an inactive row still reserves the status dot's space and its host
     * label stays aligned with active rows.
     */
    public static final Color INACTIVE_ICON_COLOR = new Color(0, 0, 0, 0);
    /**
     * Repaint period of animationRepaintTimer, which runs only while updateAnimationTimer finds a
     * visible row whose animation is playing.
     */
    private static final int ANIMATION_REPAINT_DELAY_MS = 100;

    private final ConduitListModel listModel = new ConduitListModel();
    private final JList<ConduitRow> conduitList = new CopyAwareList(listModel);
    private final JScrollPane scrollPane = new JScrollPane(conduitList);
    private final JTextField filterField = new JTextField();
    private final JComboBox<SortOption> sortBox = new JComboBox<>();

    /**
     * allRows holds every endpoint row from the last report, in order of first appearance, which
     * is the tie order kept by the stable sort; listModel only shows the filtered, sorted subset
     * of it.
     */
    private final List<ConduitRow> allRows = new ArrayList<>();
    /**
     * Indexes the same row objects as allRows by trafficKey, so a report updates existing rows in
     * place instead of recreating them.
     */
    private final Map<String, ConduitRow> rowsByKey = new HashMap<>();
    /**
     * Keyed like rowsByKey and pruned to the same active keys; keeps the last seen packet counters
     * and the animation icon for each endpoint.
     */
    private final Map<String, PacketTrafficState> packetTrafficStates = new HashMap<>();
    private final Timer animationRepaintTimer = new Timer(ANIMATION_REPAINT_DELAY_MS, e -> repaintVisibleRows());

    /**
     * Set while updateFromReport rewrites the model and selection, so the selection and mouse
     * handlers do not treat those programmatic changes as a user opening a detail panel.
     */
    private volatile boolean updatingList = false;
    /**
     * One-shot flag: the first report update after construction scrolls to the top, then it is
     * cleared.
     */
    private boolean scrollToTopOnUpdate;
    /**
     * Index of the row whose copy button is held down, or -1; the renderer draws that row's button
     * in its pressed style.
     */
    private int copyPressedIndex = -1;
    /**
     * Prevents double registration, since both init and addNotify call registerStatusListener.
     */
    private boolean statusListenerRegistered = false;

    /**
     * scrollToTopOnUpdate makes the first report update ignore the current scroll position and
     * show the top of the list.
     */
    public HyperNetEndpointListPanel(boolean scrollToTopOnUpdate) {
        this.scrollToTopOnUpdate = scrollToTopOnUpdate;
        this.init();
    }

    /**
     * Builds the header and list, wires the listeners, then fills the list from the monitor's
     * cached report before subscribing for further reports.
     */
    private void init() {
        this.setLayout(new BorderLayout());
        // While this panel is showing, the back action returns to the overview;
        // openSelectedConduitDetail replaces it when a detail panel opens.
        HyperSpaceGUI.getInstance().setBackActionToOverview();

        JLabel titleLabel = new JLabel("HyperNet Endpoints", JLabel.CENTER);
        titleLabel.setFont(Constants.headerFont);

        JPanel headerPanel = new JPanel(new MigLayout("fillx, insets 5 18 5 18", "[grow][right]10[fill]", "[]"));

        filterField.setToolTipText("Filter HyperNet endpoints (host name, endpoint ID, application type)");
        filterField.putClientProperty("JTextField.placeholderText", "Search");
        filterField.setFont(Constants.subHeaderFont);
        headerPanel.add(filterField, "growx, w 60%");

        JLabel sortLabel = new JLabel("Sort by:");
        sortLabel.setFont(Constants.subHeaderFont);
        headerPanel.add(sortLabel);
        sortBox.setModel(new DefaultComboBoxModel<>(SortOption.values()));
        sortBox.setFont(Constants.subHeaderFont);
        headerPanel.add(sortBox);

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(titleLabel, BorderLayout.NORTH);
        topPanel.add(headerPanel, BorderLayout.SOUTH);
        this.add(topPanel, BorderLayout.NORTH);

        conduitList.setCellRenderer(new ConduitCellRenderer());
        conduitList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A value of -1 makes the JList ask the renderer for each row's preferred height instead
        // of using one fixed height.
        conduitList.setFixedCellHeight(-1);
        conduitList.setFocusable(true);
        conduitList.setFocusTraversalKeysEnabled(true);
        // ENTER is bound in both the focused and ancestor maps, so it opens the selected row's
        // detail whether the list itself or a child has focus.
        conduitList.getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke("ENTER"), "open-detail");
        conduitList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke("ENTER"), "open-detail");
        conduitList.getActionMap().put("open-detail", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openSelectedConduitDetail();
            }
        });

        scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        this.add(scrollPane, BorderLayout.CENTER);

        // Every edit of the search text reruns filtering and sorting over allRows.
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { applyFilterAndSort(); }
            public void removeUpdate(DocumentEvent e) { applyFilterAndSort(); }
            public void changedUpdate(DocumentEvent e) { applyFilterAndSort(); }
        });
        // Changing the sort option rebuilds the visible order at once.
        sortBox.addActionListener(e -> this.applyFilterAndSort());

        // Opens the detail panel when a user-driven selection settles; changes made inside
        // updateFromReport are skipped through updatingList.
        conduitList.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || updatingList) return;
            openSelectedConduitDetail();
        });

        // Handles a click on the row that is already selected, which fires no selection event;
        // events the copy button swallowed never get here.
        conduitList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.isConsumed()) {
                    return;
                }
                if (!SwingUtilities.isLeftMouseButton(e) || updatingList) return;
                int index = conduitList.locationToIndex(e.getPoint());
                if (index < 0) return;
                // locationToIndex returns the nearest row even for a point in the empty area below
                // the last row, so the cell bounds are checked before anything opens.
                Rectangle bounds = conduitList.getCellBounds(index, index);
                if (bounds != null && bounds.contains(e.getPoint())) {
                    conduitList.setSelectedIndex(index);
                    openSelectedConduitDetail();
                }
            }
        });

        // Starts from an empty model, then loads the cached report, which may be null; in that
        // case the null branch of updateFromReport leaves the list empty.
        this.applyFilterAndSort();
        this.updateFromReport(SystemStatusMonitor.getInstance().getLastSystemStatusReport());
        this.registerStatusListener();
    }

    /**
     * Ignores an index that no longer exists, for example when the list shrank while the detail
     * panel was showing.
     */
    private void restoreSelectionByIndex(int selectedIndex) {
        if (selectedIndex >= 0 && selectedIndex < listModel.getSize()) {
            conduitList.setSelectedIndex(selectedIndex);
            conduitList.ensureIndexIsVisible(selectedIndex);
        }
    }

    /**
     * Unsubscribes when the panel leaves the component tree, so reports stop arriving for a hidden
     * panel and the animation timer stops.
     */
    @Override
    public void removeNotify() {
        unregisterStatusListener();
        super.removeNotify();
    }

    /**
     * Subscribes again when the panel is shown again, for example through the back action from a
     * detail panel.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        registerStatusListener();
    }

    private void registerStatusListener() {
        if (statusListenerRegistered) return;
        SystemStatusMonitor.getInstance().addListener(this);
        statusListenerRegistered = true;
    }

    private void unregisterStatusListener() {
        if (!statusListenerRegistered) return;
        SystemStatusMonitor.getInstance().removeListener(this);
        statusListenerRegistered = false;
        // Stopping the timer here also stops repaints of animations that would no longer be
        // visible.
        animationRepaintTimer.stop();
    }

    @Override
    public void systemStatusReportUpdated(SystemStatusReport report) {
        // updateFromReport touches Swing models and components, so the work is queued onto the
        // event dispatch thread.
        SwingUtilities.invokeLater(() -> updateFromReport(report));
    }

    @Override
    public void systemOffline() {
        // When the system goes offline, the display falls back to the overview panel, again on the
        // event thread.
        SwingUtilities.invokeLater(() -> HyperSpaceGUI.getInstance().showOverviewPanelFromExternal());
    }

    /**
     * Example: rows A and B are shown and a report lists B and C. B is updated in place, C is
     * added and A is removed, so the structure changed and the model is rebuilt. If only packet
     * counters change while sorting by name, the model is only refreshed.
     */
    private void updateFromReport(SystemStatusReport report) {
        // The scroll position and selected row are captured before the model changes, because
        // setRows can move or clear both.
        Point viewPosition = scrollPane.getViewport().getViewPosition();
        ConduitRow selected = conduitList.getSelectedValue();

        updatingList = true;
        boolean listStructureChanged = false;
        boolean filterRelevantChange = false;
        boolean sortRelevantChange = false;
        SortOption sortOption = (SortOption) sortBox.getSelectedItem();
        // A change to searchable text only forces a rebuild when a filter is set; with an empty
        // filter every row passes anyway.
        boolean hasFilter = filterField.getText() != null && !filterField.getText().isBlank();

        if (report != null) {
            List<String> activeKeys = new ArrayList<>(report.hyperNetEndpointStatistics.size());
            for (HyperNetEndpointStatistics endpoint : report.hyperNetEndpointStatistics) {
                String key = trafficKey(endpoint);
                activeKeys.add(key);
                ConduitRow row = rowsByKey.get(key);
                if (row == null) {
                    row = new ConduitRow(endpoint);
                    rowsByKey.put(key, row);
                    allRows.add(row);
                    listStructureChanged = true;
                } else {
                    // Changed fields come back as CHANGE_* bits; only the filter bit and the bit
                    // matching the current sort order affect the decision to rebuild.
                    int changes = row.updateFrom(endpoint);
                    filterRelevantChange = filterRelevantChange || (changes & ConduitRow.CHANGE_FILTER) != 0;
                    sortRelevantChange = sortRelevantChange || needsResort(sortOption, changes);
                }
                // Runs after the row has taken the report's counters, so the traffic state
                // compares the new counters with the previous report's.
                updateTrafficState(row, key);
            }
            // Rows whose key is missing from this report are dropped after the loop, once
            // activeKeys lists every endpoint in it.
            listStructureChanged = listStructureChanged || removeMissingRows(activeKeys);
            pruneTrafficStates(activeKeys);
        } else {
            // A null report empties everything; it counts as a structural change only if rows were
            // actually shown.
            listStructureChanged = listModel.getSize() > 0;
            allRows.clear();
            rowsByKey.clear();
            packetTrafficStates.clear();
        }

        // Rebuilding re-filters and re-sorts all rows; otherwise refresh just repaints the
        // existing order with updated values.
        if (listStructureChanged || (hasFilter && filterRelevantChange) || sortRelevantChange) {
            applyFilterAndSort();
        } else {
            listModel.refresh();
        }
        // Runs after the model change, so the visible indices it reads refer to the new row order.
        triggerTrafficAnimationsForVisibleRows();

        // Selection is matched by endpoint identity fields, not by index, because rows may have
        // moved; updatingList is still set, so the listener does not open a detail panel.
        restoreSelection(selected);
        if (scrollToTopOnUpdate) {
            viewPosition = new Point(0, 0);
            scrollToTopOnUpdate = false;
        }
        restoreViewPosition(viewPosition);

        // restoreViewPosition has only queued its work, so the scroll restore runs after this flag
        // is cleared.
        updatingList = false;
    }

    /**
     * Records the current index and scroll position, then installs a back action that shows this
     * same panel again and restores both.
     */
    private void openSelectedConduitDetail() {
        if (updatingList) return;
        ConduitRow selected = conduitList.getSelectedValue();
        if (selected == null) return;

        final Point viewPosition = scrollPane.getViewport().getViewPosition();
        final int selectedIndex = conduitList.getSelectedIndex();

        HyperSpaceGUI.getInstance().setBackAction(() -> {
                    HyperSpaceGUI.getInstance().showDetailPanel(this);
                    HyperSpaceGUI.getInstance().setBackActionToOverview();
                    // Restoring is queued to a later event, so it runs after showDetailPanel has
                    // put this panel back in place.
                    SwingUtilities.invokeLater(() -> {
                        restoreSelectionByIndex(selectedIndex);
                        restoreViewPosition(viewPosition);
                    });
                });
        HyperSpaceGUI.getInstance().showDetailPanel(new HyperNetEndpointDetailPanel(selected));
    }

    /**
     * Linear scan that selects the first row matching the previous selection; if none matches, the
     * selection stays as the model change left it.
     */
    private void restoreSelection(ConduitRow previousSelection) {
        if (previousSelection == null) {
            return;
        }
        for (int i = 0; i < listModel.getSize(); i++) {
            ConduitRow row = listModel.getElementAt(i);
            if (previousSelection.matches(row)) {
                conduitList.setSelectedIndex(i);
                return;
            }
        }
    }

    private void restoreViewPosition(Point viewPosition) {
        if (viewPosition == null) return;
        // Deferred so the viewport applies the position after the list has revalidated to its new
        // size.
        SwingUtilities.invokeLater(() -> scrollPane.getViewport().setViewPosition(viewPosition));
    }

    /**
     * List.sort is stable, so rows with equal keys keep their allRows order, which is the order in
     * which endpoints first appeared.
     */
    private void applyFilterAndSort() {
        String filterText = filterField.getText();
        Pattern pattern = compileFilter(filterText);
        List<ConduitRow> filtered = new ArrayList<>(allRows.size());

        for (ConduitRow row : allRows) {
            if (matchesFilter(row, filterText, pattern)) {
                filtered.add(row);
            }
        }

        SortOption sortOption = (SortOption) sortBox.getSelectedItem();
        if (sortOption != null) {
            filtered.sort(sortOption.comparator);
        }

        listModel.setRows(filtered);
    }

    /**
     * Uses the regex when the filter compiles, otherwise a literal substring test. Example:
     * "10\.0\..*" matches as a regex, while "a(b" fails to compile and is searched for literally.
     * The haystack is lowercase and the pattern case-insensitive, so letter case never matters.
     */
    private boolean matchesFilter(ConduitRow row, String filter, Pattern pattern) {
        if (filter == null || filter.isBlank()) return true;
        String haystack = row.searchableText();
        if (pattern != null) {
            return pattern.matcher(haystack).find();
        }
        return haystack.contains(filter.toLowerCase());
    }

    /**
     * Returns null for a blank filter or one that is not a valid regex; matchesFilter treats null
     * as "use plain substring matching".
     */
    private Pattern compileFilter(String filter) {
        if (filter == null || filter.isBlank()) return null;
        try {
            return Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns whether anything was removed, so the caller knows the list structure changed;
     * removal goes through the iterator so the map can be modified during the walk.
     */
    private boolean removeMissingRows(List<String> activeKeys) {
        if (rowsByKey.isEmpty()) {
            return false;
        }
        Set<String> activeKeySet = new HashSet<>(activeKeys);
        boolean removed = false;
        Iterator<Map.Entry<String, ConduitRow>> iterator = rowsByKey.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ConduitRow> entry = iterator.next();
            if (!activeKeySet.contains(entry.getKey())) {
                // ConduitRow does not override equals, so this removes the very object stored in
                // the map.
                allRows.remove(entry.getValue());
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    // Only a change in the field the current sort order depends on requires re-sorting.
    private boolean needsResort(SortOption sortOption, int changes) {
        // With no sort option selected, nothing needs re-sorting. The switch has no default, so a
        // new SortOption must get a case here or the file will not compile.
        if (sortOption == null) {
            return false;
        }
        return switch (sortOption) {
            case NAME_ASC, NAME_DESC -> (changes & ConduitRow.CHANGE_NAME) != 0;
            case APPLICATION_TYPE_ASC, APPLICATION_TYPE_DESC -> (changes & ConduitRow.CHANGE_APPLICATION_TYPE) != 0;
            case CONNECTION_TIME_DESC, CONNECTION_TIME_ASC -> (changes & ConduitRow.CHANGE_UPTIME) != 0;
            case ONLINE_FIRST, OFFLINE_FIRST -> (changes & ConduitRow.CHANGE_ACTIVE) != 0;
            case TX_DESC, TX_ASC -> (changes & ConduitRow.CHANGE_TX) != 0;
            case RX_DESC, RX_ASC -> (changes & ConduitRow.CHANGE_RX) != 0;
        };
    }

    /**
     * Draws a filled, antialiased circle of the given diameter at the requested position; the
     * Graphics copy keeps the hint and color changes away from the caller's Graphics.
     */
    private record CircleIcon(Color color, int size) implements Icon {
        @Override
            public int getIconWidth() {
                return size;
            }

            @Override
            public int getIconHeight() {
                return size;
            }

            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(color);
                g2.fillOval(x, y, size, size);
                g2.dispose();
            }
    }

    /**
     * Each option pairs the combo-box label returned by toString with the comparator used by
     * applyFilterAndSort. Host names are compared lowercase; displayName never returns null, so
     * toLowerCase is always safe here. For booleans false sorts before true, so ONLINE_FIRST sorts
     * on !active to put active rows first.
     */
    private enum SortOption {
        NAME_ASC("Name (A-Z)", Comparator.comparing(row -> row.hostName.toLowerCase())),
        NAME_DESC("Name (Z-A)", Comparator.comparing((ConduitRow row) -> row.hostName.toLowerCase()).reversed()),
        APPLICATION_TYPE_ASC("Application Type (A-Z)", Comparator.comparing(row -> normalizeApplicationType(row.applicationType))),
        APPLICATION_TYPE_DESC("Application Type (Z-A)", Comparator.comparing((ConduitRow row) -> normalizeApplicationType(row.applicationType)).reversed()),
        CONNECTION_TIME_DESC("Connection Time (High-Low)", Comparator.comparingLong((ConduitRow row) -> row.upTime).reversed()),
        CONNECTION_TIME_ASC("Connection Time (Low-High)", Comparator.comparingLong(row -> row.upTime)),
        ONLINE_FIRST("Online First", Comparator.comparing(row -> !row.active)),
        OFFLINE_FIRST("Offline First", Comparator.comparing(row -> row.active)),
        TX_DESC("Send Packet (High-Low)", Comparator.comparingLong((ConduitRow row) -> row.sendPackets).reversed()),
        TX_ASC("Send Packet (Low-High)", Comparator.comparingLong(row -> row.sendPackets)),
        RX_DESC("Receive Packet (High-Low)", Comparator.comparingLong((ConduitRow row) -> row.receivePackets).reversed()),
        RX_ASC("Receive Packet (Low-High)", Comparator.comparingLong(row -> row.receivePackets));

        private final String label;
        private final Comparator<ConduitRow> comparator;

        SortOption(final String label, final Comparator<ConduitRow> comparator) {
                this.label = label;
                this.comparator = comparator;
            }

            @Override
            public String toString() {
                return label;
            }

        /**
         * A missing application type sorts as the empty string, so such rows come first in A-Z
         * order and last in Z-A order.
         */
        private static String normalizeApplicationType(String applicationType) {
                return applicationType == null ? "" : applicationType.toLowerCase();
        }
    }

    /**
     * Intercepts mouse events before the JList's own handling, so a press on a row's copy button
     * copies the host name without changing the selection or opening the detail panel.
     */
    private final class CopyAwareList extends JList<ConduitRow> {

        private CopyAwareList(ConduitListModel model) {
                super(model);
            }

            @Override
            protected void processMouseEvent(java.awt.event.MouseEvent e) {
                boolean isLeftButton = SwingUtilities.isLeftMouseButton(e);
                if (isLeftButton && !updatingList) {
                    int index = locationToIndex(e.getPoint());
                    if (index >= 0) {
                        Rectangle bounds = getCellBounds(index, index);
                        // A press outside every cell, such as the empty area below the last row,
                        // is swallowed; otherwise the JList would select the nearest row.
                        if (e.getID() == MouseEvent.MOUSE_PRESSED && (bounds == null || !bounds.contains(e.getPoint()))) {
                            e.consume();
                            return;
                        }
                        if (bounds != null && bounds.contains(e.getPoint())) {
                            ListCellRenderer<? super ConduitRow> renderer = getCellRenderer();
                            if (renderer instanceof ConduitCellRenderer) {
                                ConduitCellRenderer cellRenderer = (ConduitCellRenderer) renderer;
                                // The renderer lays a row out at the origin, so the point is
                                // translated into the cell's own coordinates before hit-testing.
                                Point pointInCell = new Point(e.getX() - bounds.x, e.getY() - bounds.y);
                                if (cellRenderer.isCopyButtonHit(this, index, pointInCell)) {
                                    // The copy happens on press; the row is repainted so the
                                    // renderer shows the pressed button style for
                                    // copyPressedIndex.
                                    if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                                        copyPressedIndex = index;
                                        repaint(bounds);
                                        copyToClipboard(listModel.getElementAt(index).hostName);
                                        e.consume();
                                        return;
                                    }
                                    // Release, exit and click over the button return without
                                    // calling super, so neither the JList's selection handling nor
                                    // the panel's mouseClicked listener sees them.
                                    if (e.getID() == MouseEvent.MOUSE_RELEASED
                                            || e.getID() == MouseEvent.MOUSE_EXITED) {
                                        if (copyPressedIndex != -1) {
                                            copyPressedIndex = -1;
                                            repaint(bounds);
                                        }
                                        e.consume();
                                        return;
                                    }
                                    if (e.getID() == MouseEvent.MOUSE_CLICKED) {
                                        e.consume();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                // Clears the pressed look when the button is released or left somewhere other than
                // over it, such as after dragging off.
                if ((e.getID() == MouseEvent.MOUSE_RELEASED || e.getID() == MouseEvent.MOUSE_EXITED) && copyPressedIndex != -1) {
                    copyPressedIndex = -1;
                    repaint();
                }
                super.processMouseEvent(e);
            }
    }

    /**
     * Keeps the counters from the previous report and one LottieIcon per endpoint key, so an
     * animation keeps its playback state across reports.
     */
    private static final class PacketTrafficState {
        private long lastRx;
        private long lastTx;
        private final LottieIcon icon;

        private PacketTrafficState(long lastRx, long lastTx, LottieIcon icon) {
            this.lastRx = lastRx;
            this.lastTx = lastTx;
            this.icon = icon;
        }
    }

    /**
     * Holds the currently visible rows; setRows replaces them wholesale and refresh only signals
     * that values changed.
     */
    private static final class ConduitListModel extends AbstractListModel<ConduitRow> {
        private final List<ConduitRow> rows = new ArrayList<>();

        @Override
        public int getSize() {
            return rows.size();
        }

        @Override
        public ConduitRow getElementAt(int index) {
            return rows.get(index);
        }

        /**
         * Copies the rows into this model. Later changes to the caller's list do not affect it.
         * Rows cut from the end are reported as removed, so the list drops a selection past the new
         * end. For an empty list, the change is reported as 0 to 0.
         */
        void setRows(List<ConduitRow> nextRows) {
            int previousSize = rows.size();
            rows.clear();
            rows.addAll(nextRows);
            if (previousSize > rows.size()) {
                fireIntervalRemoved(this, rows.size(), previousSize - 1);
            }
            fireContentsChanged(this, 0, Math.max(0, rows.size() - 1));
        }

        void refresh() {
            // An empty model has no valid 0..size-1 interval to report, so nothing is fired.
            if (rows.isEmpty()) {
                return;
            }
            fireContentsChanged(this, 0, rows.size() - 1);
        }
    }

    /**
     * Mirrors one endpoint's display fields. updateFrom reports changes as bit flags;
     * CHANGE_FILTER is added whenever a field used by searchableText changes. Example: a host
     * rename returns CHANGE_NAME | CHANGE_FILTER = 1 | 32 = 33, while a new packet count alone
     * returns CHANGE_TX = 8.
     */
    static final class ConduitRow {
        static final int CHANGE_NAME = 1;
        static final int CHANGE_ACTIVE = 1 << 1;
        static final int CHANGE_UPTIME = 1 << 2;
        static final int CHANGE_TX = 1 << 3;
        static final int CHANGE_RX = 1 << 4;
        static final int CHANGE_FILTER = 1 << 5;
        static final int CHANGE_APPLICATION_TYPE = 1 << 6;
        static final int CHANGE_TX_BYTES = 1 << 7;
        static final int CHANGE_RX_BYTES = 1 << 8;

        HyperNetEndpointStatistics endpointStatistics;
        String hostName;
        EndpointID destinationEndpointID;
        String destinationIPAddress;
        String applicationType;
        boolean active;
        long sendPackets;
        long sendBytes;
        long receivePackets;
        long receiveBytes;
        long upTime;
        /**
         * Set by updateTrafficState to the endpoint's shared icon and read by the renderer and the
         * animation methods.
         */
        LottieIcon trafficIcon;
        /**
         * True when this report's packet counters differ from the last ones;
         * triggerTrafficAnimationsForVisibleRows consumes and clears it for visible rows.
         */
        boolean trafficChanged;

        private ConduitRow(HyperNetEndpointStatistics endpointStatistics) {
            this.endpointStatistics = endpointStatistics;
            this.hostName = displayName(endpointStatistics);
            this.destinationEndpointID = endpointStatistics.viaEndpointID;
            this.destinationIPAddress = endpointStatistics.destinationIPAddress;
            this.applicationType = displayApplicationType(endpointStatistics);
            this.active = endpointStatistics.active;
            this.sendPackets = endpointStatistics.tx;
            this.sendBytes = endpointStatistics.txBytes;
            this.receivePackets = endpointStatistics.rx;
            this.receiveBytes = endpointStatistics.rxBytes;
            this.upTime = endpointStatistics.getUpTime();
        }

        /**
         * Compares each display field with the new statistics, overwrites the ones that differ and
         * ORs in their flags; the statistics object itself is always replaced.
         */
        private int updateFrom(HyperNetEndpointStatistics endpointStatistics) {
            int changes = 0;

            String resolvedHost = displayName(endpointStatistics);
            if (!Objects.equals(hostName, resolvedHost)) {
                hostName = resolvedHost;
                changes |= CHANGE_NAME | CHANGE_FILTER;
            }

            if (!Objects.equals(destinationEndpointID, endpointStatistics.viaEndpointID)) {
                destinationEndpointID = endpointStatistics.viaEndpointID;
                changes |= CHANGE_FILTER;
            }

            if (!Objects.equals(destinationIPAddress, endpointStatistics.destinationIPAddress)) {
                destinationIPAddress = endpointStatistics.destinationIPAddress;
                changes |= CHANGE_FILTER;
            }

            String nextApplicationType = displayApplicationType(endpointStatistics);
            if (!Objects.equals(applicationType, nextApplicationType)) {
                applicationType = nextApplicationType;
                changes |= CHANGE_APPLICATION_TYPE | CHANGE_FILTER;
            }

            boolean nextActive = endpointStatistics.active;
            if (active != nextActive) {
                active = nextActive;
                changes |= CHANGE_ACTIVE | CHANGE_FILTER;
            }

            long nextTx = endpointStatistics.tx;
            if (sendPackets != nextTx) {
                sendPackets = nextTx;
                changes |= CHANGE_TX;
            }

            long nextTxBytes = endpointStatistics.txBytes;
            if (sendBytes != nextTxBytes) {
                sendBytes = nextTxBytes;
                changes |= CHANGE_TX_BYTES;
            }

            long nextRx = endpointStatistics.rx;
            if (receivePackets != nextRx) {
                receivePackets = nextRx;
                changes |= CHANGE_RX;
            }

            long nextRxBytes = endpointStatistics.rxBytes;
            if (receiveBytes != nextRxBytes) {
                receiveBytes = nextRxBytes;
                changes |= CHANGE_RX_BYTES;
            }

            long nextUpTime = endpointStatistics.getUpTime();
            if (upTime != nextUpTime) {
                upTime = nextUpTime;
                changes |= CHANGE_UPTIME;
            }

            this.endpointStatistics = endpointStatistics;
            return changes;
        }

        String searchableText() {
            StringBuilder sb = new StringBuilder();
            sb.append(hostName.toLowerCase());
            if (destinationEndpointID != null) {
                sb.append(' ').append(destinationEndpointID.toString().toLowerCase());
            }
            if (destinationIPAddress != null) {
                sb.append(' ').append(destinationIPAddress.toLowerCase());
            }
            if (applicationType != null) {
                sb.append(' ').append(applicationType.toLowerCase());
            }
            sb.append(active ? " active" : " inactive");
            return sb.toString();
        }

        /**
         * Compares by IP address when both rows have one, else by endpoint ID when both have one,
         * else by host name; when both IPs are present, the IP alone decides.
         */
        boolean matches(ConduitRow other) {
            if (other == null) return false;
            if (destinationIPAddress != null && other.destinationIPAddress != null) {
                return destinationIPAddress.equals(other.destinationIPAddress);
            }
            if (destinationEndpointID != null && other.destinationEndpointID != null) {
                return destinationEndpointID.equals(other.destinationEndpointID);
            }
            return Objects.equals(hostName, other.hostName);
        }

        /**
         * Prefers a non-blank DNS name, then a non-blank IP address, else "Unknown"; it never
         * returns null.
         */
        private static String displayName(HyperNetEndpointStatistics endpointStatistics) {
            if (endpointStatistics == null) return "Unknown";

            if (endpointStatistics.dnsEntryName != null && !endpointStatistics.dnsEntryName.isBlank()) {
                return endpointStatistics.dnsEntryName;
            }
            if (endpointStatistics.destinationIPAddress != null && !endpointStatistics.destinationIPAddress.isBlank()) {
                return endpointStatistics.destinationIPAddress;
            }
            return "Unknown";
        }

        /**
         * Prefers a non-blank viaApplicationType, else falls back to type, which may itself be
         * null.
         */
        private static String displayApplicationType(HyperNetEndpointStatistics endpointStatistics) {
            if (endpointStatistics == null) return null;
            if (endpointStatistics.viaApplicationType != null && !endpointStatistics.viaApplicationType.isBlank()) {
                return endpointStatistics.viaApplicationType;
            }
            return endpointStatistics.type;
        }
    }

    /**
     * One component is reconfigured and stamped for every row. It reads copyPressedIndex from the
     * enclosing panel and is also reused by isCopyButtonHit for hit-testing.
     */
    private final class ConduitCellRenderer extends JPanel implements ListCellRenderer<ConduitRow> {

        private final RoundedBorderPanel roundedBorderPanel = new RoundedBorderPanel(12, 2, Constants.WHITE_STAR_BLUE);
        private final JLabel statusIconLabel = new JLabel();
        private final JLabel hostLabel = new JLabel();
        private final JButton copyButton = new JButton();
        private final JPanel hostPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        private final JLabel trafficIconLabel = new JLabel();
        private final JLabel connectedTimeLabel = new JLabel();
        private final Border copyDefaultBorder = BorderFactory.createEmptyBorder(2, 4, 2, 4);
        private final Border copyPressedBorder = new RoundedLineBorder(Constants.WHITE_STAR_BLUE, 2, 8);

        private Icon activeIcon;
        private Icon inactiveIcon;
        private int iconSize;
        private int trafficIconSize;

        private ConduitCellRenderer() {
            super(new BorderLayout());
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

            roundedBorderPanel.setLayout(new MigLayout("insets 10 12, fillx", "[left][grow][right][right][right]", "[]"));
            roundedBorderPanel.setOpaque(true);

            hostLabel.setFont(Constants.headerFont);
            connectedTimeLabel.setFont(Constants.listFont);
            hostLabel.setIconTextGap(5);
            copyButton.setIcon(ImageUtils.copyIcon);
            copyButton.setFocusable(false);
            copyButton.setBorder(copyDefaultBorder);
            copyButton.setContentAreaFilled(false);
            copyButton.setBorderPainted(false);
            copyButton.setOpaque(false);
            copyButton.setPreferredSize(new Dimension(ImageUtils.copyIcon.getIconWidth() + 8, ImageUtils.copyIcon.getIconHeight() + 8));

            hostPanel.setOpaque(false);
            hostPanel.add(hostLabel);

            roundedBorderPanel.add(statusIconLabel);
            roundedBorderPanel.add(hostPanel, "gapleft 2, growx");
            roundedBorderPanel.add(trafficIconLabel, "gapleft 18");
            roundedBorderPanel.add(connectedTimeLabel, "gapleft 18, right");
            roundedBorderPanel.add(copyButton, "gapleft 3, right");

            add(roundedBorderPanel, BorderLayout.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends ConduitRow> list, ConduitRow value, int index, boolean isSelected, boolean cellHasFocus) {
            // Icon sizes follow the host font size and are rebuilt only when that size changes.
            updateIcons();

            statusIconLabel.setIcon(value.active ? activeIcon : inactiveIcon);
            hostLabel.setIcon(ImageUtils.getIconForApplicationType(value.applicationType));
            hostLabel.setText(value.hostName);
            connectedTimeLabel.setText(TimeUtils.secondsToHMS(value.upTime, TimeUnit.SECONDS));
            updateTrafficIcon(value);
            // The traffic animation is hidden on inactive rows, even though those rows may still
            // carry an icon.
            trafficIconLabel.setVisible(value.active);

            Color listBackground = list.getBackground();
            Color background = isSelected ? list.getSelectionBackground() : listBackground;
            Color foreground = isSelected ? list.getSelectionForeground() : list.getForeground();

            setBackground(listBackground);
            setForeground(foreground);

            roundedBorderPanel.setBackground(background);
            statusIconLabel.setForeground(foreground);
            hostLabel.setForeground(foreground);
            copyButton.setForeground(foreground);
            // The pressed copy button gets a visible border and a background 24 units darker per
            // channel, clamped at 0; for example (230, 240, 255) becomes (206, 216, 231).
            if (index == copyPressedIndex) {
                copyButton.setBorder(copyPressedBorder);
                copyButton.setBorderPainted(true);
                copyButton.setContentAreaFilled(true);
                copyButton.setOpaque(true);
                copyButton.setBackground(new Color(
                        Math.max(0, background.getRed() - 24),
                        Math.max(0, background.getGreen() - 24),
                        Math.max(0, background.getBlue() - 24)
                ));
            } else {
                copyButton.setBorder(copyDefaultBorder);
                copyButton.setBorderPainted(false);
                copyButton.setContentAreaFilled(false);
                copyButton.setOpaque(false);
            }
            connectedTimeLabel.setForeground(foreground);

            // A selected row is outlined with a thicker rounded border, 3 instead of 2.
            roundedBorderPanel.setBorderThickness(isSelected ? 3 : 2);
            return this;
        }

        private void updateIcons() {
            // Example: a 16 pt font gives round(14 × 0.65) = 9 for the dot and round(max(18, 14) ×
            // 0.9) = 16 for the traffic icon. A 12 pt font gives round(6.5) = 7, raised to the
            // minimum of 8, and then round(16 × 0.9) = 14.
            int targetSize = Math.max(8, (int) Math.round((hostLabel.getFont().getSize() - 2) * 0.65));

            if (targetSize == iconSize && activeIcon != null && inactiveIcon != null) {
                return;
            }

            iconSize = targetSize;
            activeIcon = new CircleIcon(ACTIVE_ICON_COLOR, iconSize);
            inactiveIcon = new CircleIcon(INACTIVE_ICON_COLOR, iconSize);
            trafficIconSize = (int) Math.round(Math.max(iconSize * 2, 14) * 0.9);
        }

        private void updateTrafficIcon(ConduitRow value) {
            LottieIcon icon = value.trafficIcon;
            if (icon == null) {
                trafficIconLabel.setIcon(null);
                return;
            }

            // The icon object belongs to the endpoint's traffic state, so its size is set again on
            // each render.
            icon.setIconSize(trafficIconSize, trafficIconSize);

            trafficIconLabel.setIcon(icon);
        }

        /**
         * Renders the row into this renderer, lays it out at the cell's size and tests the point
         * against the copy button's bounds. Each later render call resets every field it uses, so
         * this leaves nothing stale behind.
         */
        private boolean isCopyButtonHit(JList<? extends ConduitRow> list, int index, Point pointInCell) {
            Rectangle cellBounds = list.getCellBounds(index, index);
            if (cellBounds == null) {
                return false;
            }
            getListCellRendererComponent(list, list.getModel().getElementAt(index), index, list.isSelectedIndex(index), false);
            setBounds(0, 0, cellBounds.width, cellBounds.height);
            doLayout();
            roundedBorderPanel.doLayout();
            // copyButton's bounds are relative to roundedBorderPanel, its parent, so the point is
            // converted into that panel's coordinates first.
            Point pointInRoundedPanel = SwingUtilities.convertPoint(this, pointInCell, roundedBorderPanel);

            return copyButton.getBounds().contains(pointInRoundedPanel);
        }
    }

    private void copyToClipboard(String value) {
        // A null value is copied as an empty string.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(value != null ? value : ""), null);
    }

    /**
     * Timer tick: repaints only the visible cells, and stops the timer itself once the list is no
     * longer showing.
     */
    private void repaintVisibleRows() {
        if (!conduitList.isShowing()) {
            animationRepaintTimer.stop();
            return;
        }
        int first = conduitList.getFirstVisibleIndex();
        int last = conduitList.getLastVisibleIndex();
        if (first < 0 || last < 0) {
            return;
        }
        Rectangle bounds = conduitList.getCellBounds(first, last);
        if (bounds != null) {
            conduitList.repaint(bounds);
        } else {
            conduitList.repaint();
        }

    }

    /**
     * Keeps the timer running only while at least one visible, active row's animation is playing;
     * otherwise it stops, so idle lists cause no repaints.
     */
    private void updateAnimationTimer() {
        if (!conduitList.isShowing()) {
            animationRepaintTimer.stop();
            return;
        }
        int first = conduitList.getFirstVisibleIndex();
        int last = conduitList.getLastVisibleIndex();
        if (first < 0 || last < 0) {
            animationRepaintTimer.stop();
            return;
        }

        boolean anyPlaying = false;
        for (int i = first; i <= last && i < listModel.getSize(); i++) {
            ConduitRow row = listModel.getElementAt(i);
            if (row.active && row.trafficIcon != null && row.trafficIcon.isPlaying()) {
                anyPlaying = true;
                break;
            }
        }

        if (anyPlaying) {
            if (!animationRepaintTimer.isRunning()) {
                animationRepaintTimer.start();
            }
        } else {
            animationRepaintTimer.stop();
        }
    }

    /**
     * The first time a key is seen, its state is seeded with the current counters, so that report
     * never counts as traffic. Example: rx 100 and tx 50 on first sight means no change; rx 120 in
     * the next report sets trafficChanged.
     */
    private void updateTrafficState(ConduitRow row, String key) {
        PacketTrafficState state = packetTrafficStates.computeIfAbsent(key, ignored -> new PacketTrafficState(row.receivePackets, row.sendPackets, createTrafficIcon()));

        boolean trafficChanged = row.receivePackets != state.lastRx || row.sendPackets != state.lastTx;

        state.lastRx = row.receivePackets;
        state.lastTx = row.sendPackets;

        row.trafficIcon = state.icon;
        row.trafficChanged = trafficChanged;
    }

    private void pruneTrafficStates(List<String> activeKeys) {
        if (packetTrafficStates.isEmpty()) {
            return;
        }
        // Drops the states of endpoints missing from the report, together with their animation
        // icons.
        packetTrafficStates.keySet().retainAll(activeKeys);
    }

    /**
     * Uses a non-blank IP address, else the endpoint ID's string, else the DNS name, else the
     * empty string. Endpoints that yield the same key share one row and one traffic state.
     */
    private String trafficKey(HyperNetEndpointStatistics endpoint) {
        if (endpoint.destinationIPAddress != null && !endpoint.destinationIPAddress.isBlank()) {
            return endpoint.destinationIPAddress;
        }
        if (endpoint.viaEndpointID != null) {
            return endpoint.viaEndpointID.toString();
        }
        return endpoint.dnsEntryName != null ? endpoint.dnsEntryName : "";
    }

    /**
     * Every endpoint gets its own icon instance, because playback state is kept per endpoint.
     */
    private LottieIcon createTrafficIcon() {
        LottieIcon icon = new LottieIcon(LOTTIE_RESOURCE_DIR, LOTTIE_TRAFFIC_FILE);
        icon.setFastRendering(true);
        icon.setAutoRewindOnComplete(true);
        return icon;
    }

    /**
     * Only visible rows are considered. An inactive row's animation is stopped. A row with changed
     * counters starts from the beginning with play(1) unless it is already playing, and a row
     * without changes is stopped. Then the repaint timer is updated.
     */
    private void triggerTrafficAnimationsForVisibleRows() {
        int first = conduitList.getFirstVisibleIndex();
        int last = conduitList.getLastVisibleIndex();

        // With no visible rows, nothing can animate, so the timer is stopped at once.
        if (first < 0 || last < 0) {
            animationRepaintTimer.stop();
            return;
        }

        for (int i = first; i <= last && i < listModel.getSize(); i++) {
            ConduitRow row = listModel.getElementAt(i);
            if (row.trafficIcon == null) {
                continue;
            }
            if (!row.active) {
                if (row.trafficIcon.isPlaying()) {
                    row.trafficIcon.stop();
                }
                row.trafficChanged = false;
                continue;
            }
            if (row.trafficChanged) {
                if (!row.trafficIcon.isPlaying()) {
                    row.trafficIcon.rewind();
                    row.trafficIcon.play(1);
                }
            } else if (row.trafficIcon.isPlaying()) {
                row.trafficIcon.stop();
            }
            row.trafficChanged = false;
        }
        updateAnimationTimer();
    }
}
