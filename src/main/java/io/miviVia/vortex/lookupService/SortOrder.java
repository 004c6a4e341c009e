package io.miviVia.vortex.lookupService;

/**
 * Order of paged lookup results. Sent by name().
 */
public enum SortOrder {
    /**
     * Constants travel by name, so their spelling is part of the wire format.
     */
    hotToCold,
    coldToHot,
    newToOld,
    oldToNew,
    aToZ,
    zToA
}
