package io.miviVia.hyperSpace.gui.imageUtils;

import java.awt.Desktop;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opening links with the desktop, and display names of application types.
 */
public final class GuiUtils {
    private static final Logger LOG = Logger.getLogger(GuiUtils.class.getSimpleName());

    private GuiUtils() {
    }

    /**
     * Hands the URL (https:, tel: ...) to the desktop's handler for its scheme; failures are only
     * logged.
     */
    public static void showURL(String url) {
        // Every exception is caught here, including a malformed URI from the URI constructor, so
        // callers never see a failure.
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                Desktop.getDesktop().browse(new URI(url));
            else
                LOG.log(Level.WARNING, "No desktop browser to open {0}", url);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unable to open " + url, e);
        }
    }

    /**
     * The HyperSpace agent types get their display names; any other type is returned unchanged.
     */
    public static String getDescriptionForApplicationType(String applicationType) {
        // Matching is exact and case-sensitive. A null type throws NullPointerException, because a
        // switch on a null String does.
        return switch (applicationType) {
            case "io.miviVia.hyperspace.federationAgent" -> "Federation Agent";
            case "io.miviVia.hyperspace.serviceAgent" -> "Service Agent";
            case "io.miviVia.hyperspace.connectionAgent" -> "Connection Agent";
            case "io.miviVia.hyperspace.proxyAgent" -> "Proxy Agent";
            default -> applicationType;
        };
    }
}
