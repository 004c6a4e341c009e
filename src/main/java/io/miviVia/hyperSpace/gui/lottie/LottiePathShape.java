/*
 * Shape item whose outline is the animated path sampled at the requested frame; the render context
 * is not used, and the name is returned exactly as it was given and may be null.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.awt.Shape;

final class LottiePathShape implements LottieItem, LottiePathProvider {
    private final AnimatablePath path;
    private final String name;

    LottiePathShape(AnimatablePath path, String name) {
        this.path = path;
        this.name = name;
    }

    @Override
    public Shape getShape(double frame, LottieRenderContext context) {
        return path.getValueAtFrame(frame);
    }

    @Override
    public String getName() {
        return name;
    }
}
