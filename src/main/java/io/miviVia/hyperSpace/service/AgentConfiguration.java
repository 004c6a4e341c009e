/*
 * Computes the agent settings in static initialisers the first time the class is used, so the
 * public static finals are fixed for the life of the process. Strings are read straight from
 * system properties. Ints, booleans and the navigator policy go through the Settings helpers. The
 * two getters at the end delegate to HyperSpace and cache nothing.
 */
package io.miviVia.hyperSpace.service;

import io.miviVia.networking.Constants;
import io.miviVia.networking.NavigatorPolicy;
import io.miviVia.utils.Settings;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Agent settings, read from system properties like the service's other settings. A property that
 * is missing or blank gives the default; a value that does not parse is logged and the default is
 * used. The agent kind comes from the one property agentType (federationAgent, connectionAgent,
 * proxyAgent or serviceAgent, the default), so exactly one of the agent flags is true.
 */
public final class AgentConfiguration {
    private static final Logger LOG = Logger.getLogger(AgentConfiguration.class.getSimpleName());
    private static final String FEDERATION = "federationAgent";
    private static final String CONNECTION = "connectionAgent";
    private static final String PROXY = "proxyAgent";
    private static final String SERVICE = "serviceAgent";
    /**
     * This field must be declared before the four flags that compare against it. If it came after
     * them, it would still be null while they initialise, and every flag would be false.
     */
    private static final String AGENT_TYPE = agentType();

    public static final boolean FEDERATION_AGENT = FEDERATION.equals(AGENT_TYPE);
    public static final boolean CONNECTION_AGENT = CONNECTION.equals(AGENT_TYPE);
    public static final boolean PROXY_AGENT = PROXY.equals(AGENT_TYPE);
    public static final boolean SERVICE_AGENT = SERVICE.equals(AGENT_TYPE);
    public static final int BASE_PORT = getIntegerConfigurationValue("basePort", Constants.DEFAULT_HYPERSPACE_PORT);
    public static final NavigatorPolicy NAVIGATOR_POLICY = navigatorPolicy();
    public static final boolean HIGH_SECURITY_MODE = getBooleanConfigurationValue("highSecurityMode", false);
    public static final boolean SYNOLOGY_ENABLED = getBooleanConfigurationValue("synologyEnabled", false);

    private AgentConfiguration() {
    }

    public static String getConfigurationValue(String key, String defaultValue) {
        String value = System.getProperty(key);
        // The value is trimmed, so " proxyAgent " matches proxyAgent. A missing or all-whitespace
        // property returns defaultValue unchanged.
        return value == null || value.isBlank() ? defaultValue : value.trim();
    }

    public static int getIntegerConfigurationValue(String key, int defaultValue) {
        return Settings.intSetting(key, null, defaultValue);
    }

    private static boolean getBooleanConfigurationValue(String key, boolean defaultValue) {
        return Settings.booleanSetting(key, null, defaultValue);
    }

    private static String agentType() {
        String value = getConfigurationValue("agentType", SERVICE);
        // Matching is exact and case-sensitive. For example, "ProxyAgent" logs a warning and
        // yields serviceAgent.
        return switch (value) {
            case FEDERATION, CONNECTION, PROXY, SERVICE -> value;
            default -> {
                LOG.log(Level.WARNING, "Invalid value {0} for agentType, using default {1}", new Object[]{value, SERVICE});
                yield SERVICE;
            }
        };
    }

    private static NavigatorPolicy navigatorPolicy() {
        // NavigatorPolicy::valueOf parses the property by enum constant name. The default is
        // hybrid.
        return Settings.setting("navigatorPolicy", null, NavigatorPolicy.hybrid, NavigatorPolicy::valueOf);
    }

    public static String getApplicationTypeAsString() {
        // For example, a proxy agent gives "io.miviVia.hyperspace.proxyAgent". The prefix is
        // written with a lowercase "hyperspace".
        return "io.miviVia.hyperspace." + AGENT_TYPE;
    }

    /**
     * Because at most one flag is true and serviceAgent is the fallback, the service agent reaches
     * the final return.
     */
    public static String getAgentName() {
        if (FEDERATION_AGENT) return "Federation Agent";
        if (CONNECTION_AGENT) return "Connection Agent";
        if (PROXY_AGENT) return "Proxy Agent";
        return "Service Agent";
    }

    public static String getApplicationVersion() {
        return HyperSpace.getApplicationVersion();
    }

    public static boolean isDevelopmentMode() {
        return HyperSpace.getDevelopmentMode();
    }
}
