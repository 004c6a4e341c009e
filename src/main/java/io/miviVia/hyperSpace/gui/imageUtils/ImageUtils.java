/*
 * Loads SVG resources into fixed-size icons held in static fields, and maps application type
 * strings and connection or discovery states to those icons. It also builds Lottie icons and
 * panels on demand, and converts and writes raster images. Every icon field is built through
 * getImageIcon as the class initializes, so a resource that fails to load leaves its field null
 * instead of failing class loading. The drop handler in ImageDragAndDropDecorator passes dropped
 * AWT images through toBufferedImage before calling its listener. saveBufferedImage flattens an
 * image to RGB, then writes it with the first ImageIO writer for the requested format.
 */
package io.miviVia.hyperSpace.gui.imageUtils;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import io.miviVia.content.FileType;
import io.miviVia.hyperSpace.gui.lottie.LottieIcon;
import io.miviVia.hyperSpace.gui.lottie.LottieResourcePanel;
import io.miviVia.hyperSpace.service.AgentConfiguration;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.ReplicatorDiscoveryHint;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Holds only static members; the icon fields are created in declaration order the first time the
 * class is used, so each SVG is parsed once and shared by all callers.
 */
public final class ImageUtils {

    //Normal Icons

    public final static ImageIcon visibilityOnIcon = getImageIcon("visibilityon.svg", 24);
    public final static ImageIcon visibilityOffIcon = getImageIcon("visibilityoff.svg", 24);

    /**
     * A file loaded at several sizes yields separate icon objects, e.g. merlinConfused.svg here at
     * 24 and again below at 16.
     */
    public static final ImageIcon merlinDerpedIcon = getImageIcon("merlinDerped.svg", 24);
    public static final ImageIcon merlineHappyIcon = getImageIcon("merlinHappy.svg",24);
    public static final ImageIcon merlineConfusedIcon = getImageIcon("merlinConfused.svg",24);
    public static final ImageIcon smallMerlineConfusedIcon = getImageIcon("merlinConfused.svg",16);
    public static final ImageIcon merlineBarfingIcon = getImageIcon("merlinBarfing.svg",18);

    /**
     * The three-argument overload sizes width and height independently, here 600 by 300, for
     * images that are not square.
     */
    public static final ImageIcon splashIcon = getImageIcon("HSSplash.svg", 600, 300);
    public static final ImageIcon splashNEDisabledIcon = getImageIcon("HSSplashNEDisabled.svg", 600, 300);
    public static final ImageIcon splashNEEnabledIcon = getImageIcon("HSSplashNEEnabled.svg", 600, 300);
    public static final ImageIcon splashNoEnabledIcon = getImageIcon("HSSplashNoEnabled.svg", 600, 300);
    public static final ImageIcon splashVPNDisabledIcon = getImageIcon("HSSplashVPNDisabled.svg", 600, 300);
    public static final ImageIcon splashVPNEnabledIcon = getImageIcon("HSSplashVPNEnabled.svg", 600, 300);

    public final static ImageIcon ecmCheckingIcon = getImageIcon("ECMPendingFINAL.svg", 60);
    public final static ImageIcon ecmGoodIcon = getImageIcon("ECMPassFINAL.svg", 60);
    public final static ImageIcon ecmBadIcon = getImageIcon("ECMFailFINAL.svg", 60);

    public final static ImageIcon ecmWarning = getImageIcon("ECMWarning.svg", 60);

    public final static ImageIcon coreConnectedIcon = getImageIcon("coreConnectedFINAL.svg", 60);
    public final static ImageIcon coreDisconnectedIcon = getImageIcon("coreNotConnectedFINAL.svg", 60);
    public final static ImageIcon coreOfflineIcon = getImageIcon("coreOffline.svg", 60);
    public final static ImageIcon coreBackoffDelayIcon = getImageIcon("backoffDelay.svg", 60);
    public final static ImageIcon startingCoreConnectionIcon = getImageIcon("startingCoreConnection.svg", 60);
    public final static ImageIcon askForReplicatorIcon = getImageIcon("askForReplicator.svg", 60);
    public final static ImageIcon startSalutationIcon = getImageIcon("startingSalutation.svg", 60);
    public final static ImageIcon waitingForIPAddressIcon = getImageIcon("waitingForIPAddress.svg", 60);

