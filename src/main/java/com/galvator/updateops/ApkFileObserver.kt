/*
 * Watches one path and turns file events into explicit broadcasts to FileFoundReceiver, with the
 * event's path under "PATH". A finished write or a move into the watched location is announced
 * five seconds later on the main thread, and Utility.checkConfig runs after it. A deleted file is
 * announced at once, but only when its name ends in ".apk".
 */
package com.galvator.updateops

import android.content.Intent
import android.os.FileObserver
import android.os.Handler
import android.os.Looper

import com.galvator.updateops.logging.Logger

class ApkFileObserver(val initPath: String, mask: Int) : FileObserver(initPath, mask) {

    /**
     * FileObserver calls onEvent on its own background thread, and this handler moves the delayed
     * work onto the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onEvent(event: Int, path: String?) {
        if (path == null) return
        when (event) {
            // Unlike DELETE, this branch has no .apk check, so any file that is written or moved
            // in is announced.
            CLOSE_WRITE, MOVED_TO -> {
                try {

                    Logger.logInfo("File found - $path")

                    // Give the file time to settle before announcing it
                    handler.postDelayed({
                        // The try above covers only the logging and the posting. This block runs
                        // after that try has returned.
                        val broadcastIntent = Intent(Utility.ACTION_FILE_CREATE)
                        broadcastIntent.setClass(UpdateOpsApplication.context!!, FileFoundReceiver::class.java)
                        broadcastIntent.putExtra("PATH", path)
                        UpdateOpsApplication.context?.sendBroadcast(broadcastIntent)
                        Utility.checkConfig(UpdateOpsApplication.context!!)
                    }, 5000)

                } catch (e: Exception) {
                    Logger.logError(e)
                }
            }
            DELETE -> {
                try {
                    if (path.endsWith(".apk")) {
                        Logger.logInfo("File deleted - $path")
                        val broadcastIntent = Intent(Utility.ACTION_FILE_DELETE)
                        broadcastIntent.setClass(UpdateOpsApplication.context!!, FileFoundReceiver::class.java)
                        broadcastIntent.putExtra("PATH", path)
                        UpdateOpsApplication.context?.sendBroadcast(broadcastIntent)
                    }
                } catch (e: Exception) {
                    Logger.logError(e)
                }
            }
        }
    }

    override fun startWatching() {
        super.startWatching()
        Logger.logInfo("Started Watching $initPath")
    }

    override fun stopWatching() {
        Logger.logInfo("Stopped Watching $initPath")
        super.stopWatching()
    }
}
