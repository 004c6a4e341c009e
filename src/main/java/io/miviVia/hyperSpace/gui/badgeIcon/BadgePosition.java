package io.miviVia.hyperSpace.gui.badgeIcon;

/**
 * The relative location for a badge.
 */
public enum BadgePosition {
    /**
     * Corner of the label icon where the badge is drawn.
     */
    northWest,
    northEast,
    southEast,
    southWest
}