    public final static ImageIcon hyperspaceConduitsUnAvailable = getImageIcon("HyperspaceConnectionsUnAvailable.svg", 60);
    public final static ImageIcon hyperspaceConduitsAvailable = getImageIcon("HyperspaceConnectionsAvailable.svg", 60);

    //SmallIcons

    public final static ImageIcon addIcon = getImageIcon("add.svg", 12);
    public final static ImageIcon deleteIcon = getImageIcon("delete.svg", 12);
    public final static ImageIcon editIcon = getImageIcon("edit.svg", 12);

    public final static ImageIcon conduitUpTunnel = getImageIcon("ConduitUpTunnel.svg", 18);
    public final static ImageIcon conduitDownTunnel = getImageIcon("ConduitDownTunnel.svg", 18);
    public final static ImageIcon conduitUpP2P = getImageIcon("ConduitUpP2P.svg", 18);
    public final static ImageIcon conduitDownP2P = getImageIcon("ConduitDownP2P.svg", 18);
    public final static ImageIcon offline = getImageIcon("Offline.svg", 16);
    public final static ImageIcon quarantine = getImageIcon("Quarantine.svg", 18);

    public final static ImageIcon zeroizeIcon = getImageIcon("zeroize.svg", 16);
    public final static ImageIcon hyperLinkIcon = getImageIcon("hyperlink.svg", 16);
    public final static ImageIcon copyIcon = getImageIcon("copy.svg", 20);
    public final static ImageIcon showEmailIcon = getImageIcon("showEmail.svg", 16);
    public final static ImageIcon visualizeIcon = getImageIcon("visualize.svg", 16);
    public final static ImageIcon logLevelIcon = getImageIcon("logLevel.svg", 16);
    public final static ImageIcon largeLogLevelIcon = getImageIcon("logLevel.svg", 64);
    public final static ImageIcon resetIcon = getImageIcon("reset.svg", 16);
    public final static ImageIcon optimizeIcon = getImageIcon("optimize.svg", 16);

    public final static ImageIcon federationAgentIcon = getImageIcon("FederationAgent.svg", 20);
    public final static ImageIcon serviceAgentIcon = getImageIcon("ServiceAgent.svg", 20);
    public final static ImageIcon connectionAgentIcon = getImageIcon("ConnectionAgent.svg", 20);
    public final static ImageIcon proxyAgentIcon = getImageIcon("ProxyAgent.svg", 20);

    public final static ImageIcon powerPolicyIcon = getImageIcon("power.svg",16);
    public final static ImageIcon largePowerPolicyIcon = getImageIcon("power.svg", 48);

    public final static ImageIcon replicatorAgentIcon = getImageIcon("ReplicatorAgent.svg", 16);

    public final static ImageIcon watchTutorialIcon = getImageIcon("WatchTutorial.svg", 192, 33);
    public final static ImageIcon watchTutorialHoverIcon = getImageIcon("WatchTutorialHover.svg", 192, 33);
    public final static ImageIcon grantPermissionIcon = getImageIcon("GrantPermission.svg", 192, 33);
    public final static ImageIcon grantPermissionHoverIcon = getImageIcon("GrantPermissionHover.svg", 192, 33);

    //Application Icons (for buttons and OS application specific tool bars)

    public final static ImageIcon federationAgentApplicationIcon = getImageIcon("FederationAgent.svg", 48);
    public final static ImageIcon serviceAgentApplicationIcon = getImageIcon("ServiceAgent.svg", 48);
    public final static ImageIcon connectionAgentApplicationIcon = getImageIcon("ConnectionAgent.svg", 48);

    public final static ImageIcon spreadsheetIcon = getImageIcon("spreadsheet.svg", 18);
    public final static ImageIcon selectAllIcon = getImageIcon("selectAll.svg", 16);
    public final static ImageIcon deselectAllIcon = getImageIcon("deselectAll.svg", 16);


    public final static ImageIcon proxyAgentApplicationIcon = getImageIcon("ProxyAgent.svg", 48);

    /**
     * Passed to the Lottie constructors as a separate argument rather than concatenated here, so
     * this path has no trailing slash.
     */
    public final static String LOTTIE_RESOURCE_PATH = "io/miviVia/gui/lottie";

