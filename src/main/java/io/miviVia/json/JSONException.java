package io.miviVia.json;

/**
 * Unchecked: thrown for malformed JSON text and for missing or mistyped values.
 */
public class JSONException extends RuntimeException {
    public JSONException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as a Base64 decoding error.
     */
    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
