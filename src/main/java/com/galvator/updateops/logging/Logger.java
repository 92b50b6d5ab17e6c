package com.galvator.updateops.logging;

import android.util.Log;

/**
 * The app's logging calls. Each entry is handed to LogbackLogger's queue, whose worker writes it
 * to logcat and, while enableFileLog holds, to the log file.
 */
public class Logger {

    public static boolean enableFileLog = true;

    public static void logInfo(String message) {
        LogbackLogger.queueLogs("Info", message, null);
    }

    public static void logError(Throwable throwable) {
        LogbackLogger.queueLogs("Error", Log.getStackTraceString(throwable), throwable);
    }
}
