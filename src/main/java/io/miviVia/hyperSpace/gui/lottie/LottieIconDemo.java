/*
 * Builds a Swing window that plays an animated LottieIcon on a button and offers controls to drive
 * it. main hands the work to the event thread. createAndShow builds the icon and the top button,
 * and createControls wires buttons and spinners to that same LottieIcon instance, so every control
 * acts on one shared animation. The animation picker is filled by listResourceFiles, which scans
 * RESOURCE_DIRECTORY on the classpath either as a folder on disk or inside a jar. Each pick
 * reloads the icon by file name and restarts it.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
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
import java.util.concurrent.atomic.AtomicBoolean;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Small demo app for testing {@link LottieIcon}.
 */
public final class LottieIconDemo {
    private static final Logger LOGGER = Logger.getLogger(LottieIconDemo.class.getName());
    /**
     * Classpath directory that is scanned for selectable animations and also passed to the
     * LottieIcon constructor; it has no leading slash because ClassLoader.getResource takes names
     * relative to the classpath root.
     */
    private static final String RESOURCE_DIRECTORY = "io/miviVia/gui/lottie";

    private LottieIconDemo() {
    }

    public static void main(String[] args) {
        // Swing components must be created on the event dispatch thread, so the whole UI is built
        // inside this queued task.
        SwingUtilities.invokeLater(LottieIconDemo::createAndShow);
    }

