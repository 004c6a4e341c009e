/*
 * Lets the user permanently delete either this agent or all of their agents, behind a scope choice
 * and a typed confirmation code. Choosing a scope enables the code field, and typing exactly 4242
 * enables the delete button. Pressing the button adds a shredder animation and sends the zeroize
 * command with the chosen scope from a virtual thread. Zeroization hints in later status reports
 * replace the progress label's text. When the monitor reports the system offline, the whole
 * application exits.
 */
package io.miviVia.hyperSpace.gui;

import io.miviVia.hyperSpace.gui.imageUtils.ImageUtils;
import io.miviVia.hyperSpace.gui.lottie.LottieIcon;
import io.miviVia.hyperSpace.gui.serverUtils.ServerCommand;
import io.miviVia.hyperSpace.gui.serverUtils.SystemStatusMonitor;
import io.miviVia.hyperSpace.gui.serverUtils.SystemStatusReportListener;
import io.miviVia.hyperSpace.gui.swingExtensions.ComponentUtils;
import io.miviVia.hyperSpace.gui.swingExtensions.Constants;
import io.miviVia.hyperSpace.gui.timeUtils.TimeUtils;
import io.miviVia.hyperSpace.service.SystemStatusReport;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public final class DeleteAccountPanel extends JPanel implements SystemStatusReportListener {

    private final static Logger LOG = Logger.getLogger(DeleteAccountPanel.class.getName());

    /**
     * Added to the panel only when deletion starts. Later zeroization hints overwrite its text.
     */
    private final JLabel zeroizationHintLabel = new JLabel();

    public DeleteAccountPanel() {
        super(new MigLayout("insets 0, gap 0", "[center]", "[][][]"));

        JTextArea note = ComponentUtils.createNote("This is a non-reversible action.  You can remove your account from just this agent or from all of your agents." + System.lineSeparator() + System.lineSeparator() + "To delete your agent(s), select the scope of the delete below, enter the confirmation code and press the button to begin the process.");
        note.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Constants.WHITE_STAR_RED, 2), "WARNING:", TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, Constants.listFont, Constants.WHITE_STAR_RED));
        add(note, "center, wrap, growx");

        add(Box.createVerticalStrut(18), "center, wrap");

        ButtonGroup bg = new ButtonGroup();
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0, gap 0", "[left] 48! [right]", "[center]"));
        buttonPanel.setBorder(BorderFactory.createTitledBorder("Select Scope:"));
        JRadioButton deleteThisAccountButton = new JRadioButton("Delete Just This Agent");
        deleteThisAccountButton.setFont(Constants.listFont);
        buttonPanel.add(deleteThisAccountButton);
        JRadioButton deleteAllAccountsButton = new JRadioButton("Delete All Agents");
        deleteAllAccountsButton.setFont(Constants.listFont);
        bg.add(deleteThisAccountButton);
        bg.add(deleteAllAccountsButton);
        buttonPanel.add(deleteAllAccountsButton);
        add(buttonPanel, "center, wrap, growx");

        add(Box.createVerticalStrut(18), "center, wrap");

        JPanel approvalPanel = new JPanel(new MigLayout("insets 0, gap 0", "8! [right] [left] 16! [center] 8!", "[][][]"));
        approvalPanel.setBorder(BorderFactory.createTitledBorder("Enter '4242' to confirm:"));
        JLabel approvalLabel = new JLabel("Enter '4242' to confirm: ");
        approvalLabel.setFont(Constants.listFont);
        approvalPanel.add(approvalLabel, "right");
        // Four columns wide, and disabled until a scope radio button is chosen.
        JTextField approvalField = new JTextField(4);
        // Its label is replaced by a scope handler before the button can ever be enabled.
        JButton goButton = new JButton("Delete Only This Agent");

        approvalField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                // Compares the whole text on every key release, so the button is enabled only
                // while the field holds exactly 4242. Any other edit disables it again.
                if (approvalField.getText().equals("4242")) {
                    LOG.log(Level.INFO, "Zeroizer Armed");
                    goButton.setEnabled(true);
                    goButton.requestFocusInWindow();
                    // Making it the default button lets Enter start the deletion.
                    DeleteAccountPanel.this.getRootPane().setDefaultButton(goButton);
                } else {
                    goButton.setEnabled(false);
                }
            }
        });
        approvalField.setFont(Constants.listFont);
        approvalField.setEnabled(false);
        approvalPanel.add(approvalField, "right");

        goButton.setEnabled(false);
        goButton.setFont(Constants.listFont);
        goButton.addActionListener(e -> {
            // The hint label and the animation are added below the confirmation panel only at
            // click time.
            add(Box.createVerticalStrut(12), "center, wrap");
            zeroizationHintLabel.setText("Begin Zeroization");
            add(zeroizationHintLabel, "center, wrap");
            LottieIcon icon = ImageUtils.getLottieIcon("shredder.json", 200);
            JLabel iconLabel = new JLabel(icon);
            icon.setTargetComponent(iconLabel);
            add(iconLabel, "center, wrap");
            icon.play();
            // The command runs off the event thread after a 2-second delay, which lets the
            // shredder animation start before the process may go down. The scope is read when the
            // button was clicked, not when the thread runs.
            boolean deleteAll = deleteAllAccountsButton.isSelected();
            Thread.ofVirtual().name("delete account").start(() -> {
                TimeUtils.sleep(2L, TimeUnit.SECONDS);
                ServerCommand.zeroize(deleteAll);
            });

        });

        approvalPanel.add(goButton, "center, wrap");

        add(approvalPanel, "center, growx, wrap");

        approvalField.requestFocus();

        // Add action listeners to radio buttons
        deleteAllAccountsButton.addActionListener(e -> {
            goButton.setText("Delete All Agents");
            goButton.setEnabled(false);
            approvalField.setEnabled(true);
            approvalField.setText("");
            approvalField.requestFocus();
        });
        deleteThisAccountButton.addActionListener(e -> {
            goButton.setText("Delete Just This Agent");
            goButton.setEnabled(false);
            approvalField.setEnabled(true);
            approvalField.setText("");
            approvalField.requestFocus();
        });

        // Registered once here and unregistered in removeNotify.
        SystemStatusMonitor.getInstance().addListener(this);
        LOG.log(Level.INFO, "Delete Account Panel Initialized");
        zeroizationHintLabel.setFont(Constants.headerFont);
        zeroizationHintLabel.setForeground(Constants.WHITE_STAR_RED);
    }

    @Override
    public void removeNotify() {
        LOG.log(Level.INFO, "Delete Account Panel Removed");
        SystemStatusMonitor.getInstance().removeListener(this);
        super.removeNotify();
    }

    @Override
    public void systemStatusReportUpdated(SystemStatusReport report) {
        // Logged before the null check, so reports without a hint are logged with a null value and
        // otherwise ignored.
        LOG.log(Level.INFO, "Zeroization Hint Received: {0}", report.zeroizationHint);
        if (report.zeroizationHint != null) {
            // Runs through invokeLater so the label changes on the Swing event thread, whichever
            // thread delivers the report. Hint values not listed in the switch leave the text
            // unchanged.
            SwingUtilities.invokeLater(() -> {
                switch (report.zeroizationHint) {
                    case started -> zeroizationHintLabel.setText("Zeroization started.");
                    case finished -> zeroizationHintLabel.setText("Zeroization completed.");
                    case endpointsZeroized -> zeroizationHintLabel.setText("Endpoints zeroized.");
                    case conversationsZeroized -> zeroizationHintLabel.setText("Conversations zeroized.");
                    case messagesZeroized -> zeroizationHintLabel.setText("Messages zeroized.");
                    case secureFileSystemZeroized ->
                        zeroizationHintLabel.setText("Secure file system zeroized.");
                    case vaultDeleted -> zeroizationHintLabel.setText("Vault deleted.");
                    case zeroizationSentToCore -> zeroizationHintLabel.setText("Zeroization sent to core.");
                    case zeroizationSentToFederation ->
                        zeroizationHintLabel.setText("Zeroization sent to federation.");
                    default -> {
                    }
                }
            });
        }
    }

    @Override
    public void systemOffline() {
        LOG.log(Level.INFO, "System Offline");
        // Any offline notice that arrives while this panel is registered ends the whole JVM with
        // status 0, not just this panel.
        System.exit(0);
    }

}
