/*
 * Writes app log messages to a rolling file and to logcat through Logback without blocking the
 * callers. queueLogs posts each message to a single handler thread, which clips oversized text,
 * checks the byte total in mUsedMemory and puts a LogModel on the shared queue. A worker thread,
 * the current value of instance, takes entries off that queue and writes them through the Logback
 * logger built by configureLog. startLogger sets up the handler thread, the worker and Logback
 * under a lock, and a worker must have entered run before queueLogs accepts messages. When the
 * queue grows too large or the worker seems stuck, the queue is cleared and a new worker is
 * started.
 */
package com.galvator.updateops.logging;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.content.ContextCompat;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import com.galvator.updateops.SharedPrefs;
import com.galvator.updateops.UpdateOpsApplication;
import com.galvator.updateops.Utility;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;


public class LogbackLogger extends Thread {

    private static final String TAG = "AcmeLogs";
    /**
     * The worker whose loop is live. run keeps looping only while this field still points at that
     * thread, so replacing it or setting it to null makes the old worker finish its current pass
     * and exit.
     */
    private static LogbackLogger instance = new LogbackLogger();
    private static int QUEUE_LOG_LIMIT = 1000000; //Messages queue above you want to interrupt for performance.
    private static int MAX_LOG_QUEUE_LENGTH = 1500000; //Messages queue above which you will clear the queue.
    private static int MAX_LOG_LENGTH = 500000; //A single log length above it is clipped.
    private static final LinkedBlockingQueue<LogModel> queue = new LinkedBlockingQueue<LogModel>();
    private static org.slf4j.Logger log;
    /**
     * Log file chosen by configureLog. Before each write the worker checks that it still exists
     * and rebuilds the setup if it has been deleted.
     */
    private static File file = null;
    public static final int LOGGER_SLEEP_TIME_NO_ACTIVITY = 30000; //No ActivityLog For This Time , Sleep Logback thread
    public static final int LOGGER_SLEEP_TIME = 333;
    /**
     * Time of the last interrupt sent to a sleeping worker, or 0. The worker resets it when the
     * interrupt lands, so queueLogs treats a value older than LOGGER_SLEEP_TIME_NO_ACTIVITY (30000
     * ms) as a stuck worker.
     */
    private static long mLastInterruptedTime = 0L;
    /**
     * Running byte total of queued messages: added on the handler thread, subtracted on the worker
     * when an entry is written, so each change is one atomic step.
     */
    public static final AtomicInteger mUsedMemory = new AtomicInteger();

    /**
     * Guards startLogger with tryLock, so a caller that finds it held returns at once and leaves
     * setup to the thread already doing it.
     */
    private static final Lock mObjLOCK = new ReentrantLock();

    private static boolean enableDisasterLog = true;

    private static final StringBuffer buffer = new StringBuffer();

    private static int logFileSize = 10 * 1024 * 1024;
    private static int bufferSize = 0;
    private static boolean validProductInfo = false;
    private static String fullProductInfo = "Unknown";
    private static boolean firstLogWritten = false;
    private static String fileName = "UpdateOps.log";
    private static final int STACK = 3;

    /**
     * With log null, the next startLogger call, or the worker's next dequeued entry, runs
     * configureLog again.
     */
    public static void resetLogger() {
        log = null;
    }

    private static String pkgName = "UnKnown";
    /**
     * Does nothing unless Logback is unconfigured or no worker is alive. The handler thread comes
     * first so queueLogs has somewhere to post, then the worker, then the Logback setup. On a
     * later call with log already set, only a dead worker is replaced.
     */
    public static void startLogger() {
        try {
            if (initializeAndStartLoggerRequired()) {
                if (mObjLOCK.tryLock()) {

                    if (log == null) {
                        initLogHandlerThread();
                        startWorkerIfRequired();
                        configureLog();
                    }
                    else {
                        startWorkerIfRequired();
                    }
                    unlockProgress();
                }
            }
        } catch (Exception e) {
            // If the failure came before the lock was taken, unlock throws, and unlockProgress
            // only logs that to logcat.
            unlockProgress();
            android.util.Log.e(TAG, "Cannot initialize logger", e);
        }
    }

