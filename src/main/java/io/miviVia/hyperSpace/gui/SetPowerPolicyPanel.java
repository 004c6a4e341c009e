/*
 * A settings panel offering two mutually exclusive power policies as radio buttons. It sends the
 * chosen one to the server via ServerCommand. A virtual thread fetches the server's current policy
 * once and preselects the matching button.
 */
package io.miviVia.hyperSpace.gui;

import io.miviVia.hyperSpace.gui.serverUtils.ServerCommand;
import io.miviVia.hyperSpace.gui.swingExtensions.ComponentUtils;
import io.miviVia.hyperSpace.gui.swingExtensions.Constants;
import io.miviVia.hyperSpace.service.PowerPolicy;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class SetPowerPolicyPanel  extends JPanel {

    public SetPowerPolicyPanel() {
        super(new MigLayout("insets 0, gap 0", "[]", "[][][]"));
        JTextArea note = ComponentUtils.createNote("Power policy determines whether or not your HyperNet endpoints will be powered on or off when your computer is in sleep or hibernation mode.  " +
                "\n\nSelect 'follow device' to follow the power policy of your computer hardware. " +
                "\n\nSelect 'always on' to try to always stay powered on even when your computer is in sleep or hibernation mode. " +
                "\n\nNote that not all computers allow power management.  " +
                "Some computers will not allow HyperSpace™ to stay powered on when in sleep mode or hibernation.  " +
                "\n\nChanging your HyperSpace™ power policy will not effect the power policy of your computer hardware.");
        add(note, "center, wrap");

        add(Box.createVerticalStrut(18), "wrap");

        JPanel policyPanel = new JPanel();
        policyPanel.setBorder(BorderFactory.createTitledBorder("Select Power Policy:"));
        policyPanel.setLayout(new MigLayout("insets 0, gap 0", "[]", "[][][]"));

        // The group makes the two choices exclusive. Neither is selected until the fetch below
        // succeeds.
        ButtonGroup bg = new ButtonGroup();
        
        JRadioButton followDevice = new JRadioButton("Follow Device");
        followDevice.setFont(Constants.subHeaderBoldFont);
        followDevice.addActionListener(e -> {
            // The selection check keeps a click from sending anything unless this button ends up
            // selected.
            if ( followDevice.isSelected() ) ServerCommand.setPowerPolicy(PowerPolicy.followDevice);
        });
        bg.add(followDevice);

        JRadioButton alwaysOnPolicy = new JRadioButton("Always On");
        alwaysOnPolicy.addActionListener(e -> {
            if ( alwaysOnPolicy.isSelected() ) ServerCommand.setPowerPolicy(PowerPolicy.alwaysOn);
        });
        alwaysOnPolicy.setFont(Constants.subHeaderBoldFont);
        bg.add(alwaysOnPolicy);

        policyPanel.add(followDevice, "left, wrap");
        policyPanel.add(alwaysOnPolicy, "left, wrap");

        add(policyPanel, "center, growx, wrap");

        // There is a single fetch with no retry, so a null reply leaves both buttons unselected.
        // Any non-null value other than followDevice selects Always On. setSelected fires no
        // action events, so preselecting does not send the policy back.
        Thread.ofVirtual().name("get power policy").start(() -> {
            PowerPolicy powerPolicy = ServerCommand.getPowerPolicy();
            if ( powerPolicy != null ) {
                if ( PowerPolicy.followDevice.equals(powerPolicy)) followDevice.setSelected(true);
                else alwaysOnPolicy.setSelected(true);
            }
        });
    }
}
