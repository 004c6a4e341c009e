/*
 * Models hamburger-menu entries as immutable values with a type, a name, an optional icon and an
 * optional URL. Static factories choose the type and the setup behaviour. Agent icons, headers and
 * hyperlinks become LabelItems, whose setup adds nothing. A button becomes an anonymous subclass
 * whose setup lays out a title over a component taken from its supplier. A caller reads the
 * getters to draw an entry and calls setup with the item area when the entry is opened.
 */
package io.miviVia.hyperSpace.gui.swingExtensions.hamburger;

import io.miviVia.hyperSpace.gui.swingExtensions.Constants;

import java.awt.BorderLayout;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * An entry of the hamburger menu. Only button items have content: each time one is opened, its
 * supplier builds a fresh panel, shown under the item's name in the menu's item area.
 */
public abstract class AbstractHamburgerMenuItem {
    private final HamburgerMenuItemType type;
    private final String name;
    private final Icon icon;
    /**
     * Only createHyperLink sets this field. It is null for every other kind of item.
     */
    private final String url;

    protected AbstractHamburgerMenuItem(HamburgerMenuItemType type, String name, Icon icon, String url) {
        this.type = type;
        this.name = name;
        this.icon = icon;
        this.url = url;
    }

    public static AbstractHamburgerMenuItem createAgentIcon(String name, Icon icon) {
        return new LabelItem(HamburgerMenuItemType.agentIcon, name, icon, null);
    }

    public static AbstractHamburgerMenuItem createHeader(String name) {
        return new LabelItem(HamburgerMenuItemType.header, name, null, null);
    }

    public static AbstractHamburgerMenuItem createHyperLink(String name, String url) {
        return new LabelItem(HamburgerMenuItemType.url, name, null, url);
    }

    public static AbstractHamburgerMenuItem createButton(String name, Icon icon, Supplier<? extends JComponent> panelSupplier) {
        // The anonymous class captures name, icon and panelSupplier. panelSupplier.get() runs
        // inside setup, not at creation, so building the content waits until the item is shown.
        return new AbstractHamburgerMenuItem(HamburgerMenuItemType.button, name, icon, null) {
            @Override
            public void setup(JPanel container) {
                JLabel title = new JLabel(name, icon, JLabel.LEADING);
                title.setFont(Constants.headerFont);
                title.setIconTextGap(10);
                // The 10-pixel bottom gap separates the title from the supplied content below it.
                title.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
                // setup replaces the container's layout and border, so it overrides whatever the
                // previously shown item set on the shared container.
                container.setLayout(new BorderLayout());
                container.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                container.add(title, BorderLayout.NORTH);
                container.add(panelSupplier.get(), BorderLayout.CENTER);
            }
        };
    }

    public HamburgerMenuItemType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getURL() {
        return url;
    }

    /**
     * Fills the menu's (emptied) item area with this item's content.
     */
    public abstract void setup(JPanel container);

    /**
     * Used by the three factories whose items have no content, so its setup leaves the container
     * untouched.
     */
    private static final class LabelItem extends AbstractHamburgerMenuItem {
        private LabelItem(HamburgerMenuItemType type, String name, Icon icon, String url) {
            super(type, name, icon, url);
        }

        @Override
        public void setup(JPanel container) {
        }
    }
}
