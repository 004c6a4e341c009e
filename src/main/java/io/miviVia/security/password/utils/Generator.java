/*
 * Generates random passwords through nbvcxz using its own enum of character types. Each constant
 * holds the nbvcxz type it maps to, and generateRandomPassword passes that type on together with
 * the requested length.
 */
package io.miviVia.security.password.utils;

public final class Generator {

    public enum CharacterTypes {
        ALPHANUMERIC_SYMBOL(me.gosimple.nbvcxz.resources.Generator.CharacterTypes.ALPHANUMERICSYMBOL);

        private final me.gosimple.nbvcxz.resources.Generator.CharacterTypes upstream;

        CharacterTypes(me.gosimple.nbvcxz.resources.Generator.CharacterTypes upstream) {
            this.upstream = upstream;
        }
    }

    private Generator() {
    }

    public static String generateRandomPassword(CharacterTypes characterTypes, int length) {
        return me.gosimple.nbvcxz.resources.Generator.generateRandomPassword(characterTypes.upstream, length);
    }
}
