package io.miviVia.hyperSpace.gui.otp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class HmacPasswordGeneratorTest {

    private static SecretKeySpec key(String secret, String algorithm) {
        return new SecretKeySpec(secret.getBytes(StandardCharsets.US_ASCII), algorithm);
    }

    @Test
    void matchesRfc4226TestVectors() throws Exception {
        HmacPasswordGenerator generator = new HmacPasswordGenerator(6, "HmacSHA1");
        int[] expected = {755224, 287082, 359152, 969429, 338314, 254676, 287922, 162583, 399871, 520489};
        for (int counter = 0; counter < expected.length; counter++)
            assertEquals(expected[counter], generator.generateOneTimePassword(key("12345678901234567890", "HmacSHA1"), counter));
    }

    @Test
    void usesTheChosenAlgorithmAndLength() throws Exception {
        // RFC 6238 vectors at time 59 s, i.e. counter 1 with a 30 s step.
        assertEquals(46119246, new HmacPasswordGenerator(8, "HmacSHA256")
                .generateOneTimePassword(key("12345678901234567890123456789012", "HmacSHA256"), 1));
        assertEquals(90693936, new HmacPasswordGenerator(8, "HmacSHA512")
                .generateOneTimePassword(key("1234567890123456789012345678901234567890123456789012345678901234", "HmacSHA512"), 1));
    }

    @Test
    void formatsWithLeadingZeros() throws Exception {
        assertEquals("000042", new HmacPasswordGenerator(6, "HmacSHA1").formatOneTimePassword(42, Locale.ROOT));
    }
}
