/*
 * Lists three compression modes: none, single-threaded and multi-threaded.
 */
package io.miviVia.utils;

public enum CompressionSupport {
    none,
    singleThreaded,
    multiThreaded;
}
