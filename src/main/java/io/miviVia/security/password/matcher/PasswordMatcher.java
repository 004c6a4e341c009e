/*
 * Contract for finders that return the Match parts of a password.
 */
package io.miviVia.security.password.matcher;

import io.miviVia.security.password.utils.Configuration;

import java.util.List;

public interface PasswordMatcher {
    List<Match> match(Configuration configuration, String password);
}
