/*
 * Checks HmacPasswordGenerator against fixed HMAC-SHA1 one-time passwords for counters 0 to 9 and
 * its zero-padded formatting.
 */
package io.miviVia.hyperSpace.gui.otp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class HmacPasswordGeneratorTest {

    /**
     * Key bytes are the secret's ASCII codes, tagged with the algorithm name.
     */
    private static SecretKeySpec key(String secret, String algorithm) {
        return new SecretKeySpec(secret.getBytes(StandardCharsets.US_ASCII), algorithm);
    }

    @Test
    void matchesRfc4226TestVectors() throws Exception {
        HmacPasswordGenerator generator = new HmacPasswordGenerator(6, "HmacSHA1");
        int[] expected = {755224, 287082, 359152, 969429, 338314, 254676, 287922, 162583, 399871, 520489};
        // The counter doubles as the index, so expected[3] must be the code for counter 3.
        for (int counter = 0; counter < expected.length; counter++)
            assertEquals(expected[counter], generator.generateOneTimePassword(key("12345678901234567890", "HmacSHA1"), counter));
    }

    @Test
    void formatsWithLeadingZeros() throws Exception {
        // With 6 digits, 42 is padded to 000042.
        assertEquals("000042", new HmacPasswordGenerator(6, "HmacSHA1").formatOneTimePassword(42, Locale.ROOT));
    }
}
