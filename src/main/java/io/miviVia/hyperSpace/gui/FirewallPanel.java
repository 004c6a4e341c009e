/*
 * Shows a warning note, a line naming which services the sentinel agent reports as blocked, and an
 * animated icon while the panel is on screen. Adding the panel starts the animation, subscribes to
 * agent notifications and fills the line once. Each notification rebuilds the line from the
 * agent's two blocked flags. Removal unsubscribes and stops the animation.
 */
package io.miviVia.hyperSpace.gui;

import io.miviVia.hyperSpace.gui.imageUtils.ImageUtils;
import io.miviVia.hyperSpace.gui.lottie.LottieIcon;
import io.miviVia.hyperSpace.gui.sentinel.SentinelAgent;
import io.miviVia.hyperSpace.gui.sentinel.SentinelAgentChangeListener;
import io.miviVia.hyperSpace.gui.swingExtensions.ComponentUtils;
import io.miviVia.hyperSpace.gui.swingExtensions.Constants;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public final class FirewallPanel extends JPanel implements SentinelAgentChangeListener {
    private static final Logger LOG = Logger.getLogger(FirewallPanel.class.getName());
    private static final String NOTE_TEXT = "ECM Sentinel has detected a critical condition that needs to be corrected before continuing operation." +
            " A firewall, an external security tool or unreliable network connection is preventing HyperSpace™ from operating property. \n\n" +
            "Please configure your security tools to allow HyperSpace™ to operate or move to a location with a more reliable network." +
            " Once we detected that the issue has been resolved, then operation will automatically continue.";

    private final JLabel feedbackLabel = new JLabel();
    /**
     * Animation that plays only between addNotify and removeNotify.
     */
    private final LottieIcon monitoringFirewallConditionIcon = ImageUtils.getLottieIcon("NoInternet.json", 250);

    public FirewallPanel() {
        init();
    }

    private void init() {
        // Each component ends its row with wrap, so note, spacer, feedback line and icon stack
        // vertically, centered.
        setLayout(new MigLayout("fill, insets 30", "[]", "[][][]"));

        JTextArea note = ComponentUtils.createNote(NOTE_TEXT);
        note.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Constants.WHITE_STAR_ORANGE, 2),
                "WARNING:",
                TitledBorder.CENTER,
                TitledBorder.DEFAULT_POSITION,
                Constants.listFont,
                Constants.WHITE_STAR_ORANGE
        ));
        add(note, "center, wrap, growx, pushx");

        add(Box.createVerticalStrut(20), "center, wrap");

        feedbackLabel.setFont(Constants.headerFont);
        add(feedbackLabel, "center, wrap");

        JLabel iconLabel = new JLabel(monitoringFirewallConditionIcon);
        monitoringFirewallConditionIcon.setTargetComponent(iconLabel);
        add(iconLabel, "center, pushx, pushy, wrap");

        LOG.log(Level.INFO, "Firewall panel initialized with feedback label and icon");
    }

    /**
     * Builds the text from the two agent checks, adding a comma only when both are blocked: both
     * give "Services blocked: Email Validation, Load Balancer", one gives just that name, and
     * neither leaves "Services blocked: " with no names. The checks run on the calling thread,
     * while the label is changed on the EDT.
     */
    private void updatePortFeedback() {
        StringBuilder sb = new StringBuilder("Services blocked: ");
        boolean emailValidationIsBlocked = false;
        if (SentinelAgent.getInstance().isEmailValidationBlocked()) {
            sb.append("Email Validation");
            emailValidationIsBlocked = true;
        }
        if (SentinelAgent.getInstance().isLoadBalancerBlocked()) {
            if (emailValidationIsBlocked) {
                sb.append(", ");
            }
            sb.append("Load Balancer");
        }
        SwingUtilities.invokeLater(() -> feedbackLabel.setText(sb.toString()));
    }

    @Override
    public void electronicCounterMeasuresChanged() {
        updatePortFeedback();
    }

    @Override
    public void addNotify() {
        LOG.log(Level.INFO, "Firewall panel added. Starting SentinelAgent listener.");
        monitoringFirewallConditionIcon.play();
        // Registers before the first refresh, so a change arriving after that initial read still
        // triggers another update.
        SentinelAgent.getInstance().addListener(this);
        updatePortFeedback();
        super.addNotify();
    }

    @Override
    public void removeNotify() {
        LOG.log(Level.INFO, "Firewall panel removed. Stopping SentinelAgent listener.");
        SentinelAgent.getInstance().removeListener(this);
        monitoringFirewallConditionIcon.stop();
        super.removeNotify();
    }
}
