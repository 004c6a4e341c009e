/*
 * Layer UI that draws badges as rounded squares instead of the default circles, by returning a
 * BadgeIcon whose shape is overridden.
 */
package io.miviVia.hyperSpace.gui.badgeIcon;

import io.miviVia.hyperSpace.gui.swingExtensions.Constants;

import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;

public class BadgeIconLayerUI extends BadgeLayerUI {
    public BadgeIconLayerUI() {
    }

    @Override
    protected Icon getBadgeIcon(int count) {
        return new BadgeIcon(count, Constants.BADGE_FOREGROUND, Constants.BADGE_BACKGROUND) {
            @Override
            protected Shape getBadgeShape() {
                // The corner arcs are half the 24 pixel size, 12 wide and 12 high, which gives
                // corners with radius 6.
                return new RoundRectangle2D.Double(0, 0, getIconWidth(), getIconHeight(), getIconWidth() / 2.0, getIconHeight() / 2.0);
            }
        };
    }
}
