package io.miviVia.cli;

/**
 * Converts a command's result before a shell prints it or maps it to JSON. No output converters are
 * registered, so results pass unchanged.
 */
public class OutputConversionEngine {
    /**
     * Returns the same instance it is given. RESTShell calls it only for non-null results.
     */
    public Object convertOutput(Object result) {
        return result;
    }
}
