package io.miviVia.hyperSpace.gui.otp;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;

/**
 * HMAC-based one-time passwords (HOTP, RFC 4226) for a counter, with a choice of HMAC algorithm
 * so that TOTP (RFC 6238) can use SHA-256 and SHA-512 too.
 */
class HmacPasswordGenerator {
    private final int passwordLength;
    private final String algorithm;
    private final int modDivisor;

    /**
     * @param passwordLength number of decimal digits, 6 to 8
     * @param algorithm      a Mac algorithm such as "HmacSHA1"
     * @throws NoSuchAlgorithmException if the platform has no such Mac
     */
    HmacPasswordGenerator(int passwordLength, String algorithm) throws NoSuchAlgorithmException {
        if (passwordLength < 6 || passwordLength > 8)
            throw new IllegalArgumentException("Password length must be between 6 and 8 digits");
        // This instance is thrown away. The call only makes an unknown algorithm fail here, in the
        // constructor.
        Mac.getInstance(algorithm);
        this.passwordLength = passwordLength;
        this.algorithm = algorithm;
        // 10^6 to 10^8 all fit in an int, and the largest, 100000000, needs nine digits only for
        // itself.
        this.modDivisor = (int) Math.pow(10, passwordLength);
    }

    int generateOneTimePassword(Key key, long counter) throws InvalidKeyException {
        Mac mac;
        try {
            // A fresh Mac is made for every call because Mac instances are not thread-safe, so
            // concurrent calls do not share one.
            mac = Mac.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Checked in the constructor.
            throw new IllegalStateException(e);
        }
        mac.init(key);
        byte[] counterBytes = new byte[8];
        // The counter is written big-endian with an unsigned shift. Counter 1 gives seven zero
        // bytes, then 0x01.
        for (int i = 7; i >= 0; i--, counter >>>= 8) counterBytes[i] = (byte) counter;
        byte[] hmac = mac.doFinal(counterBytes);

        // Dynamic truncation: the low nibble of the last byte picks four bytes, read as a 31-bit
        // big-endian number.
        int offset = hmac[hmac.length - 1] & 0x0f;
        // Masking with 0x7f clears the sign bit, so the value is never negative. The offset is at
        // most 15, so bytes up to index 18 are read, which a 20-byte SHA-1 output still holds.
        int binary = (hmac[offset] & 0x7f) << 24 | (hmac[offset + 1] & 0xff) << 16
                | (hmac[offset + 2] & 0xff) << 8 | (hmac[offset + 3] & 0xff);
        // Leading zeros are lost here, and formatOneTimePassword puts them back.
        return binary % modDivisor;
    }

    /**
     * Zero-padded to the password length, in the locale's digits.
     */
    String formatOneTimePassword(int oneTimePassword, Locale locale) {
        // 4321 with length 6 gives "004321".
        return String.format(locale, "%0" + passwordLength + "d", oneTimePassword);
    }

    int getPasswordLength() {
        return passwordLength;
    }

    String getAlgorithm() {
        return algorithm;
    }
}
