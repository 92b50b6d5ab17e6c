package com.galvator.updateops.logging;

import org.slf4j.event.Level;

/**
 * Data class to hold the log message and exception with log level.
 */
public class LogModel {
    /**
     * Queue entry for the logger thread, whose run() calls message.getBytes(), so message must be
     * non-null.
     */
    public LogModel(Level logLevel, String message, Throwable throwable)
    {
        this.logLevel = logLevel;
        this.message = message;
        this.throwable=throwable;
    }

    public Level logLevel;

    public String message;

    public Throwable throwable;
}
