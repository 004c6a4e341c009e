package io.miviVia.common;

/**
 * Kind of change reported to change listeners. Stored by name(), so constants must not be renamed.
 */
public enum ChangeType {
    /**
     * The lower-case names are the stored form.
     */
    add,
    update,
    delete
}
