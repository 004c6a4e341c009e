package io.miviVia;

/**
 * Unchecked: thrown by the MiviVia runtime, for example when a call needs a login or an instance
 * that does not exist yet.
 */
public class MiviViaException extends RuntimeException {
    public MiviViaException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is reported along with this
     * message.
     */
    public MiviViaException(String message, Throwable cause) {
        super(message, cause);
    }
}
