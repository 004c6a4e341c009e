/*
 * Holds a parsed animation's canvas size, timing, layers and assets, and draws one frame onto a
 * Graphics2D. The constructor builds a single LottieRenderContext that carries the canvas data,
 * the assets and the image loader. The set methods forward visibility and tint overrides to that
 * context, so they stay in effect for later renders. render refreshes the context's layer-index
 * map, then draws each layer through it.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lottie 动画合成 —— 包含所有图层和渲染逻辑。
 * <p>
 * 这是 Lottie 动画的完整描述，包含：
 * <ul>
 *   <li>画布尺寸</li>
 *   <li>帧率信息</li>
 *   <li>所有图层</li>
 *   <li>资源引用</li>
 * </ul>
 * <p>
 * 渲染时，图层按 z-order 从下到上绘制。
 */
public final class LottieComposition {
    private final int width;
    private final int height;
    private final double frameRate;
    private final double inPoint;
    private final double outPoint;
    private final List<LottieLayer> layers;
    private final Map<String, LottieAsset> assets;
    private final LottieImageLoader imageLoader;
    private final LottieRenderContext renderContext;

    LottieComposition(int width, int height, double frameRate, double inPoint,
                      double outPoint, List<LottieLayer> layers,
                      Map<String, LottieAsset> assets, LottieImageLoader imageLoader) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.inPoint = inPoint;
        this.outPoint = outPoint;
        this.layers = layers;
        // A null asset map becomes an empty one, so getAsset returns null for any id.
        this.assets = assets != null ? assets : Collections.emptyMap();
        this.imageLoader = imageLoader;
        this.renderContext = new LottieRenderContext(width, height, frameRate, this.assets, imageLoader);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getFrameRate() {
        return frameRate;
    }

    public double getInPoint() {
        return inPoint;
    }

    public double getOutPoint() {
        return outPoint;
    }

    void setLayerVisibility(Map<Integer, Boolean> layerVisibility) {
        renderContext.setLayerVisibility(layerVisibility);
    }

    void setLayerTint(Map<Integer, Color> layerTint) {
        renderContext.setLayerTint(layerTint);
    }

    void setShapeVisibility(Map<Integer, Map<String, Boolean>> shapeVisibility) {
        renderContext.setShapeVisibility(shapeVisibility);
    }

    void setShapeTint(Map<Integer, Map<String, Color>> shapeTint) {
        renderContext.setShapeTint(shapeTint);
    }

    List<LottieLayer> getLayers() {
        return layers;
    }

    LottieAsset getAsset(String id) {
        return assets.get(id);
    }

    void render(Graphics2D g2d, double frame, double scale) {
        // Scaling is applied to a copy so the caller's transform is untouched, and the copy is
        // disposed at the end.
        Graphics2D gScaled = (Graphics2D) g2d.create();
        gScaled.scale(scale, scale);

        // Rebuilt on every render so the context can look up layers by index; with duplicate
        // indices the later list entry wins.
        renderContext.setLayerIndex(buildLayerIndex(layers));

        // The loop walks from the end of the list toward the start, so the first layer in the list
        // is drawn last, on top.
        for (int i = layers.size() - 1; i >= 0; i--) {
            LottieLayer layer = layers.get(i);
            if (!renderContext.isLayerEnabled(layer.getLayerIndex())) {
                // A disabled matted layer also skips the layer before it, so that matte is not
                // drawn on its own.
                if (layer.getMatteType() != LottieLayer.MatteType.NONE && i > 0) {
                    i--;
                }
                continue;
            }
            // A matted layer uses the layer just before it as its matte. Example: with list [M, L]
            // and L matted, L is drawn through M at i = 1, then i drops to 0 and the loop's own
            // decrement ends the loop, so M is never drawn alone. If M is disabled, L is drawn
            // plainly; a matted layer at index 0 is also drawn normally.
            if (layer.getMatteType() != LottieLayer.MatteType.NONE && i > 0) {
                LottieLayer matteLayer = layers.get(i - 1);
                if (renderContext.isLayerEnabled(matteLayer.getLayerIndex())) {
                    layer.renderWithMatte(gScaled, matteLayer, frame, 1.0f, renderContext);
                } else {
                    layer.render(gScaled, frame, 1.0f, renderContext);
                }
                i--;
                continue;
            }
            layer.render(gScaled, frame, 1.0f, renderContext);
        }

        gScaled.dispose();
    }

    private Map<Integer, LottieLayer> buildLayerIndex(List<LottieLayer> layers) {
        Map<Integer, LottieLayer> index = new HashMap<>();
        for (LottieLayer layer : layers) {
            index.put(layer.getLayerIndex(), layer);
        }
        return index;
    }
}
