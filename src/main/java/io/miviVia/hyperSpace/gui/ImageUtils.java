/*
 * Holds the GUI's shared color and SVG icons, which are loaded from the classpath as static
 * constants when the class initializes. It maps application type strings and connection types to
 * those icons. It also provides two image helpers: one turns any AWT Image into a BufferedImage,
 * and one writes a BufferedImage through an ImageIO writer chosen by a FileType name. Icon loading
 * swallows exceptions, so any icon constant can be null, and callers that draw them must allow for
 * that.
 */
package io.miviVia.hyperSpace.gui;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import io.miviVia.content.FileType;
import io.miviVia.networking.ConnectionType;

import java.awt.Color;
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

public final class ImageUtils {

  /**
   * The hex components give the RGB color (70, 111, 244); NetworkStatisticsPanel uses it for
   * header text.
   */
  public static final Color WHITE_STAR_BLUE = new Color(0x46, 0x6f, 0xf4);

  /**
   * Static fields initialize in textual order, and each calls the loader below when the class is
   * first used.
   */
  public static final ImageIcon visibilityOnIcon = getImageIcon("visibilityon.svg", 24);
  public static final ImageIcon visibilityOffIcon = getImageIcon("visibilityoff.svg", 24);

  public static final ImageIcon merlinDerpedIcon = getImageIcon("merlinDerped.svg", 24);
  public static final ImageIcon merlineHappyIcon = getImageIcon("merlinHappy.svg", 24);
  public static final ImageIcon merlineConfusedIcon = getImageIcon("merlinConfused.svg", 24);
  /**
   * The same SVG at 16 pixels instead of 24, for places that need the smaller icon.
   */
  public static final ImageIcon smallMerlineConfusedIcon = getImageIcon("merlinConfused.svg", 16);
  public static final ImageIcon merlineBarfingIcon = getImageIcon("merlinBarfing.svg", 24);

  /**
   * Uses the width/height overload because the splash is not square (600 by 300).
   */
  public static final ImageIcon splashIcon = getImageIcon("HyperspaceSplash2.svg", 600, 300);

  public static final ImageIcon ecmCheckingIcon = getImageIcon("ECMPendingFINAL.svg", 128);
  public static final ImageIcon ecmGoodIcon = getImageIcon("ECMPassFINAL.svg", 128);
  public static final ImageIcon ecmBadIcon = getImageIcon("ECMFailFINAL.svg", 128);
  public static final ImageIcon coreConnectedIcon = getImageIcon("coreConnectedFINAL.svg", 128);
  public static final ImageIcon coreDisconnectedIcon = getImageIcon("coreNotConnectedFINAL.svg", 128);
  public static final ImageIcon qvpnIcon = getImageIcon("QVPNFINAL.svg", 128);
  public static final ImageIcon hyperspaceConduitIcon = getImageIcon("HyperspaceConnectionsFINAL.svg", 128);

  public static final ImageIcon addIcon = getImageIcon("add.svg", 16);
  public static final ImageIcon deleteIcon = getImageIcon("delete.svg", 16);
  public static final ImageIcon editIcon = getImageIcon("edit.svg", 16);
  public static final ImageIcon conduitUpTunnel = getImageIcon("ConduitUpTunnel.svg", 16);
  public static final ImageIcon conduitDownTunnel = getImageIcon("ConduitDownTunnel.svg", 16);
  public static final ImageIcon conduitUpP2P = getImageIcon("ConduitUpP2P.svg", 16);
  public static final ImageIcon conduitDownP2P = getImageIcon("ConduitDownP2P.svg", 16);
  public static final ImageIcon offline = getImageIcon("Offline.svg", 16);
  public static final ImageIcon quarantine = getImageIcon("Quarantine.svg", 16);
  public static final ImageIcon zeroizeIcon = getImageIcon("zeroize.svg", 16);
  public static final ImageIcon hyperLinkIcon = getImageIcon("hyperlink.svg", 16);
  public static final ImageIcon copyIcon = getImageIcon("copy.svg", 16);
  public static final ImageIcon showEmailIcon = getImageIcon("showEmail.svg", 16);
  public static final ImageIcon visualizeIcon = getImageIcon("visualize.svg", 16);
  public static final ImageIcon logLevelIcon = getImageIcon("logLevel.svg", 16);
  public static final ImageIcon largeLogLevelIcon = getImageIcon("logLevel.svg", 64);
  public static final ImageIcon resetIcon = getImageIcon("reset.svg", 16);
  public static final ImageIcon federationAgentIcon = getImageIcon("FederationAgent.svg", 16);
  public static final ImageIcon serviceAgentIcon = getImageIcon("ServiceAgent.svg", 16);
  public static final ImageIcon connectionAgentIcon = getImageIcon("ConnectionAgent.svg", 16);
  public static final ImageIcon powerPolicyIcon = getImageIcon("power.svg", 16);
  public static final ImageIcon largePowerPolicyIcon = getImageIcon("power.svg", 64);
  public static final ImageIcon replicatorAgentIcon = getImageIcon("ReplicatorAgent.svg", 16);
  public static final ImageIcon proxyAgentIcon = getImageIcon("ProxyAgent.svg", 16);

