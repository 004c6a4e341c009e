package io.miviVia.message;

/**
 * Where a TransferAgent delivers the file: read on demand, written to disk, assembled in memory,
 * or only kept as chunk messages. Stored by name().
 */
public enum TransferTarget {
    /**
     * Renaming a constant changes its stored name(). The order of the constants does not matter.
     */
    randomAccess,
    file,
    byteArray,
    miviVia
}
