/*
 * Builds a Swing window that loads a Lottie JSON file, plays it in a LottiePanel and shows its
 * details. Opening a file parses it and hands the composition to the panel. It then rebuilds the
 * per-layer rows and refreshes the info labels and progress bar. The file can come from the
 * chooser or from the path kept in user preferences. The layer rows edit two maps keyed by layer
 * index, one for visibility and one for tint colour, and every edit passes the whole map back to
 * the panel. A Swing timer polls the panel's current frame to drive the progress bar.
 */
package io.miviVia.hyperSpace.gui.lottie;

import io.miviVia.hyperSpace.gui.swingExtensions.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class LottieDebugger {
    private static final Logger LOGGER = Logger.getLogger(LottieDebugger.class.getName());
    private static final String PREF_LAST_FILE = "lottie.debug.lastFile";
    private static final String PREF_LAST_DIR = "lottie.debug.lastDir";
    /**
     * Preferences node for this package, holding the last opened file and its folder under the two
     * keys above so the next launch can reopen it.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(LottieDebugger.class);

    private final JFrame frame = new JFrame("Lottie Debug Demo");
    private final LottiePanel lottiePanel = new LottiePanel();
    private final JScrollPane scrollPane = new JScrollPane(lottiePanel);
    private final JPanel layerListPanel = new JPanel();
    private final JPanel infoPanel = new JPanel();
    private final JProgressBar progressBar = new JProgressBar();
    private final JLabel progressLabel = new JLabel("");
    private final JLabel infoFileNameValue = new JLabel("");
    private final JLabel infoFileSizeValue = new JLabel("");
    private final JLabel infoDurationValue = new JLabel("");
    private final JLabel infoFrameRateValue = new JLabel("");
    private final JLabel infoDimensionsValue = new JLabel("");
    /**
     * Visibility per layer index, filled in the same depth-first order as the rows; rows whose
     * layers share an index write to the same entry.
     */
    private final Map<Integer, Boolean> layerVisibility = new LinkedHashMap<>();
    /**
     * Only layers that were given a colour have an entry here; absent keys mean no tint.
     */
    private final Map<Integer, Color> layerTint = new HashMap<>();
    /**
     * One row per listed layer, in display order, so the bulk buttons can reach every checkbox and
     * colour button.
     */
    private final List<LayerRow> layerRows = new ArrayList<>();
    /**
     * Set only after a successful load, so Copy Path copies the last file that loaded, not one
     * that failed.
     */
    private File currentFile;

    private LottieDebugger() {
    }

    public static void main(String[] args) {
        // Builds and shows the window on the event dispatch thread, where all the Swing work below
        // runs.
        SwingUtilities.invokeLater(() -> new LottieDebugger().createAndShow());
    }

    private void createAndShow() {
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLayout(new BorderLayout());

        lottiePanel.setOpaque(true);
        lottiePanel.setBackground(Constants.WHITE_STAR_DARK_GRAY);
        scrollPane.getViewport().setOpaque(true);
        // The viewport gets the same colour as the panel so the area around a smaller animation
        // matches it; the Background button keeps the two in step.
        scrollPane.getViewport().setBackground(lottiePanel.getBackground());

        JPanel layersContainer = new JPanel(new BorderLayout());
        layerListPanel.setLayout(new BoxLayout(layerListPanel, BoxLayout.Y_AXIS));
        JScrollPane layerScroll = new JScrollPane(layerListPanel);
        layerScroll.setPreferredSize(new Dimension(260, 400));
        layersContainer.add(layerScroll, BorderLayout.CENTER);
        layersContainer.add(createLayerButtons(), BorderLayout.SOUTH);
        layersContainer.setBorder(BorderFactory.createTitledBorder("Layers"));

        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.add(layersContainer, BorderLayout.CENTER);
        rightPanel.add(createInfoPanel(), BorderLayout.EAST);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollPane, rightPanel);
        // A weight of 1.0 gives all extra width to the animation side when the window grows.
        splitPane.setResizeWeight(1.0);

        JPanel progressPanel = new JPanel(new GridLayout(2, 1));
        progressPanel.add(progressLabel);
        progressPanel.add(progressBar);

        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(splitPane, BorderLayout.CENTER);
        centerPanel.add(progressPanel, BorderLayout.SOUTH);

        frame.add(centerPanel, BorderLayout.CENTER);
        frame.add(createControls(), BorderLayout.SOUTH);

        frame.setSize(1200, 700);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        // Runs before any file is loaded, so with no composition it only clears the progress label
        // and bar.
        configureProgressBar();
        updateAnimationInfo(null, null);

        // A stored path that no longer exists makes FileInputStream throw, so loadFile takes its
        // failure branch instead of crashing.
        String lastFile = PREFS.get(PREF_LAST_FILE, null);
        if (lastFile != null) {
            loadFile(new File(lastFile));
        }
    }

    private JPanel createLayerButtons() {
        JButton selectAll = new JButton("Select All");
        selectAll.addActionListener(event -> setAllLayersSelected(true));

        JButton deselectAll = new JButton("Deselect All");
        deselectAll.addActionListener(event -> setAllLayersSelected(false));

        JButton clearColors = new JButton("Clear Colors");
        clearColors.addActionListener(event -> clearLayerColors());

        JPanel row1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
        row1.add(selectAll);
        row1.add(deselectAll);
        row1.add(clearColors);

        JPanel panel = new JPanel(new GridLayout(1, 1));
        panel.add(row1);
        return panel;
    }

    private JPanel createControls() {
        JButton openButton = new JButton("Open Lottie...");
        openButton.addActionListener(event -> onOpen());

        JButton playButton = new JButton("Play");
        playButton.addActionListener(event -> lottiePanel.play());

        JButton playOnceButton = new JButton("Play Once");
        playOnceButton.addActionListener(event -> lottiePanel.playOnce());

        JButton pauseButton = new JButton("Pause");
        pauseButton.addActionListener(event -> lottiePanel.pause());

        JButton stopButton = new JButton("Stop");
        stopButton.addActionListener(event -> lottiePanel.stop());

        JButton rewindButton = new JButton("Rewind");
        rewindButton.addActionListener(event -> lottiePanel.rewind());

        // Loop count from 1 to 100 in steps of 1; speed below runs from 0.1 to 4.0 in steps of
        // 0.1. Each spinner value is only read when its button is pressed.
        SpinnerNumberModel loopModel = new SpinnerNumberModel(1, 1, 100, 1);
        JSpinner loopSpinner = new JSpinner(loopModel);
        JButton playCountButton = new JButton("Play Count");
        playCountButton.addActionListener(event -> lottiePanel.play(loopModel.getNumber().intValue()));

        SpinnerNumberModel speedModel = new SpinnerNumberModel(1.0, 0.1, 4.0, 0.1);
        JSpinner speedSpinner = new JSpinner(speedModel);
        JButton speedButton = new JButton("Speed");
        speedButton.addActionListener(event -> lottiePanel.setSpeed(speedModel.getNumber().doubleValue()));

        JButton backgroundButton = new JButton("Background");
        backgroundButton.addActionListener(event -> {
            // showDialog returns null on cancel, which leaves both backgrounds unchanged.
            Color chosen = JColorChooser.showDialog(frame, "Choose Background", lottiePanel.getBackground());
            if (chosen != null) {
                lottiePanel.setBackground(chosen);
                scrollPane.getViewport().setBackground(chosen);
            }
        });

        JButton copyPathButton = new JButton("Copy Path");
        copyPathButton.addActionListener(event -> copyCurrentPath());

        // Both checkboxes start unselected and the panel is only told when one is clicked.
        JCheckBox fastRenderCheck = new JCheckBox("Fast Render");
        fastRenderCheck.addActionListener(event -> lottiePanel.setFastRendering(fastRenderCheck.isSelected()));

        JCheckBox cacheFramesCheck = new JCheckBox("Cache Frames");
        cacheFramesCheck.addActionListener(event -> lottiePanel.setFrameCacheEnabled(cacheFramesCheck.isSelected()));

        JPanel row1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
        row1.add(openButton);
        row1.add(playButton);
        row1.add(playOnceButton);
        row1.add(pauseButton);
        row1.add(stopButton);
        row1.add(rewindButton);

        JPanel row2 = new JPanel(new FlowLayout(FlowLayout.CENTER));
        row2.add(new JLabel("Loops:"));
        row2.add(loopSpinner);
        row2.add(playCountButton);
        row2.add(new JLabel("Speed:"));
        row2.add(speedSpinner);
        row2.add(speedButton);
        row2.add(backgroundButton);
        row2.add(copyPathButton);
        row2.add(fastRenderCheck);
        row2.add(cacheFramesCheck);

        JPanel panel = new JPanel(new GridLayout(2, 1));
        panel.add(row1);
        panel.add(row2);
        return panel;
    }

    private JPanel createInfoPanel() {
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.setBorder(BorderFactory.createTitledBorder("Animation Info"));
        infoPanel.setPreferredSize(new Dimension(220, 240));

        infoFileNameValue.setFont(infoFileNameValue.getFont().deriveFont(java.awt.Font.BOLD));
        infoFileSizeValue.setFont(infoFileSizeValue.getFont().deriveFont(java.awt.Font.BOLD));
        infoDurationValue.setFont(infoDurationValue.getFont().deriveFont(java.awt.Font.BOLD));
        infoFrameRateValue.setFont(infoFrameRateValue.getFont().deriveFont(java.awt.Font.BOLD));
        infoDimensionsValue.setFont(infoDimensionsValue.getFont().deriveFont(java.awt.Font.BOLD));

        addInfoRow("File Name:", infoFileNameValue);
        addInfoRow("File Size:", infoFileSizeValue);
        addInfoRow("Duration:", infoDurationValue);
        addInfoRow("Frame Rate:", infoFrameRateValue);
        addInfoRow("Dimensions:", infoDimensionsValue);

        return infoPanel;
    }

    private void addInfoRow(String labelText, JLabel valueLabel) {
        JLabel label = new JLabel(labelText);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Both labels need left alignment, or the vertical BoxLayout offsets them from each other;
        // the struts leave 2 pixels between label and value and 10 between rows.
        valueLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        infoPanel.add(label);
        infoPanel.add(Box.createVerticalStrut(2));
        infoPanel.add(valueLabel);
        infoPanel.add(Box.createVerticalStrut(10));
    }

    private void onOpen() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Lottie JSON", "json"));
        // Starts the chooser in the folder of the last loaded file when one is stored.
        String lastDir = PREFS.get(PREF_LAST_DIR, null);
        if (lastDir != null) {
            chooser.setCurrentDirectory(new File(lastDir));
        }
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        loadFile(chooser.getSelectedFile());
    }

    /**
     * The steps run in order: parse, give the panel the composition, rewind, rebuild the layer
     * rows (which also pushes the fresh maps to the panel), set up progress, fill the info labels.
     * Preferences are written only once all of these have succeeded. Only IOException is caught,
     * so other exceptions from parsing reach the caller.
     */
    private void loadFile(File file) {
        if (file == null) {
            return;
        }
        try (InputStream input = new FileInputStream(file)) {
            // The parent folder is null for a bare relative name such as "a.json".
            LottieComposition composition = LottieParser.parse(input, file.getParentFile());
            lottiePanel.setComposition(composition);
            lottiePanel.rewind();
            rebuildLayers(composition);
            configureProgressBar();
            updateAnimationInfo(file, composition);
            frame.setTitle("Lottie Debug Demo - " + file.getName());
            currentFile = file;
            PREFS.put(PREF_LAST_FILE, file.getAbsolutePath());
            File parent = file.getParentFile();
            if (parent != null) {
                PREFS.put(PREF_LAST_DIR, parent.getAbsolutePath());
            }
        } catch (IOException ex) {
            frame.setTitle("Lottie Debug Demo - Failed to load: " + file.getName());
            LOGGER.log(Level.WARNING, "Failed to load Lottie file: " + file.getAbsolutePath(), ex);
            // With a null composition this clears every info label; the panel, layer rows and
            // currentFile keep whatever the previous load set.
            updateAnimationInfo(file, null);
        }
    }

    private void copyCurrentPath() {
        if (currentFile == null) {
            return;
        }
        StringSelection selection = new StringSelection(currentFile.getAbsolutePath());
        // Puts the absolute path on the system clipboard as plain text, with no ownership
        // callback.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
    }

    private void configureProgressBar() {
        LottieComposition composition = lottiePanel.getComposition();
        if (composition == null) {
            progressLabel.setText("");
            progressBar.setValue(0);
            return;
        }
        // The bar works in whole percent, 0 to 100, which updateProgressBar computes from the
        // frame position.
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        progressBar.setStringPainted(false);
        startProgressTimer();
    }

    private void startProgressTimer() {
        // A Swing Timer repeats by default and fires on the event dispatch thread, so
        // updateProgressBar can touch components directly every 50 ms.
        Timer timer = new Timer(50, event -> updateProgressBar());
        timer.start();
    }

    private void updateProgressBar() {
        LottieComposition composition = lottiePanel.getComposition();
        if (composition == null) {
            progressLabel.setText("");
            progressBar.setValue(0);
            return;
        }
        double inPoint = composition.getInPoint();
        double outPoint = composition.getOutPoint();
        double currentFrame = lottiePanel.getCurrentFrame();
        // At least 1.0 so an out point at or before the in point cannot divide by zero.
        double totalFrames = Math.max(1.0, outPoint - inPoint);
        double clamped = Math.max(inPoint, Math.min(outPoint, currentFrame));
        // Example: in 10, out 70, current 40 gives total 60, clamped 40, progress 0.5 and 50
        // percent; the label shows the clamped absolute frame, "Frame 40.0 of 60.0".
        double progress = (clamped - inPoint) / totalFrames;
        int percent = (int) Math.round(progress * 100.0);
        progressBar.setValue(Math.max(0, Math.min(100, percent)));
        progressLabel.setText(String.format("Frame %.1f of %.1f", clamped, totalFrames));
    }

    private void updateAnimationInfo(File file, LottieComposition composition) {
        if (file == null || composition == null) {
            infoFileNameValue.setText("");
            infoFileSizeValue.setText("");
            infoDurationValue.setText("");
            infoFrameRateValue.setText("");
            infoDimensionsValue.setText("");
            return;
        }
        infoFileNameValue.setText(file.getName());
        infoFileSizeValue.setText(formatFileSize(file.length()));
        infoFrameRateValue.setText(String.format("%.2f fps", composition.getFrameRate()));
        infoDimensionsValue.setText(composition.getWidth() + " x " + composition.getHeight());
        double durationSeconds = resolveDurationSeconds(composition);
        infoDurationValue.setText(String.format("%.2fs", durationSeconds));
    }

    private double resolveDurationSeconds(LottieComposition composition) {
        double frameRate = composition.getFrameRate();
        // A zero or negative frame rate yields 0 s rather than a division by zero; otherwise in 0,
        // out 90 at 30 fps gives 3.00 s.
        if (frameRate <= 0.0) {
            return 0.0;
        }
        double totalFrames = Math.max(0.0, composition.getOutPoint() - composition.getInPoint());
        return totalFrames / frameRate;
    }

    /**
     * Uses 1024-based units: 1023 gives "1023 B", 1536 gives "1.50 KB" and 3145728 gives "3.00
     * MB"; the decimal separator follows the default locale.
     */
    private String formatFileSize(long length) {
        if (length < 1024) {
            return length + " B";
        }
        double sizeKb = length / 1024.0;
        if (sizeKb < 1024.0) {
            return String.format("%.2f KB", sizeKb);
        }
        double sizeMb = sizeKb / 1024.0;
        return String.format("%.2f MB", sizeMb);
    }

    /**
     * Clears all per-layer state before repopulating, so no rows or map entries from the previous
     * file survive. revalidate and repaint are needed because components were removed and added
     * after layout.
     */
    private void rebuildLayers(LottieComposition composition) {
        layerVisibility.clear();
        layerTint.clear();
        layerRows.clear();
        layerListPanel.removeAll();

        for (LottieLayer layer : composition.getLayers()) {
            addLayerRows(composition, layer, 0);
        }

        lottiePanel.setLayerVisibility(layerVisibility);
        lottiePanel.setLayerTint(layerTint);
        layerListPanel.revalidate();
        layerListPanel.repaint();
    }

    /**
     * Adds rows depth-first, each parent before its children, with every layer starting visible
     * and two spaces of indent per nesting level.
     */
    private void addLayerRows(LottieComposition composition, LottieLayer layer, int depth) {
        int index = layer.getLayerIndex();
        layerVisibility.put(index, Boolean.TRUE);
        String prefix = "  ".repeat(Math.max(0, depth));
        LayerRow layerRow = new LayerRow(index, prefix + layer.getName());
        layerRows.add(layerRow);
        layerListPanel.add(layerRow.panel());

        // Precomposition children are listed below their parent, indented one level deeper.
        List<LottieLayer> nested = resolvePrecompLayers(composition, layer);
        for (LottieLayer child : nested) {
            addLayerRows(composition, child, depth + 1);
        }
    }

    /**
     * A layer's own precomposition layers win. Otherwise its ref id is looked up among the
     * composition's assets, and only a precomposition asset yields children. No ref id, or any
     * other kind of asset, gives an empty list.
     */
    private List<LottieLayer> resolvePrecompLayers(LottieComposition composition, LottieLayer layer) {
        if (!layer.getPrecompLayers().isEmpty()) {
            return layer.getPrecompLayers();
        }
        String refId = layer.getRefId();
        if (refId == null) {
            return Collections.emptyList();
        }
        LottieAsset asset = composition.getAsset(refId);
        if (asset instanceof LottiePrecompAsset precomp) {
            return precomp.layers();
        }
        return Collections.emptyList();
    }

    /**
     * setSelected does not fire the checkbox's ActionListener, so the map is updated here
     * explicitly and pushed to the panel once at the end.
     */
    private void setAllLayersSelected(boolean selected) {
        for (LayerRow row : layerRows) {
            row.checkBox().setSelected(selected);
            layerVisibility.put(row.layerIndex(), selected);
        }
        lottiePanel.setLayerVisibility(layerVisibility);
    }

    private void clearLayerColors() {
        layerTint.clear();
        for (LayerRow row : layerRows) {
            // A null colour resets each colour button to the row panel's background.
            row.setColor(null);
        }
        lottiePanel.setLayerTint(layerTint);
    }

    /**
     * One line in the layer list: a checkbox labelled with the indented name and layer index that
     * toggles visibility, and a colour button that sets the layer's tint.
     */
    private final class LayerRow {
        private final int layerIndex;
        private final JPanel panel;
        private final JCheckBox checkBox;
        private final JButton colorButton;

        private LayerRow(final int layerIndex, final String name) {
            this.layerIndex = layerIndex;
            panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            checkBox = new JCheckBox(name + " (" + layerIndex + ")", true);
            colorButton = new JButton("Color...");
            colorButton.setPreferredSize(new Dimension(90, 24));
            // With no background of its own the button shows its parent's, which is also the
            // starting colour offered by the chooser.
            colorButton.setBackground(null);
            colorButton.setOpaque(true);

            checkBox.addActionListener(event -> {
                layerVisibility.put(layerIndex, checkBox.isSelected());
                lottiePanel.setLayerVisibility(layerVisibility);
            });

            colorButton.addActionListener(event -> {
                Color chosen = JColorChooser.showDialog(frame, "Choose Layer Color", colorButton.getBackground());
                if (chosen != null) {
                    setColor(chosen);
                    // The button colour, tint map and panel are updated together so the row keeps
                    // showing the tint the panel draws.
                    layerTint.put(layerIndex, chosen);
                    lottiePanel.setLayerTint(layerTint);
                }
            });

            panel.add(checkBox);
            panel.add(colorButton);
        }

        private JPanel panel() {
            return panel;
        }

        private JCheckBox checkBox() {
            return checkBox;
        }

        private int layerIndex() {
            return layerIndex;
        }

        private void setColor(Color color) {
            colorButton.setBackground(color != null ? color : panel.getBackground());
        }
    }
}
