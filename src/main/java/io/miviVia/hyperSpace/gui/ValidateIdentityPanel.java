/*
 * Collects an email address and asks the server to send an identity-verification email to it. The
 * Validate button is enabled only while the trimmed text matches a simple address pattern; a valid
 * entry also makes it the default button, so Enter submits. During setup the panel starts an
 * ActivationServer on a port supplied by ServerCommand and hands it this panel.
 * checkSignedEmailAddress handles a signed address: on success it returns true and stops that
 * server ten seconds later; on a null or rejected address it shows a failure message and beeps.
 */
package io.miviVia.hyperSpace.gui;

import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.hyperSpace.gui.serverUtils.ActivationServer;
import io.miviVia.hyperSpace.gui.serverUtils.ServerCommand;
import io.miviVia.hyperSpace.gui.swingExtensions.ComponentUtils;
import io.miviVia.hyperSpace.gui.swingExtensions.Constants;
import io.miviVia.hyperSpace.gui.swingExtensions.RoundedLineBorder;
import io.miviVia.hyperSpace.gui.timeUtils.TimeUtils;

import java.awt.Toolkit;
import java.awt.event.HierarchyEvent;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public final class ValidateIdentityPanel extends JPanel {
    private static final Logger LOG = Logger.getLogger(ValidateIdentityPanel.class.getName());
    private static final Pattern VALID_EMAIL_REGEX = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    public static final String NOTE_TEXT = "Agents represent you on HyperNet. Before this agent can be initialized, Vortex needs to verify your identity.\n\nEnter an email address that only you can receive.";
    private final JTextField emailTextField = new JTextField();
    private final JButton sendValidateButton = new JButton("Validate Identity");
    private static final String waitForEmailFeedBack = "Please check your email for an identity verification message.  Open the email and click the link to complete identity validation.\n\nIf you don't see the email soon, verify your email address above and if necessary, change it and try again.";
    private static final String emailFailedValidationFeedBack = "Identity validation failed. Please try again.  You must request a new verification email for each device; verification emails cannot be reused.";
    private JTextArea feedBack;
    private ActivationServer activationServer;

    public ValidateIdentityPanel() {
        init();
    }

    private void init() {
        setLayout(new MigLayout("wrap 1, align center", "[center]"));
        setBorder(new EmptyBorder(0, 10, 10, 10));

        // request focus whenever the panel becomes visible
        addHierarchyListener(event -> {
            // SHOWING_CHANGED is a bit in the change flags, so it is masked out. Focus is
            // requested only when the panel has just become visible, and it is deferred so the
            // window is ready to take it.
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                if (isShowing()) {
                    SwingUtilities.invokeLater(emailTextField::requestFocusInWindow);
                }
            }
        });

        add(ComponentUtils.createAppHeader(new JLabel()), "center, wrap");

        JTextArea note = ComponentUtils.createNote(NOTE_TEXT);
        note.setColumns(62);
        note.setBorder(BorderFactory.createCompoundBorder(
                new RoundedLineBorder(Constants.WHITE_STAR_BLUE, 3, 18),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)
                                                         ));
        add(note, "center, wrap");

        add(Box.createVerticalStrut(5),"center, wrap");
        
        emailTextField.setEnabled(true);
        emailTextField.setFont(Constants.headerFont);
        emailTextField.setToolTipText("Enter the email address to use for identity validation");
        emailTextField.putClientProperty("JTextField.placeholderText", "Enter your email address");
        emailTextField.setColumns(33);
        emailTextField.setHorizontalAlignment(SwingConstants.CENTER);
        // Every insert, removal or attribute change re-runs validation, so the button state always
        // matches the current text.
        emailTextField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { updateButtonState(); }
            @Override public void removeUpdate(DocumentEvent e) { updateButtonState(); }
            @Override public void changedUpdate(DocumentEvent e) { updateButtonState(); }

            private void updateButtonState() {
                sendValidateButton.setEnabled(isValidEmail(emailTextField.getText()));
            }
        });

        add(emailTextField, "center, wrap");
        add(Box.createVerticalStrut(4),"center, wrap");

        feedBack = ComponentUtils.createNote("");
        feedBack.setColumns(62);
        add(feedBack, "center, wrap");

        sendValidateButton.putClientProperty("JButton.buttonType", "roundRect");
        sendValidateButton.setBackground(Constants.WHITE_STAR_BLUE);
        sendValidateButton.setForeground(getBackground());
        sendValidateButton.setEnabled(false);
        sendValidateButton.setFont(Constants.headerFont);
        // The request runs off the event thread so a slow server call cannot freeze the UI.
        // Afterwards the feedback text is posted, and the default button is cleared so Enter does
        // not send a second request.
        sendValidateButton.addActionListener( ae -> Thread.ofVirtual().name("send email validation request").start( () -> {
            ServerCommand.sendEmailValidationRequest(emailTextField.getText());
            SwingUtilities.invokeLater(() -> feedBack.setText(waitForEmailFeedBack));
            if ( getRootPane() != null ) getRootPane().setDefaultButton(null);
        }));
        add(sendValidateButton, "center, wrap");
        
        // start nano server for identity validation response
        int port = ServerCommand.getEmailValidationPort();
        activationServer = new ActivationServer(port, this);
        try {
            activationServer.start();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Failed to start nano server", e);
        }
    }

    /**
     * A valid address makes the button the default for Enter but leaves any feedback text in
     * place. A null or non-matching entry clears the feedback and returns false.
     */
    private boolean isValidEmail(String email) {
        if (email == null) {
            feedBack.setText("");
            return false;
        }

        if (VALID_EMAIL_REGEX.matcher(email.trim()).matches()) {
            if ( getRootPane() != null ) getRootPane().setDefaultButton(sendValidateButton);
            return true;
        }
        
        feedBack.setText("");
        return false;
    }

    public boolean checkSignedEmailAddress(SignedEmailAddress signedEmailAddress) {
        if (signedEmailAddress != null) {
            // ask server to initialize with this record
            if (ServerCommand.initialize(signedEmailAddress)) {
                LOG.log(Level.INFO, "Signed email address resolved, proceeding with initialization");
                // stop the activation server after a short delay
                Thread.ofVirtual().name("stop activation server").start(
                        () -> {
                            // The method returns true at once. The server keeps listening for ten
                            // more seconds on this separate thread before it is stopped.
                            TimeUtils.sleep(10, TimeUnit.SECONDS);
                            activationServer.stop();
                        }
                );
                return true;
            }
        }
        // Shown for both a null address and a rejected one, together with a system beep.
        feedBack.setText(emailFailedValidationFeedBack);
        Toolkit.getDefaultToolkit().beep();
        return false;
    }
    
}
