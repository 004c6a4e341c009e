package io.miviVia.security.password.matcher;

/**
 * A part of a password found by a PasswordMatcher; usable wherever nbvcxz expects a match.
 */
public interface Match extends me.gosimple.nbvcxz.matching.match.Match {
}
