package io.miviVia.endpoint;

import java.util.List;

/**
 * Features a federation supports. The three electronic countermeasure levels exclude each other.
 * Stored by name(), so constants must not be renamed.
 */
public enum FederationFeature {
    lowElectronicCounterMeasures,
    normalElectronicCounterMeasures,
    /**
     * The default list below comes from List.of and cannot be changed; copy it before adding
     * features.
     */
    elevatedElectronicCounterMeasures;

    /**
     * The features every new endpoint starts with.
     */
    public static final List<FederationFeature> defaultFederationFeatures = List.of(normalElectronicCounterMeasures);
}
