/*
 * Carries what rendering needs besides the frame: composition size, frame rate, assets by id, an
 * optional image loader, layers by index, and per-layer visibility and tint overrides. Shape
 * lookups are keyed by the current layer index, so callers must set that index before asking about
 * a shape within a layer. Any override map may be null, and a missing entry means visible and
 * untinted.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Map;

final class LottieRenderContext {
    private final int width;
    private final int height;
    private final double frameRate;
    private final Map<String, LottieAsset> assets;
    private final LottieImageLoader imageLoader;
    private Map<Integer, LottieLayer> layerIndex;
    private Map<Integer, Boolean> layerVisibility;
    private Map<Integer, Color> layerTint;
    private Map<Integer, Map<String, Boolean>> shapeVisibility;
    private Map<Integer, Map<String, Color>> shapeTint;
    /**
     * Layer that the shape visibility and tint lookups apply to; zero until set.
     */
    private int currentLayerIndex;

    LottieRenderContext(int width, int height, double frameRate, Map<String, LottieAsset> assets, LottieImageLoader imageLoader) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.assets = assets;
        this.imageLoader = imageLoader;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    double getFrameRate() {
        return frameRate;
    }

    LottieAsset getAsset(String id) {
        return assets.get(id);
    }

    BufferedImage resolveImage(LottieImageAsset asset) {
        // Without a loader the asset loads its own image and is passed null.
        return imageLoader != null ? imageLoader.load(asset) : asset.loadImage(null);
    }

    void setLayerIndex(Map<Integer, LottieLayer> layerIndex) {
        this.layerIndex = layerIndex;
    }

    Map<Integer, LottieLayer> getLayerIndex() {
        return layerIndex;
    }

    LottieLayer getLayerByIndex(int index) {
        return layerIndex != null ? layerIndex.get(index) : null;
    }

    void setLayerVisibility(Map<Integer, Boolean> layerVisibility) {
        this.layerVisibility = layerVisibility;
    }

    void setLayerTint(Map<Integer, Color> layerTint) {
        this.layerTint = layerTint;
    }

    void setShapeVisibility(Map<Integer, Map<String, Boolean>> shapeVisibility) {
        this.shapeVisibility = shapeVisibility;
    }

    void setShapeTint(Map<Integer, Map<String, Color>> shapeTint) {
        this.shapeTint = shapeTint;
    }

    void setCurrentLayerIndex(int currentLayerIndex) {
        this.currentLayerIndex = currentLayerIndex;
    }

    int getCurrentLayerIndex() {
        return currentLayerIndex;
    }

    /**
     * Only an explicit false hides a layer; a null map, a missing key or true all count as
     * visible.
     */
    boolean isLayerEnabled(int index) {
        if (layerVisibility == null) {
            return true;
        }
        Boolean enabled = layerVisibility.get(index);
        return enabled == null || enabled.booleanValue();
    }

    Color getLayerTint(int index) {
        return layerTint != null ? layerTint.get(index) : null;
    }

    boolean isShapeEnabled(String name) {
        // Unnamed shapes cannot be addressed, so they are always shown.
        if (name == null) {
            return true;
        }
        if (shapeVisibility == null) {
            return true;
        }
        // Example: with current layer 3, only the map stored under 3 is consulted, and entries for
        // other layers have no effect.
        Map<String, Boolean> byLayer = shapeVisibility.get(currentLayerIndex);
        if (byLayer == null) {
            return true;
        }
        Boolean enabled = byLayer.get(name);
        return enabled == null || enabled.booleanValue();
    }

    Color getShapeTint(String name) {
        // Returns null, meaning no tint, for an unnamed shape, a missing map or a missing entry.
        if (name == null || shapeTint == null) {
            return null;
        }
        Map<String, Color> byLayer = shapeTint.get(currentLayerIndex);
        return byLayer != null ? byLayer.get(name) : null;
    }
}
