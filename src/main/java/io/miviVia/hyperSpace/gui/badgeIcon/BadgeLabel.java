package io.miviVia.hyperSpace.gui.badgeIcon;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * Label for displaying a badge
 */
public class BadgeLabel extends JLabel {
    private final BadgePosition badgePosition;
    private int badgeCounter;

    /**
     * Constructor
     * @param image the label image.
     * @param badgePosition position of the badge on the label.
     * @param badgeCounter the badge number.
     */
    public BadgeLabel(Icon image, BadgePosition badgePosition, int badgeCounter) {
        // The count is kept here only; drawing the badge is left to BadgeLayerUI wrapping this
        // label in a JLayer.
        super(image);
        this.badgePosition = badgePosition;
        this.badgeCounter = badgeCounter;
        // Zero border so the icon sits at the label edge unless a subclass asks for room.
        setBorder(new EmptyBorder(0, 0, 0, 0));
    }

    public BadgePosition getBadgePosition() {
        return badgePosition;
    }

    /**
     * Repaints so the layer redraws the badge with the new count.
     */
    public void setBadgeCounter(int badgeCounter) {
        this.badgeCounter = badgeCounter;
        repaint();
    }

    public int getBadgeCounter() {
        return badgeCounter;
    }

}
