/*
 * Builds a Swing window that plays one bundled animation and lets the user drive it. main hands
 * createAndShow to the event dispatch thread, which creates a LottieResourcePanel on a fixed
 * resource directory, starts it, and adds a control strip built by createControls. Each button and
 * spinner in that strip only forwards to the panel. The animation chooser is filled by
 * listResourceFiles, which lists .json names from a plain directory or from a jar's entries,
 * depending on how the class loader resolves the directory.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Demo entry point that loads Lottie animations from bundled resources.
 */
public final class LottieResourceDemo {

    private static final Logger LOGGER = Logger.getLogger(LottieResourceDemo.class.getName());

    /**
     * Slash-separated class-path location with no leading slash, resolved through the context
     * class loader both by the panel and by the chooser listing.
     */
    private static final String RESOURCE_DIRECTORY = "io/miviVia/gui/lottie";

    private LottieResourceDemo() {
    }

    public static void main(String[] args) {
        // Swing components must be created on the event dispatch thread, so all window building is
        // deferred there instead of running on the main thread.
        SwingUtilities.invokeLater(LottieResourceDemo::createAndShow);
    }

    private static void createAndShow() {
        JFrame frame = new JFrame("Lottie Resource Demo");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        LottieResourcePanel resourcePanel = new LottieResourcePanel(RESOURCE_DIRECTORY, "circularLoadingGray.json");
        // Playback starts before the frame is shown; the panel's constructor has already loaded
        // the initial animation.
        resourcePanel.play();

        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(resourcePanel, BorderLayout.CENTER);
        frame.getContentPane().add(createControls(resourcePanel), BorderLayout.SOUTH);
        frame.setSize(600, 600);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private static JPanel createControls(LottieResourcePanel resourcePanel) {
        JButton playButton = new JButton("Play");
        playButton.addActionListener(event -> resourcePanel.play());

        JButton playOnceButton = new JButton("Play Once");
        playOnceButton.addActionListener(event -> resourcePanel.playOnce());

        JButton pauseButton = new JButton("Pause");
        pauseButton.addActionListener(event -> resourcePanel.pause());

        JButton stopButton = new JButton("Stop");
        stopButton.addActionListener(event -> resourcePanel.stop());

        JButton rewindButton = new JButton("Rewind");
        rewindButton.addActionListener(event -> resourcePanel.rewind());

        // Loop count from 1 to 100 in steps of 1, starting at 1; the value is read only when Play
        // Count is pressed.
        SpinnerNumberModel loopModel = new SpinnerNumberModel(1, 1, 100, 1);
        JSpinner loopSpinner = new JSpinner(loopModel);
        JButton loopButton = new JButton("Play Count");
        loopButton.addActionListener(event -> resourcePanel.play(loopModel.getNumber().intValue()));

        // Speed multiplier from 0.1 to 4.0 in steps of 0.1, starting at 1.0; like the loop
        // spinner, it takes effect only when its button is pressed.
        SpinnerNumberModel speedModel = new SpinnerNumberModel(1.0, 0.1, 4.0, 0.1);
        JSpinner speedSpinner = new JSpinner(speedModel);
        JButton speedButton = new JButton("Speed");
        speedButton.addActionListener(event -> resourcePanel.setSpeed(speedModel.getNumber().doubleValue()));

        JPanel row1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
        row1.add(playButton);
        row1.add(playOnceButton);
        row1.add(pauseButton);
        row1.add(stopButton);
        row1.add(rewindButton);
        row1.add(new JLabel("Loops:"));
        row1.add(loopSpinner);
        row1.add(loopButton);
        row1.add(new JLabel("Speed:"));
        row1.add(speedSpinner);
        row1.add(speedButton);

        List<String> resourceFiles = listResourceFiles(RESOURCE_DIRECTORY);
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(resourceFiles.toArray(String[]::new));
        JComboBox<String> fileSelector = new JComboBox<>(model);
        // The initial name is selected before the listener is attached, so this does not load the
        // animation a second time.
        fileSelector.setSelectedItem("circularLoadingGray.json");
        fileSelector.addActionListener(event -> {
            String selected = (String) fileSelector.getSelectedItem();
            if (selected != null && !selected.isBlank()) {
                resourcePanel.loadResource(selected);
                resourcePanel.play();
            }
        });

        JButton reloadButton = new JButton("Reload");
        // Re-reads the selected file from the class path even if it is already showing, then calls
        // play on the fresh composition.
        reloadButton.addActionListener(event -> {
            String selected = (String) fileSelector.getSelectedItem();
            if (selected != null && !selected.isBlank()) {
                resourcePanel.loadResource(selected);
                resourcePanel.play();
            }
        });

        JPanel row2 = new JPanel(new FlowLayout(FlowLayout.CENTER));
        row2.add(new JLabel("Animation:"));
        row2.add(fileSelector);
        row2.add(reloadButton);

        JPanel panel = new JPanel(new GridLayout(2, 1));
        panel.add(row1);
        panel.add(row2);
        return panel;
    }

    /**
     * Returns the sorted .json names in a form loadResource accepts. Returns an empty list when
     * the directory is missing or cannot be resolved, or when its URL protocol is neither file nor
     * jar; these cases are logged.
     */
    private static List<String> listResourceFiles(String resourceDirectory) {
        // Backslashes become slashes and all leading slashes are removed, e.g. "/io\gui" becomes
        // "io/gui", since class-loader lookups take names without a leading slash.
        String normalizedDirectory = resourceDirectory.replace('\\', '/').replaceAll("^/+", "");
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        URL directoryUrl = classLoader.getResource(normalizedDirectory);
        if (directoryUrl == null) {
            LOGGER.warning("Resource directory not found: " + normalizedDirectory);
            return List.of();
        }

        String protocol = directoryUrl.getProtocol();
        if ("file".equals(protocol)) {
            try {
                File directory = new File(directoryUrl.toURI());
                // Matches the extension case-insensitively and looks only at direct children, not
                // subdirectories.
                File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
                // listFiles returns null when the path is not a directory or cannot be read.
                if (files == null) {
                    return List.of();
                }
                List<String> names = new ArrayList<>();
                for (File file : files) {
                    names.add(file.getName());
                }
                Collections.sort(names);
                return names;
            } catch (URISyntaxException ex) {
                LOGGER.log(Level.WARNING, "Failed to resolve resource directory: " + normalizedDirectory, ex);
                return List.of();
            }
        }

        if ("jar".equals(protocol)) {
            return listJarResources(directoryUrl, normalizedDirectory);
        }

        LOGGER.warning("Unsupported resource protocol: " + protocol);
        return List.of();
    }

    private static List<String> listJarResources(URL directoryUrl, String normalizedDirectory) {
        try {
            // A jar: URL resolves to a JarURLConnection, which exposes the whole archive, not just
            // the directory entry.
            JarURLConnection connection = (JarURLConnection) directoryUrl.openConnection();
            // With caching off, getJarFile returns a JarFile owned by this call, so closing it in
            // the try block does not close an instance shared with other class-path lookups.
            connection.setUseCaches(false);
            try (JarFile jarFile = connection.getJarFile()) {
                Enumeration<JarEntry> entries = jarFile.entries();
                List<String> names = new ArrayList<>();
                // The trailing slash keeps a sibling such as io/miviVia/gui/lottieExtra from
                // matching.
                String prefix = normalizedDirectory.endsWith("/") ? normalizedDirectory : normalizedDirectory + "/";
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (name.startsWith(prefix) && !entry.isDirectory() && name.toLowerCase().endsWith(".json")) {
                        // Names are made relative to the directory; entries in nested folders keep
                        // their subpath, e.g. sub/a.json.
                        names.add(name.substring(prefix.length()));
                    }
                }
                Collections.sort(names);
                return names;
            }
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Failed to scan jar resources for: " + normalizedDirectory, ex);
            return List.of();
        }
    }
}
