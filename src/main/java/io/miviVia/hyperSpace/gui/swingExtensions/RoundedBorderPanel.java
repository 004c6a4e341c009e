package io.miviVia.hyperSpace.gui.swingExtensions;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A panel drawn as a rounded card: its background fills the rounded shape and a line of the border
 * colour runs along the edge. The corners outside the shape show the parent's background.
 */
public class RoundedBorderPanel extends JPanel {
    private final int arc;
    private int borderThickness;
    private Color borderColor;

    public RoundedBorderPanel(int arc, int borderThickness, Color borderColor) {
        this.arc = arc;
        this.borderColor = borderColor;
        // Not opaque, so Swing paints the parent first and the corners outside the rounded shape
        // show it.
        setOpaque(false);
        setBorderThickness(borderThickness);
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
        repaint();
    }

    /**
     * The line is painted with the background; the empty border only keeps children off it.
     */
    public void setBorderThickness(int borderThickness) {
        this.borderThickness = borderThickness;
        // Insets equal to the line thickness keep children inside the painted line.
        setBorder(BorderFactory.createEmptyBorder(borderThickness, borderThickness, borderThickness, borderThickness));
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Painting on a copy keeps the antialiasing hint and colour from leaking into the
        // children's painting.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // An opaque panel must paint every pixel, so the corners get the parent's background.
        if (isOpaque() && getParent() != null) {
            g2.setColor(getParent().getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        g2.setColor(getBackground());
        // Inset by half the thickness so the fill's edge lies under the centre of the line. For
        // example, thickness 4 on a 100x50 panel fills from (2,2) at 96x46.
        g2.fillRoundRect(borderThickness / 2, borderThickness / 2, getWidth() - borderThickness, getHeight() - borderThickness, arc, arc);
        // Drawn after the fill so the line covers the fill's edge. The installed border is empty,
        // so the line has to be painted here.
        new RoundedLineBorder(borderColor, borderThickness, arc).paintBorder(this, g2, 0, 0, getWidth(), getHeight());
        g2.dispose();
    }
}
