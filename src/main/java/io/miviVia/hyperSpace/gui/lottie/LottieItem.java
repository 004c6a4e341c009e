/*
 * Empty package-private interface that declares no members at all.
 */
package io.miviVia.hyperSpace.gui.lottie;

interface LottieItem {
}