    private static void createAndShow() {
        JFrame frame = new JFrame("Lottie Icon Demo");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JButton jButton = new JButton("Start");
        jButton.setFont(new Font("Arial", Font.PLAIN, 24));
        jButton.setHorizontalAlignment(SwingConstants.LEFT);
        jButton.setIconTextGap(0);

        // The icon starts on NoInternet.json, which is independent of the picker's initial
        // selection below; that file keeps playing until a pick is made.
        LottieIcon lottieIcon = new LottieIcon(RESOURCE_DIRECTORY, "NoInternet.json");
        lottieIcon.setScale(1.0);
        lottieIcon.setIconSize(48, 48);
        lottieIcon.setTargetComponent(jButton);
        jButton.setIcon(lottieIcon);
        // True while the icon is playing; it starts true because play() is called before the
        // window shows, and only clicks on this button flip it.
        AtomicBoolean onOff = new AtomicBoolean(true);
        // Each click toggles the icon: the first click stops it and sets the text to "Stop", and
        // the next plays it again and restores "Start". The lower controls call the icon directly
        // and leave this flag unchanged.
        jButton.addActionListener(_ -> SwingUtilities.invokeLater(() -> {
            if (onOff.get()) {
                jButton.setText("Stop");
                lottieIcon.stop();
                onOff.set(false);
            } else {
                jButton.setText("Start");
                lottieIcon.play();
                onOff.set(true);
            }
        }));
        lottieIcon.play();

        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(jButton, BorderLayout.NORTH);

        frame.getContentPane().add(createControls(lottieIcon), BorderLayout.SOUTH);

        frame.setSize(400, 200);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private static JPanel createControls(LottieIcon lottieIcon) {
        JButton playButton = new JButton("Play");
        playButton.addActionListener(_ -> lottieIcon.play());

        JButton playOnceButton = new JButton("Play Once");
        playOnceButton.addActionListener(_ -> lottieIcon.playOnce());

        JButton pauseButton = new JButton("Pause");
        pauseButton.addActionListener(_ -> lottieIcon.pause());

        JButton stopButton = new JButton("Stop");
        stopButton.addActionListener(_ -> lottieIcon.stop());

        JButton rewindButton = new JButton("Rewind");
        rewindButton.addActionListener(_ -> lottieIcon.rewind());

        // The loop count runs from 1 to 100 in steps of 1 and is read only when Play Count is
        // pressed, so turning the spinner alone changes nothing.
        SpinnerNumberModel loopModel = new SpinnerNumberModel(1, 1, 100, 1);
        JSpinner loopSpinner = new JSpinner(loopModel);
        JButton loopButton = new JButton("Play Count");
        loopButton.addActionListener(_ -> lottieIcon.play(loopModel.getNumber().intValue()));

        // Speed runs from 0.1 to 4.0 in steps of 0.1 with a default of 1.0, and like the loop
        // count it is applied only on a button press.
        SpinnerNumberModel speedModel = new SpinnerNumberModel(1.0, 0.1, 4.0, 0.1);
        JSpinner speedSpinner = new JSpinner(speedModel);
        JButton speedButton = new JButton("Speed");
        speedButton.addActionListener(_ -> lottieIcon.setSpeed(speedModel.getNumber().doubleValue()));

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

        // An empty list, from a missing or unreadable directory or an unsupported protocol, leaves
        // the picker empty instead of failing.
        List<String> resourceFiles = listResourceFiles();
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(resourceFiles.toArray(String[]::new));
        JComboBox<String> fileSelector = new JComboBox<>(model);
        // A non-editable JComboBox only selects an item that is in its model, so if this name is
        // absent the first entry stays selected. The listener is added afterwards, so this
        // selection loads nothing.
        fileSelector.setSelectedItem("circularLoadingGray.json");
        // A pick loads the entry by its name relative to RESOURCE_DIRECTORY and starts it; the
        // null and blank check covers an empty picker.
        fileSelector.addActionListener(_ -> {
            String selected = (String) fileSelector.getSelectedItem();
            if (selected != null && !selected.isBlank()) {
                lottieIcon.loadResource(selected);
                lottieIcon.play();
            }
        });

        JButton reloadButton = new JButton("Reload");
        // Calls loadResource again for the currently selected name and restarts playback, without
        // requiring a different pick.
        reloadButton.addActionListener(_ -> {
            String selected = (String) fileSelector.getSelectedItem();
            if (selected != null && !selected.isBlank()) {
                lottieIcon.loadResource(selected);
                lottieIcon.play();
            }
        });

        JPanel row2 = new JPanel(new FlowLayout(FlowLayout.CENTER));
        row2.add(new JLabel("Animation:"));
        row2.add(fileSelector);
        row2.add(reloadButton);

        // Two stacked rows, with the playback controls on top and the animation picker below.
        JPanel panel = new JPanel(new GridLayout(2, 1));
        panel.add(row1);
        panel.add(row2);
        return panel;
    }

    private static List<String> listResourceFiles() {
        // Turns backslashes into slashes and strips leading slashes, so "\io\x" becomes "io/x",
        // the form that ClassLoader.getResource expects.
        String normalizedDirectory = RESOURCE_DIRECTORY.replace('\\', '/').replaceAll("^/+", "");
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        URL directoryUrl = classLoader.getResource(normalizedDirectory);
        if (directoryUrl == null) {
            LOGGER.warning("Resource directory not found: " + normalizedDirectory);
            return List.of();
        }

        String protocol = directoryUrl.getProtocol();
        // When running from a folder on disk, only .json files directly inside the folder are
        // listed, not those in subfolders as the jar branch does.
        if ("file".equals(protocol)) {
            try {
                File directory = new File(directoryUrl.toURI());
                // The suffix check is case-insensitive, so "A.JSON" is listed too.
                File[] files = directory.listFiles((_, name) -> name.toLowerCase().endsWith(".json"));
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
        // When running from a jar, the URL points inside the archive, so its entries are scanned
        // instead of listing files.
        if ("jar".equals(protocol)) {
            return listJarResources(directoryUrl, normalizedDirectory);
        }
        // Any other protocol gives an empty list after the warning.
        LOGGER.warning("Unsupported resource protocol: " + protocol);
        return List.of();
    }

    private static List<String> listJarResources(URL directoryUrl, String normalizedDirectory) {
        try {
            JarURLConnection connection = (JarURLConnection) directoryUrl.openConnection();
            // With caching off, getJarFile returns a JarFile owned by this call, so closing it in
            // the try below does not close a shared cached instance.
            connection.setUseCaches(false);
            try (JarFile jarFile = connection.getJarFile()) {
                Enumeration<JarEntry> entries = jarFile.entries();
                List<String> names = new ArrayList<>();
                // The trailing slash keeps a sibling folder such as "lottie2/" from matching the
                // prefix "lottie".
                String prefix = normalizedDirectory.endsWith("/") ? normalizedDirectory : normalizedDirectory + "/";
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (name.startsWith(prefix) && !entry.isDirectory() && name.toLowerCase().endsWith(".json")) {
                        // Files in subfolders keep their subpath, e.g. "sub/a.json" from
                        // "io/miviVia/gui/lottie/sub/a.json".
                        names.add(name.substring(prefix.length()));
                    }
                }
                // Sorted so that names appear in the picker in the same order as on the file
                // branch.
                Collections.sort(names);
                return names;
            }
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Failed to scan jar resources for: " + normalizedDirectory, ex);
            return List.of();
        }
    }
}
