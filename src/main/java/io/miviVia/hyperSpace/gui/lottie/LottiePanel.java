/*
 * Swing component that draws one animation composition, fitted and centred in its visible area,
 * and can serve frames from a prebuilt image cache. A LottiePlayer owned by the panel advances the
 * current frame on a timer and calls repaint. paintComponent reads that frame back and either
 * renders the composition live or draws the matching cached image. The player reads the
 * composition through a supplier, so it always sees the panel's current field. Each setter that
 * changes how a frame looks drops the cache, which is then rebuilt on the next paint.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Lightweight Lottie renderer for Swing.
 * Renders a Lottie composition on a Swing JComponent.
 */
public final class LottiePanel extends JComponent {
    /**
     * Null until set; while null the panel paints only its background and reports the default
     * preferred size.
     */
    private LottieComposition composition;
    private final LottiePlayer player;
    /**
     * User zoom factor, kept at 0.01 or more, and multiplied by the fit-to-area scale when
     * painting.
     */
    private double scale = 1.0;
    private boolean fastRendering;
    private boolean frameCacheEnabled;
    /**
     * One image per whole frame from the in point to the out point, with index 0 holding the in
     * point; null when disabled, invalidated or too large to build.
     */
    private BufferedImage[] frameCache;
    /**
     * Scale and composition the cache was built for; ensureCache compares both with the current
     * values before reusing the images.
     */
    private double cacheScale = 1.0;
    private LottieComposition cacheComposition;

    public LottiePanel() {
        // The supplier reads the field lazily, so setComposition needs no extra call to update the
        // player.
        this.player = new LottiePlayer(this::repaint, () -> composition);
    }

    public LottiePanel(LottieComposition composition) {
        this();
        setComposition(composition);
    }

    public void setComposition(LottieComposition composition) {
        this.composition = composition;
        invalidateCache();
        // The field is assigned first, so rewind, which asks the player's supplier, resets to the
        // new composition's in point.
        rewind();
        revalidate();
        repaint();
    }

    public LottieComposition getComposition() {
        return composition;
    }

    public void setScale(double scale) {
        // Zero and negative values are raised to 0.01.
        this.scale = Math.max(0.01, scale);
        invalidateCache();
        revalidate();
        repaint();
    }

    public void setFastRendering(boolean fastRendering) {
        this.fastRendering = fastRendering;
        // Cached images keep the hints that were in force when they were built, so a hint change
        // needs a rebuild.
        invalidateCache();
        repaint();
    }

    public boolean isFastRendering() {
        return fastRendering;
    }

    public void setFrameCacheEnabled(boolean enabled) {
        this.frameCacheEnabled = enabled;
        invalidateCache();
        repaint();
    }