    /**
     * Ends with a slash because getImageIcon appends the file name directly, e.g. "add.svg"
     * becomes "io/miviVia/gui/icons/add.svg". The icon fields above read this during static
     * initialization even though it is declared later; that works because a final String set from
     * a literal is a constant variable, which the compiler inlines.
     */
    public final static String SVG_RESOURCE_PATH = "io/miviVia/gui/icons/";


    /**
     * Builds a new panel on each call; nothing is cached.
     */
    public static LottieResourcePanel getLottiePanel(final String fileName) {
        return new LottieResourcePanel(LOTTIE_RESOURCE_PATH, fileName);
    }

    /**
     * Square convenience form that passes targetSize as both width and height, e.g. 32 becomes 32
     * by 32.
     */
    public static LottieIcon getLottieIcon(final String fileName, final int targetSize) {
       return getLottieIcon(fileName, targetSize, targetSize);
    }

    /**
     * Leaves the icon at whatever size LottieIcon chooses by default.
     */
    public static LottieIcon getLottieIcon(final String fileName) {
        return new LottieIcon(LOTTIE_RESOURCE_PATH, fileName);
    }

    /**
     * The size is set after construction, so the icon returned is already sized.
     */
    public static LottieIcon getLottieIcon(final String fileName, final int width, final int height) {
        LottieIcon icon = new LottieIcon(LOTTIE_RESOURCE_PATH, fileName);
        icon.setIconSize(width, height);
        return icon;
    }

    /**
     * Any exception from loading is swallowed and null returned, so every icon field may be null
     * and code that draws them must allow for that.
     */
    private static ImageIcon getImageIcon(String name, int targetSize) {
        try {
            return new FlatSVGIcon(SVG_RESOURCE_PATH + name, targetSize, targetSize);
        } catch (Exception e) {
            return null;
        }
    }

