/*
 * Callbacks HamburgerMenu fires on menu or item open and close; each defaults to nothing.
 */
package io.miviVia.hyperSpace.gui.swingExtensions.hamburger;

public interface HamburgerMenuListener {

    default void menuOpened(HamburgerMenu hamburgerMenu) {

    }

    default void menuClosed(HamburgerMenu hamburgerMenu) {
    }

    /**
     * Also fired for url items, which never become active.
     */
    default void itemOpened(AbstractHamburgerMenuItem item) {
    }

    default void itemClosed(AbstractHamburgerMenuItem item) {
    }
}
