/*
 * Lets the user edit the agent's HyperNet Name and send the new name to the service. The text
 * field starts disabled and is filled once, from the first status report, which also fixes the
 * name treated as the original; later reports leave the user's edits alone until an offline notice
 * resets the panel. A document filter rejects invalid typed or pasted text, and after each
 * accepted edit it enables Apply and Revert only while the text differs from the original. Apply
 * sends the name through ServerCommand and closes the hamburger menu item; Revert restores the
 * original text.
 */
package io.miviVia.hyperSpace.gui;

import io.miviVia.hyperSpace.gui.serverUtils.ServerCommand;
import io.miviVia.hyperSpace.gui.serverUtils.SystemStatusMonitor;
import io.miviVia.hyperSpace.gui.serverUtils.SystemStatusReportListener;
import io.miviVia.hyperSpace.gui.swingExtensions.ComponentUtils;
import io.miviVia.hyperSpace.gui.swingExtensions.Constants;
import io.miviVia.hyperSpace.gui.swingExtensions.hamburger.HamburgerMenu;
import io.miviVia.hyperSpace.service.HostNameHelper;
import io.miviVia.hyperSpace.service.SystemStatusReport;

import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

public class ChangeHyperNetNamePanel extends JPanel implements SystemStatusReportListener {
    private final static Logger LOG = java.util.logging.Logger.getLogger(ChangeHyperNetNamePanel.class.getName());

    /**
     * True once a report has filled the field; systemOffline clears it so that the next report
     * fills the field again.
     */
    private boolean hostNameSet = false;
    /**
     * Holds the name from the report that filled the field; the document filter compares against
     * it and Revert restores it.
     */
    final AtomicReference<String> originalHostName = new AtomicReference<>();
    final JTextField hostNameField = new JTextField(22);

