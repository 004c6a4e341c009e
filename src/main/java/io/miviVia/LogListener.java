package io.miviVia;

import java.util.logging.Level;

/**
 * Receives every log record, on the MiviVia LogQueue thread.
 */
public interface LogListener {
    /**
     * Called on the LogQueue thread once for each printed record, in registration order. time is
     * the record's epoch milliseconds. message is already formatted and lacks the "<ex= ...>"
     * suffix. thrown is null when the record carried no exception. Records from the filtered
     * library loggers never arrive here. A slow implementation delays all console output. One that
     * throws skips the remaining listeners for that record.
     */
    void log(long time, Level level, String loggerName, String message, Throwable thrown);
}