    private static ImageIcon getImageIcon(String name, int width, int height) {
        try {
            return new FlatSVGIcon(SVG_RESOURCE_PATH + name, width, height);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Flags are checked in a fixed order and the first true one wins; when none is set the proxy
     * icon is the fallback.
     */
    public static ImageIcon getMyApplicationImageIcon() {
        if (AgentConfiguration.FEDERATION_AGENT) return federationAgentApplicationIcon;
        if (AgentConfiguration.SERVICE_AGENT) return serviceAgentApplicationIcon;
        if (AgentConfiguration.CONNECTION_AGENT) return connectionAgentApplicationIcon;
        return proxyAgentApplicationIcon;
    }

    public static Icon getIconForApplicationType(final String applicationTYpe) {
       // Guarded because a switch on a null String throws NullPointerException; null gets the same
       // icon as an unknown type.
       if (applicationTYpe == null) return merlineConfusedIcon;
       return switch(applicationTYpe) {
           case "io.miviVia.hyperspace.federationAgent" -> federationAgentIcon;
           case "io.miviVia.hyperspace.serviceAgent" -> serviceAgentIcon;
           case "io.miviVia.hyperspace.connectionAgent" -> connectionAgentIcon;
           case "io.miviVia.hyperspace.proxyAgent" -> proxyAgentIcon;
           default -> merlineConfusedIcon;
       };
    }

    /**
     * Null skips the switch and ends at the offline icon below.
     */
    public static Icon getConduitStatusIcon(final ConnectionType connectionType, boolean hyperSpaceActive) {
        if (connectionType != null) switch (connectionType) {
            case ConnectionType.none -> {
                return offline;
            }
            case ConnectionType.quarantine -> {
                return quarantine;
            }
            // Both directions share one icon pair; hyperSpaceActive alone picks up or down, e.g.
            // client with true gives conduitUpP2P.
            case ConnectionType.client, ConnectionType.server -> {
                if (hyperSpaceActive) return conduitUpP2P; else return conduitDownP2P;
            }
            case ConnectionType.clientTunnel, ConnectionType.serverTunnel -> {
                if (hyperSpaceActive) return conduitUpTunnel; else return conduitDownTunnel;
            }
        }
        // Reached for null and for any enum constant the switch does not list.
        return offline;
    }

    /**
     * Each listed discovery state has its own icon; anything else shows as disconnected.
     */
    public static Icon getCoreStatusIcon(final ReplicatorDiscoveryHint replicatorDiscoveryHint) {
        if (replicatorDiscoveryHint != null) switch (replicatorDiscoveryHint) {
            case ReplicatorDiscoveryHint.connected -> {
                return coreConnectedIcon;
            }
            case ReplicatorDiscoveryHint.disconnected -> {
                return coreDisconnectedIcon;
            }
            case ReplicatorDiscoveryHint.offLine -> {
                return coreOfflineIcon;
            }
            case ReplicatorDiscoveryHint.backoffDelay -> {
                return coreBackoffDelayIcon;
            }
            case ReplicatorDiscoveryHint.startingConnection -> {
                return startingCoreConnectionIcon;
            }
            case ReplicatorDiscoveryHint.askingForReplicator -> {
                return askForReplicatorIcon;
            }
            case ReplicatorDiscoveryHint.startingSalutations -> {
                return startSalutationIcon;
            }
            case ReplicatorDiscoveryHint.waitingForIPAddress -> {
                return waitingForIPAddressIcon;
            }
            default -> {
                return coreDisconnectedIcon;
            }
        }
        // Only a null hint reaches this line, since the switch has a default branch that returns.
        return coreDisconnectedIcon;
    }

    /**
     * Returns the argument itself when it is already a BufferedImage, so the caller may receive
     * the same object and see later changes to it.
     */
    public static BufferedImage toBufferedImage(final Image image) {
        if (image instanceof BufferedImage) return (BufferedImage) image;
        // Uses the image's own width and height with observer null, so the size must already be
        // known; getWidth(null) returns -1 when it is not, and BufferedImage rejects non-positive
        // sizes. ARGB keeps any transparency of the source.
        final BufferedImage buffered = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = buffered.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        return buffered;
    }

    /**
     * Converts the image to TYPE_INT_RGB if it is of another type, then writes it
     * with the first ImageIO writer for the given file type.
     *
     * @param bufferedImage value to be written
     * @param outputFile output file
     * @param fileTYpe type fo the output file
     * @param quality -> see javax.imageio.ImageWriteParam.setCompressionQuality(float quality)
     * @throws IOException if the image cannot be written
     */
    public static void saveBufferedImage(BufferedImage bufferedImage, final File outputFile, final FileType fileTYpe, final float quality) throws IOException {
        // Convert the image into a standard RGB format
        if (BufferedImage.TYPE_INT_RGB != bufferedImage.getType()) {
            // A new RGB image starts with every pixel zero, so transparent areas of the source
            // come out black once drawn onto it.
            final BufferedImage convertedImage = new BufferedImage(
                    bufferedImage.getWidth(),
                    bufferedImage.getHeight(),
                    BufferedImage.TYPE_INT_RGB
            );
            final Graphics graphics = convertedImage.getGraphics();
            graphics.drawImage(bufferedImage, 0, 0, null);
            graphics.dispose();
            // bufferedImage now refers to the converted image
            bufferedImage = convertedImage;
        }

        // Write the image using ImageIO
        ImageWriter imageWriter = ImageIO.getImageWritersByFormatName(fileTYpe.name()).next();
        // Takes the first writer the iterator yields for fileTYpe.name() used as the format name;
        // next() throws NoSuchElementException when ImageIO has no writer for that name.
        ImageWriteParam imageWriteParam = imageWriter.getDefaultWriteParam();

        // setCompressionMode throws UnsupportedOperationException on writers without compression,
        // so quality is applied only when this check passes and is otherwise ignored.
        if (imageWriteParam.canWriteCompressed()) {
            imageWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // ImageWriteParam accepts values from 0 to 1 and throws IllegalArgumentException
            // outside that range.
            imageWriteParam.setCompressionQuality(quality);
        }

        // The stream is closed by try-with-resources before the finally block runs, so the writer
        // is disposed only after its output is closed.
        try (ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(outputFile)) {
            imageWriter.setOutput(imageOutputStream);

            IIOImage iioImage = new IIOImage(bufferedImage, null, null);

            // Null stream metadata and a param built from this writer's defaults, with any
            // explicit compression set above.
            imageWriter.write(null, iioImage, imageWriteParam);
        } finally {
            // Runs on success and on failure so the writer's resources are always released.
            imageWriter.dispose();
        }
    }

}
