package io.miviVia.hyperSpace.gui.swingExtensions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.Border;

/**
 * An anti-aliased line border with rounded corners; the insets equal the line thickness.
 */
public class RoundedLineBorder implements Border {
    private final Color color;
    private final int thickness;
    private final int arc;

    public RoundedLineBorder(Color color, int thickness, int arc) {
        this.color = color;
        this.thickness = thickness;
        this.arc = arc;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Painting on a copy keeps the stroke, colour and hint changes off the caller's graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        g2.setStroke(new BasicStroke(thickness));
        // The stroke is centred on the path, so the path is inset by half the thickness.
        float half = thickness / 2f;
        // For example, thickness 4 over 100x50 strokes a path at (2,2) sized 96x46, so the line's
        // outer edge meets the component edge.
        g2.draw(new RoundRectangle2D.Float(x + half, y + half, width - thickness, height - thickness, arc, arc));
        g2.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(thickness, thickness, thickness, thickness);
    }

    @Override
    public boolean isBorderOpaque() {
        // The corners outside the arc are left unpainted, so whatever lies beneath must be painted
        // first.
        return false;
    }
}
