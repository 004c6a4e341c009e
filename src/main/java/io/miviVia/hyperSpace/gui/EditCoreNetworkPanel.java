/*
 * Swing panel where the user enters a core network address, which is sent on a virtual thread
 * through ServerCommand.saveCoreAddress. The three results (address resolution,
 * identity-validation port, load-balancer port) are then shown one at a time with timed pauses,
 * followed by the response message. Each run takes an id from validationRunId, and the background
 * work checks that id before every UI change. addNotify and removeNotify also advance the id, so a
 * run left over from an earlier showing stops touching the panel. When the address passes and is
 * saved, the panel hands off to the validate-email panel; otherwise it beeps and unlocks the
 * input.
 */
package io.miviVia.hyperSpace.gui;

import io.miviVia.hyperSpace.gui.imageUtils.ImageUtils;
import io.miviVia.hyperSpace.gui.lottie.LottieIcon;
import io.miviVia.hyperSpace.gui.serverUtils.ServerCommand;
import io.miviVia.hyperSpace.gui.swingExtensions.ComponentUtils;
import io.miviVia.hyperSpace.gui.swingExtensions.Constants;
import io.miviVia.hyperSpace.gui.swingExtensions.RoundedLineBorder;
import io.miviVia.hyperSpace.service.api.CoreAddressValidationResponse;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.HierarchyEvent;
import java.util.concurrent.atomic.AtomicLong;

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

public final class EditCoreNetworkPanel extends JPanel {

    /**
     * Each check shows "verifying..." for 1260 ms and then its result for 490 ms, so three checks
     * take about 3 × (1260 + 490) = 5250 ms before the final message; a saved success waits
     * another 1120 ms before the hand-off.
     */
    private static final long CHECK_STEP_DWELL_MS = 1260L;
    private static final long CHECK_RESULT_DWELL_MS = 490L;
    private static final long FINAL_DWELL_MS = 1120L;
    private static final Color WAITING_COLOR = Constants.WHITE_STAR_ICON_GRAY;
    private static final Color VERIFYING_COLOR = Constants.WHITE_STAR_BLUE;
    private static final Color PASSED_COLOR = Constants.WHITE_STAR_OFF_GREEN;
    private static final Color FAILED_COLOR = Constants.WHITE_STAR_RED;
    private static final String NOTE_TEXT = "Select the Core Network this agent should attach to."
            + "\n\nEnter the core DNS name or IP address. "
            + "We will verify that the address resolves and that the identity-validation and load-balancer ports are reachable before continuing.";

    private final JTextField coreAddressTextField = new JTextField();
    private final JButton verifyButton = new JButton("Confirm Core Network");
    private final JLabel addressStatus = createStatusLabel();
    private final JLabel validationPortStatus = createStatusLabel();
    private final JLabel loadBalancerStatus = createStatusLabel();
    private final JLabel messageFeedback = new JLabel(" ");
    private final LottieIcon verifyingCoreIcon = ImageUtils.getLottieIcon("connectLine.json", 250);
    // Incremented for every new run; background work from an older run stops touching the UI.
    private final AtomicLong validationRunId = new AtomicLong();
    /**
     * Set when a run starts and cleared on hand-off, on re-enabling after failure, or on removal;
     * read through isCoreAddressVerificationInProgress.
     */
    private volatile boolean coreAddressVerificationInProgress = false;

    public EditCoreNetworkPanel() {
        init();
    }

    private void init() {
        setLayout(new MigLayout("wrap 1, align center", "[center]"));
        setBorder(new EmptyBorder(0, 10, 10, 10));
        // Fires on every change to showing; the focus request is queued so it runs after the
        // current hierarchy event has finished.
        addHierarchyListener(event -> {
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                SwingUtilities.invokeLater(coreAddressTextField::requestFocusInWindow);
            }
        });

        add(ComponentUtils.createAppHeader(new JLabel()), "center, wrap");

