package io.miviVia.hyperSpace.gui.swingExtensions.hamburger;

import io.miviVia.hyperSpace.gui.imageUtils.GuiUtils;
import io.miviVia.hyperSpace.gui.swingExtensions.Constants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import net.miginfocom.swing.MigLayout;

/**
 * A slide-in menu drawn in an internal frame on the parent frame's layered pane, over the bounds
 * of the given component; list, selected item panel and shadow panel sit side by side across its
 * width.
 */
public final class HamburgerMenu {

    // Setting variables
    private float listCoveringPercent = 0.25f;
    private int minListWidth = 150;
    private boolean hideList = false;
    private boolean showing;
    private boolean closeOnIconify = true;
    private boolean closeOnOffMenuTouch = true;

    // Components
    private final JInternalFrame internalFrame = new JInternalFrame();
    private JPanel menuItemPanel;
    private JPanel selectedMenuItemPanel;
    private AbstractHamburgerMenuItem activeMenuItem;
    private final ListChangeController listController = new ListChangeController();
    private final ItemChangeController hamburgerMenuItemController = new ItemChangeController();

    // References
    private final Component component;
    private final JFrame parentFrame;

    // Listeners
    private final CopyOnWriteArrayList<HamburgerMenuListener> listeners = new CopyOnWriteArrayList<>();

