/*
 * Carries an email address with its hash, a signature of that hash made with the local key, and a
 * further signature over that signature, and converts them to and from a short-keyed JSON object.
 * The constructor fills the first three through SecurityManager, while the last is set only by
 * direct assignment or by fromJSON. strip gives a copy without the plain address. equals and
 * hashCode compare all four parts, with byte arrays compared by content.
 */
package io.miviVia.endpoint;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

import java.util.Arrays;
import java.util.Objects;

public class SignedEmailAddress {

    private static final String EMAIL_ADDRESS = "a";
    private static final String HASHED_EMAIL_ADDRESS = "b";
    private static final String SIGNATURE_OF_HASHED_EMAIL_ADDRESS = "c";
    private static final String SIGNATURE_OF_SIGNATURE_OF_HASHED_EMAIL_ADDRESS = "d";

    @Field(key = EMAIL_ADDRESS, description = "Email address")
    public String emailAddress = "";

    @Field(key = HASHED_EMAIL_ADDRESS, description = "Hashed email address")
    public String hashedEmailAddress = "";

    @Field(key = SIGNATURE_OF_HASHED_EMAIL_ADDRESS, description = "Signature of hashed email address")
    public byte[] signatureOfHashedEmailAddress;

    @Field(key = SIGNATURE_OF_SIGNATURE_OF_HASHED_EMAIL_ADDRESS, description = "Signature of signature of hashed email address")
    public byte[] signatureOfSignatureOfHashedEmailAddress;

    /**
     * Leaves both strings empty and both signatures null; fromJSON and strip start from this
     * state.
     */
    public SignedEmailAddress() {
    }

    /**
     * The hash is signed as bytes in the platform default charset. The double signature stays
     * null, so isValid is false on the result until it is set.
     */
    public SignedEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        hashedEmailAddress = io.miviVia.security.SecurityManager.getInstance()
                .hashEmailAddress(emailAddress);
        signatureOfHashedEmailAddress = io.miviVia.security.SecurityManager.getInstance()
                .signDataWithMyKey(hashedEmailAddress.getBytes());
    }

    /**
     * Requires all four parts, so a stripped copy fails because its plain address is empty.
     */
    public boolean isValid() {
        return !emailAddress.isEmpty() &&
                !hashedEmailAddress.isEmpty() &&
                signatureOfHashedEmailAddress != null &&
                signatureOfSignatureOfHashedEmailAddress != null;
    }

    /**
     * The byte arrays are shared rather than copied, so changing one in place also changes the
     * other object.
     */
    public SignedEmailAddress strip() {
        var result = new SignedEmailAddress();
        result.hashedEmailAddress = hashedEmailAddress;
        result.signatureOfHashedEmailAddress = signatureOfHashedEmailAddress;
        result.signatureOfSignatureOfHashedEmailAddress = signatureOfSignatureOfHashedEmailAddress;
        return result;
    }

    public JSONObject toJSON() {
        var result = new JSONObject();
        // The address is always written, even when empty, so fromJSON restores it as well.
        result.put(EMAIL_ADDRESS, emailAddress);
        if (hashedEmailAddress != null)
            result.put(HASHED_EMAIL_ADDRESS, hashedEmailAddress);
        if (signatureOfHashedEmailAddress != null)
            result.put(SIGNATURE_OF_HASHED_EMAIL_ADDRESS, signatureOfHashedEmailAddress);
        if (signatureOfSignatureOfHashedEmailAddress != null)
            result.put(SIGNATURE_OF_SIGNATURE_OF_HASHED_EMAIL_ADDRESS, signatureOfSignatureOfHashedEmailAddress);
        return result;
    }

    /**
     * Missing keys keep the defaults of empty strings and null signatures, and unknown keys are
     * ignored.
     */
    public static SignedEmailAddress fromJSON(JSONObject json) {
        var result = new SignedEmailAddress();
        json.keySet().forEach(key -> {
            switch (key) {
                case EMAIL_ADDRESS -> result.emailAddress = json.getString(key);
                case HASHED_EMAIL_ADDRESS -> result.hashedEmailAddress = json.getString(key);
                case SIGNATURE_OF_HASHED_EMAIL_ADDRESS -> result.signatureOfHashedEmailAddress = json.getByteArray(key);
                case SIGNATURE_OF_SIGNATURE_OF_HASHED_EMAIL_ADDRESS -> result.signatureOfSignatureOfHashedEmailAddress = json.getByteArray(key);
            }
        });
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignedEmailAddress that = (SignedEmailAddress) o;
        // A null signature matches only a null signature on the other side.
        return Objects.equals(emailAddress, that.emailAddress) &&
                Objects.equals(hashedEmailAddress, that.hashedEmailAddress) &&
                Arrays.equals(signatureOfHashedEmailAddress, that.signatureOfHashedEmailAddress) &&
                Arrays.equals(signatureOfSignatureOfHashedEmailAddress, that.signatureOfSignatureOfHashedEmailAddress);
    }

    @Override
    public int hashCode() {
        // Hash parts for absent signatures are skipped; equal objects have the same signatures
        // present, so they hash alike.
        int result = Objects.hash(emailAddress);
        result = 31 * result + Objects.hash(hashedEmailAddress);
        if (signatureOfHashedEmailAddress != null)
            result = 31 * result + Arrays.hashCode(signatureOfHashedEmailAddress);
        if (signatureOfSignatureOfHashedEmailAddress != null)
            result = 31 * result + Arrays.hashCode(signatureOfSignatureOfHashedEmailAddress);
        return result;
    }

    @Override
    public String toString() {
        // The text includes the plain address and whichever signatures are set.
        return toJSON().toString(0);
    }
}
