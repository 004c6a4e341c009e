/*
 * Publishes and checks the TLS named groups on offer, using a string property on a
 * java.security.Provider as the channel. advertiseOn stores the fixed list as a comma-separated
 * value. supportsRequestedNamedGroups reads that value back, so a provider passes only after
 * advertiseOn, or an equivalent put, has run on it.
 */
package io.miviVia.security.bouncyCastle;

import java.security.Provider;
import java.util.Locale;

public final class BouncyCastleTLSCapabilities {

    public static final String TLS_NAMED_GROUPS_PROPERTY = "MiviVia.TLS.NamedGroups";

    private static final String[] SUPPORTED_NAMED_GROUPS = new String[]{
            "x25519mlkem768"
    };

    private BouncyCastleTLSCapabilities() {
    }

    public static String[] supportedNamedGroups() {
        // Returns a copy, so callers cannot change the shared array.
        return SUPPORTED_NAMED_GROUPS.clone();
    }

    public static void advertiseOn(final Provider provider) {
        if (provider == null) {
            return;
        }
        provider.put(TLS_NAMED_GROUPS_PROPERTY, String.join(",", SUPPORTED_NAMED_GROUPS));
    }

    public static boolean supportsRequestedNamedGroups(final Provider provider, final String[] configuredNamedGroups) {
        if (configuredNamedGroups == null || configuredNamedGroups.length == 0) {
            // With no configured groups, any provider, even null, is accepted.
            return true;
        }
        if (provider == null) {
            return false;
        }
        Object advertisedValue = provider.get(TLS_NAMED_GROUPS_PROPERTY);
        // A missing, non-string or blank property counts as no support.
        if (!(advertisedValue instanceof String advertised) || advertised.isBlank()) {
            return false;
        }
        String[] advertisedGroups = advertised.split(",");
        for (String requested : configuredNamedGroups) {
            if (requested == null || requested.isBlank()) {
                continue;
            }
            // Case and surrounding spaces are ignored on both sides, and null or blank requests
            // are skipped. So {" X25519MLKEM768 ", null} passes against "x25519mlkem768", while
            // {"secp256r1"} fails.
            String normalizedRequested = requested.toLowerCase(Locale.ROOT).trim();
            boolean found = false;
            for (String advertisedGroup : advertisedGroups) {
                if (normalizedRequested.equals(advertisedGroup.toLowerCase(Locale.ROOT).trim())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
