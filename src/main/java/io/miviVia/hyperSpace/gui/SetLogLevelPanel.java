/*
 * A settings panel that shows the log levels in a combo box and sends the user's choice to the
 * server through ServerCommand. On a virtual thread it polls the server once a second until the
 * server reports its current level, then selects that level. A shared reference holding the
 * server's current level keeps the combo box's listener from echoing a level back to the server.
 */
package io.miviVia.hyperSpace.gui;

import io.miviVia.hyperSpace.gui.serverUtils.ServerCommand;
import io.miviVia.hyperSpace.gui.swingExtensions.ComponentUtils;
import io.miviVia.hyperSpace.gui.swingExtensions.Constants;

import java.awt.BorderLayout;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class SetLogLevelPanel extends JPanel {
    /**
     * These are the java.util.logging level names, ordered from least to most output, which
     * matches the ordering the note describes.
     */
    private static final String[] logLevels = new String[]{
            "OFF",
            "SEVERE",
            "WARNING",
            "INFO",
            "CONFIG",
            "FINE",
            "FINER",
            "FINEST",
            "ALL"
    };
    
    public SetLogLevelPanel() {
        super(new MigLayout("insets 0, gap 0", "[]", "[][][]"));

        // Holds the level last known to be set on the server. The combo listener compares against
        // it so the same level is never sent twice in a row.
        AtomicReference<String> originalLogLevel = new AtomicReference<>();
        
        JTextArea note = ComponentUtils.createNote("The log level determines how much detail is written to the log file.  The lower the log level appears in the list of levels, the more detail is written to the log file.  Therefore, log level 'ALL' will write the most detail to the log file while log level 'OFF' will write the least detail.  \n\nThe default log level is INFO.");
        add(note, "center, wrap");

        add(Box.createVerticalStrut(18), "wrap");
        
        JPanel logLevelPanel = new JPanel(new BorderLayout());
        logLevelPanel.setBorder(BorderFactory.createTitledBorder("Select Log Level:"));
        // The box shows the first entry until the poll finishes. The listener is attached after
        // construction, so that initial selection sends nothing.
        JComboBox<String> logLevelComboBox = new JComboBox<>(logLevels);
        logLevelComboBox.addActionListener(e -> {
            String selectedLogLevel = (String)logLevelComboBox.getSelectedItem();
            if ( !Objects.equals(originalLogLevel.get(), selectedLogLevel) ) {
                originalLogLevel.set(selectedLogLevel);
                ServerCommand.setLogLevel(selectedLogLevel);
            }
        });
        logLevelComboBox.setFont(Constants.subHeaderBoldFont);
        logLevelPanel.add(logLevelComboBox, "Center");
        add(logLevelPanel, "left, growx, wrap");
        
        // poll the server until it reports the current log level
        Thread.ofVirtual().name("get log level").start(() -> {
            AtomicBoolean keepRunning = new AtomicBoolean(true);
            while (keepRunning.get()) {
                String logLevel = ServerCommand.getLogLevel();
                // A null reply is treated as "not ready yet": the loop sleeps one second and asks
                // again. An interrupted sleep is ignored and polling continues.
                if ( logLevel == null ) {
                    try {
                        TimeUnit.SECONDS.sleep(1);
                    } catch (Exception e) {
                        // retry on the next pass
                    }
                } else {
                    // This is set before setSelectedItem because the programmatic selection fires
                    // the action listener. The listener then sees an equal value and does not send
                    // the server's own level back.
                    originalLogLevel.set(logLevel);
                    logLevelComboBox.setSelectedItem(logLevel);
                    keepRunning.set(false);
                }
            }
        });
    }
}
