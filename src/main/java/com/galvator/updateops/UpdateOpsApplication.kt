/*
 * Sets up app-wide monitoring when the process starts: it ensures the watched APK directory
 * exists, and only when write-external-storage permission is granted does it start the file
 * observers, the logger and an initial scan. It then registers the broadcast receivers and starts
 * UpdateOpsService in the foreground. The companion holds the application context and the observer
 * references in static fields. The context is assigned first because initObserver and the config
 * observer's callback both dereference it with !!.
 */
package com.galvator.updateops

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.FileObserver
import androidx.core.content.ContextCompat
import com.galvator.updateops.logging.LogbackLogger
import com.galvator.updateops.logging.Logger
import java.io.File

class UpdateOpsApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext

        val apkPath = File(SharedPrefs.getObserverPath(this))
        if (!apkPath.exists()) {
            apkPath.mkdirs()
        }

        // Without the permission, only the receivers and the service are started.
        if (Utility.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            initObserver()
            LogbackLogger.startLogger()
            Utility.scanFirstTime()
        }

        registerReceivers()

        ContextCompat.startForegroundService(
            context!!,
            Intent(context, UpdateOpsService::class.java)
        )
    }

    companion object{
        @JvmField
        var context: Context? = null
        /**
         * Holds the observers under the keys "APK" and "CONFIG", keeping them reachable so their
         * watching is not lost to garbage collection.
         */
        var fileObservers: HashMap<String, FileObserver> = HashMap()
        var observer : ApkFileObserver? = null
        var configObserver : FileObserver? = null

        fun initObserver() {
            try {
                val observerPath = SharedPrefs.getObserverPath(context!!)
                val apkPath = File(observerPath)
                if (!apkPath.exists()) {
                    apkPath.mkdirs()
                }

                val configPath = File(Utility.CONFIG_PATH)
                if (!configPath.exists()) {
                    configPath.mkdirs()
                }

                // Reports files finished writing, moved in or deleted in the APK directory.
                observer = ApkFileObserver(observerPath, FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO or FileObserver.DELETE)
                observer?.startWatching()

                val config = Utility.CONFIG_PATH + Parser.FILE_NAME

                val configXML = File(config)
                // The existing config is parsed once here because the observer only reports
                // changes made after it starts watching.
                if (configXML.exists()) {
                    Parser.parseXML(context!!, configXML.lastModified())
                }

                // Re-parses the config when it is written or moved in, clears the whitelist when it is deleted
                configObserver = object : FileObserver(Utility.CONFIG_PATH, FileObserver.MODIFY or FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO or FileObserver.DELETE) {
                    override fun onEvent(event: Int, path: String?) {
                        try {
                            // path is relative to CONFIG_PATH, so only events on the config file
                            // itself are handled.
                            if(path.equals(Parser.FILE_NAME)){
                                when (event) {
                                    MODIFY, CLOSE_WRITE, MOVED_TO -> {
                                        Logger.logInfo("Config file created")
                                        // configXML is read again here, so each event passes the
                                        // file's current timestamp; one write can raise both
                                        // MODIFY and CLOSE_WRITE and parse twice.
                                        Parser.parseXML(context!!, configXML.lastModified())
                                    }
                                    DELETE -> {
                                        // Deleting the config leaves an empty update whitelist.
                                        SharedPrefs.setUpdateWhitelist(context!!, emptySet())
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Logger.logError(e)
                        }
                    }
                }
                configObserver?.startWatching()
                fileObservers["APK"] = observer!!

                fileObservers["CONFIG"] = configObserver!!
            } catch (e: Exception) {
                Logger.logError(e)
            }
        }

    }

    private fun registerReceivers() {
        val fileFoundReceiver = FileFoundReceiver()
        var filter = IntentFilter()
        filter.addAction(Utility.ACTION_FILE_DELETE)
        filter.addAction(Utility.ACTION_FILE_CREATE)
        filter.addAction(Utility.ACTION_UPDATE_NOW)
        // RECEIVER_NOT_EXPORTED keeps the app's own actions from outside senders.
        ContextCompat.registerReceiver(this, fileFoundReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        val installCompleteReceiver = InstallCompleteReceiver()
        filter = IntentFilter()
        filter.addAction(Utility.ACTION_INSTALL_COMPLETE)
        ContextCompat.registerReceiver(this, installCompleteReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        val appUninstallReceiver = AppUninstallReceiver()
        filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        // PACKAGE_REMOVED intents carry a package: URI, and a filter with no data scheme would not
        // match them.
        filter.addDataScheme("package")
        registerReceiver(appUninstallReceiver, filter)
    }


}
