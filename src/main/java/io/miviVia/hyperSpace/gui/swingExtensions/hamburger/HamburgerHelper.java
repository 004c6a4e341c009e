package io.miviVia.hyperSpace.gui.swingExtensions.hamburger;

import io.miviVia.hyperSpace.gui.swingExtensions.Constants;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Builds the navigation bar that sits above a hamburger menu's component.
 */
public final class HamburgerHelper {

    private HamburgerHelper() {
    }

    /**
     * @param backMode whether the bar starts with the back arrow instead of the menu button
     */
    public static HamburgerNavigator createHamburgerMenuNavigator(HamburgerMenu hamburgerMenu, boolean backMode) {
        // The constructor is private, so this factory is the only way to obtain a navigator.
        HamburgerNavigator navigator = new HamburgerNavigator(hamburgerMenu);
        navigator.setBackMode(backMode);
        return navigator;
    }

    /**
     * A bar with one button: in menu mode it opens and closes the menu, in back mode it runs the
     * back action.
     */
    public static final class HamburgerNavigator {
        /**
         * Both icons are shared by every navigator. They hold no state and take their colour from
         * the painted component.
         */
        private static final Icon MENU_ICON = new NavigatorIcon(false);
        private static final Icon BACK_ICON = new NavigatorIcon(true);

        private final JPanel bar = new JPanel(new BorderLayout());
        private final JButton button = new JButton();
        /**
         * A no-op default, so clicking in back mode before setBackAction does nothing.
         */
        private Runnable backAction = () -> {
        };
        private boolean backMode;

        private HamburgerNavigator(HamburgerMenu hamburgerMenu) {
            // Not focusable, so clicking the button leaves keyboard focus where it was.
            button.setFocusable(false);
            // With no fill and no border, only the icon shows.
            button.setContentAreaFilled(false);
            button.setBorderPainted(false);
            button.addActionListener(e -> {
                // backMode is read on each click, so switching modes needs no new listener.
                if (backMode) backAction.run();
                else if (hamburgerMenu.isShowing()) hamburgerMenu.close();
                else hamburgerMenu.open();
            });
            bar.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
            bar.add(button, BorderLayout.WEST);
        }

        public JComponent getComponent() {
            return bar;
        }

        public void setBackAction(Runnable backAction) {
            this.backAction = backAction;
        }

        public void setEnabled(boolean enabled) {
            button.setEnabled(enabled);
        }

        public void setBackMode(boolean backMode) {
            this.backMode = backMode;
            Icon icon = backMode ? BACK_ICON : MENU_ICON;
            button.setIcon(icon);
            // The icon greys itself when the button is disabled, so it serves for both states.
            button.setDisabledIcon(icon);
            button.setToolTipText(backMode ? "Back" : "Menu");
        }
    }

    /**
     * Three bars for the menu, or a left arrow for back, drawn in the button's enabled colour.
     */
    private record NavigatorIcon(boolean back) implements Icon {
        /**
         * Both dimensions are 24, and every coordinate below assumes that box.
         */
        private static final int SIZE = 24;

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(c.isEnabled() ? Constants.WHITE_STAR_BLUE : Constants.WHITE_STAR_ICON_GRAY);
            // Round caps extend 1.25 px past each endpoint, so lines running from 3 to 21 stay
            // inside the 24 px box.
            g2.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.translate(x, y);
            if (back) {
                // The shaft runs along the middle, at y 12. The two heads go 7 px back and 7 px up
                // or down, which gives 45° strokes.
                g2.drawLine(4, 12, 20, 12);
                g2.drawLine(4, 12, 11, 5);
                g2.drawLine(4, 12, 11, 19);
            } else {
                // Three bars at y 6, 12 and 18.
                for (int line = 6; line <= 18; line += 6) g2.drawLine(3, line, 21, line);
            }
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}
