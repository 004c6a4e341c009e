/*
 * Holds the outcome of four yes/no connectivity checks (DNS resolution, load balancer port
 * reachability, email validation port reachability, presence of IP addresses) and converts it to
 * and from a JSONObject. toJSON writes every flag under a fixed key, and fromJSON reads back only
 * the keys it recognizes. A result therefore round-trips through JSON, and toString reuses the
 * same JSON form.
 */
package io.miviVia.hyperSpace.service;

import io.miviVia.json.JSONObject;

public final class FirewallTestResults {

    /**
     * JSON keys shared by toJSON and fromJSON. Renaming one changes the serialized format and
     * stops fromJSON reading JSON written with the old key.
     */
    private static final String DNS_RESOLUTION_PASSED = "dnsResolutionPassed";
    private static final String LOAD_BALANCER_PORT_IS_REACHABLE = "loadBalancerPortIsReachable";
    private static final String EMAIL_VALIDATION_PORT_IS_REACHABLE = "emailValidationPortIsReachable";
    private static final String HAS_IP_ADDRESSES = "hasIPAddresses";

    public boolean dnsResolutionPassed;

    public boolean loadBalancerPortIsReachable;

    public boolean emailValidationPortIsReachable;

    public boolean hasIPAddresses;

    /**
     * Used only by fromJSON, which starts with every flag false and fills in the keys that are
     * present.
     */
    private FirewallTestResults() {
    }

    public FirewallTestResults(final FirewallTestResults other) {
        // A null source yields a copy with every flag false instead of throwing.
        if (other == null)
            return;
        this.dnsResolutionPassed = other.dnsResolutionPassed;
        this.loadBalancerPortIsReachable = other.loadBalancerPortIsReachable;
        this.emailValidationPortIsReachable = other.emailValidationPortIsReachable;
        this.hasIPAddresses = other.hasIPAddresses;
    }

    public FirewallTestResults(final boolean dnsResolutionPassed,
                               final boolean loadBalancerPortIsReachable,
                               final boolean emailValidationPortIsReachable,
                               final boolean hasIPAddresses) {
        this.dnsResolutionPassed = dnsResolutionPassed;
        this.loadBalancerPortIsReachable = loadBalancerPortIsReachable;
        this.emailValidationPortIsReachable = emailValidationPortIsReachable;
        this.hasIPAddresses = hasIPAddresses;
    }

    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        result.put(DNS_RESOLUTION_PASSED, dnsResolutionPassed);
        result.put(LOAD_BALANCER_PORT_IS_REACHABLE, loadBalancerPortIsReachable);
        result.put(EMAIL_VALIDATION_PORT_IS_REACHABLE, emailValidationPortIsReachable);
        result.put(HAS_IP_ADDRESSES, hasIPAddresses);
        return result;
    }

    public static FirewallTestResults fromJSON(final JSONObject json) {
        final FirewallTestResults result = new FirewallTestResults();
        // Keys not listed below are skipped, and a flag whose key is absent stays false. For
        // example, {"hasIPAddresses":true} sets only hasIPAddresses.
        json.keySet().forEach(key -> {
            switch (key) {
                case DNS_RESOLUTION_PASSED:
                    result.dnsResolutionPassed = json.getBoolean(key);
                    break;
                case LOAD_BALANCER_PORT_IS_REACHABLE:
                    result.loadBalancerPortIsReachable = json.getBoolean(key);
                    break;
                case EMAIL_VALIDATION_PORT_IS_REACHABLE:
                    result.emailValidationPortIsReachable = json.getBoolean(key);
                    break;
                case HAS_IP_ADDRESSES:
                    result.hasIPAddresses = json.getBoolean(key);
                    break;
            }
        });
        return result;
    }

    @Override
    public String toString() {
        return this.toJSON().toString(0);
    }
}