        JTextArea note = ComponentUtils.createNote(NOTE_TEXT);
        note.setColumns(62);
        note.setBorder(BorderFactory.createCompoundBorder(
                new RoundedLineBorder(Constants.WHITE_STAR_BLUE, 3, 18),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)));
        add(note, "center, wrap");
        add(Box.createVerticalStrut(5), "center, wrap");

        coreAddressTextField.setEnabled(true);
        coreAddressTextField.setFont(Constants.headerFont);
        coreAddressTextField.setToolTipText("Enter the core DNS name or IP address");
        coreAddressTextField.putClientProperty("JTextField.placeholderText", "Enter core DNS name or IP address");
        coreAddressTextField.setColumns(33);
        coreAddressTextField.setHorizontalAlignment(SwingConstants.CENTER);
        // Prefilled with the stored address, so the button can already be enabled when the panel
        // opens.
        coreAddressTextField.setText(ServerCommand.getCoreAddress());
        // Any edit recomputes whether the button is enabled and whether it is the root pane's
        // default button.
        coreAddressTextField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                updateButtonState();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                updateButtonState();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                updateButtonState();
            }
        });
        add(coreAddressTextField, "center, wrap");

        verifyButton.putClientProperty("JButton.buttonType", "roundRect");
        verifyButton.setBackground(Constants.WHITE_STAR_BLUE);
        // The button text takes the panel's background color so it contrasts with the blue fill.
        verifyButton.setForeground(getBackground());
        verifyButton.setFont(Constants.headerFont);
        verifyButton.addActionListener(ae -> verifyCoreAddress());
        // At construction there is usually no root pane yet, so only the enabled state is set
        // here; addNotify sets the default button later.
        updateButtonState();
        add(verifyButton, "center, wrap");

        add(Box.createVerticalStrut(4), "center, wrap");

        JPanel statusPanel = new JPanel(new MigLayout("wrap 1, insets 0, fillx, gapy 8", "[grow,fill]"));
        statusPanel.setOpaque(false);
        statusPanel.add(createStatusRow("Core Address", addressStatus), "growx");
        statusPanel.add(createStatusRow("Identity Validation Port", validationPortStatus), "growx");
        statusPanel.add(createStatusRow("Load Balancer", loadBalancerStatus), "growx");
        add(statusPanel, "center, w 520!, wrap");

        messageFeedback.setFont(Constants.listFont);
        messageFeedback.setForeground(WAITING_COLOR);
        add(messageFeedback, "center, wrap");

        JLabel iconLabel = new JLabel(verifyingCoreIcon);
        verifyingCoreIcon.setTargetComponent(iconLabel);
        add(iconLabel, "center, pushx, pushy, wrap");
    }

    private void updateButtonState() {
        // Whitespace-only text counts as empty. While enabled, the button is the default button,
        // so Enter submits; the default-button step is skipped when the panel has no root pane.
        verifyButton.setEnabled(!coreAddressTextField.getText().trim().isEmpty());
        if (getRootPane() != null) {
            getRootPane().setDefaultButton(verifyButton.isEnabled() ? verifyButton : null);
        }
    }

    private static JLabel createStatusLabel() {
        JLabel label = new JLabel("waiting", SwingConstants.RIGHT);
        label.setFont(Constants.subHeaderBoldFont);
        label.setForeground(WAITING_COLOR);
        return label;
    }

    private JPanel createStatusRow(String labelText, JLabel statusLabel) {
        // Two columns: the check name fills the growing left column and the status label sits
        // right-aligned.
        JPanel row = new JPanel(new MigLayout("insets 7 12 7 12, fillx", "[grow,fill][right]", "[]"));
        row.setOpaque(true);
        row.setBackground(Color.WHITE);
        row.setBorder(new RoundedLineBorder(Constants.WHITE_STAR_LIGHT_GRAY, 1, 8));

        JLabel nameLabel = new JLabel(labelText);
        nameLabel.setFont(Constants.listFont);
        row.add(nameLabel, "growx");
        row.add(statusLabel, "right");
        return row;
    }

    /**
     * Runs on the event thread from the button action; the blank check repeats the button's own
     * guard.
     */
    private void verifyCoreAddress() {
        String coreAddress = coreAddressTextField.getText().trim();
        if (coreAddress.isBlank()) return;

        // The new id makes any still-sleeping older run fail its isCurrentRun checks and stop.
        long runId = validationRunId.incrementAndGet();
        coreAddressVerificationInProgress = true;
        // Field and button stay locked until the run ends, so the address cannot change mid-check.
        verifyButton.setEnabled(false);
        coreAddressTextField.setEnabled(false);
        setPendingFeedback();
        // The blocking save runs off the event thread. Exceptions from either the save or the
        // reveal sequence, including IllegalStateException from runOnEventThreadAndWait, go to
        // handleValidationFailure.
        Thread.ofVirtual().name("verify core network").start(() -> {
            try {
                CoreAddressValidationResponse response = ServerCommand.saveCoreAddress(coreAddress);
                handleValidationResponse(runId, response);
            } catch (Exception ex) {
                handleValidationFailure(runId, ex);
            }
        });
    }

    private void setPendingFeedback() {
        setStatus(addressStatus, "verifying...", VERIFYING_COLOR);
        setStatus(validationPortStatus, "waiting", WAITING_COLOR);
        setStatus(loadBalancerStatus, "waiting", WAITING_COLOR);
        setMessage("Verifying core address...", VERIFYING_COLOR);
    }

    private void resetFeedback() {
        setStatus(addressStatus, "waiting", WAITING_COLOR);
        setStatus(validationPortStatus, "waiting", WAITING_COLOR);
        setStatus(loadBalancerStatus, "waiting", WAITING_COLOR);
        setMessage(" ", WAITING_COLOR);
    }

    /**
     * Runs on the background thread. The three reveals always go in this order, each checking the
     * run id before and after its pauses.
     */
    private void handleValidationResponse(long runId, CoreAddressValidationResponse response) {
        if (!isCurrentRun(runId)) return;

        revealCheck(runId, addressStatus, response.dnsResolutionPassed(), "Verifying core address...");
        revealCheck(runId, validationPortStatus, response.emailValidationPortIsReachable(), "Checking identity-validation port...");
        revealCheck(runId, loadBalancerStatus, response.loadBalancerPortIsReachable(), "Checking load-balancer port...");

        if (!isCurrentRun(runId)) return;
        // Green message only when the response reports success; otherwise red.
        runOnEventThreadAndWait(() -> {
            if (isCurrentRun(runId)) {
                setMessage(response.message(), response.success() ? PASSED_COLOR : FAILED_COLOR);
            }
        });

        // Both flags are needed to proceed: a successful check that was not saved takes the
        // failure path and unlocks the input.
        if (response.success() && response.saved()) {
            // The pause happens on the background thread, so the event thread keeps painting.
            sleep(FINAL_DWELL_MS);
            if (isCurrentRun(runId)) {
                // The id is checked again inside the queued task because the panel may be removed
                // between scheduling and running.
                SwingUtilities.invokeLater(() -> {
                    if (isCurrentRun(runId)) {
                        coreAddressVerificationInProgress = false;
                        HyperSpaceGUI.getInstance().showValidateEmailPanelFromExternal();
                    }
                });
            }
        } else {
            enableAfterValidationFailure(runId);
        }
    }

    private void handleValidationFailure(long runId, Exception ex) {
        if (!isCurrentRun(runId)) return;

        runOnEventThreadAndWait(() -> {
            if (isCurrentRun(runId)) {
                // Falls back to a fixed text when the exception carries no message.
                setMessage(ex.getMessage() == null ? "Unable to verify the core network." : ex.getMessage(), FAILED_COLOR);
            }
        });
        // Queued rather than waited on, so the thread ends right after posting it.
        enableAfterValidationFailure(runId);
    }

    private void enableAfterValidationFailure(long runId) {
        // Beeps, reopens the field and recomputes the button from whatever text is present.
        SwingUtilities.invokeLater(() -> {
            if (isCurrentRun(runId)) {
                coreAddressVerificationInProgress = false;
                Toolkit.getDefaultToolkit().beep();
                coreAddressTextField.setEnabled(true);
                updateButtonState();
            }
        });
    }

    /**
     * Two phases per check: mark the label "verifying..." with the step message, pause, then show
     * passed or failed and pause again so the result stays visible before the next check.
     */
    private void revealCheck(long runId, JLabel statusLabel, boolean passed, String message) {
        if (!isCurrentRun(runId)) return;

        runOnEventThreadAndWait(() -> {
            if (isCurrentRun(runId)) {
                setStatus(statusLabel, "verifying...", VERIFYING_COLOR);
                setMessage(message, VERIFYING_COLOR);
            }
        });
        sleep(CHECK_STEP_DWELL_MS);

        // Skips the result if the panel was removed or re-added during the pause.
        if (!isCurrentRun(runId)) return;
        runOnEventThreadAndWait(() -> {
            if (isCurrentRun(runId)) {
                setStatus(statusLabel, statusText(passed), passed ? PASSED_COLOR : FAILED_COLOR);
            }
        });
        sleep(CHECK_RESULT_DWELL_MS);
    }

    private void setStatus(JLabel label, String text, Color color) {
        label.setText(text);
        label.setForeground(color);
    }

    private void setMessage(String text, Color color) {
        messageFeedback.setText(text);
        messageFeedback.setForeground(color);
    }

    private boolean isCurrentRun(long runId) {
        return validationRunId.get() == runId;
    }

    /**
     * The interrupt flag is restored, so every later Thread.sleep in the same run throws at once
     * and the remaining pauses are skipped.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the action directly on the event thread; otherwise it blocks until the event thread has
     * run it, which keeps the pacing tied to actual UI updates. invokeAndWait failures are
     * rethrown as IllegalStateException.
     */
    private void runOnEventThreadAndWait(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(action);
            } catch (Exception ex) {
                throw new IllegalStateException("Unable to update core network validation UI", ex);
            }
        }
    }

    private String statusText(boolean passed) {
        return passed ? "passed" : "failed";
    }

    /**
     * Package-private accessor for whether a run is still active.
     */
    boolean isCoreAddressVerificationInProgress() {
        return coreAddressVerificationInProgress;
    }

    @Override
    public void addNotify() {
        // Advancing the id discards any run from a previous showing. Then status rows are reset,
        // input reopens, the default button is set now that a root pane exists, and the animation
        // starts.
        super.addNotify();
        validationRunId.incrementAndGet();
        resetFeedback();
        coreAddressTextField.setEnabled(true);
        updateButtonState();
        verifyingCoreIcon.play();
    }

    @Override
    public void removeNotify() {
        // The id is advanced before removal so background work from this showing makes no further
        // UI changes; the animation also stops.
        validationRunId.incrementAndGet();
        coreAddressVerificationInProgress = false;
        verifyingCoreIcon.stop();
        super.removeNotify();
    }
}
