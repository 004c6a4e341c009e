/*
 * Paints a count badge over a BadgeLabel wrapped in a JLayer. After the label paints itself, paint
 * lays the label out again with Swing's compound-label layout to find where its icon sits. It then
 * asks getBadgeIcon for the badge and places it at the label's chosen corner with
 * getBadgeLocation. The three rectangle fields are shared scratch state, so getBadgeLocation only
 * gives a sensible result after paint has filled iconRectangle.
 */
package io.miviVia.hyperSpace.gui.badgeIcon;

import io.miviVia.hyperSpace.gui.swingExtensions.Constants;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.SwingUtilities;
import javax.swing.plaf.LayerUI;

/**
 * We add a small badge to a BadgeLabel's icon to indicate a count.
 */
public class BadgeLayerUI extends LayerUI<BadgeLabel> {
    /**
     * Pushes the badge past the icon edge, 6 pixels sideways and 2 pixels vertically, toward the
     * chosen corner.
     */
    private static final Point OFFSET = new Point(6, 2);
    private final Rectangle viewRectangle = new Rectangle();
    private final Rectangle iconRectangle = new Rectangle();
    private final Rectangle textRectangle = new Rectangle();

    @Override
    public void paint(Graphics g, JComponent c) {
        // Painting the view first lets the badge draw on top of the label.
        super.paint(g, c);
        if (c instanceof JLayer) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // layoutCompoundLabel writes its results into these rectangles; they are zeroed first
            // so each paint starts from a known state.
            iconRectangle.setBounds(0, 0, 0, 0);
            textRectangle.setBounds(0, 0, 0, 0);
            // The layer's view must be a BadgeLabel, or this cast throws ClassCastException.
            final BadgeLabel label = (BadgeLabel) ((JLayer) c).getView();
            // The inner area is the label's bounds minus its insets, so a 10 pixel empty border
            // moves the layout origin to (10, 10).
            SwingUtilities.calculateInnerArea(label, viewRectangle);
            SwingUtilities.layoutCompoundLabel(
                    label,
                    label.getFontMetrics(label.getFont()),
                    label.getText(),
                    label.getIcon(),
                    label.getVerticalAlignment(),
                    label.getHorizontalAlignment(),
                    label.getVerticalTextPosition(),
                    label.getHorizontalTextPosition(),
                    viewRectangle,
                    iconRectangle,
                    textRectangle,
                    label.getIconTextGap()
            );

            Icon badge = getBadgeIcon(label.getBadgeCounter());
            Point location = getBadgeLocation(label.getBadgePosition(), badge);
            // Translating to the corner and painting at (0, 0) lets BadgeIcon draw its shapes in
            // its own 0 to 24 coordinates.
            g2.translate(location.x, location.y);
            badge.paintIcon(label, g2, 0, 0);
            g2.dispose();
        }
    }

    Icon getBadgeIcon(int count) {
        return new BadgeIcon(count, Constants.BADGE_FOREGROUND, Constants.BADGE_BACKGROUND);
    }

    /**
     * Reads iconRectangle, so it depends on the layout done in paint. For northEast with the icon
     * at x 10, y 10 and width 32: x = 10 + 32 - 24 + 6 = 24 and y = 10 - 2 = 8, so the badge
     * overhangs the icon's top-right corner. A null position makes the switch throw
     * NullPointerException.
     */
    Point getBadgeLocation(BadgePosition pos, Icon icon) {
        int x;
        int y;
        switch (pos) {
            case northWest: {
                x = iconRectangle.x - OFFSET.x;
                y = iconRectangle.y - OFFSET.y;
                break;
            }
            case northEast: {
                x = iconRectangle.x + iconRectangle.width - icon.getIconWidth() + OFFSET.x;
                y = iconRectangle.y - OFFSET.y;
                break;
            }
            case southWest: {
                x = iconRectangle.x - OFFSET.x;
                y = iconRectangle.y + iconRectangle.height - icon.getIconHeight() + OFFSET.y;
                break;
            }
            // Covers southEast, the only constant left.
            default: { // southEast
                x = iconRectangle.x + iconRectangle.width - icon.getIconWidth() + OFFSET.x;
                y = iconRectangle.y + iconRectangle.height - icon.getIconHeight() + OFFSET.y;
            }
        }
        return new Point(x, y);
    }
}
