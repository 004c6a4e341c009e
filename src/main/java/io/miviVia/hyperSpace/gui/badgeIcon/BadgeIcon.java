/*
 * Draws a fixed 24 by 24 pixel badge that shows a count. paintIcon fills and outlines the shape
 * from getBadgeShape, then fills the outline of the count text from getTextShape, centred in the
 * icon. Subclasses change only the shape, by overriding getBadgeShape. The count and colours are
 * fixed at construction, and counts of zero or below paint nothing.
 */
package io.miviVia.hyperSpace.gui.badgeIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

/**
 * Define an icon that contains a number.
 */
public class BadgeIcon implements Icon {
    /**
     * Used for both width and height, so the default badge is a circle of this diameter.
     */
    private static final int ICON_SIZE = 24;
    /**
     * Widest, in font-metric pixels, that the count text may be before it is squeezed
     * horizontally.
     */
    private static final int MAX_ICON_TEXT_WIDTH = 20;

    private final Color badgeBackgroundColor;
    private final Color darkerBadgeBackgroundColor;
    private final Color badgeForegroundColor;
    private final int badgeCounter;

    /**
     * Constructor
     * @param badgeCounter a number.
     * @param badgeForegroundColor foreground color for the icon.
     * @param badgeBackgroundColor background color for the icon.
     */
    BadgeIcon(int badgeCounter, Color badgeForegroundColor, Color badgeBackgroundColor) {
        this.badgeCounter = badgeCounter;
        this.badgeForegroundColor = badgeForegroundColor;
        this.badgeBackgroundColor = badgeBackgroundColor;
        // Computed once here for the outline that paintIcon draws around the filled badge.
        this.darkerBadgeBackgroundColor = badgeBackgroundColor.darker();
    }

    Shape getBadgeShape() {
        return new Ellipse2D.Double(0, 0, getIconWidth(), getIconHeight());
    }

    /**
     * Picks the label, then returns its glyph outline as a shape so paintIcon can centre it by its
     * bounds, e.g. 42 gives "42", exactly 1000 gives "1K" and 1001 or more gives "1K+".
     */
    Shape getTextShape(Graphics2D g2) {
        String text;
        if (badgeCounter > 1000) {
            text = "1K+";
        } else if (badgeCounter > 999) {
            text = "1K";
        } else {
            text = Integer.toString(badgeCounter);
        }
        Rectangle2D r = g2.getFontMetrics().getStringBounds(text, g2);
        AffineTransform transform = null;
        // Only the width is scaled and the height is kept: a 30 pixel wide string gets the factor
        // 20/30 ≈ 0.67 and ends up 20 wide. Narrower text keeps a null transform, so its outline
        // is returned unscaled.
        if (r.getWidth() > MAX_ICON_TEXT_WIDTH) {
            transform = AffineTransform.getScaleInstance(MAX_ICON_TEXT_WIDTH / r.getWidth(), 1);
        }
        TextLayout t = new TextLayout(text, g2.getFont(), g2.getFontRenderContext());
        return t.getOutline(transform);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int ix, int iy) {
        // A count of zero or below leaves the area blank, which is how a label shows no badge.
        if (badgeCounter <= 0) {
            return;
        }
        // Works on a copy so the translate and paint changes don't leak into the caller's
        // Graphics; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(ix, iy);
        Shape badge = getBadgeShape();
        {
            g2.setPaint(badgeBackgroundColor);
            g2.fill(badge);
            // Drawing after filling puts the darker outline on top of the edge of the fill.
            g2.setPaint(darkerBadgeBackgroundColor);
            g2.draw(badge);
        }

        g2.setPaint(badgeForegroundColor);
        Shape text = getTextShape(g2);
        Rectangle2D r = text.getBounds2D();
        // Moves the centre of the text's bounding box onto the icon centre (12, 12). Glyph
        // outlines sit on a baseline at y 0, with negative y above it, so bounds centred at (6,
        // -5) give a shift of (6, 17).
        double tx = (getIconWidth() / 2.0) - r.getCenterX();
        double ty = (getIconHeight() / 2.0) - r.getCenterY();
        AffineTransform toCenterAffineTransform = AffineTransform.getTranslateInstance(tx, ty);

        g2.fill(toCenterAffineTransform.createTransformedShape(text));
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return ICON_SIZE;
    }

    @Override
    public int getIconHeight() {
        return ICON_SIZE;
    }

}
