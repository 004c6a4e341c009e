package io.miviVia.hyperSpace.gui.badgeIcon;

/**
 * Badge shape options.
 */
public enum BadgeShape {
    /**
     * Listed shape choices for a badge.
     */
    circle, 
    square
}
