package com.galvator.updateops

import com.galvator.updateops.logging.Logger
import java.io.File
import org.junit.Test

/** Job 13: the file log. */
class FileLogTest : AppTest() {

    @Test
    fun infoAndErrorLinesReachTheLogFile() {
        start()
        Logger.logInfo("job 13 info")
        Logger.logError(IllegalStateException("job 13 error"))
        val log = File(configDir, "UpdateOps.log")
        waitUntil("both lines are written") {
            // the worker sleeps 30 s on an empty queue: wake it rather than wait
            Thread.getAllStackTraces().keys.filter { it.name == "LogbackLogger" }.forEach { it.interrupt() }
            log.exists() && log.readText().let {
                "INFO : job 13 info" in it && "ERROR : java.lang.IllegalStateException: job 13 error" in it
            }
        }
    }
}