    private static void unlockProgress() {
        try {
            mObjLOCK.unlock();
        }
        catch (Exception e){
            android.util.Log.e(TAG, "unlockProgress error",e);
        }
    }

    private static void startWorkerIfRequired() {
        if (isWorkerStartRequired()) {
            instance = new LogbackLogger();
            instance.start();
        }
    }

    private static boolean initializeAndStartLoggerRequired() {
        return (log == null || isWorkerStartRequired());
    }

    /**
     * True when there has never been a worker, when queueLogs has let the worker go, or when its
     * thread has ended.
     */
    private static boolean isWorkerStartRequired() {
        return instance == null || !instance.isAlive();
    }


    LogbackLogger() {
        setName("LogbackLogger");
    }

    private static int retry = 0;

    @Override
    public void run() {

        try {
            hasThreadStarted = true;

            // The loop ends once another thread replaces instance or sets it to null.
            while (this == instance) {
                try {
                    // Polls without blocking. An empty queue puts the worker to sleep for 30000
                    // ms, so entries can wait that long unless queueLogs interrupts it once the
                    // queued bytes pass QUEUE_LOG_LIMIT.
                    LogModel logModel = queue.poll();
                    if (logModel == null) {
                        sleepAndYield(LOGGER_SLEEP_TIME_NO_ACTIVITY);
                    } else {
                        // If Logback is not set up, this entry is not written and startLogger runs
                        // to rebuild the setup.
                        if (log != null) {
                            // Subtracts the same byte count that enqueue added, so mUsedMemory
                            // counts only what is still waiting.
                            mUsedMemory.addAndGet(-logModel.message.getBytes().length);
                            if (!file.exists())
                                configureLog();

                            if (log != null) {
                                // Only INFO and ERROR entries are written; entries of other levels
                                // are taken off the queue without output. Line breaks are removed
                                // so each entry stays on one line.
                                if (logModel.logLevel == Level.INFO) {
                                    log.info(logModel.message.replaceAll("\n", ""));
                                } else if (logModel.logLevel == Level.ERROR) {
                                    log.error(logModel.message.replaceAll("\n", ""));
                                }
                            }
                        } else
                            startLogger();
                    }
                } catch (Throwable t) {
                    // A failure while writing is logged to logcat, and the worker pauses 333 ms
                    // before polling again rather than spinning on a repeating error.
                    android.util.Log.e(TAG, "Error While Logging",t);
                    sleepAndYield(LOGGER_SLEEP_TIME);
                }
            }

        } catch (Exception e) {
            android.util.Log.e(TAG, "Error in log Thread",e);
        }
        // Cleared when the loop ends, so queueLogs stops posting until startLogger brings up a new
        // worker.
        hasThreadStarted = false;
    }