    public ChangeHyperNetNamePanel(HamburgerMenu hamburgerMenu) {
        super(new MigLayout("insets 5, gap 0, fill", "[][]", "[][][]"));

        JTextArea note = ComponentUtils.createNote(
                "Each agent has a unique HyperNet Name.  Sometimes it is helpful to change the HyperNet Name associated with your agent.  This is useful if you have multiple agents running on the same machine.  \n\n"
                        + "Note that your agent's HyperNet Name must be unique within your HyperNet.  \n\n"
                        + "Changing your agent's HyperNet Name will not affect the name of your computer hardware."
        );
        add(note, "span 2, grow, wrap");

        add(Box.createVerticalStrut(12), "span 2, wrap");

        JPanel hostNamePanel = new JPanel();
        hostNamePanel.setBorder(BorderFactory.createTitledBorder("HyperNet Name"));

        hostNamePanel.add(hostNameField);

        hostNameField.setFont(Constants.subHeaderBoldFont);
        hostNameField.setEnabled(false);
        hostNameField.setToolTipText("Valid characters are a-z, A-Z, 0-9, _ and -");
        JButton applyChangeButton = new JButton("Apply Change");
        JButton revertButton = new JButton("Revert");

        ((AbstractDocument) hostNameField.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                // Deletions are never rejected; only the button states are recomputed afterwards.
                super.remove(fb, offset, length);
                // Both buttons share one rule: they are enabled exactly when the text differs from
                // the original, so deleting back to the original name disables them again.
                applyChangeButton.setEnabled(!hostNameField.getText().equals(originalHostName.get()));
                revertButton.setEnabled(!hostNameField.getText().equals(originalHostName.get()));
            }

            @Override
            public void insertString(DocumentFilter.FilterBypass fb, int offset, String string,
                                     AttributeSet attr) throws BadLocationException {
                // The whole inserted string is checked at once, not character by character, so a
                // paste containing one rejected character is discarded entirely, with a beep and a
                // log line, and the document stays unchanged.
                if(string != null && !HostNameHelper.isValid(string)) {
                    Toolkit.getDefaultToolkit().beep();
                    LOG.log(Level.INFO, "Ignoring [{0}]", string);
                    return;
                }
                super.insertString(fb, offset, string, attr);
                applyChangeButton.setEnabled(!hostNameField.getText().equals(originalHostName.get()));
                revertButton.setEnabled(!hostNameField.getText().equals(originalHostName.get()));
            }

            @Override
            public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String string,
                                AttributeSet attrs) throws BadLocationException {
                // A null replacement string skips validation and passes through.
                // JTextComponent.setText also arrives here, so text set by the panel itself goes
                // through this filter too.
                if(string != null && !HostNameHelper.isValid(string)) {
                    Toolkit.getDefaultToolkit().beep();
                    LOG.log(Level.INFO, "Ignoring [{0}]", string);
                    return;
                }
                super.replace(fb, offset, length, string, attrs);
                applyChangeButton.setEnabled(!hostNameField.getText().equals(originalHostName.get()));
                revertButton.setEnabled(!hostNameField.getText().equals(originalHostName.get()));
            }
        });

        hostNameField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent fe) {
                // Puts the caret after the last character whenever the field gains focus, so
                // typing appends to the name.
                hostNameField.setCaretPosition(hostNameField.getText().length());
            }

            @Override
            public void focusLost(FocusEvent fe) {
            }
        });

        add(hostNamePanel, "span 2, center, growx, wrap");

        add(Box.createVerticalStrut(12), "span 2, wrap");

        revertButton.setFont(Constants.listFont);
        revertButton.addActionListener(e -> {
            // Restores the original name, clears both buttons and returns focus to the field.
            hostNameField.setText(originalHostName.get());
            revertButton.setEnabled(false);
            applyChangeButton.setEnabled(false);
            hostNameField.requestFocus();
        });
        revertButton.setEnabled(false);
        revertButton.setMargin(new Insets(5, 10, 5, 10));
        revertButton.setBackground(Constants.WHITE_STAR_BLUE.brighter());
        // The button text takes the panel's background colour to contrast with the brightened blue
        // fill; "roundRect" is a client property read by look-and-feels that support it.
        revertButton.setForeground(getBackground());
        revertButton.putClientProperty("JButton.buttonType", "roundRect");
        add(revertButton, "left, gapleft 30");

        applyChangeButton.setFont(Constants.listFont);
        applyChangeButton.addActionListener(e -> {
            // Sends the current field text as it stands; the field only holds text the filter
            // accepted, and Apply is enabled only when that text differs from the original.
            ServerCommand.changeHyperNetName(hostNameField.getText());
            hamburgerMenu.closeItem();
        });
        applyChangeButton.putClientProperty("JButton.buttonType", "roundRect");
        applyChangeButton.setBackground(Constants.WHITE_STAR_BLUE.brighter());
        applyChangeButton.setForeground(getBackground());
        applyChangeButton.setEnabled(false);
        applyChangeButton.setMargin(new Insets(5, 10, 5, 10));
        add(applyChangeButton, "right, gapright 30, wrap");
    }

    @Override
    public void removeNotify() {
        // Registration follows the panel's displayable lifetime: it is removed here, before the
        // peer is torn down, and added again in addNotify.
        SystemStatusMonitor.getInstance().removeListener(this);
        super.removeNotify();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        SystemStatusMonitor.getInstance().addListener(this);
    }

    @Override
    public void systemStatusReportUpdated(SystemStatusReport report) {
        // Only the first report after construction, or after going offline, fills the field, so
        // periodic reports do not overwrite a name that is being edited.
        if(!hostNameSet) {
            hostNameSet = true;
            // This is set before setText because setText passes through the filter, which then
            // finds the text equal to the original and leaves both buttons disabled.
            originalHostName.set(report.endpointName);
            hostNameField.setText(report.endpointName);
            hostNameField.setEnabled(true);
            // The focus request is queued with invokeLater, so it runs after the current event has
            // finished and the field has been enabled.
            SwingUtilities.invokeLater(hostNameField::requestFocus);
        }
    }

    @Override
    public void systemOffline() {
        // Shows the placeholder in the disabled field and resets the first-report logic;
        // originalHostName keeps the old name until the next report replaces it.
        hostNameField.setText("No Service");
        hostNameField.setEnabled(false);
        hostNameSet = false;
    }
}
