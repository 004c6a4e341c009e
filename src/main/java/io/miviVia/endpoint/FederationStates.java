package io.miviVia.endpoint;

/**
 * The state of a federation in the FederationJournal. Stored by name(), so constants must not be
 * renamed.
 */
public enum FederationStates {
    /**
     * Declaration order carries no meaning here; only each name is persisted.
     */
    associated,
    revoked,
    outcasted
}
