/*
 * Menu entry kinds: url and button become buttons, the rest labels.
 */
package io.miviVia.hyperSpace.gui.swingExtensions.hamburger;

public enum HamburgerMenuItemType {
    button, header, url, agentIcon
}
