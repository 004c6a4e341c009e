package io.miviVia.subscription;

import io.miviVia.cli.Field;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;
import io.miviVia.utils.Utils;

import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;

/**
 * Class used to transfer the validation request information to the Subscriber
 */
public final class ValidationRequest {
    /** Keys used for serialization */
    private static final String BASE_URL = "a";
    private static final String APPLICATION_NAME = "b";
    /**
     * Keys are not in alphabetical order but are fixed in encrypted requests, so changing one
     * breaks reading requests from other nodes.
     */
    private static final String ADDITIONAL_PARAMETERS = "f";
    private static final String TIME_STAMP = "d";
    private static final String SIGNED_EMAIL_ADDRESS = "g";
    private static final String LOCALE = "e";

    /** The base url */
    @Field(key= BASE_URL, description = "Base URL", example = "https://example.com")
    public String baseURL;

    /** The name of our application */
    @Field(key= APPLICATION_NAME, description = "Application name", example = "example-name")
    public String applicationName;

    /** Additional parameters */
    @Field(key = ADDITIONAL_PARAMETERS, description = "Additional parameters")
    public HashMap<String, String> additionalParameters = new HashMap<>();

    /** Time stamp */
    @Field(key = TIME_STAMP, description = "Time stamp", example = "123")
    public long timeStamp;

    /** Locale */
    @Field(key= LOCALE, description = "Locale")
    public Locale locale;

    /** Signed email address */
    @Field(key= SIGNED_EMAIL_ADDRESS, description = "Signed email address")
    public SignedEmailAddress signedEmailAddress;

    /** Constructor */
    public ValidationRequest(String baseURL, String applicationName, HashMap<String, String> additionalParameters,
                             String emailAddress, long timeStamp, Locale locale) {
        this.baseURL = baseURL;
        this.applicationName = applicationName;
        // The caller's map is kept, not copied; later changes to it show up in this request. A
        // null map makes toJSON throw.
        this.additionalParameters = additionalParameters;
        // Only the signed form of the email address is kept; the plain address is not stored in
        // this object.
        this.signedEmailAddress = new SignedEmailAddress(emailAddress);
        this.timeStamp = timeStamp;
        this.locale = locale;
    }

    /** Private Constructor */
    private ValidationRequest() {
    }

    @Override
    public String toString() {
        return toJSON().toString(0);
    }

    /** @return This object as json */
    private JSONObject toJSON() {
        // Set the values
        JSONObject result = new JSONObject();
        result.put(BASE_URL, baseURL);
        result.put(APPLICATION_NAME, applicationName);
        // Parameters are written only when present; when absent, fromJSON leaves the default empty
        // map.
        if (!additionalParameters.isEmpty()) {
            JSONObject map = new JSONObject();
            additionalParameters.forEach((key, value) -> map.put(key, value));
            result.put(ADDITIONAL_PARAMETERS, map);
        }
        result.put(TIME_STAMP, timeStamp);
        result.put(SIGNED_EMAIL_ADDRESS, signedEmailAddress.toJSON());
        // A null locale throws here, which toEncrypted does not catch.
        result.put(LOCALE, locale.toString());

        // We're done
        return result;
    }

    /** @return A validation request extracted from the given json */
    private static ValidationRequest fromJSON(JSONObject json) {
        // Built through the private constructor, so fields whose keys are absent stay null or
        // zero.
        ValidationRequest result = new ValidationRequest();

        json.keySet().forEach(key -> {
            switch (key) {
                case BASE_URL -> result.baseURL = json.getString(key);

                case APPLICATION_NAME -> result.applicationName = json.getString(key);

                case ADDITIONAL_PARAMETERS -> {
                    JSONObject map = json.getJSONObject(key);
                    map.keySet().forEach(k -> result.additionalParameters.put(k, map.getString(k)));
                }

                case TIME_STAMP -> result.timeStamp = json.getLong(key);

                case SIGNED_EMAIL_ADDRESS -> {
                    result.signedEmailAddress = SignedEmailAddress.fromJSON(json.getJSONObject(key));
                }

                case LOCALE -> result.locale = Utils.extractLocalFromString(json.getString(key));
            }
        });

        // We're done
        return result;
    }

    /**
     * @param signet We'll use this SIGNET to encrypt the validation request
     * @return encrypted validation request in Base64 text format
     */
    public String toEncrypted(Signet signet) {
        // Convert to json
        String jsonString = toJSON().toString(0);

        // Encrypt
        byte[] cipherText = io.miviVia.security.SecurityManager.getInstance()
                .encryptValidationRequest(jsonString, signet);

        // We're good
        return Base64.getEncoder().encodeToString(cipherText);
    }

    /**
     * Parse the given encrypted string into a ValidationRequest object. Returns null if there are any problems.
     * @param base64String An encrypted validation request in Base64 text format
     * @param signet We'll use this SIGNET to decrypt the validation request
     */
    public static ValidationRequest fromEncrypted(String base64String, Signet signet) {
        // Every failure, whether bad Base64, failed decryption or bad json, is turned into a null
        // return, so callers must check for null.
        try {
            // Decode from Base64
            byte[] cipherText = Base64.getDecoder().decode(base64String);

            // Decrypt the cipher text
            String clearText = io.miviVia.security.SecurityManager.getInstance()
                    .decryptValidationRequest(cipherText, signet);

            // Now extract the json data
            JSONObject jsonObject = new JSONObject(clearText);

            // We're good
            return fromJSON(jsonObject);
        } catch (Exception exception) {
            return null;
        }
    }
}
