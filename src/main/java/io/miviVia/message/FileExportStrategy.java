package io.miviVia.message;

/**
 * Defines the file export strategy according to the type-safe enum pattern.
 *
 */
public enum FileExportStrategy {

    replace, /* Replaces the existing file with the given one. */
    keep; /* Keeps the existing file. */

    /**
     * Used when no strategy is chosen, so an existing file is left in place rather than
     * overwritten.
     */
    public static final FileExportStrategy DEFAULT_FILE_EXPORT_STRATEGY = keep;

}
