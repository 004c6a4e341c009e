package io.miviVia.utils;

/**
 * Unit prefixes: IEC binary (powers of 1024).
 */
public enum UnitSystem {
    /**
     * prefixes[0] belongs to base to the first power, so the list starts at Ki and not at the bare
     * unit.
     */
    IEC(1024, "Ki", "Mi", "Gi", "Ti", "Pi", "Ei");

    final int base;
    final String[] prefixes;

    UnitSystem(int base, String... prefixes) {
        this.base = base;
        this.prefixes = prefixes;
    }
}