    public boolean isFrameCacheEnabled() {
        return frameCacheEnabled;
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

    public void setSpeed(double speed) {
        player.setSpeed(speed);
    }

    public double getSpeed() {
        return player.getSpeed();
    }

    public double getCurrentFrame() {
        return player.getCurrentFrame();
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

    public void setLayerVisibility(Map<Integer, Boolean> layerVisibility) {
        // With no composition the map is not stored anywhere, so it has to be set again after
        // setComposition.
        if (composition != null) {
            composition.setLayerVisibility(layerVisibility);
        }
        // Cached frames hold the old visibility, so they are discarded.
        invalidateCache();
        repaint();
    }

    public void setLayerTint(Map<Integer, Color> layerTint) {
        if (composition != null) {
            composition.setLayerTint(layerTint);
        }
        invalidateCache();
        repaint();
    }

    public void setShapeVisibility(Map<Integer, Map<String, Boolean>> shapeVisibility) {
        if (composition != null) {
            composition.setShapeVisibility(shapeVisibility);
        }
        invalidateCache();
        repaint();
    }

    public void setShapeTint(Map<Integer, Map<String, Color>> shapeTint) {
        if (composition != null) {
            composition.setShapeTint(shapeTint);
        }
        invalidateCache();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        if (composition == null) {
            return super.getPreferredSize();
        }
        // Example: a 200 by 100 composition at scale 1.5 asks for 300 by 150.
        return new Dimension(
            (int) Math.round(composition.getWidth() * scale),
            (int) Math.round(composition.getHeight() * scale)
        );
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // A JComponent paints no background of its own: an opaque panel must clear it, or frames pile up.
        if (isOpaque()) {
            graphics.setColor(getBackground());
            graphics.fillRect(0, 0, getWidth(), getHeight());
        }
        if (composition == null) {
            return;
        }

        // Working on a copy keeps the translation and hints from leaking into other painting; the
        // copy is disposed at the end.
        Graphics2D panelGraphics = (Graphics2D) graphics.create();
        applyRenderHints(panelGraphics);
        // Example: a 200 by 100 composition in a 400 by 400 area at scale 1 fits at 2, so it draws
        // 400 by 200 with offsetX 0 and offsetY (400 - 200) / 2 = 100.
        double effectiveScale = resolveScale();
        Dimension renderArea = resolveRenderArea();
        double scaledWidth = composition.getWidth() * effectiveScale;
        double scaledHeight = composition.getHeight() * effectiveScale;
        // Offsets clamp at zero, so content larger than the area is pinned to the top left instead
        // of centred.
        double offsetX = Math.max(0.0, (renderArea.getWidth() - scaledWidth) / 2.0);
        double offsetY = Math.max(0.0, (renderArea.getHeight() - scaledHeight) / 2.0);
        Rectangle visibleRect = getVisibleRect();
        // Shifting by the visible rectangle's origin keeps the drawing in view when the panel
        // scrolls inside a viewport.
        double originX = visibleRect.isEmpty() ? 0.0 : visibleRect.x;
        double originY = visibleRect.isEmpty() ? 0.0 : visibleRect.y;
        panelGraphics.translate(originX + offsetX, originY + offsetY);

        // Any change in effective scale, such as a resize, misses the cache, so this paint may
        // render every frame before drawing.
        if (frameCacheEnabled && ensureCache(effectiveScale)) {
            double frame = player.getCurrentFrame();
            // Images exist only for whole frames, so the fractional player frame snaps to the
            // nearest one.
            int index = resolveCacheIndex(frame);
            BufferedImage cached = frameCache[index];
            if (cached != null) {
                panelGraphics.drawImage(cached, 0, 0, null);
            } else {
                // A slot without an image falls back to live rendering at the exact frame.
                composition.render(panelGraphics, frame, effectiveScale);
            }
        } else {
            composition.render(panelGraphics, player.getCurrentFrame(), effectiveScale);
        }

        panelGraphics.dispose();

    }

    private void applyRenderHints(Graphics2D graphics2D) {
        // Fast mode sets every hint for speed, while normal mode sets only antialiasing and leaves
        // the other hints at their defaults.
        if (fastRendering) {
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            graphics2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
            graphics2D.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
            graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        } else {
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
    }

    private boolean ensureCache(double effectiveScale) {
        if (composition == null || !frameCacheEnabled) {
            return false;
        }
        // The scale is compared exactly, so any change in the fit scale triggers a full rebuild.
        if (frameCache != null && cacheComposition == composition && cacheScale == effectiveScale) {
            return true;
        }
        buildCache(effectiveScale);
        // buildCache leaves the cache null when it declines, and false here means paint live.
        return frameCache != null;
    }

    private void invalidateCache() {
        // cacheScale is kept, but a null frameCache alone is enough to force a rebuild.
        frameCache = null;
        cacheComposition = null;
    }

    private int resolveCacheIndex(double frame) {
        double inPoint = composition.getInPoint();
        double outPoint = composition.getOutPoint();
        // Uses the same count as buildCache: an in point of 0 and an out point of 59 give 60
        // slots, frame 12.6 rounds to index 13, and out-of-range frames clamp to the first or last
        // slot.
        int totalFrames = Math.max(1, (int) Math.ceil(outPoint - inPoint + 1));
        int index = (int) Math.round(frame - inPoint);
        if (index < 0) {
            index = 0;
        } else if (index >= totalFrames) {
            index = totalFrames - 1;
        }
        return index;
    }

    private void buildCache(double effectiveScale) {
        if (composition == null) {
            frameCache = null;
            cacheComposition = null;
            return;
        }
        double inPoint = composition.getInPoint();
        double outPoint = composition.getOutPoint();
        int totalFrames = Math.max(1, (int) Math.ceil(outPoint - inPoint + 1));
        int width = (int) Math.round(composition.getWidth() * effectiveScale);
        int height = (int) Math.round(composition.getHeight() * effectiveScale);
        // Four bytes per ARGB pixel: 60 frames at 400 by 200 need 19,200,000 bytes, under the 500
        // MiB limit; long arithmetic keeps large sizes from overflowing int.
        long estimatedBytes = (long) totalFrames * (long) width * (long) height * 4L;
        if (estimatedBytes > 500L * 1024L * 1024L) {
            frameCache = null;
            cacheComposition = null;
            return;
        }
        BufferedImage[] cache = new BufferedImage[totalFrames];
        for (int i = 0; i < totalFrames; i++) {
            // Slot i holds frame inPoint + i, matching resolveCacheIndex.
            double frame = inPoint + i;
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D imageGraphics = image.createGraphics();
            // Images start at 0,0 because the panel's centring translation is applied when the
            // image is drawn, not stored in it.
            applyRenderHints(imageGraphics);
            composition.render(imageGraphics, frame, effectiveScale);
            imageGraphics.dispose();
            cache[i] = image;
        }
        // The array is assigned only after every frame has rendered.
        frameCache = cache;
        cacheComposition = composition;
        cacheScale = effectiveScale;
    }

    private double resolveScale() {
        if (composition == null) {
            return scale;
        }
        Dimension renderArea = resolveRenderArea();
        int availableWidth = renderArea.width;
        int availableHeight = renderArea.height;
        // Before layout the size is zero, so the plain user scale is used.
        if (availableWidth <= 0 || availableHeight <= 0) {
            return scale;
        }
        double widthScale = availableWidth / (double) composition.getWidth();
        double heightScale = availableHeight / (double) composition.getHeight();
        // The smaller ratio fits the whole composition inside the area and keeps its aspect ratio.
        double fitScale = Math.min(widthScale, heightScale);
        return Math.max(0.01, scale * fitScale);
    }

    private Dimension resolveRenderArea() {
        Dimension panelSize = getSize();
        Dimension visibleSize = getVisibleRect().getSize();
        // Inside a scroll pane the visible part is used, so the animation centres in the viewport
        // rather than in the whole panel.
        if (visibleSize.width > 0 && visibleSize.height > 0) {
            return visibleSize;
        }
        return panelSize;
    }

}
