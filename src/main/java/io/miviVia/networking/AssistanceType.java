package io.miviVia.networking;

/**
 * The kinds of assistance a request can ask for.
 * <p>
 *     The assistance type determines routing, whether an origin identifier is required,
 *     whether the origin must be online, who may trigger the request, reverse pairing
 *     and whether a transaction is required.
 * </p>
 */
public enum AssistanceType {

    connection,

    deleteEndpoint,

    zeroization,

    salutation,

    subscription,

    duplicateDetected,

    deleteFederation,

    revokeRelationship,

    fraud,

    joinForum,

    /** Wildcard matching all assistance types. */
    all;

    /**
     * Returns true if the given assistance type is routed by destination identifier.
     * @param assistanceType assistance type to inspect.
     * @return true if the assistance type uses destination-only routing.
     */
    public static boolean isRoutedByDestination(final AssistanceType assistanceType) {
        // A null argument throws NullPointerException from the switch; the wildcard all falls into
        // the default branch in every method here.
        return switch (assistanceType) {
            case deleteEndpoint, zeroization, subscription, deleteFederation, revokeRelationship, fraud -> true;
            default -> false;
        };
    }

    /**
     * Returns true if the given assistance type requires an origin identifier.
     * @param assistanceType assistance type to inspect.
     * @return true if the assistance type requires the origin identifier.
     */
    public static boolean isOriginIDRequired(final AssistanceType assistanceType) {
        return switch (assistanceType) {
            // These types need no origin identifier; all others, including all, do.
            case subscription, deleteFederation, revokeRelationship, fraud -> false;
            default -> true;
        };
    }

    /**
     * Returns true if the given assistance type requires the origin to be online.
     * @param assistanceType assistance type to inspect.
     * @return true if the origin must be online.
     */
    public static boolean isRequiresOriginOnline(final AssistanceType assistanceType) {
        return switch (assistanceType) {
            // Types routed by destination are exactly the ones that do not need the origin online.
            case deleteEndpoint, zeroization, subscription, deleteFederation, revokeRelationship, fraud -> false;
            default -> true;
        };
    }

    /**
     * Returns true if the given assistance type may be triggered by either the origin or
     * the destination.
     * @param assistanceType assistance type to inspect.
     * @return true if either side may trigger the request.
     */
    public static boolean isTriggeredByOriginOrDestination(final AssistanceType assistanceType) {
        return switch (assistanceType) {
            case connection, salutation -> true;
            default -> false;
        };
    }

    /**
     * Returns true if the given assistance type is a reverse pair.
     * @param assistanceType assistance type to inspect.
     * @return true if this type is a reverse pair.
     */
    public static boolean isReversePair(final AssistanceType assistanceType) {
        return switch (assistanceType) {
            case subscription, joinForum -> true;
            default -> false;
        };
    }

    /**
     * Returns true if the given assistance type requires a transaction.
     * @param assistanceType assistance type to inspect.
     * @return true if a transaction is required.
     */
    public static boolean isTransactionRequired(final AssistanceType assistanceType) {
        return switch (assistanceType) {
            // The wildcard all is treated as needing a transaction.
            case zeroization, deleteFederation, revokeRelationship -> false;
            default -> true;
        };
    }

}
