package io.miviVia.cli;

/**
 * A command could not be found, parsed or run. REST answers it with 400; a text shell prints its message.
 */
public class CLIException extends Exception {
    public CLIException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, for example the parse failure that a conversion wraps.
     */
    public CLIException(String message, Throwable cause) {
        super(message, cause);
    }
}
