/*
 * Chooses a host name: the hostName system property if it is set, otherwise the machine name with
 * a trailing .local removed and any character other than a letter, digit, _ or - dropped, and
 * otherwise a random UUID when the lookup throws.
 */
package io.miviVia.hyperSpace.service;

import com.kstruct.gethostname4j.Hostname;

import java.util.UUID;

public final class HostNameHelper {

    private static final String HOST_NAME_KEY = "hostName";

    public static String getDefaultHostName() {
        String hostName = System.getProperty(HOST_NAME_KEY);
        if (hostName == null) {
            try {
                hostName = Hostname.getHostname();
                // For example, my.host.local becomes my.host here, then myhost once the loop drops
                // the dot. If every character is dropped, the result is an empty string, not a
                // UUID.
                if (hostName.endsWith(".local")) {
                    hostName = hostName.substring(0, hostName.length() - ".local".length());
                }
                final StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < hostName.length(); i++) {
                    final String c = String.valueOf(hostName.charAt(i));
                    if (isValid(c)) {
                        stringBuilder.append(c);
                    }
                }
                hostName = stringBuilder.toString();
            } catch (Exception ignored) {
            }
        }
        if (hostName == null) {
            hostName = UUID.randomUUID().toString();
        }
        return hostName;
    }

    public static boolean isValid(final String hostName) {
        return hostName.matches("[a-zA-Z0-9_-]+");
    }
}
