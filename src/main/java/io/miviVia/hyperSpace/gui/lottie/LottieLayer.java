/*
 * Renders one animation layer onto a Graphics2D for a given composition frame. render and
 * renderWithMatte first check visibility and map the frame into layer time. They then either draw
 * directly or paint to a canvas the size of the context, so that tint, masks, a track matte and a
 * blend mode can work on whole pixels. renderContent applies the parent chain's transforms and
 * this layer's own, then draws a shape group, nested layers, a solid, an image or text. Nested
 * lists go through renderLayerStack, which swaps the context's index map so parent lookups and
 * matte pairing stay within that list.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

final class LottieLayer {
    private static final Logger LOGGER = Logger.getLogger(LottieLayer.class.getName());
    enum LayerType {
        PRECOMP,
        SOLID,
        IMAGE,
        SHAPE,
        TEXT
    }

    enum MatteType {
        NONE,
        ALPHA,
        ALPHA_INVERTED,
        LUMA,
        LUMA_INVERTED
    }

    private final String name;
    private final int layerIndex;
    /**
     * Index of the parent layer within the same layer list; 0 means no parent and ends the parent
     * chain.
     */
    private final int parentIndex;
    private final double inPoint;
    private final double outPoint;
    private final double startTime;
    /**
     * Divides time when mapping composition frames to layer frames, so a stretch of 2 plays the
     * layer at half speed.
     */
    private final double stretch;
    private final LottieTransform transform;
    private final LottieGroup rootGroup;
    private final List<LottieLayer> precompLayers;
    /**
     * Frame rate of the inline nested layers, compared with the context's frame rate in
     * adjustPrecompFrame.
     */
    private final double precompFrameRate;
    private final String refId;
    private final Color solidColor;
    private final int solidWidth;
    private final int solidHeight;
    private final LottieText text;
    private final MatteType matteType;
    private final List<LottieMask> masks;
    private final LottieBlendMode blendMode;
    private final boolean hidden;
    /**
     * When set, startTime is left out of the frame mapping in both directions.
     */
    private final boolean useGlobalFrame;

    LottieLayer(
        String name,
        int layerIndex,
        int parentIndex,
        double inPoint,
        double outPoint,
        double startTime,
        double stretch,
        LottieTransform transform,
        List<LottieItem> items,
        List<LottieLayer> precompLayers,
        double precompFrameRate,
        String refId,
        Color solidColor,
        int solidWidth,
        int solidHeight,
        LottieText text,
        MatteType matteType,
        List<LottieMask> masks,
        LottieBlendMode blendMode,
        boolean hidden,
        boolean useGlobalFrame
    ) {
        this.name = name;
        this.layerIndex = layerIndex;
        this.parentIndex = parentIndex;
        this.inPoint = inPoint;
        this.outPoint = outPoint;
        this.startTime = startTime;
        this.stretch = stretch;
        this.transform = transform;
        // Items are wrapped in a group with an identity transform because this layer's own
        // transform is applied separately in renderContent. Any non-null list, even an empty one,
        // makes renderContent take the shape branch and skip the precomp, solid, image and text
        // branches.
        this.rootGroup = items != null ? new LottieGroup(items, LottieTransform.identity()) : null;
        // Null lists and a null blend mode fall back to empty lists and NORMAL, so the render
        // paths need no null checks on them.
        this.precompLayers = precompLayers != null ? precompLayers : Collections.emptyList();
        this.precompFrameRate = precompFrameRate;
        this.refId = refId;
        this.solidColor = solidColor;
        this.solidWidth = solidWidth;
        this.solidHeight = solidHeight;
        this.text = text;
        this.matteType = matteType;
        this.masks = masks != null ? masks : Collections.emptyList();
        this.blendMode = blendMode != null ? blendMode : LottieBlendMode.NORMAL;
        this.hidden = hidden;
        this.useGlobalFrame = useGlobalFrame;
    }

    MatteType getMatteType() {
        return matteType;
    }

    int getLayerIndex() {
        return layerIndex;
    }

    String getName() {
        return name;
    }

    String getRefId() {
        return refId;
    }

    List<LottieLayer> getPrecompLayers() {
        return precompLayers;
    }

    List<String> getShapeNames() {
        // A layer without a shape group reports no names; otherwise a new list is filled on every
        // call.
        if (rootGroup == null) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        rootGroup.collectShapeNames(names);
        return names;
    }

    void render(Graphics2D graphics2D, double frame, float parentAlpha, LottieRenderContext context) {
        // A hidden, out-of-range or context-disabled layer draws nothing.
        if (hidden || !isActive(frame) || !context.isLayerEnabled(layerIndex)) {
            return;
        }
        Color tint = context.getLayerTint(layerIndex);
        double localFrame = toLocalFrame(frame);
        // With no masks, normal blending and no tint, content is drawn straight onto the caller's
        // graphics without an offscreen canvas.
        if (masks.isEmpty() && blendMode == LottieBlendMode.NORMAL && tint == null) {
            renderContent(graphics2D, localFrame, parentAlpha, context);
            return;
        }
        // Otherwise the layer is painted to a transparent canvas the size of the context, so tint,
        // masks and blending work on its finished pixels. A non-positive context size yields null,
        // and then nothing is drawn.
        BufferedImage content = renderToImage(localFrame, parentAlpha, context);
        if (content == null) {
            return;
        }
        if (tint != null) {
            content = applyTint(content, tint);
        }
        BufferedImage output = content;
        if (!masks.isEmpty()) {
            output = applyMasks(output, localFrame, context);
        }
        if (blendMode == LottieBlendMode.NORMAL) {
            graphics2D.drawImage(output, 0, 0, null);
        } else {
            // The composite is restored after drawing so later layers on the same graphics are not
            // blended with this mode.
            Composite original = graphics2D.getComposite();
            graphics2D.setComposite(new BlendComposite(blendMode, 1.0f));
            graphics2D.drawImage(output, 0, 0, null);
            graphics2D.setComposite(original);
        }
    }

    /**
     * Draws this layer's canvas after multiplying it by a canvas of matteLayer, each rendered at
     * its own local frame; the matte layer's canvas is painted through renderToImage.
     */
    void renderWithMatte(Graphics2D graphics2D, LottieLayer matteLayer, double frame, float parentAlpha, LottieRenderContext context) {
        if (hidden || !isActive(frame) || !context.isLayerEnabled(layerIndex)) {
            return;
        }
        Color tint = context.getLayerTint(layerIndex);
        BufferedImage content = renderToImage(toLocalFrame(frame), parentAlpha, context);
        if (content == null) {
            return;
        }
        if (tint != null) {
            content = applyTint(content, tint);
        }
        BufferedImage matte = matteLayer.renderToImage(matteLayer.toLocalFrame(frame), parentAlpha, context);
        // With no matte canvas, the content is drawn unmatted and with the default composite.
        if (matte == null) {
            graphics2D.drawImage(content, 0, 0, null);
            return;
        }
        BufferedImage composited = applyMatte(content, matte, matteType);
        if (blendMode == LottieBlendMode.NORMAL) {
            graphics2D.drawImage(composited, 0, 0, null);
        } else {
            Composite original = graphics2D.getComposite();
            graphics2D.setComposite(new BlendComposite(blendMode, 1.0f));
            graphics2D.drawImage(composited, 0, 0, null);
            graphics2D.setComposite(original);
        }
    }

    /**
     * The range is inclusive at both ends and accepts the in and out points in either order: with
     * in 40 and out 10, frames 10 through 40 are active.
     */
    private boolean isActive(double frame) {
        if (inPoint <= outPoint) {
            return frame >= inPoint && frame <= outPoint;
        }
        return frame >= outPoint && frame <= inPoint;
    }

    /**
     * Maps a composition frame to layer time: with startTime 10 and stretch 2, frame 30 becomes
     * (30 - 10) / 2 = 10.
     */
    private double toLocalFrame(double frame) {
        if (useGlobalFrame) {
            return frame / stretch;
        }
        return (frame - startTime) / stretch;
    }

    /**
     * Ancestors are looked up through the context's current index map and pushed onto a stack.
     * Popping then applies the outermost ancestor first and the direct parent last, before the
     * caller adds this layer's own transform. The walk stops at a parent index of 0 or at an index
     * the map does not hold.
     */
    private void applyParentTransforms(Graphics2D graphics2D, double frame, LottieRenderContext context) {
        if (parentIndex == 0) {
            return;
        }
        ArrayDeque<LottieLayer> stack = new ArrayDeque<>();
        LottieLayer current = context.getLayerByIndex(parentIndex);
        while (current != null) {
            stack.push(current);
            if (current.parentIndex == 0) {
                break;
            }
            current = context.getLayerByIndex(current.parentIndex);
        }
        while (!stack.isEmpty()) {
            LottieLayer parent = stack.pop();
            // frame is this layer's local frame, so it is converted back to composition time and
            // then into each parent's own time. With startTime 5 and stretch 1, local 15 becomes
            // composition 20, and a parent starting at 0 is evaluated at 20.
            double parentFrame = parent.toLocalFrame(toCompositionFrame(frame));
            parent.transform.applyTransform(graphics2D, parentFrame);
        }
    }

    /**
     * Inverse of toLocalFrame for this layer.
     */
    private double toCompositionFrame(double localFrame) {
        if (useGlobalFrame) {
            return localFrame * stretch;
        }
        return localFrame * stretch + startTime;
    }

    private void renderContent(Graphics2D graphics2D, double frame, float parentAlpha, LottieRenderContext context) {
        // Works on a copy of the graphics so the transforms, hints and composites set here do not
        // leak to the caller.
        Graphics2D layerGraphics = (Graphics2D) graphics2D.create();
        layerGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Opacity accumulates through nesting: the alpha passed on is the parent's alpha times
        // this layer's opacity at the frame.
        float alpha = parentAlpha * transform.getOpacityAtFrame(frame);
        applyParentTransforms(layerGraphics, frame, context);
        transform.applyTransform(layerGraphics, frame);
        // The current layer index is set for the duration of drawing and restored in finally.
        // Nested layers can then set their own, and the outer value survives an exception.
        int previousLayerIndex = context.getCurrentLayerIndex();
        context.setCurrentLayerIndex(layerIndex);
        try {
            // Content kinds are tried in a fixed order: shape group, inline nested layers, a
            // precomp asset named by refId, solid color, any other refId as an image, then text.
            // Only the first that applies is drawn.
            if (rootGroup != null) {
                rootGroup.render(layerGraphics, frame, alpha, context);
            } else if (!precompLayers.isEmpty()) {
                PrecompData precompData = resolvePrecomp(context);
                double adjustedFrame = adjustPrecompFrame(frame, context, precompData);
                renderLayerStack(layerGraphics, adjustedFrame, alpha, context, precompData.layers());
            } else if (refId != null && context.getAsset(refId) instanceof LottiePrecompAsset) {
                PrecompData precompData = resolvePrecomp(context);
                double adjustedFrame = adjustPrecompFrame(frame, context, precompData);
                renderLayerStack(layerGraphics, adjustedFrame, alpha, context, precompData.layers());
            } else if (solidColor != null) {
                Composite original = layerGraphics.getComposite();
                layerGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                layerGraphics.setColor(solidColor);
                // The solid fills from the layer origin, so its position comes entirely from the
                // transforms already applied.
                layerGraphics.fill(new Rectangle2D.Double(0, 0, solidWidth, solidHeight));
                layerGraphics.setComposite(original);
            } else if (refId != null) {
                renderImage(layerGraphics, alpha, context);
            } else if (text != null) {
                text.render(layerGraphics, frame, alpha);
            }
        } finally {
            context.setCurrentLayerIndex(previousLayerIndex);
        }
        layerGraphics.dispose();
    }

    private void renderLayerStack(Graphics2D graphics2D, double frame, float alpha, LottieRenderContext context, List<LottieLayer> layers) {
        // The context's index map is replaced by one built from this list, so parent lookups
        // inside resolve against sibling layers; the outer map is put back in finally.
        Map<Integer, LottieLayer> previousIndex = context.getLayerIndex();
        context.setLayerIndex(buildLayerIndex(layers));
        try {
            // Layers are drawn bottom-up; a matted layer consumes the layer before it as its matte.
            for (int i = layers.size() - 1; i >= 0; i--) {
                LottieLayer layer = layers.get(i);
                if (!context.isLayerEnabled(layer.getLayerIndex())) {
                    // A disabled matted layer also skips its matte layer, which would otherwise be
                    // drawn as ordinary content on the next step.
                    if (layer.getMatteType() != MatteType.NONE && i > 0) {
                        i--;
                    }
                    continue;
                }
                // A matted layer at position 0 has no layer before it and is drawn plainly.
                if (layer.getMatteType() != MatteType.NONE && i > 0) {
                    LottieLayer matteLayer = layers.get(i - 1);
                    // If the matte layer is disabled, the matted layer is drawn without a matte;
                    // either way the matte layer itself is not drawn as content.
                    if (context.isLayerEnabled(matteLayer.getLayerIndex())) {
                        layer.renderWithMatte(graphics2D, matteLayer, frame, alpha, context);
                    } else {
                        layer.render(graphics2D, frame, alpha, context);
                    }
                    i--;
                    continue;
                }
                layer.render(graphics2D, frame, alpha, context);
            }
        } finally {
            context.setLayerIndex(previousIndex);
        }
    }

    /**
     * If two layers share an index, the later one in the list wins.
     */
    private Map<Integer, LottieLayer> buildLayerIndex(List<LottieLayer> layers) {
        Map<Integer, LottieLayer> index = new HashMap<>();
        for (LottieLayer layer : layers) {
            index.put(layer.getLayerIndex(), layer);
        }
        return index;
    }

    /**
     * Rescales the frame by the nested rate over the parent rate: a 60 fps precomp inside a 30 fps
     * composition turns frame 10 into 20. Non-positive rates, including the zeros from an
     * unresolved precomp, leave the frame unchanged.
     */
    private double adjustPrecompFrame(double frame, LottieRenderContext context, PrecompData precompData) {
        double nestedFrameRate = precompData.frameRate();
        double parentFrameRate = context.getFrameRate();
        if (nestedFrameRate <= 0 || parentFrameRate <= 0) {
            return frame;
        }
        double scaledFrame = frame * (nestedFrameRate / parentFrameRate);
        double precompOutPoint = precompData.outPoint();
        // Without a positive end frame for the nested layers there is no duration to check, so the
        // scaled frame is used.
        if (precompOutPoint <= 0) {
            return scaledFrame;
        }
        // Scaling is dropped when the precomp would run out well before this layer ends, with
        // stretch floored at 1e-4 in that check. For in 0, out 100 and stretch 1, the local
        // duration is 100. A precomp ending at 120 at 60 fps in a 30 fps composition lasts 120 *
        // 30 / 60 = 60. That is below 70, so the frame is returned unscaled.
        double localDuration = Math.max(1.0, Math.abs((outPoint - inPoint) / stretch));
        double scaledDuration = (precompOutPoint * parentFrameRate / nestedFrameRate) / Math.max(1e-4, stretch);
        if (scaledDuration < localDuration * 0.7) {
            LOGGER.warning(String.format(
                "Skipping precomp frame-rate scaling for layer '%s' to avoid early end (scaled %.2f vs layer %.2f).",
                name,
                scaledDuration,
                localDuration
            ));
            return frame;
        }
        return scaledFrame;
    }

    /**
     * Nested layers together with their frame rate and latest out point.
     */
    private record PrecompData(List<LottieLayer> layers, double frameRate, double outPoint) {
    }

    /**
     * Inline layers take priority over a precomp asset named by refId. If neither exists, the
     * result is empty with a zero rate and out point, which adjustPrecompFrame treats as no
     * scaling.
     */
    private PrecompData resolvePrecomp(LottieRenderContext context) {
        if (!precompLayers.isEmpty()) {
            return new PrecompData(precompLayers, precompFrameRate, computeMaxOutPoint(precompLayers));
        }
        if (refId != null) {
            LottieAsset asset = context.getAsset(refId);
            if (asset instanceof LottiePrecompAsset precomp) {
                return new PrecompData(precomp.layers(), precomp.frameRate(), computeMaxOutPoint(precomp.layers()));
            }
        }
        return new PrecompData(Collections.emptyList(), 0.0, 0.0);
    }

    private double computeMaxOutPoint(List<LottieLayer> layers) {
        // Starts at 0, so an empty list, or one with only negative out points, yields 0.
        double maxOutPoint = 0.0;
        for (LottieLayer layer : layers) {
            maxOutPoint = Math.max(maxOutPoint, layer.outPoint);
        }
        return maxOutPoint;
    }

    /**
     * Draws the resolved bitmap at the layer origin with the accumulated alpha. A missing asset,
     * an asset of another kind or a failed image load only logs a warning and draws nothing.
     */
    private void renderImage(Graphics2D graphics2D, float alpha, LottieRenderContext context) {
        LottieAsset asset = context.getAsset(refId);
        if (asset instanceof LottieImageAsset imageAsset) {
            BufferedImage image = context.resolveImage(imageAsset);
            if (image != null) {
                Composite original = graphics2D.getComposite();
                graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                graphics2D.drawImage(image, 0, 0, null);
                graphics2D.setComposite(original);
            } else {
                LOGGER.warning("Image asset failed to resolve for refId: " + refId);
            }
        } else if (asset == null && refId != null) {
            LOGGER.warning("Missing image asset for refId: " + refId);
        } else if (refId != null) {
            LOGGER.warning("Asset is not an image for refId: " + refId);
        }
    }

    private BufferedImage renderToImage(double frame, float parentAlpha, LottieRenderContext context) {
        int width = context.getWidth();
        int height = context.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        // The canvas starts fully transparent with an identity transform, so renderContent's
        // transforms place content in composition coordinates; that is why callers draw it at 0,
        // 0.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D imageGraphics = image.createGraphics();
        renderContent(imageGraphics, frame, parentAlpha, context);
        imageGraphics.dispose();
        return image;
    }

    /**
     * Replaces the color of every visible pixel with the tint while keeping that pixel's alpha,
     * and drops the tint's own alpha. A pixel 0x80FF0000 with a pure green tint becomes
     * 0x8000FF00. Fully transparent pixels stay transparent because the new image starts cleared.
     */
    private BufferedImage applyTint(BufferedImage source, Color tint) {
        BufferedImage output = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int tintRgb = tint.getRGB() & 0x00FFFFFF;
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                int argb = source.getRGB(x, y);
                int alpha = (argb >>> 24) & 0xFF;
                if (alpha == 0) {
                    continue;
                }
                output.setRGB(x, y, (alpha << 24) | tintRgb);
            }
        }
        return output;
    }

    /**
     * Builds an alpha mask from all masks in order, then keeps only the source pixels it covers.
     * Where no mask painted, the layer disappears, so if every mask shape is null the whole layer
     * is cleared.
     */
    private BufferedImage applyMasks(BufferedImage source, double frame, LottieRenderContext context) {
        BufferedImage maskImage = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D maskGraphics = maskImage.createGraphics();
        maskGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Mask paths are in layer space while the canvas is in composition space, so they go
        // through the same parent and layer transforms as the content.
        AffineTransform maskTransform = buildLayerTransform(frame, context);
        boolean hasMask = false;
        for (LottieMask mask : masks) {
            Shape shape = mask.getShape(frame, context);
            if (shape == null) {
                continue;
            }
            Shape transformed = maskTransform.createTransformedShape(shape);
            // An inverted mask becomes the canvas rectangle minus the shape.
            Shape resolvedShape = mask.isInverted() ? invertShape(transformed, context) : transformed;
            float opacity = mask.getOpacityAtFrame(frame);
            Composite original = maskGraphics.getComposite();
            switch (mask.getMode()) {
                // Add paints the shape at the mask's opacity over what earlier masks painted;
                // subtract removes coverage inside the shape in proportion to opacity.
                case ADD -> {
                    maskGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
                    maskGraphics.fill(resolvedShape);
                }
                case SUBTRACT -> {
                    maskGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OUT, opacity));
                    maskGraphics.fill(resolvedShape);
                }
                case INTERSECT -> {
                    // An intersect with no earlier mask has nothing to combine with, so it paints
                    // like add; after an earlier mask it combines with existing coverage using
                    // DST_IN at the mask's opacity.
                    if (!hasMask) {
                        maskGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
                        maskGraphics.fill(resolvedShape);
                    } else {
                        maskGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, opacity));
                        maskGraphics.fill(resolvedShape);
                    }
                }
            }
            maskGraphics.setComposite(original);
            // hasMask turns true after the first non-null shape, whatever its mode.
            hasMask = true;
        }
        maskGraphics.dispose();

        BufferedImage output = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D outputGraphics = output.createGraphics();
        outputGraphics.drawImage(source, 0, 0, null);
        // DST_IN multiplies each source pixel by the mask's alpha at that point.
        outputGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
        outputGraphics.drawImage(maskImage, 0, 0, null);
        outputGraphics.dispose();
        return output;
    }

    /**
     * Same ancestor walk as applyParentTransforms, but accumulated into an AffineTransform for
     * mapping mask shapes instead of a graphics context.
     */
    private AffineTransform buildLayerTransform(double frame, LottieRenderContext context) {
        AffineTransform layerTransform = new AffineTransform();
        if (parentIndex != 0) {
            ArrayDeque<LottieLayer> stack = new ArrayDeque<>();
            LottieLayer current = context.getLayerByIndex(parentIndex);
            while (current != null) {
                stack.push(current);
                if (current.parentIndex == 0) {
                    break;
                }
                current = context.getLayerByIndex(current.parentIndex);
            }
            while (!stack.isEmpty()) {
                LottieLayer parent = stack.pop();
                double parentFrame = parent.toLocalFrame(toCompositionFrame(frame));
                parent.transform.applyTransform(layerTransform, parentFrame);
            }
        }
        transform.applyTransform(layerTransform, frame);
        return layerTransform;
    }

    private Shape invertShape(Shape shape, LottieRenderContext context) {
        Area area = new Area(new Rectangle2D.Double(0, 0, context.getWidth(), context.getHeight()));
        area.subtract(new Area(shape));
        return area;
    }

    /**
     * Draws the content, then applies DST_IN with an alpha image derived from the matte, so each
     * content pixel keeps only as much alpha as the matte gives there. Types other than the luma
     * and inverted-alpha ones use the matte's own alpha unchanged.
     */
    private BufferedImage applyMatte(BufferedImage content, BufferedImage matte, MatteType type) {
        BufferedImage output = new BufferedImage(content.getWidth(), content.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D matteGraphics = output.createGraphics();
        matteGraphics.drawImage(content, 0, 0, null);
        matteGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
        if (type == MatteType.LUMA || type == MatteType.LUMA_INVERTED) {
            BufferedImage luma = toLumaMask(matte, type == MatteType.LUMA_INVERTED);
            matteGraphics.drawImage(luma, 0, 0, null);
        } else if (type == MatteType.ALPHA_INVERTED) {
            BufferedImage inverted = invertAlpha(matte);
            matteGraphics.drawImage(inverted, 0, 0, null);
        } else {
            matteGraphics.drawImage(matte, 0, 0, null);
        }
        matteGraphics.dispose();
        return output;
    }

    /**
     * Only the alpha channel matters here: the color bits are zero and the alpha becomes 255 minus
     * the matte's. An opaque matte pixel therefore hides content and an empty one reveals it.
     */
    private BufferedImage invertAlpha(BufferedImage image) {
        BufferedImage inverted = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                int alpha = 255 - ((argb >> 24) & 0xFF);
                inverted.setRGB(x, y, (alpha << 24));
            }
        }
        return inverted;
    }

    /**
     * Alpha is taken from the pixel's Rec. 709 luminance, ignoring the matte's own alpha. Pure
     * green 0xFF00FF00 gives 0.7152 * 255 truncated to 182, and inversion turns that into 73.
     * Transparent canvas pixels read as black, so they give 0, or 255 when inverted.
     */
    private BufferedImage toLumaMask(BufferedImage image, boolean invert) {
        BufferedImage mask = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                int luma = (int) (0.2126 * r + 0.7152 * g + 0.0722 * b);
                if (invert) {
                    luma = 255 - luma;
                }
                mask.setRGB(x, y, (luma << 24));
            }
        }
        return mask;
    }

    @Override
    public String toString() {
        return name;
    }
}
