package io.miviVia.hyperSpace.gui.otp;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import io.miviVia.MiviVia;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.json.JSONObject;

import java.awt.image.BufferedImage;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords built on an HMAC counter generator, where the counter is the
 * number of whole time steps since the epoch. The shared secret is kept in a secure file holding a
 * JSON object whose "x" field is the raw key bytes.
 */
public class OneTimePasswordGenerator {

    private static final String SHARED_SECRETE_FILE_NAME = "io.miviVia.hyperSpace.sharedSecrete";
    private static final String BASE_32_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private final HmacPasswordGenerator hotp;
    private final Duration timeStep;
    private final MiviVia ws = MiviVia.getInstance();

    final static Duration DEFAULT_TIME_STEP = Duration.ofSeconds(30L);

    final static String TOTP_ALGORITHM_HMAC_SHA1 = "HmacSHA1";
    final static String TOTP_ALGORITHM_HMAC_SHA256 = "HmacSHA256";
    final static String TOTP_ALGORITHM_HMAC_SHA512 = "HmacSHA512";

    /**
     * Holder idiom: the instance is built on first call to getInstance(). A
     * NoSuchAlgorithmException is rethrown unchecked, so the holder class fails to initialize and
     * later calls get NoClassDefFoundError.
     */
    private static class SingletonHelper {
        private static final OneTimePasswordGenerator INSTANCE;
        static {
            try {
                INSTANCE = new OneTimePasswordGenerator();
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }

    }

    public static OneTimePasswordGenerator getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private OneTimePasswordGenerator() throws NoSuchAlgorithmException {
        this(DEFAULT_TIME_STEP);
    }

    OneTimePasswordGenerator(final Duration timeStep) throws NoSuchAlgorithmException {
        this(timeStep, 6);
    }

    OneTimePasswordGenerator(final Duration timeStep, final int passwordLength) throws NoSuchAlgorithmException {
        this(timeStep, passwordLength, TOTP_ALGORITHM_HMAC_SHA1);
    }

    OneTimePasswordGenerator(final Duration timeStep, final int passwordLength, final String algorithm) throws NoSuchAlgorithmException {
        this.hotp = new HmacPasswordGenerator(passwordLength, algorithm);
        this.timeStep = timeStep;
    }

    public boolean isInitialized() {
        return ws.isSecureFileExists(SHARED_SECRETE_FILE_NAME);
    }

    /**
     * Generates a TOTP using the given key. The time window is based on the given timestamp.
     *
     * @param key       The key used to hash the value.
     * @param timestamp Instant to base password generation off of.
     * @return a one time password
     */
    int generateOneTimePassword(final Key key, final Instant timestamp) throws InvalidKeyException {
        // Integer division floors to the start of the window. With a 30 s step, 59_999 ms and
        // 30_000 ms both give slot 1. A step under one millisecond makes toMillis() zero and
        // throws ArithmeticException.
        final long timeSlot = timestamp.toEpochMilli() / timeStep.toMillis();
        return hotp.generateOneTimePassword(key, timeSlot);
    }

    /**
     * Generates a TOTP using the stored key, or a new one if none is stored. Timestamp and locale will be Instant.now() and default locale respectively
     *
     * @return a formatted one time password
     */
    public String generatePasswordString() throws InvalidKeyException {
        final Instant timeStamp = Instant.now();
        // While no key is stored, each call makes a fresh random key, so the result is not
        // repeatable until commitKey() saves one.
        final Key key = getKey();
        final Locale locale = Locale.getDefault();

        return generatePasswordString(key, timeStamp, locale);
    }

    /**
     * Generates a formatted password using the given key. The time window is based on the given timestamp.
     *
     * @param key       The key used to hash the value.
     * @param timeStamp Instant to base password generation off of.
     * @param locale    The number locale.
     * @return a formatted one time password
     */
    private String generatePasswordString(final Key key, final Instant timeStamp, final Locale locale) throws InvalidKeyException {
        return hotp.formatOneTimePassword(generateOneTimePassword(key, timeStamp), locale);
    }

    /**
     * @return the current time step window.
     */
    private Duration getTimeStep() {
        return timeStep;
    }

    /**
     * @return the number of digits generated for a password.
     */
    private int getPasswordLength() {
        return hotp.getPasswordLength();
    }

    /**
     * @return The algorithm used for generating a one time password.
     */
    private String getAlgorithm() {
        return hotp.getAlgorithm();
    }

