/*
 * Wraps a LottiePanel so that animations and their images are read from one class-path directory.
 * The constructor normalizes the directory, stores the class loader and then calls loadResource.
 * loadResource reads the JSON, parses it with loadImageResource as the image callback, and hands
 * the composition to the inner panel. Playback methods forward unchanged to that inner panel. The
 * buildResourcePath overloads join all paths so that no leading slash reaches the class loader.
 */
package io.miviVia.hyperSpace.gui.lottie;

import io.miviVia.json.JSONObject;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Swing component that loads a Lottie animation from a resource directory.
 * Images referenced by the animation are also loaded from the same resource scope.
 */
public final class LottieResourcePanel extends JPanel {

    private static final Logger LOGGER = Logger.getLogger(LottieResourcePanel.class.getName());

    private final LottiePanel lottiePanel;
    private final String resourceDirectory;
    private final ClassLoader classLoader;

    public LottieResourcePanel(String resourceDirectory, String animationFileName) {
        this(resourceDirectory, animationFileName, Thread.currentThread().getContextClassLoader());
    }

    public LottieResourcePanel(String resourceDirectory, String animationFileName, ClassLoader classLoader) {
        super(new BorderLayout());
        this.resourceDirectory = normalizeDirectory(Objects.requireNonNull(resourceDirectory, "resourceDirectory"));
        this.classLoader = Objects.requireNonNull(classLoader, "classLoader");
        this.lottiePanel = new LottiePanel();
        add(lottiePanel, BorderLayout.CENTER);

        // Both fields must be set before this call, because loadResource reads resourceDirectory
        // and classLoader.
        loadResource(animationFileName);
    }

    public LottiePanel getLottiePanel() {
        return lottiePanel;
    }

    /**
     * The name is taken relative to resourceDirectory. A missing resource or an IOException is
     * logged and leaves the current composition untouched. A null name fails with a
     * NullPointerException in buildResourcePath.
     */
    public void loadResource(String animationFileName) {
        String resourcePath = buildResourcePath(resourceDirectory, animationFileName);
        try (InputStream inputStream = classLoader.getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                LOGGER.warning("Lottie resource not found: " + resourcePath);
                return;
            }
            String json = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(json);
            LottieImageLoader imageLoader = this::loadImageResource;
            // Image assets referenced by the JSON are resolved through the callback, relative to
            // the same directory as the JSON.
            LottieComposition composition = LottieParser.parse(jsonObject, null, imageLoader);
            lottiePanel.setComposition(composition);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Failed to load Lottie resource: " + resourcePath, ex);
        }
    }

    public void play() {
        lottiePanel.play();
    }

    public void playOnce() {
        lottiePanel.playOnce();
    }

    public void play(int loopCount) {
        lottiePanel.play(loopCount);
    }

    public void pause() {
        lottiePanel.pause();
    }

    public void stop() {
        lottiePanel.stop();
    }

    public void rewind() {
        lottiePanel.rewind();
    }

    public void setSpeed(double speed) {
        lottiePanel.setSpeed(speed);
    }

    /**
     * Returns null, meaning no image, for a null asset, an embedded data: URI, a blank file name,
     * a missing resource or a read failure. Example: directory "anim", asset directory "images/"
     * and file "img_0.png" give "anim/images/img_0.png". ImageIO.read also returns null when no
     * reader recognizes the bytes.
     */
    private BufferedImage loadImageResource(LottieImageAsset asset) {
        if (asset == null) {
            return null;
        }
        if (asset.getDataUri() != null && asset.getDataUri().startsWith("data:")) {
            return null;
        }
        String fileName = asset.getFileName();
        if (fileName == null || fileName.isBlank()) {
            LOGGER.warning("Image asset missing file name for id: " + asset.id());
            return null;
        }
        String directory = asset.getDirectory();
        String resourcePath = buildResourcePath(resourceDirectory, directory, fileName);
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

    /**
     * Converts backslashes, then strips a single leading and a single trailing slash, so "\anim\"
     * becomes "anim" and "/" becomes an empty string, meaning the class-path root.
     */
    private String normalizeDirectory(String directory) {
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
        if (directory.isBlank()) {
            // With an empty root, only the file's one leading slash is dropped, e.g. "/a.json"
            // becomes "a.json".
            return fileName.startsWith("/") ? fileName.substring(1) : fileName;
        }
        String normalizedFile = fileName.startsWith("/") ? fileName.substring(1) : fileName;
        return directory + "/" + normalizedFile;
    }

    /**
     * Falls back to the two-argument form when the asset has no directory. Otherwise the asset
     * directory gets exactly one trailing slash and no leading one, so "anim" plus "/images" plus
     * "x.png" yields "anim/images/x.png".
     */
    private String buildResourcePath(String directory, String assetDirectory, String fileName) {
        if (assetDirectory == null || assetDirectory.isBlank()) {
            return buildResourcePath(directory, fileName);
        }
        String normalizedAssetDir = assetDirectory.replace('\\', '/');
        if (normalizedAssetDir.startsWith("/")) {
            normalizedAssetDir = normalizedAssetDir.substring(1);
        }
        if (!normalizedAssetDir.endsWith("/")) {
            normalizedAssetDir = normalizedAssetDir + "/";
        }
        // A blank root directory must not produce a leading slash
        String prefix = directory.isBlank() ? "" : directory + "/";
        return prefix + normalizedAssetDir + (fileName.startsWith("/") ? fileName.substring(1) : fileName);
    }
}
