/*
 * Client-side wrappers that turn each operation the GUI needs into one text command sent to the
 * local service over a ServerConnection. Every method creates its own connection and calls
 * connect. If that succeeds, it issues exactly one executeCommandExpect call, which also closes
 * the socket, so a connection is never reused. When connect fails, the method returns a fixed
 * fallback instead of contacting the service: a default policy, the local host name, false, INFO,
 * -1, null, a fail result or an empty list. Typed results are rebuilt from the reply text with
 * enum valueOf, Integer.parseInt or the fromJSON factories.
 */
package io.miviVia.hyperSpace.gui;

import com.kstruct.gethostname4j.Hostname;

import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.hyperSpace.service.PowerPolicy;
import io.miviVia.hyperSpace.service.SystemStatusReport;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.security.PasswordAnalysis;
import io.miviVia.security.PasswordValidationResult;
import io.miviVia.subscription.SubscriptionFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerCommand {
    private static final Logger LOG=Logger.getLogger(ServerCommand.class.getSimpleName());

    public static void setPowerPolicy(PowerPolicy policy){
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()){
            // The policy travels as its enum constant name, the same text form that getPowerPolicy
            // feeds back into PowerPolicy.valueOf.
            serverConnection.executeCommandExpectVoid("setPowerPolicy",policy.name());
        }
    }

    public static PowerPolicy getPowerPolicy(){
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()) {
            return PowerPolicy.valueOf(serverConnection.executeCommandExpectString("getPowerPolicy"));
        }
        // Used only when the service cannot be reached; connect has already slept five seconds
        // before returning false.
        return PowerPolicy.followDevice;
    }

    public static void reboot(int exitCode){
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()){
            // The exit code is sent as decimal text, so 3 goes over the wire as "3".
            serverConnection.executeCommandExpectVoid("reboot",String.valueOf(exitCode));
        }

    }

    public static void changeHostName(String hostName) {
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()) {
            serverConnection.executeCommandExpectVoid("changeHostName",hostName);
        }
    }

    public static String getHostName() {
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()) {
            return serverConnection.executeCommandExpectString("getHostName");
        }
        // When the service is unreachable, this falls back to the host name of the machine running
        // the GUI, read through gethostname4j.
        return Hostname.getHostname();
    }

    public static boolean isFirstBoot() {
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()) {
            return serverConnection.executeCommandExpectBoolean("isFirstBoot");
        }
        return false;
    }

    public static String getLogLevel() {
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()) {
            return serverConnection.executeCommandExpectString("getLogLevel");
        }
        // Level.INFO.getName() yields "INFO", so callers get a level name string even without the
        // service.
        return Level.INFO.getName();
    }

    public static void setLogLevel(String logLevel) {
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()) {
            serverConnection.executeCommandExpectVoid("setLogLevel",logLevel);
        }
    }

    public static int getEmailValidationPort() {
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()) {
            return Integer.parseInt(serverConnection.executeCommandExpectString("getEmailValidationPort"));
        }
        // -1 is not a valid port, so it marks that the service could not be reached.
        return -1;
    }

    public static void resetPassword() {
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()) {
            serverConnection.executeCommandExpectVoid("resetPassword");
        }
    }

    public static SystemStatusReport getSystemStatusReport() {
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()) {
            // Overrides the 45-second read timeout set by connect, so a slow service makes this
            // return null after five seconds rather than blocking longer.
            serverConnection.setReadTimeout(5, TimeUnit.SECONDS);
            JSONObject result=serverConnection.executeCommandExpectJSONObject("getSystemStatusReport");
            if (result!=null)
                return SystemStatusReport.fromJSON(result);
        }
        return null;
    }

    public static SystemStatusReport waitForSystemStatusReport(long time, TimeUnit timeUnit) {
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()) {
            // The socket waits 500 ms longer than the server is asked to wait, leaving time for
            // the reply to arrive. For example, 10 SECONDS sends "10000" and sets a 10500 ms read
            // timeout.
            long tot=500+timeUnit.toMillis(time);
            serverConnection.setReadTimeout(tot, TimeUnit.MILLISECONDS);
            JSONObject result=serverConnection.executeCommandExpectJSONObject("waitForSystemStatusReport",String.valueOf(timeUnit.toMillis(time)));
            if (result!=null)
                return SystemStatusReport.fromJSON(result);
        }
        return null;
    }

    public static boolean initialize(String password, String userName, SignedEmailAddress signedEmailAddress, String hostName) {
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()) {
            // Parameters are positional in this order: password, user name, the signed address as
            // JSON text, and host name. The service answers with a boolean.
            return serverConnection.executeCommandExpectBoolean("initialize",password,userName,signedEmailAddress.toJSON().toString(0),hostName);
        }
        return false;
    }

    public static void zeroize() {
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()) {
            serverConnection.executeCommandExpectVoid("zeroize");
        }
    }

    public static boolean isEmailValid(SignedEmailAddress signedEmailAddress) {
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()) {
            return serverConnection.executeCommandExpectBoolean("isEmailValid",signedEmailAddress.toJSON().toString(0));
        }
        return false;
    }

    public static boolean isTwoFactorAuthenticationEnabled() {
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()) {
            // Two-factor support is queried as a subscription feature, by sending the enum
            // constant's name to the generic isFeatureSubscribed command.
            return serverConnection.executeCommandExpectBoolean("isFeatureSubscribed",SubscriptionFeature.twoFactorAuthentication.name());
        }
        return false;
    }

    public static PasswordValidationResult validatePassword(String password) {
        ServerConnection serverConnection=new ServerConnection();
        if (serverConnection.connect()) {
            String result =
                    serverConnection.executeCommandExpectString("validatePassword", password);
            if (result!=null)
                return PasswordValidationResult.valueOf(result);
        }
        return PasswordValidationResult.fail;
    }

    public static PasswordValidationResult login(String password) {
        ServerConnection serverConnection = new ServerConnection();
        if (serverConnection.connect()) {
            String result =
                    serverConnection.executeCommandExpectString("login", password);
            if (result != null) {
                try {
                    // Any reply that does not name a PasswordValidationResult constant makes
                    // valueOf throw. The catch below logs the reply text and falls through to fail
                    // instead of throwing to the caller.
                    return PasswordValidationResult.valueOf(result);
                }
                catch (Exception ex){
                    LOG.log(Level.WARNING,"Failed to extract validation result for ["+result+"]",ex);
                }
            }
        }
        return PasswordValidationResult.fail;
    }

    public static List<String> getOldEmailAddresses() {
        ServerConnection serverConnection = new ServerConnection();
        // Created before connecting, so the method returns an empty list, never null, when the
        // service is unreachable or sends no array.
        List<String> result=new ArrayList<>();
        if (serverConnection.connect()) {
            JSONArray array = serverConnection.executeCommandExpectJSONArray("getOldEmailAddresses");
            if (array!=null){
                for (int i=0;i<array.length();i++){
                    result.add(array.getString(i));
                }
            }
        }
        return result;
    }

    public static void addValidatedEmail(SignedEmailAddress signedEmailAddress) {
        ServerConnection serverConnection = new ServerConnection();
        if (serverConnection.connect()) {
            // Uses the boolean variant, so the call waits for the service's reply, up to the read
            // timeout, before closing; the answer itself is discarded.
            serverConnection.executeCommandExpectBoolean("addValidatedEmail",signedEmailAddress.toJSON().toString(0));
        }
    }

    public static void sendEmailValidationRequest(String emailAddress) {
        ServerConnection serverConnection = new ServerConnection();
        if (serverConnection.connect()) {
            // As with addValidatedEmail, the reply is awaited and then ignored, so this blocks
            // until the service answers or the read timeout expires.
            serverConnection.executeCommandExpectBoolean("sendEmailValidationRequest", emailAddress);
        }
    }

    public static boolean isMyEmailValid() {
        ServerConnection serverConnection = new ServerConnection();
        if (serverConnection.connect()) {
            return serverConnection.executeCommandExpectBoolean("isMyEmailValid");
        }
        return false;
    }

    public static PasswordAnalysis getPasswordAnalysis(String password) {
        ServerConnection serverConnection = new ServerConnection();
        if (serverConnection.connect()) {
            // The password is sent to the service for scoring. null comes back when the service is
            // unreachable, on a read timeout, or when the reply has no text after the prompt.
            JSONObject json=serverConnection.executeCommandExpectJSONObject("getPasswordAnalysis",password);
            if (json!=null)
                return PasswordAnalysis.fromJSON(json);
        }
        return null;
    }

    public static void changePassword(String password) {
        ServerConnection serverConnection = new ServerConnection();
        if (serverConnection.connect()) {
            serverConnection.executeCommandExpectVoid("changePassword",password);
        }
    }
}
