/*
 * Wraps each GUI request as a named command sent through the shared ServerConnection singleton,
 * then maps the reply into plain Java values or service types. Each method picks a GET or POST
 * variant by the reply shape it expects: void, string, boolean or JSON object. Arguments go either
 * as strings or as a JSON body. Apart from the logger no state is held here, and every server call
 * fetches ServerConnection.getInstance() afresh. Failure handling differs per method: some return
 * defaults such as -1, "Unknown", an empty string or list, fail, followDevice or null, while
 * others let exceptions from the connection propagate.
 */
package io.miviVia.hyperSpace.gui.serverUtils;

import io.miviVia.MiviViaException;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.hyperSpace.service.FirewallTestResults;
import io.miviVia.hyperSpace.service.PowerPolicy;
import io.miviVia.hyperSpace.service.SystemStatusReport;
import io.miviVia.hyperSpace.service.api.CoreAddressValidationResponse;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONException;
import io.miviVia.json.JSONObject;
import io.miviVia.security.PasswordAnalysis;
import io.miviVia.security.PasswordValidationResult;
import io.miviVia.subscription.SubscriptionFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerCommand {
    private static final Logger LOG = Logger.getLogger(ServerCommand.class.getSimpleName());

    /**
     * Copies each key of the reply's "result" object into a new map; a null reply or a missing
     * "result" gives an empty map, never null.
     */
    public static Map<String, String> getSettings() {
        HashMap<String,String> settings = new HashMap<String, String>();

        JSONObject json = ServerConnection.getInstance().executeGetCommandExpectJSONObject("getSettings");
        if(json != null) {
            JSONObject settingsJSON = json.optJSONObject("result");
            if(settingsJSON != null) {
                settingsJSON.keySet().forEach((key)-> {
                    settings.put(key, settingsJSON.getString(key));
                });
            }
        }

        return settings;
    }

    /**
     * The duration travels as a decimal string argument, so 30 seconds is sent as "30".
     */
    public static void simulateFirewallDetected(long timeInSeconds) {
        ServerConnection.getInstance().executeGetCommandExpectVoid("simulateFirewallDetected", String.valueOf(timeInSeconds));
    }

    public static void simulateNoIPAddresses(long timeInSeconds) {
        ServerConnection.getInstance().executeGetCommandExpectVoid("simulateNoIPAddresses", String.valueOf(timeInSeconds));
    }

    /**
     * Pairs with resumeAllConduits; nothing here tracks whether conduits are currently suspended,
     * so repeated calls are passed straight to the server.
     */
    public static void suspendAllConduits() {
        ServerConnection.getInstance().executeGetCommandExpectVoid("suspendAllConduits");
    }

    public static void resumeAllConduits() {
        ServerConnection.getInstance().executeGetCommandExpectVoid("resumeAllConduits");
    }

    /**
     * Reads the integer "port" field of the JSON reply.
     */
    public static int getAsyncEventServerPort() {
        try {
            JSONObject result = ServerConnection.getInstance().executeGetCommandExpectJSONObject("getAsyncEventServerPort");
            // -1 is the sentinel for "port unknown", whether the reply was null, had no "port"
            // field or failed with a MiviViaException. Other exception types are not caught here
            // and still propagate.
            if(result == null || !result.has("port")) return -1;
            return result.getInt("port");
        } catch(MiviViaException ex) {
            LOG.log(Level.WARNING, ex.getMessage());
            return -1;
        }
    }

    /**
     * Only a null reply falls back to "Unknown"; a reply without "coreURL" is passed to getString
     * unchecked.
     */
    public static String getCoreURL() {
        JSONObject result = ServerConnection.getInstance().executeGetCommandExpectJSONObject("showVersion");
        if(result != null) {
            return result.getString("coreURL");
        } else {
            return "Unknown";
        }
    }

    public static String getCoreAddress() {
        String coreAddress = ServerConnection.getInstance().executeGetCommandExpectString("getCoreAddress");
        // A null reply becomes an empty string, so callers get a non-null value.
        return coreAddress == null ? "" : coreAddress;
    }

    public static boolean isCoreAddressConfigured() {
        return ServerConnection.getInstance().executeGetCommandExpectBoolean("isCoreAddressConfigured");
    }

    /**
     * The requested address is handed to the converter so it can fall back to it when the reply
     * lacks one or is null.
     */
    public static CoreAddressValidationResponse saveCoreAddress(String coreAddress) {
        JSONObject result = ServerConnection.getInstance().executeGetCommandExpectJSONObject("saveCoreAddress", coreAddress);
        return coreAddressValidationResponseFromJSON(result, coreAddress);
    }

    /**
     * With no reply, all five flags are false and the message is fixed; otherwise each field
     * defaults independently. For example, a reply of {"saved":true} for a requested " abc " gives
     * address "abc", saved true and every other flag false with an empty message.
     */
    private static CoreAddressValidationResponse coreAddressValidationResponseFromJSON(JSONObject json, String requestedCoreAddress) {
        if(json == null) {
            return new CoreAddressValidationResponse(requestedCoreAddress == null ? "" : requestedCoreAddress.trim(),
                    false, false, false, false, false, "Unable to validate the core address");
        }

        // The trimmed requested address is used only when "coreAddress" is absent; an address the
        // server returns is kept untrimmed.
        return new CoreAddressValidationResponse(json.optString("coreAddress", requestedCoreAddress == null ? "" : requestedCoreAddress.trim()),
                json.optBoolean("dnsResolutionPassed", false),
                json.optBoolean("loadBalancerPortIsReachable", false),
                json.optBoolean("emailValidationPortIsReachable", false),
                json.optBoolean("saved", false),
                json.optBoolean("success", false),
                json.optString("message", ""));
    }

    /**
     * Returns the server's string as is, including null.
     */
    public static String readSecureFile(String fileName) {
        return ServerConnection.getInstance().executeGetCommandExpectString("readSecureFile", fileName);
    }

    /**
     * Sent as a POST body with "fileName" and "content" fields; a null content is written as an
     * empty string, while fileName is passed unchanged.
     */
    public static void writeSecureFile(String fileName, String content) {
        JSONObject body = new JSONObject();
        body.put("fileName", fileName);
        body.put("content", content == null ? "" : content);
        ServerConnection.getInstance().executePostCommandExpectVoid("writeSecureFile", body);
    }

    public static void deleteSecureFile(String fileName) {
        ServerConnection.getInstance().executeGetCommandExpectVoid("deleteSecureFile", fileName);
    }

    public static FirewallTestResults testFirewall() {
        JSONObject result = ServerConnection.getInstance().executeGetCommandExpectJSONObject("testFirewall");
        // A null reply gives null, so callers must check before using the results.
        return result != null ? FirewallTestResults.fromJSON(result) : null;
    }

    public static void optimizeHyperSpaceConduits() {
        ServerConnection.getInstance().executeGetCommandExpectVoid("optimizeHyperSpaceConduits");
    }

    public static void clearNetworkStatistics(String destinationIPAddress) {
        ServerConnection.getInstance().executeGetCommandExpectVoid("clearNetworkStatistics", destinationIPAddress);
    }

    /**
     * Sends the enum constant's name; policy must be non-null, and the string reply is discarded.
     */
    public static void setPowerPolicy(PowerPolicy policy) {
        ServerConnection.getInstance().executeGetCommandExpectString("setPowerPolicy", policy.name());
    }

    /**
     * Any failure falls back to followDevice and is logged: a null reply (valueOf throws
     * NullPointerException), an unknown name (IllegalArgumentException), or a connection error.
     */
    public static PowerPolicy getPowerPolicy() {
        try {
            return PowerPolicy.valueOf(ServerConnection.getInstance().executeGetCommandExpectString("getPowerPolicy"));
        } catch(Exception ex) {
            LOG.log(Level.WARNING, "Failed to get power policy", ex);
            return PowerPolicy.followDevice;
        }
    }

    public static void reboot(int exitCode) {
        // The exit code is sent as its decimal string, e.g. 0 becomes "0".
        ServerConnection.getInstance().executeGetCommandExpectVoid("reboot", String.valueOf(exitCode));
    }

    public static void changeHyperNetName(String hyperNetName) {
        ServerConnection.getInstance().executeGetCommandExpectVoid("changeHyperNetName", hyperNetName);
    }

    public static String getHyperNetName() {
        return ServerConnection.getInstance().executeGetCommandExpectString("getHyperNetName");
    }

    public static boolean isFirstBoot() {
        return ServerConnection.getInstance().executeGetCommandExpectBoolean("isFirstBoot");
    }

    public static String getLogLevel() {
        return ServerConnection.getInstance().executeGetCommandExpectString("getLogLevel");
    }

    public static void setLogLevel(String logLevel) {
        // Uses the string-returning command but ignores its reply.
        ServerConnection.getInstance().executeGetCommandExpectString("setLogLevel", logLevel);
    }

    /**
     * Same -1 sentinel as getAsyncEventServerPort, but this one catches every Exception type, not
     * only MiviViaException.
     */
    public static int getEmailValidationPort() {
        try {
            JSONObject result = ServerConnection.getInstance().executeGetCommandExpectJSONObject("getEmailValidationPort");
            if(result == null || !result.has("port")) return -1;
            return result.getInt("port");
        } catch(Exception ex) {
            LOG.log(Level.WARNING, "Failed to get email validation port", ex);
            return -1;
        }
    }

    public static void resetPassword() {
        ServerConnection.getInstance().executeGetCommandExpectVoid("resetPassword");
    }

    /**
     * Unwraps the "report" object; a null reply or a missing "report" returns null.
     */
    public static SystemStatusReport getSystemStatusReport() {
        JSONObject wrapper = ServerConnection.getInstance().executeGetCommandExpectJSONObject("getSystemStatusReport");
        if(wrapper != null) {
            JSONObject report = wrapper.optJSONObject("report");
            if(report != null) {
                // REST writes unset fields as null, which fromJSON reads as absent only when left out
                report.keySet().removeIf(key -> report.opt(key) == JSONObject.NULL);
                return SystemStatusReport.fromJSON(report);
            }
        }
        return null;
    }

    /**
     * The signed address is serialized to compact text with toString(0) and stored as a string
     * under "json", so it travels as a nested string rather than a JSON object. The server's
     * boolean is returned.
     */
    public static boolean initialize(SignedEmailAddress signedEmailAddress) {
        JSONObject body = new JSONObject();
        body.put("json", signedEmailAddress.toJSON().toString(0));

        return ServerConnection.getInstance().executePostCommandExpectBoolean("initialize", body);
    }

    public static void zeroize(boolean zeroizeFederation) {
        // The flag is sent as "true" or "false".
        ServerConnection.getInstance().executeGetCommandExpectVoid("zeroize", String.valueOf(zeroizeFederation));
    }

    /**
     * Returns null for a null reply or a JSONException during parsing; other exceptions propagate.
     */
    public static SignedEmailAddress getSignedEmailAddress(String sessionIDString) {
        JSONObject json = ServerConnection.getInstance().executeGetCommandExpectJSONObject("getSignedEmailAddress", sessionIDString);
        if(json == null) return null;

        try {
            return SignedEmailAddress.fromJSON(json);
        } catch(JSONException e) {
            return null;
        }
    }

    public static boolean isTwoFactorAuthenticationEnabled() {
        // Two-factor status is read through the generic feature-subscription query, keyed by the
        // enum constant's name.
        return ServerConnection.getInstance().executeGetCommandExpectBoolean("isFeatureSubscribed", SubscriptionFeature.twoFactorAuthentication.name());
    }

    /**
     * A null reply, a missing "result", an unknown enum name or a connection error all end in
     * fail; only a recognized name is returned.
     */
    public static PasswordValidationResult validatePassword(String password) {
        try {
            JSONObject result = ServerConnection.getInstance().executeGetCommandExpectJSONObject("validatePassword", password);
            if(result != null) {
                return PasswordValidationResult.valueOf(result.getString("result"));
            }
        } catch(Exception ex) {
            LOG.log(Level.WARNING, "Failed to validate password", ex);
        }
        return PasswordValidationResult.fail;
    }

    /**
     * Follows the same mapping as validatePassword: any reply it cannot read as a known result,
     * and any exception, yields fail.
     */
    public static PasswordValidationResult login(String password) {
        try {
            JSONObject result = ServerConnection.getInstance().executeGetCommandExpectJSONObject("login", password);
            if(result != null) {
                return PasswordValidationResult.valueOf(result.getString("result"));
            }
        } catch(Exception ex) {
            LOG.log(Level.WARNING, "Failed to log in with password", ex);
        }
        return PasswordValidationResult.fail;
    }

    /**
     * The list is filled in place, so if an element fails to read mid-loop, the entries already
     * added are still returned. With three entries and a bad second one, only the first is
     * returned.
     */
    public static List<String> getOldEmailAddresses() {
        List<String> result = new ArrayList<String>();
        try {
            JSONObject wrapper = ServerConnection.getInstance().executeGetCommandExpectJSONObject("getOldEmailAddresses");
            if(wrapper != null) {
                JSONArray array = wrapper.optJSONArray("emailAddresses");
                if(array != null) {
                    for(int i = 0; i < array.length(); i++) {
                        result.add(array.getString(i));
                    }
                }
            }
        } catch(Exception ex) {
            LOG.log(Level.WARNING, "Failed to retrieve old email addresses", ex);
        }
        return result;
    }

    public static void addValidatedEmail(SignedEmailAddress signedEmailAddress) {
        // The signed address goes as one compact JSON string argument, and the boolean reply is
        // discarded.
        ServerConnection.getInstance().executeGetCommandExpectBoolean("addValidatedEmail", signedEmailAddress.toJSON().toString(0));
    }

    public static void sendEmailValidationRequest(String emailAddress) {
        // The boolean reply is discarded, so callers cannot tell from this method whether the
        // request was sent.
        ServerConnection.getInstance().executeGetCommandExpectBoolean("sendEmailValidationRequest", emailAddress);
    }

    public static boolean isMyEmailValid() {
        return ServerConnection.getInstance().executeGetCommandExpectBoolean("isMyEmailValid");
    }

    /**
     * Returns null when the reply or its "analysis" object is missing, or when any exception
     * occurs, including in PasswordAnalysis.fromJSON.
     */
    public static PasswordAnalysis getPasswordAnalysis(String password) {
        try {
            JSONObject wrapper = ServerConnection.getInstance().executeGetCommandExpectJSONObject("getPasswordAnalysis", password);
            if(wrapper == null) return null;
            JSONObject analysis = wrapper.optJSONObject("analysis");
            if(analysis == null) return null;
            return PasswordAnalysis.fromJSON(analysis);
        } catch(Exception ex) {
            LOG.log(Level.WARNING, "Failed to get password analysis", ex);
            return null;
        }
    }

    /**
     * Sends the new password as the single command argument and reads no reply.
     */
    public static void changePassword(String password) {
        ServerConnection.getInstance().executeGetCommandExpectVoid("changePassword", password);
    }
}