    private enum LevelStr {
        Info,
        Warn,
        Debug,
        Error,
    }
    /**
     * Maps the caller's level name case-sensitively. "Warn" gives WARN, but "warn", an unknown
     * name or null makes valueOf throw, and the result is ERROR.
     */
    private static Level getLevel(String logLevel) {
        try {
            LevelStr level = LevelStr.valueOf(logLevel);
            switch (level) {
                case Info:
                    return Level.INFO;
                case Warn:
                    return Level.WARN;
                case Debug:
                    return Level.DEBUG;
                case Error:
                    return Level.ERROR;
                default:
                    return Level.INFO;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error in get Level",e);
        }
        return Level.ERROR;
    }



    /**
     * Rebuilds Logback from scratch: it stops the context, then attaches a rolling file appender
     * and a logcat appender to the root logger. Any exception is passed to Logger.logError.
     */
    public static void configureLog() {
        try {
            String fileName;
            // Uses the log path stored in SharedPrefs. On first use it stores CONFIG_PATH plus
            // UpdateOps.log, so later calls reuse the same path.
            if (Utility.isNullOrEmpty(SharedPrefs.getLogFilename(UpdateOpsApplication.context))) {
                fileName = Utility.CONFIG_PATH + LogbackLogger.fileName;
                SharedPrefs.setLogFilename(UpdateOpsApplication.context, fileName);

            } else {
                fileName = SharedPrefs.getLogFilename(UpdateOpsApplication.context);
            }
            file = new File(fileName);

            final String logPattern = "%d - [%c] - %p : %m%n";

            // reset the default context (which may already have been initialized)
            // since we want to reconfigure it
            LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
            lc.stop();

            // setup LayoutEncoder
            PatternLayoutEncoder layoutEncoder = new PatternLayoutEncoder();
            layoutEncoder.setContext(lc);
            layoutEncoder.setPattern(logPattern);
            layoutEncoder.start();
            RollingFileAppender<ch.qos.logback.classic.spi.ILoggingEvent> rfAppender = new RollingFileAppender<ch.qos.logback.classic.spi.ILoggingEvent>();
            rfAppender.setContext(lc);
            rfAppender.setFile(fileName);
            rfAppender.setEncoder(layoutEncoder);

            SizeBasedTriggeringPolicy triggeringPolicy = new SizeBasedTriggeringPolicy();
            triggeringPolicy.setContext(lc);
            triggeringPolicy.setMaxFileSize(FileSize.valueOf("10mb"));
            triggeringPolicy.start();


            // setup FixedWindowRollingPolicy
            FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
            rollingPolicy.setContext(lc);
            rollingPolicy.setParent(rfAppender);
            // log file name should match with the name given in the appender
            rollingPolicy.setFileNamePattern(fileName.substring(0, fileName.length() - 4) + "_%i.log");

            //  Maximum and Minimum number of log files
            rollingPolicy.setMinIndex(1);
            rollingPolicy.setMaxIndex(8);

            rfAppender.setRollingPolicy(rollingPolicy);
            rfAppender.setTriggeringPolicy(triggeringPolicy);
            rfAppender.start();
            rollingPolicy.start();



            PatternLayoutEncoder logcatTagPattern = new PatternLayoutEncoder();
            logcatTagPattern.setContext(lc);
            logcatTagPattern.setPattern("%p : %m%n");
            logcatTagPattern.start();

            LogcatAppender logcatAppender = new LogcatAppender();
            logcatAppender.setContext(lc);
            logcatAppender.setEncoder(logcatTagPattern);
            logcatAppender.start();


            // The root logger always gets logcat output, and gets the file appender only when
            // Logger.enableFileLog is set. log is a named child that inherits both the appenders
            // and the INFO level from root.
            ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
            root.addAppender(logcatAppender);
            if(Logger.enableFileLog)
                root.addAppender(rfAppender);
            root.setLevel(ch.qos.logback.classic.Level.INFO);
            log = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("Logger");
            if(Logger.enableFileLog)
                Logger.logInfo("****************Logging Started**********\n");
            retry = 0;
        } catch (Exception e) {
            Logger.logError(e);
        }
    }


    private static Handler mHandler;

    /**
     * The caller's thread only posts here. Clipping, size checks and enqueueing happen on the
     * single handler thread, so these steps for different messages run one at a time, in posting
     * order.
     */
    public static void queueLogs(final String logLevel, final String logMessage, final Throwable throwable) {
        try {

            // Until a worker has entered run, messages are not queued. Instead startLogger is
            // tried, but only when READ_EXTERNAL_STORAGE has been granted.
            boolean isLoggerEnabled = instance != null && instance.hasThreadStarted;
            if (isLoggerEnabled) {
                if (mHandler == null) {
                    initLogHandlerThread();
                }
                mHandler.post(() -> {
                    String finalLogMessage = logMessage;
                    try {
                        if (!Utility.isNullOrEmpty(finalLogMessage)) {
                            if(finalLogMessage.length()> MAX_LOG_LENGTH)
                            {
                                // For example, a 600000-character message becomes this notice
                                // followed by its first 500000 characters.
                                finalLogMessage = "Log too large. Clipped Log : \n"+finalLogMessage.substring(0,MAX_LOG_LENGTH);
                            }
                        }
                        boolean stuck = mLastInterruptedTime != 0L && (System.currentTimeMillis() - mLastInterruptedTime) > LOGGER_SLEEP_TIME_NO_ACTIVITY;
                        // Above MAX_LOG_QUEUE_LENGTH bytes, or with a stuck worker, all waiting
                        // entries are discarded before this message is queued.
                        if (mUsedMemory.get() > MAX_LOG_QUEUE_LENGTH || stuck) {
                            // A stuck worker is still alive: it is let go, so that startLogger
                            // starts a new one.
                            if (stuck) instance = null;
                            clearQueue();
                            startLogger();
                        } else if (mUsedMemory.get() > QUEUE_LOG_LIMIT) {
                            // Between 1000000 and 1500000 queued bytes, a sleeping or blocked
                            // worker is interrupted so it starts draining, and a note is queued
                            // ahead of the message. A worker that has finished is restarted.
                            Thread.State threadState = instance.getState();
                            switch (threadState) {
                                case WAITING:
                                case BLOCKED:
                                case TIMED_WAITING:
                                    mLastInterruptedTime = System.currentTimeMillis();
                                    instance.interrupt(); //! Wake up logback thread
                                    enqueue(new LogModel(getLevel(logLevel), "Interrupted Logger thread , state :" + instance.getState(), throwable));
                                    break;
                                case TERMINATED:
                                    mLastInterruptedTime = 0L;
                                    startLogger();
                                    break;

                                default:
                                    break;
                            }
                        }

                        enqueue(new LogModel(getLevel(logLevel), finalLogMessage, throwable));
                    } catch (InterruptedException ie) {
                        android.util.Log.e(TAG, "Error in queueLogs HandlerThread", ie);
                    } catch (Throwable e) {
                        // Any other failure empties the queue and leaves a TRACE entry naming the
                        // exception in its place.
                        clearQueue();
                        try {
                            enqueue(new LogModel(Level.TRACE, "Clearing a LogQueue because of exception ", e));
                        } catch (InterruptedException interruptedException) {
                            android.util.Log.e(TAG, "Error in queueLogs HandlerThread Second", e);
                        }
                    }
                });

            } else { //! Try to start thread if not started for the first time
                if (ContextCompat.checkSelfPermission(UpdateOpsApplication.context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    startLogger();
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error in queueing log",e);

        }
    }

    /**
     * Resets the byte total and the interrupt time along with the queue, since none of the counted
     * entries remain.
     */
    private static void clearQueue() {
        queue.clear();
        mUsedMemory.set(0);
        mLastInterruptedTime = 0L;
    }

    /**
     * Queues an entry and adds its bytes to mUsedMemory, which the worker subtracts when it takes
     * the entry.
     */
    private static void enqueue(LogModel logModel) throws InterruptedException {
        // Counts the message's bytes in the platform default charset, not its characters, so the
        // queue limits are byte limits.
        mUsedMemory.addAndGet(logModel.message.getBytes().length);
        queue.put(logModel);
    }

    public static void initLogHandlerThread() {
        if (mHandler == null) {
            // The handler is created only once. Any entries queued before it exists are discarded
            // at that point.
            clearQueue();
            HandlerThread mHandlerThread = new HandlerThread("LoggerHandlerThread");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
    }

    private boolean hasThreadStarted = false;


    private void sleepAndYield(int sleepTime) {
        try {
            Thread.sleep(sleepTime);
            Thread.yield();
        } catch (InterruptedException e) {
            log.info("Caught interrupted exception ", e);
            // An interrupt from queueLogs ends the sleep early. Clearing mLastInterruptedTime
            // tells queueLogs that the worker woke, so it is not treated as stuck.
            mLastInterruptedTime = 0L;
        }
    }

}
