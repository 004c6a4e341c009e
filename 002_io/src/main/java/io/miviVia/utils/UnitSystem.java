package io.miviVia.utils;

/**
 * Unit prefixes: IEC binary (powers of 1024) and SI decimal (powers of 1000).
 */
public enum UnitSystem {
    IEC(1024, "Ki", "Mi", "Gi", "Ti", "Pi", "Ei"),
    SI(1000, "k", "M", "G", "T", "P", "E");

    final int base;
    final String[] prefixes;

    UnitSystem(int base, String... prefixes) {
        this.base = base;
        this.prefixes = prefixes;
    }
}