    /**
     * Generates a new key based on configuration
     *
     * @return the key.
     */
    private Key generateKey() {
        try {
            // The key size matches the MAC output length, so HmacSHA1 gives a 20-byte (160-bit)
            // key.
            final KeyGenerator generator = KeyGenerator.getInstance(hotp.getAlgorithm());
            final int macLengthInBytes = Mac.getInstance(getAlgorithm()).getMacLength();
            generator.init(macLengthInBytes * 8);
            return generator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds the key from getKey() that is not yet saved. It is cleared once commitKey() writes it,
     * and it is replaced by each getKey() call made while the file is empty.
     */
    private Key randomNumberGenerator;

    public Key getKey() {
        final SecureFile secureFile = ws.getSecureFile(SHARED_SECRETE_FILE_NAME);
        // With no stored secret, a new key is returned and only kept in memory. The caller must
        // call commitKey() after the user has enrolled it, or it is lost.
        if (secureFile.isEmpty()) {
            randomNumberGenerator = generateKey();
            return randomNumberGenerator;
        }
        final var map = secureFile.getJSONObject();
        final byte[] x = map.getByteArray("x");
        return new SecretKeySpec(x, getAlgorithm());
    }

    public void commitKey() {
        if (null != randomNumberGenerator) {
            final SecureFile secureFile = ws.getSecureFile(SHARED_SECRETE_FILE_NAME);
            final var map = new JSONObject();
            map.put("x", randomNumberGenerator.getEncoded());
            // The field is cleared before the save, so a failing save still drops the pending key.
            randomNumberGenerator = null;
            secureFile.putJSON(map);
            secureFile.save();
        }
    }


    public void deleteKey() {
        if (ws.isSecureFileExists(SHARED_SECRETE_FILE_NAME)) {
            ws.getSecureFile(SHARED_SECRETE_FILE_NAME).delete();
        }
    }

    public BufferedImage getQRImage(final int width, final int height) {
        try {

            // With no stored key this makes a new pending key. Enrolling from the image and then
            // committing is only consistent if no other getKey() call runs in between.
            final Key key = getKey();


            // URLEncoder uses form encoding, which turns spaces into "+". Swapping in "%20" keeps
            // a literal space in the otpauth label and issuer.
            String user = URLEncoder.encode("MiviVia Files" + ":" + ws.getSignedEmailAddress().emailAddress, StandardCharsets.UTF_8).replace("+", "%20");
            String secret = URLEncoder.encode(base32Encode(key.getEncoded()), StandardCharsets.UTF_8).replace("+", "%20");
            String provider = URLEncoder.encode("MiviVia Files", StandardCharsets.UTF_8).replace("+", "%20");
            String qrContent = "otpauth://totp/" + user + "?secret=" + secret + "&issuer=" + provider;

            BitMatrix matrix = new MultiFormatWriter().encode(qrContent, BarcodeFormat.QR_CODE, width, height);
            return MatrixToImageWriter.toBufferedImage(matrix);
        } catch (Exception e) {
            // Any failure, such as a missing email address or a size the QR writer rejects, gives
            // null rather than an exception. Callers must check for null.
            return null;
        }
    }

    /**
     * base32 encodes a byte array, without padding
     *
     * @param b byte array to be encoded.
     * @return the base32 representation of the byte array.
     */
    private String base32Encode(byte[] b) {
        // index is the bit offset (0 to 7) inside b[i] where the next 5-bit digit starts. Each
        // digit takes 5 bits, so 20 bytes give exactly 32 characters.
        int i = 0, index = 0, digit;
        int currByte, nextByte;
        // Capacity is a sizing hint only: (20 + 7) * 8 / 5 = 43 for a 20-byte key.
        StringBuilder base32 = new StringBuilder((b.length + 7) * 8 / 5);

        while (i < b.length) {
            // Java bytes are signed, so adding 256 maps -1 to 255 before shifting.
            currByte = (b[i] >= 0) ? b[i] : (b[i] + 256); // unsign

            /* Is the current digit going to span a byte boundary? */
            if (index > 3) {
                if ((i + 1) < b.length) {
                    nextByte = (b[i + 1] >= 0) ? b[i + 1] : (b[i + 1] + 256);
                } else {
                    nextByte = 0;
                }

                // Example: with index 6, the low 2 bits of currByte are kept and shifted left by
                // 3, then the top 3 bits of nextByte are ORed in.
                digit = currByte & (0xFF >> index);
                index = (index + 5) % 8;
                digit <<= index;
                digit |= nextByte >> (8 - index);
                i++;
            } else {
                digit = (currByte >> (8 - (index + 5))) & 0x1F;
                index = (index + 5) % 8;
                // The byte is only used up when a digit ends exactly on its last bit, as at offset
                // 3 moving to 8.
                if (index == 0) {
                    i++;
                }
            }
            base32.append(BASE_32_CHARS.charAt(digit));
        }

        return base32.toString();
    }
}
