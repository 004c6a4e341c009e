/*
 * Asset holding an id, a nested list of layers and its own frame rate.
 */
package io.miviVia.hyperSpace.gui.lottie;

import java.util.List;

record LottiePrecompAsset(
    String id,
    List<LottieLayer> layers,
    double frameRate
) implements LottieAsset { }
