/*
 * Declares sixteen named endpoint feature constants, with no fields, constructors or methods of
 * their own.
 */
package io.miviVia.endpoint;

/**
 * This enum defines all possible endpoint features.
 */


public enum EndpointFeature {
    /**
     * Declaration order fixes each constant's ordinal and compareTo ordering, so inserting or
     * reordering constants changes both.
     */
    passwordRecoveryProvider,
    preventsScreenCapture,
    backupProvider,
    secureVideo,
    secureAudio,
    secureKeyboard,
    starDrop,
    archiver,
    communities,
    noCompression,
    singleThreadedCompression,
    threatDetection,
    sentinelGTSEnabled,
    privateReplicator,
    provisioned,
    requiresFIPS,
}
