/*
 * A Swing icon that paints a Lottie composition at the frame held by a LottiePlayer. The player is
 * given requestRepaint as its callback, which repaints the target component. It reads the
 * composition through a supplier, so a later setComposition is visible to it. The composition is
 * either passed in or parsed from a JSON resource found through a class loader, with image assets
 * loaded from the same resource directory. The painted size comes from a fixed scale or from a
 * requested icon size that the composition is fitted into without changing its aspect ratio.
 */
package io.miviVia.hyperSpace.gui.lottie;

import io.miviVia.json.JSONObject;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JComponent;

public final class LottieIcon implements Icon {
    private static final Logger LOGGER = Logger.getLogger(LottieIcon.class.getName());
    private final LottiePlayer player;
    private final ClassLoader classLoader;
    /**
     * Stored without a leading or trailing slash; it is null when the icon is built from a
     * composition, and resources are then looked up from the class loader root.
     */
    private String resourceDirectory;
    private LottieComposition composition;
    private JComponent targetComponent;
    private double scale = 1.0;
    private boolean fastRendering;
    /**
     * Zero means no requested size for that dimension.
     */
    private int iconWidth;
    private int iconHeight;

    public LottieIcon(LottieComposition composition) {
        this(composition, null);
    }

    public LottieIcon(LottieComposition composition, JComponent targetComponent) {
        this.classLoader = Thread.currentThread().getContextClassLoader();
        // The player must exist before setComposition runs, because setComposition rewinds it.
        this.player = new LottiePlayer(this::requestRepaint, () -> this.composition);
        this.targetComponent = targetComponent;
        setComposition(composition);
    }

    public LottieIcon(String resourceDirectory, String animationFileName) {
        this(resourceDirectory, animationFileName, Thread.currentThread().getContextClassLoader());
    }

    public LottieIcon(String resourceDirectory, String animationFileName, ClassLoader classLoader) {
        this.classLoader = Objects.requireNonNull(classLoader, "classLoader");
        this.player = new LottiePlayer(this::requestRepaint, () -> this.composition);
        this.resourceDirectory = normalizeDirectory(Objects.requireNonNull(resourceDirectory, "resourceDirectory"));
        // If the resource is missing or cannot be read, the composition stays null, and the icon
        // reports a size of 0 by 0 and paints nothing.
        loadResource(animationFileName);
    }

    public void setTargetComponent(JComponent targetComponent) {
        this.targetComponent = targetComponent;
    }

    public void setComposition(LottieComposition composition) {
        this.composition = composition;
        rewind();
    }

