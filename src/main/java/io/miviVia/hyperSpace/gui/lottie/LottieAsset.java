/*
 * Assets need only expose a string identifier.
 */
package io.miviVia.hyperSpace.gui.lottie;

interface LottieAsset {
    String id();
}
