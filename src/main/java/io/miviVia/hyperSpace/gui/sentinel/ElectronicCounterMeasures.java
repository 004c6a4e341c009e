/*
 * A badge label that starts in a checking state and switches to a passed icon and tooltip after a
 * background task waits three seconds. The constructor sets the starting icon and a badge count of
 * zero. init then widens the border, attaches a popup menu with a disabled Show Threats item and
 * submits the timed task to the supplied executor. shutdown only flips a flag under the object's
 * lock and logs the first time.
 */
package io.miviVia.hyperSpace.gui.sentinel;

import io.miviVia.hyperSpace.gui.imageUtils.ImageUtils;
import io.miviVia.hyperSpace.gui.badgeIcon.BadgeLabel;
import io.miviVia.hyperSpace.gui.badgeIcon.BadgePosition;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ElectronicCounterMeasures extends BadgeLabel {
    private static final Logger LOG = Logger.getLogger(ElectronicCounterMeasures.class.getSimpleName());

    private final ScheduledExecutorService executorService;
    private boolean keepRunning = true;
    private JMenuItem showThreatsMenuItem;

    /**
     * Constructor
     * @param executorService used to run background tasks.
     * @param badgePosition position on the component icon where this badge will appear.
     */
    public ElectronicCounterMeasures(ScheduledExecutorService executorService, BadgePosition badgePosition) {
        // Starts with a badge count of 0, which BadgeIcon does not paint, so no badge shows until
        // the count is raised.
        super(ImageUtils.ecmCheckingIcon, badgePosition, 0);
        this.executorService = executorService;
        init();
    }

    private void init() {
        LOG.log(Level.INFO, "Starting electronic counter measures");
        // Give us some room for the badge
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setComponentPopupMenu(createElectronicCounterMeasuresMenu());
        // The task runs on an executor thread. An interrupt during the three second sleep is
        // swallowed by the catch, which leaves the checking icon and tooltip in place.
        executorService.submit(() -> {
            try {
                setToolTipText("ECM checking system security");
                TimeUnit.SECONDS.sleep(3);
                setIcon(ImageUtils.ecmGoodIcon);
                setToolTipText("ECM tests all passed");
                LOG.log(Level.INFO, "ECM good");
            } catch (Exception ignored) {
            }
        });
    }

    private JPopupMenu createElectronicCounterMeasuresMenu() {
        JPopupMenu electronicCounterMeasuresMenu = new JPopupMenu();
        showThreatsMenuItem = new JMenuItem("Show Threats");
        showThreatsMenuItem.setIcon(ImageUtils.visualizeIcon);
        showThreatsMenuItem.setToolTipText("Show Threats");
        // Disabled when built; once enabled, choosing it calls showThreats.
        showThreatsMenuItem.setEnabled(false);
        showThreatsMenuItem.addActionListener(ae -> showThreats());
        electronicCounterMeasuresMenu.add(showThreatsMenuItem);

        return electronicCounterMeasuresMenu;
    }

    private void showThreats() {
    }

    /**
     * Repeated calls log only the first time, since the flag is already false afterwards.
     */
    public synchronized void shutdown() {
        if (keepRunning) {
            LOG.log(Level.INFO, "Shutdown");
            keepRunning = false;
        }
    }

}