    public void loadResource(String animationFileName) {
        // Example: directory "anim" and file "/intro.json" give the resource path
        // "anim/intro.json".
        String normalizedDir = normalizeDirectory(resourceDirectory == null ? "" : resourceDirectory);
        String resourcePath = buildResourcePath(normalizedDir, animationFileName);
        try (InputStream inputStream = classLoader.getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                LOGGER.warning("Lottie resource not found: " + resourcePath);
                return;
            }
            String json = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(json);
            // Image assets referenced by the JSON are loaded through loadImageResource during
            // parsing.
            LottieImageLoader loader = this::loadImageResource;
            setComposition(LottieParser.parse(jsonObject, null, loader));
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Failed to load Lottie resource: " + resourcePath, ex);
        }
    }

    public void setScale(double scale) {
        // Clamped to at least 0.01 so the composition never shrinks to nothing or goes negative.
        this.scale = Math.max(0.01, scale);
        requestRepaint();
    }

    /**
     * A zero value for width or height means that dimension falls back to composition size times
     * the scale used for painting.
     */
    public void setIconSize(int width, int height) {
        this.iconWidth = Math.max(0, width);
        this.iconHeight = Math.max(0, height);
        requestRepaint();
    }

    public void setFastRendering(boolean fastRendering) {
        this.fastRendering = fastRendering;
        requestRepaint();
    }

    public void setAutoRewindOnComplete(boolean autoRewindOnComplete) {
        player.setAutoRewindOnComplete(autoRewindOnComplete);
    }

    public void play() {
        player.play();
    }

    public void playOnce() {
        player.playOnce();
    }

    public void play(int loopCount) {
        player.play(loopCount);
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void rewind() {
        player.rewind();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void setSpeed(double speed) {
        player.setSpeed(speed);
    }

    public double getCurrentFrame() {
        return player.getCurrentFrame();
    }

    @Override
    public int getIconWidth() {
        if (composition == null) {
            return 0;
        }
        if (iconWidth > 0) {
            return iconWidth;
        }
        // With only a height requested, the width follows the fitted scale: a 200 by 100
        // composition with an icon height of 50 reports a width of round(200 * 0.5) = 100.
        return (int) Math.round(composition.getWidth() * resolveScale());
    }

    @Override
    public int getIconHeight() {
        if (composition == null) {
            return 0;
        }
        if (iconHeight > 0) {
            return iconHeight;
        }
        return (int) Math.round(composition.getHeight() * resolveScale());
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        if (composition == null) {
            return;
        }
        // Hints and translation go on a copy, so the caller's graphics keeps its own settings.
        Graphics2D graphics2D = (Graphics2D) graphics.create();
        applyRenderHints(graphics2D);
        graphics2D.translate(x, y);
        composition.render(graphics2D, player.getCurrentFrame(), resolveScale());
        graphics2D.dispose();
    }

    private void applyRenderHints(Graphics2D graphics2D) {
        if (fastRendering) {
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            return;
        }
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    private void requestRepaint() {
        if (targetComponent != null) {
            targetComponent.repaint();
        }
    }

    /**
     * Example: a 200 by 100 composition with an icon size of 50 by 50 gives a width scale of 0.25
     * and a height scale of 0.5. The smaller one, 0.25, is used, so the drawn area is 50 by 25
     * while the icon reports 50 by 50.
     */
    private double resolveScale() {
        if (composition == null) {
            return scale;
        }
        if (iconWidth <= 0 && iconHeight <= 0) {
            return scale;
        }
        double widthScale = iconWidth > 0 ? (double) iconWidth / composition.getWidth() : Double.POSITIVE_INFINITY;
        double heightScale = iconHeight > 0 ? (double) iconHeight / composition.getHeight() : Double.POSITIVE_INFINITY;
        double fitScale = Math.min(widthScale, heightScale);
        // Both ratios are infinite only when every set size is divided by a zero composition
        // dimension, and the plain scale is used then.
        if (fitScale == Double.POSITIVE_INFINITY) {
            return scale;
        }
        return Math.max(0.01, fitScale);
    }

    private BufferedImage loadImageResource(io.miviVia.hyperSpace.gui.lottie.LottieImageAsset asset) {
        if (asset == null) {
            return null;
        }
        // An asset with an embedded data URI is not read from resources here; null is returned for
        // it.
        if (asset.getDataUri() != null && asset.getDataUri().startsWith("data:")) {
            return null;
        }
        String base = resourceDirectory == null ? "" : resourceDirectory;
        // Example: directory "anim", asset directory "images" and file "img_0.png" give
        // "anim/images/img_0.png".
        String resourcePath = buildResourcePath(base, asset.getDirectory(), asset.getFileName());
        try (InputStream inputStream = classLoader.getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                LOGGER.warning("Image resource not found: " + resourcePath + " (asset=" + asset.id() + ")");
                return null;
            }
            return ImageIO.read(inputStream);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Failed to load image resource: " + resourcePath + " (asset=" + asset.id() + ")", ex);
            return null;
        }
    }

    private String normalizeDirectory(String directory) {
        // Backslashes become slashes and one leading and one trailing slash are removed, so
        // "\anim\" becomes "anim".
        String normalized = directory.replace('\\', '/');
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private String buildResourcePath(String directory, String fileName) {
        // Class loader resource names have no leading slash, so one is stripped, and a blank
        // directory leaves the file name on its own.
        String normalizedFile = fileName.startsWith("/") ? fileName.substring(1) : fileName;
        if (directory == null || directory.isBlank()) {
            return normalizedFile;
        }
        return directory + "/" + normalizedFile;
    }

    private String buildResourcePath(String base, String assetDirectory, String fileName) {
        if (assetDirectory != null && !assetDirectory.isBlank()) {
            String normalizedAssetDir = assetDirectory.replace('\\', '/');
            if (normalizedAssetDir.startsWith("/")) {
                normalizedAssetDir = normalizedAssetDir.substring(1);
            }
            // A trailing slash is added here so the file name can be appended directly.
            if (!normalizedAssetDir.endsWith("/")) {
                normalizedAssetDir = normalizedAssetDir + "/";
            }
            return buildResourcePath(base, normalizedAssetDir + fileName);
        }
        return buildResourcePath(base, fileName);
    }
}
