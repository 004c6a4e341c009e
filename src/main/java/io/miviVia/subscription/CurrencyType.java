package io.miviVia.subscription;

/**
 * The cryptocurrencies an endpoint can give a payment address for. Stored by name(), so constants
 * must not be renamed.
 */
public enum CurrencyType {
    /**
     * Lowercase constants, so name() gives "bitcoin" and "ethereum" as stored.
     */
    bitcoin,
    ethereum
}