    public HamburgerMenu(JFrame parentFrame, Component component) {
        this.parentFrame = parentFrame;
        this.component = component;

        // Create hamburger menu components
        createMenu(component);
        createSelectedMenuItemPanel(component);

        // Configure the hamburger menu's internalFrame
        configureInternalFrame(parentFrame, component);

        // Configure close on iconify
        parentFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowIconified(WindowEvent e) {
                if (closeOnIconify) close();
            }
        });
    }

    /**
     * Configures the hamburger menu's internalFrame.
     *
     * @param parentFrame The parent frame.
     * @param component   The component to paint the internal frame over.
     */
    private void configureInternalFrame(JFrame parentFrame, Component component) {
        // Configure internalFrame
        internalFrame.getContentPane().setLayout(new MigLayout("fill, insets 0"));
        internalFrame.getContentPane().setBackground(parentFrame.getBackground());
        ((JComponent) (internalFrame.getContentPane())).setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
                Constants.WHITE_STAR_BLUE));

        internalFrame.add(menuItemPanel, "west, growx, pushx");
        internalFrame.add(selectedMenuItemPanel, "center, grow");
        internalFrame.add(createShadowPanel(component), "east");

        // Prevents the internalFrame from being moved around and resized wrong.
        ((BasicInternalFrameUI) internalFrame.getUI()).setNorthPane(null);
        internalFrame.setBorder(null);

        // Add the internalFrame over the top of component.
        parentFrame.getLayeredPane().add(internalFrame, 100);

        internalFrame.setOpaque(false);

        // If the parent frame is resized while the menu is opened.
        parentFrame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent evt) {
                menuItemPanel.invalidate();
                internalFrame.pack();
                updateInternalFrameBounds();
            }
        });
    }

    /**
     * Creates the list of options available in the hamburger menu.
     *
     * @param component The component to paint the internal frame over
     */
    private void createMenu(Component component) {
        // Create hamburger menu List panel
        menuItemPanel = new JPanel(new MigLayout("fillx, wrap 1, insets 5 5 5 5", "[center]", "[][][]")) {
            @Override
            public Dimension getPreferredSize() {
                if (hideList)
                    return new Dimension((int) (component.getWidth() * listController.getDelta()), component.getHeight());
                // Width is the larger of minListWidth and listCoveringPercent of the component,
                // capped at the component width, all scaled by the list delta (0 when closed, 1
                // when open). Example: width 1000, percent 0.25, delta 1 gives 1000 / (100 / 25) =
                // 250, and 150 < 250 < 1000, so 250.
                return new Dimension(Math.min((int) (component.getWidth() * listController.getDelta()),
                        Math.max((int) (minListWidth * listController.getDelta()),
                                (int) (component.getWidth() / (100f / (int) (listCoveringPercent * 100)) * listController.getDelta()))),
                        component.getHeight());

            }
        };

        Border border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 2,
                        Constants.WHITE_STAR_BLUE),
                BorderFactory.createEmptyBorder(0, 5, 0, 5));

        menuItemPanel.setBorder(border);
    }

    /**
     * Creates the selected menu item panel.
     *
     * @param component The backing component whose size is used for the panel
     */
    private void createSelectedMenuItemPanel(Component component) {
        selectedMenuItemPanel = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                if (hideList) {
                    return new Dimension(component.getWidth() - menuItemPanel.getPreferredSize().width, component.getHeight());
                } else {
                    // The item panel takes the width left beside the list, scaled by the item
                    // delta so it slides open from zero.
                    return new Dimension((int) ((component.getWidth() - menuItemPanel.getPreferredSize().width * listController.getDelta()) * hamburgerMenuItemController.getDelta()), component.getHeight());
                }
            }
        };
        selectedMenuItemPanel.setBorder(BorderFactory.createEmptyBorder());
        selectedMenuItemPanel.setVisible(false);
    }

    /**
     * Creates the shadow panel which acts as a button to close the menu.
     *
     * @param component The component whose size is used for the panel.
     * @return The shadow panel.
     */
    private JPanel createShadowPanel(Component component) {
        JPanel shadowPanel = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                if (hideList)
                    return selectedMenuItemPanel.getPreferredSize();
                else
                    return new Dimension(component.getWidth() - (menuItemPanel.getPreferredSize().width +
                            selectedMenuItemPanel.getPreferredSize().width), component.getHeight());
            }
        };
        shadowPanel.setOpaque(false);
        shadowPanel.setBorder(BorderFactory.createEmptyBorder());
        shadowPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                if (closeOnOffMenuTouch) close();
            }
        });
        return shadowPanel;
    }

    /**
     * Adds a new item to the hamburger menu.
     *
     * @param item The hamburger menu item to add.
     */
    public void addItem(AbstractHamburgerMenuItem item) {
        switch (item.getType()) {
            case url, button:
                JButton jButton = new JButton(item.getIcon());
                jButton.setMargin(new Insets(5, 10, 5, 5));
                jButton.setHorizontalAlignment(SwingConstants.LEFT);
                jButton.setIconTextGap(10);
                jButton.setText(item.getName());
                jButton.setFont(Constants.listFont);
                jButton.addActionListener(e -> openItem(item));
                menuItemPanel.add(jButton, "center, wrap, growx, pushx");
                break;
            case header:
                JLabel jLabel = new JLabel(item.getName());
                jLabel.setHorizontalAlignment(SwingConstants.CENTER);
                jLabel.setFont(Constants.headerFont);
                jLabel.setBorder(BorderFactory.createEmptyBorder(10, 0, 20, 0));
                menuItemPanel.add(jLabel, "center, wrap, growx, pushx");
                break;
            case agentIcon:
                jLabel = new JLabel(item.getName(), item.getIcon(), SwingConstants.CENTER);
                jLabel.setHorizontalAlignment(SwingConstants.CENTER);
                jLabel.setHorizontalTextPosition(SwingConstants.CENTER);
                jLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
                jLabel.setFont(Constants.subHeaderFont);
                jLabel.setBorder(BorderFactory.createEmptyBorder(10,  0, 20,0));
                menuItemPanel.add(jLabel, "center, wrap, growx, pushx");
                break;

        }
    }


    /**
     * Opens the menu.
     */
    public void open() {
        // The flag makes repeated open calls no-ops, so the animation and listeners run once per
        // state change.
        if (showing) return;
        showing = true;
        // Bounds are set before showing so the frame appears over the component's current
        // position.
        updateInternalFrameBounds();
        internalFrame.setVisible(true);
        listController.increment();
        listeners.forEach(listener -> listener.menuOpened(this));
    }

    /**
     * Closes the menu.
     */
    public void close() {
        if (!showing) return;
        showing = false;
        // An open item is closed first so its panel collapses and itemClosed fires before
        // menuClosed.
        if (activeMenuItem != null) closeItem();
        listController.decrement();
        listeners.forEach(listener -> listener.menuClosed(this));
    }

    /**
     * Sets the menu item that is selected and active
     */
    public void openItem(AbstractHamburgerMenuItem item) {
        // With hideList set, the list slides shut while an item is shown; closeItem slides it
        // back.
        if (hideList && !item.getType().equals(HamburgerMenuItemType.url)) listController.decrement();
        selectedMenuItemPanel.removeAll();
        // URL items only open the link; no item becomes active and the item panel is left empty.
        if (item.getType().equals(HamburgerMenuItemType.url)) {
            System.out.println("Opening URL: " + item.getURL());
            GuiUtils.showURL(item.getURL());
        } else {
            item.setup(selectedMenuItemPanel);
            selectedMenuItemPanel.setVisible(true);

            boolean hasActiveItem = activeMenuItem != null;
            activeMenuItem = item;
            // The item animation only runs when no item was active; switching items replaces the
            // content at full width.
            if (!hasActiveItem)
                hamburgerMenuItemController.increment();
        }
        internalFrame.pack();
        listeners.forEach(listener -> listener.itemOpened(item));
    }

    /**
     * Sets no item to be active
     */
    public void closeItem() {
        // The item is saved so listeners still get it after the field is cleared.
        AbstractHamburgerMenuItem hamburgerMenuItem = activeMenuItem;
        activeMenuItem = null;
        // Clearing of the item panel happens in decrementComplete, after the slide-out ends.
        hamburgerMenuItemController.decrement();
        if (hideList) listController.increment();
        menuItemPanel.setVisible(true);
        menuItemPanel.invalidate();
        internalFrame.pack();
        listeners.forEach(listener -> listener.itemClosed(hamburgerMenuItem));
    }

    /**
     * Sets whether to hide the list when an item is selected or not
     */
    public void setHideList(boolean hideList) {
        if (this.hideList == hideList) return;
        this.hideList = hideList;
        // Visibility only changes while an item is shown; otherwise the list stays visible.
        if (activeMenuItem != null)
            menuItemPanel.setVisible(!hideList);
        menuItemPanel.invalidate();
        internalFrame.pack();
    }

    /**
     * Sets the share of the frame that the menu list covers.
     *
     * @param percent The percentage of the frame to cover up.
     */
    public void setListCoveringPercent(float percent) {
        // Exact float compare; an unchanged value skips the relayout.
        if (percent == listCoveringPercent) return;
        listCoveringPercent = percent;
        menuItemPanel.invalidate();
        internalFrame.pack();
    }

    public boolean getHideList() {
        return hideList;
    }

    public boolean getCloseOnIconify() {
        return closeOnIconify;
    }

    /**
     * Sets whether to close the hamburger menu when the parent frame is minimized.
     *
     * @param enabled Whether to close the menu or not.
     */
    public void setCloseOnIconify(boolean enabled) {
        closeOnIconify = enabled;
    }


    public boolean getCloseOnOffMenuTouch() {
        return closeOnOffMenuTouch;
    }

    /**
     * Sets whether to close the hamburger menu when a user clicks anywhere outside the hamburger menu.
     *
     * @param enabled Whether to close the menu or not.
     */
    public void setCloseOnOffMenuTouch(boolean enabled) {
        closeOnOffMenuTouch = enabled;
    }

    /**
     * Gets the current active hamburger menu item, or null if none are active.
     *
     * @return The currently active hamburger menu item object.
     */
    public AbstractHamburgerMenuItem activeItem() {
        return activeMenuItem;
    }

    public float getListCoveringPercent() {
        return listCoveringPercent;
    }

    public int getMinListWidth() {
        return minListWidth;
    }

    /**
     * Sets the minimum width in pixels that the menu list panel should have.
     *
     * @param minListWidth The number of pixels.
     */
    public void setMinListWidth(int minListWidth) {
        this.minListWidth = minListWidth;
        menuItemPanel.invalidate();
        internalFrame.pack();
    }

    /**
     * Sets the bounds of the hamburger menu's internal frame.
     */
    private void updateInternalFrameBounds() {
        // The component's origin is converted to layered pane coordinates so the frame lines up
        // with it wherever it sits in the frame.
        Point origin = SwingUtilities.convertPoint(component, 0, 0, parentFrame.getLayeredPane());
        internalFrame.setBounds(origin.x, origin.y, component.getWidth(), component.getHeight());
    }

    /**
     * Adds a listener to listen for hamburger menu events.
     *
     * @param listener The listener to add.
     */
    public void addHamburgerMenuListener(HamburgerMenuListener listener) {
        // A listener already registered is not added twice; the copy-on-write list lets listeners
        // add or remove listeners while being notified.
        listeners.addIfAbsent(listener);
    }

    /**
     * Removes the hamburger menu listener.
     *
     * @param listener The listener to remove.
     */
    public void removeHamburgerMenuListener(HamburgerMenuListener listener) {
        listeners.remove(listener);
    }

    /**
     * Gets whether the hamburger menu is showing or not.
     *
     * @return True if it is showing, false otherwise.
     */
    public boolean isShowing() {
        return showing;
    }


    /**
     * Drives the list slide and the background tint; delta moves in 0.05 steps.
     */
    private class ListChangeController extends DeltaChangeController {
        ListChangeController() {
            super(0.05f);
        }

        @Override
        public void step() {
            // Steps near either end use a longer 25 ms delay, giving a slow start and finish with
            // a faster 10 ms middle.
            if (getDelta() < 0.2f || getDelta() > 0.8f)
                setTimerDelay(25);
            else
                setTimerDelay(10);
            // The tint alpha goes from 0 to 50 as the delta rises, so the backdrop darkens as the
            // list opens.
            internalFrame.getContentPane().setBackground(new Color(0, 0, 0, (int) (50 * getDelta())));
            menuItemPanel.invalidate();
            internalFrame.pack();
        }

        @Override
        public void decrementComplete() {
            // Checking showing skips hiding if the menu was reopened before the closing slide
            // finished.
            if (!isShowing())
                internalFrame.setVisible(false);
        }
    }

    private class ItemChangeController extends DeltaChangeController {
        ItemChangeController() {
            super(0.05f);
        }

        public void step() {
            if (getDelta() < 0.2f || getDelta() > 0.8f)
                setTimerDelay(25);
            else
                setTimerDelay(10);
            selectedMenuItemPanel.invalidate();
            internalFrame.pack();
        }

        @Override
        public void decrementComplete() {
            // Content is removed only once the slide-out ends, so it stays visible while
            // shrinking.
            selectedMenuItemPanel.removeAll();
            selectedMenuItemPanel.setVisible(false);
            menuItemPanel.invalidate();
            internalFrame.pack();
        }
    }
}