  /**
   * The name is resolved under io/miviVia/gui/icons/ on the classpath and scaled to size by size
   * pixels. Any exception from the constructor yields null instead of stopping class
   * initialization.
   */
  private static ImageIcon getImageIcon(String svgImagePath, int size) {
    try {
      return new FlatSVGIcon("io/miviVia/gui/icons/" + svgImagePath, size, size);
    } catch (Exception e) {
      return null;
    }
  }

  private static ImageIcon getImageIcon(String svgImagePath, int width, int height) {
    try {
      return new FlatSVGIcon("io/miviVia/gui/icons/" + svgImagePath, width, height);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Matching is exact and case-sensitive on the whole string. Any other value falls back to the
   * confused icon, and a null argument throws NullPointerException because a String switch rejects
   * null.
   */
  public static Icon getIconForApplicationType(String applicationType) {
    return switch (applicationType) {
      case "io.miviVia.hyperspace.federationAgent" -> federationAgentIcon;
      case "io.miviVia.hyperspace.serviceAgent" -> serviceAgentIcon;
      case "io.miviVia.hyperspace.connectionAgent" -> connectionAgentIcon;
      case "io.miviVia.hyperspace.proxyAgent" -> proxyAgentIcon;
      default -> merlineConfusedIcon;
    };
  }

  /**
   * A null type or any constant not listed below falls through to the offline icon returned at the
   * end.
   */
  public static Icon getConduitStatusIcon(ConnectionType connectionType, boolean hyperSpaceActive) {
    if (connectionType != null) {
      switch (connectionType) {
        case none -> {
          return offline;
        }
        case quarantine -> {
          return quarantine;
        }
        // Direct client/server links use the P2P icons; hyperSpaceActive only chooses between the
        // up and down variants.
        case client, server -> {
          return hyperSpaceActive ? conduitUpP2P : conduitDownP2P;
        }
        case clientTunnel, serverTunnel -> {
          return hyperSpaceActive ? conduitUpTunnel : conduitDownTunnel;
        }
        default -> {
        }
      }
    }
    return offline;
  }

  /**
   * This method returns a buffered image with a copy of the contents of the image specified.<br>
   *   will return a ColorSpace of TYPE_INT_ARGB
   * @param image
   *        a valid image object
   * @return a buffered image object
   */
  public static BufferedImage toBufferedImage(Image image) {
        // A BufferedImage argument is returned as the same instance, not copied, so later changes
        // to the result also change the argument.
        if (image instanceof BufferedImage) {
            return( (BufferedImage)image );
    }

    // Create a buffered image with transparency
        BufferedImage bImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
    
    // Draw the image on to the buffered image
        Graphics2D bGr = bImage.createGraphics();
        // A null observer draws only the pixels available now. If the image is not yet loaded,
        // getWidth(null) returns -1, and the BufferedImage constructor above throws.
        bGr.drawImage(image, 0, 0, null);
        // Disposing releases the graphics context's resources; the pixels already drawn stay in
        // bImage.
        bGr.dispose();
        
    // Return the buffered image
    return bImage;
  }

  /**
   * Saves the image to disk
   * @param bufferedImage
   *            buffered image to be saved
   * @param outputFile
   *            file where the buffered image should be saved
   * @param fileTYpe
   *            image type whose name selects the image writer
   * @param quality
   *            compression quality, used only if the writer supports compression
   * @throws IOException
   *             thrown in case of any Input/Ouput operations.
   */
  public static void saveBufferedImage(BufferedImage bufferedImage, File outputFile, FileType fileTYpe, float quality)
            throws IOException {
        
        /**
         * Convert the image to the RGB color space.
         */
        if (BufferedImage.TYPE_INT_RGB != bufferedImage.getType()) {
            // The copy has no alpha channel. Drawing an ARGB source onto its initially black
            // pixels turns fully transparent areas black.
            BufferedImage rgbImage = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            Graphics drawGraphics = rgbImage.getGraphics();
            drawGraphics.drawImage(bufferedImage, 0, 0, null);
            drawGraphics.dispose();
            // Only the local variable is reassigned, so the caller's image is not converted.
            bufferedImage = rgbImage;
        }

        // The FileType constant's name is the format name. If no writer is registered for that
        // name, next() throws NoSuchElementException before any file is opened.
        ImageWriter writer = ImageIO.getImageWritersByFormatName(fileTYpe.name()).next();
        ImageWriteParam param = writer.getDefaultWriteParam();

        if (param.canWriteCompressed()) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // ImageWriteParam rejects a quality outside 0.0 to 1.0 with IllegalArgumentException;
            // writers without compression ignore quality.
            param.setCompressionQuality(quality);
        }

        // The stream is closed by try-with-resources, and the finally block disposes the writer
        // even when writing fails.
        try (ImageOutputStream outputStream = ImageIO.createImageOutputStream(outputFile)) {
            writer.setOutput(outputStream);
            IIOImage outputImage = new IIOImage(bufferedImage, null, null);
            // Null stream metadata and a null thumbnail list leave the writer's defaults in place.
            writer.write(null, outputImage, param);
        } finally {
            writer.dispose();
        }

    }

}
