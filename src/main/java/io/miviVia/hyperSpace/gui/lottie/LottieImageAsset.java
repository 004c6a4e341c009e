/*
 * Holds one image asset of a Lottie animation and produces its pixels on demand, either from an
 * embedded base64 data URI or from a file on disk. loadImage tries its sources in a fixed order:
 * the cached result, a caller-supplied LottieImageLoader, the data URI, then the file from
 * resolveFile. It keeps the first non-null image. resolveFile joins directory and fileName under
 * an optional base directory and refuses any path whose canonical form leaves that base.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

final class LottieImageAsset implements LottieAsset {
    private static final Logger LOGGER = Logger.getLogger(LottieImageAsset.class.getName());
    private final String id;
    private final String directory;
    private final String fileName;
    private final int width;
    private final int height;
    private final String dataUri;
    /**
     * Set only by loadImage. A null result is not remembered, so a failed load is retried on every
     * call, while a loaded image is returned on every later call, even if the base directory
     * changes.
     */
    private BufferedImage cachedImage;
    private File baseDirectory;

    LottieImageAsset(String id, String directory, String fileName, int width, int height, String dataUri) {
        this.id = id;
        this.directory = directory;
        this.fileName = fileName;
        this.width = width;
        this.height = height;
        this.dataUri = dataUri;
    }

    @Override
    public String id() {
        return id;
    }

    /**
     * Affects only loads made before an image is cached, because the cached image is never
     * cleared.
     */
    void setBaseDirectory(File baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    BufferedImage loadImage(LottieImageLoader overrideLoader) {
        if (cachedImage != null) {
            return cachedImage;
        }
        // A null from the override falls through to the built-in sources.
        if (overrideLoader != null) {
            cachedImage = overrideLoader.load(this);
            if (cachedImage != null) {
                return cachedImage;
            }
        }
        // Everything after the first comma is decoded as base64 whatever the header says, so
        // "data:image/png;base64,AAAA" yields "AAAA". The comma is always past index 0 here,
        // because the string starts with "data:".
        if (dataUri != null && dataUri.startsWith("data:")) {
            int commaIndex = dataUri.indexOf(',');
            if (commaIndex > 0) {
                String base64 = dataUri.substring(commaIndex + 1);
                try {
                    // Malformed base64 throws IllegalArgumentException, which the catch below
                    // handles.
                    byte[] decoded = Base64.getDecoder().decode(base64.getBytes(StandardCharsets.UTF_8));
                    cachedImage = ImageIO.read(new ByteArrayInputStream(decoded));
                    // Bytes that decode but are not a readable image return null at once without
                    // trying the file; only a decoding exception falls through to it.
                    if (cachedImage == null) {
                        LOGGER.warning("Failed to decode embedded image for asset " + id);
                    }
                    return cachedImage;
                } catch (IOException | IllegalArgumentException ex) {
                    LOGGER.log(Level.WARNING, "Failed to decode embedded image for asset " + id, ex);
                }
            }
        }
        // resolveFile returns null when there is no file name or the path lies outside the base
        // directory, and both cases end in the final null.
        File file = resolveFile();
        if (file != null && !file.exists()) {
            LOGGER.warning("Image file not found: " + file.getAbsolutePath());
            return null;
        }
        if (file != null) {
            try {
                cachedImage = ImageIO.read(file);
                if (cachedImage == null) {
                    LOGGER.warning("Failed to read image file: " + file.getAbsolutePath());
                }
                return cachedImage;
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Failed to load image file: " + file.getAbsolutePath(), ex);
                return null;
            }
        }
        return null;
    }

    File resolveFile() {
        if (fileName == null) {
            return null;
        }
        // Without a base directory, fileName is taken relative to the working directory, directory
        // is ignored and no containment check runs.
        if (baseDirectory != null) {
            File candidate;
            if (directory != null && !directory.isEmpty()) {
                candidate = new File(baseDirectory, directory + File.separator + fileName);
            } else {
                candidate = new File(baseDirectory, fileName);
            }
            if (!isInsideBaseDirectory(candidate)) {
                LOGGER.warning("Image file outside of asset directory for asset " + id);
                return null;
            }
            return candidate;
        }
        return new File(fileName);
    }

    private boolean isInsideBaseDirectory(File candidate) {
        try {
            // Appending "." and canonicalizing gives the base's real path with symlinks and ".."
            // resolved, so both sides are compared in the same form.
            Path basePath = new File(baseDirectory, ".").getCanonicalFile().toPath();
            Path targetPath = candidate.getCanonicalFile().toPath();
            // Path.startsWith compares whole name elements, so base "/a/img" does not contain
            // "/a/imgs/x.png", and a directory such as "../other" fails here.
            return targetPath.startsWith(basePath);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Failed to resolve image file for asset " + id, ex);
            return false;
        }
    }

    String getDirectory() {
        return directory;
    }

    String getFileName() {
        return fileName;
    }

    String getDataUri() {
        return dataUri;
    }
}
