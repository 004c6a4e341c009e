/*
 * Carries an optional named-group list per thread into the JSSE bridge, which reads it while
 * choosing a delegate provider.
 */
package io.miviVia.security.miviViaSSL;

/**
 * Thread-local transfer point for named-group hints used while the bridge
 * delegates JSSE object creation.
 */
public final class OpenSSLJsseBridgeHints {
    private static final ThreadLocal<String[]> NAMED_GROUPS_HINT = new ThreadLocal<>();

    public static void setNamedGroupsHint(String[] namedGroups) {
        // A null or empty array clears the hint instead of storing an empty one.
        if (namedGroups == null || namedGroups.length == 0) {
            NAMED_GROUPS_HINT.remove();
            return;
        }
        NAMED_GROUPS_HINT.set(namedGroups.clone());
    }

    public static void clearNamedGroupsHint() {
        NAMED_GROUPS_HINT.remove();
    }

    static String[] getNamedGroupsHint() {
        String[] groups = NAMED_GROUPS_HINT.get();
        // Both setter and getter copy the array, so neither side can change the stored hint later.
        return groups == null ? null : groups.clone();
    }

    private OpenSSLJsseBridgeHints() {
    }
}
