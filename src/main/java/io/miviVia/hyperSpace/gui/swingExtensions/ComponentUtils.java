package io.miviVia.hyperSpace.gui.swingExtensions;

import io.miviVia.hyperSpace.gui.imageUtils.ImageUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Small builders shared by the GUI's panels.
 */
public final class ComponentUtils {

    /**
     * Static helpers only.
     */
    private ComponentUtils() {
    }

    /**
     * Puts the button's text on the system clipboard; buttons used this way act as copyable fields.
     */
    public static void copyToClipboard(JButton button) {
        StringSelection selection = new StringSelection(button.getText());
        // The selection is also passed as the clipboard owner. The text is copied at the moment of
        // the call.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    /**
     * A read-only, transparent text area that wraps at word boundaries, for explanatory notes.
     */
    public static JTextArea createNote(String text) {
        JTextArea note = new JTextArea(text);
        note.setEditable(false);
        // Not focusable, so tab traversal skips the note and no caret appears.
        note.setFocusable(false);
        note.setLineWrap(true);
        note.setWrapStyleWord(true);
        // Without columns a wrapping note in an unstretched layout cell shrinks to a few words a line
        note.setColumns(40);
        // Transparent so the parent's background shows behind the text.
        note.setOpaque(false);
        note.setFont(Constants.listFont);
        note.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        return note;
    }

    /**
     * The application's icon and name above the given version label, which the caller fills in.
     */
    public static JComponent createAppHeader(JLabel versionLabel) {
        // No insets or gaps, so the caller decides the margins. "wrap 1" stacks the name above the
        // version.
        JPanel header = new JPanel(new MigLayout("wrap 1, insets 0, gap 0", "[center]"));
        JLabel name = new JLabel("HyperSpace™", ImageUtils.getMyApplicationImageIcon(), SwingConstants.CENTER);
        name.setFont(Constants.headerFont);
        // The icon sits beside the name, 10 px from the text.
        name.setIconTextGap(10);
        header.add(name, "center");
        versionLabel.setFont(Constants.listFont);
        versionLabel.setForeground(Constants.WHITE_STAR_ICON_GRAY);
        header.add(versionLabel, "center");
        return header;
    }
}
