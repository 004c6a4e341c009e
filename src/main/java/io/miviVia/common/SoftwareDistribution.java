/*
 * Nine distribution variants as plain constants with no extra data.
 */
package io.miviVia.common;

public enum SoftwareDistribution {
    miviViaDefault,
    iOSApple,
    iOSMiviVia,
    macOSApple,
    desktopOSX,
    desktopWindows,
    desktopLinux,
    androidGoogle,
    androidMiviVia,
}
