/*
 * Holds the shared helpers of the update service. These cover checks of an APK against the
 * installed app (presence, version, signature), installing an APK file through a PackageInstaller
 * session, scheduling the alarm for a deferred install, and scanning the install and config
 * folders. A file found by scanFolderManually is sent as a broadcast to FileFoundReceiver.
 * handleAPKInstall records the package as a current install in SharedPrefs, then streams the file
 * into a session through installAPK and installPackage. On failure it clears that record, prunes
 * the available-updates map and opens a result screen. A committed session reports back later as
 * an ACTION_INSTALL_COMPLETE broadcast carrying the attempt code and package name.
 */
package com.galvator.updateops

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import com.galvator.updateops.logging.Logger
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Utility {

    const val ACTION_INSTALL_COMPLETE = "com.galvator.updateops.INSTALL_COMPLETE"
    const val ACTION_PATH_CHANGE = "com.galvator.updateops.PATH_CHANGE"
    const val ACTION_UPDATE_NOW = "com.galvator.updateops.UPDATE_NOW"
    const val ACTION_UPDATE_MODIFIED = "com.galvator.updateops.UPDATE_MODIFIED"
    const val ACTION_FILE_CREATE = "com.galvator.updateops.FILE_CREATE"
    const val ACTION_FILE_DELETE = "com.galvator.updateops.FILE_DELETE"
    const val CHANNEL_NAME = "updateops"
    const val APP_NAME = "APP_NAME"
    const val PACKAGE_NAME = "PACKAGE_NAME"
    const val RETRY = "RETRY"
    /**
     * Result and retry codes: handleAPKInstall takes them as its attempt argument, and
     * showSuccessFailureDialog passes any non-success code to the failure screen as the RETRY
     * extra.
     */
    const val UPDATE_SUCCESS = 0
    const val UPDATE_RETRY_AUTO = 1
    const val UPDATE_RETRY_MANUAL = 2
    const val UPDATE_RETRY_NEXT_TIME = 3

    /**
     * Kept as a var so it can be reassigned at run time; the trailing slash lets file names be
     * appended directly.
     */
    var DEFAULT_INSTALL_PATH =
        Environment.getExternalStorageDirectory().absolutePath + "/BohaOps/Install/"
    /**
     * checkConfig appends Parser.FILE_NAME directly to this, so it must keep its trailing slash;
     * the same directory is what the config FileObserver watches.
     */
    @JvmField
    var CONFIG_PATH =
        Environment.getExternalStorageDirectory().absolutePath + "/TransAct/Apps/TransAct/UpdateOps/"
    /**
     * A mutable set of package names, so callers can add to the defaults in place.
     */
    val DEFAULT_ALLOWLIST = mutableSetOf("com.zippyyum.accuops", "transact.boha.printer.service")

    /**
     * These getters read Build.VERSION.SDK_INT on each access; isMarshmallow is true only on API
     * 23 exactly, not above.
     */
    @JvmStatic
    val isMAndAbove get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    @JvmStatic
    val isOAndAbove get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    @JvmStatic
    val isMarshmallow get() = Build.VERSION.SDK_INT == Build.VERSION_CODES.M

    @JvmStatic
    fun isNullOrEmpty(value: String?): Boolean {
        // Only null and the exact empty string count, so a string of spaces is not empty here.
        return value == null || value == ""
    }

    @JvmStatic
    fun isNullOrEmpty(value: Set<String>?): Boolean {
        return value == null || value.isEmpty()
    }

    /**
     * A member extension, so inside this object any nullable Closeable resolves to it: nothing
     * happens for null, and a failing close is logged instead of thrown.
     */
    @JvmStatic
    fun Closeable?.close() {
        try {
            this?.close()
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    @JvmStatic
    fun isAppInstalled(context: Context, packageName: String): Array<String>? {
        return try {
            val appInfo = context.packageManager.getPackageInfo(packageName, 0)
            Logger.logInfo("$packageName is installed")
            arrayOf(appInfo.versionName, appInfo.versionCode.toString())
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.logError(e)
            null
        }
    }

    @JvmStatic
    fun getAppVersion(context: Context, packageName: String): String {
        return try {
            val appInfo = context.packageManager.getPackageInfo(packageName, 0)
            "${appInfo.versionName} (${appInfo.versionCode})"
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.logError(e)
            "N/A"
        }
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun doesAppSignatureMatch(
        context: Context,
        packageName: String,
        apkPackageInfo: PackageInfo
    ): Boolean {
        // Every signature of the APK must appear among the installed app's signatures. For
        // example, installed {A} against APK {A, B} gives false, and an APK with no signatures
        // gives true. Any exception, including null signature arrays or a package that is not
        // installed, also yields false.
        try {
            val pkgInfo =
                context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            val currentSignatures = pkgInfo.signatures.toList()
            apkPackageInfo.signatures.forEach { signature ->
                if (!currentSignatures.contains(signature)) {
                    Logger.logInfo("Signature mismatch")
                    return false
                }
            }
            return true
        } catch (e: Exception) {
            Logger.logError(e)
            return false
        }
    }

    @JvmStatic
    fun isPermissionGranted(context: Context, permission: String): Boolean {
        return ActivityCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Strict comparison of the installed version code with the APK's: installed 5 and APK 5 gives
     * false, and a package that is not installed throws inside the try and also gives false.
     */
    @JvmStatic
    fun isVersionCodeGreater(
        context: Context,
        packageName: String,
        apkPackageInfo: PackageInfo
    ): Boolean {
        return try {
            val installedPackageInfo = context.packageManager.getPackageInfo(packageName, 0)
            Logger.logInfo("$packageName : Installed Version : ${installedPackageInfo.versionName} : Update File Version: ${apkPackageInfo.versionName}")
            installedPackageInfo.versionCode < apkPackageInfo.versionCode
        } catch (e: Exception) {
            Logger.logError(e)
            false
        }
    }

    /**
     * Unlike isVersionCodeGreater, this compares two PackageInfo objects without a lookup and
     * accepts equal codes: 5 against 5 gives true.
     */
    @JvmStatic
    fun isVersionCodeGreaterOrEqual(
        oldPackageInfo: PackageInfo,
        newPackageInfo: PackageInfo
    ): Boolean {
        return try {
            Logger.logInfo("${oldPackageInfo.packageName} : Installed Version : ${oldPackageInfo.versionName} : Update File Version: ${newPackageInfo.versionName}")
            oldPackageInfo.versionCode <= newPackageInfo.versionCode
        } catch (e: Exception) {
            Logger.logError(e)
            false
        }
    }

    fun delete(path: String): Boolean {
        // File.delete returns false for a missing file; an exception such as a denied access is
        // logged and also gives false.
        return try {
            File(path).delete()
        } catch (e: Exception) {
            Logger.logError(e)
            false
        }
    }

    /**
     * Arms an exact wake-up alarm at scheduledInstallInMillis that broadcasts ACTION_UPDATE_NOW
     * with the package name. Both requestCode and scheduledInstallInMillis must be non-null, or
     * the !! throws.
     */
    fun schedulePendingIntent(context: Context, updateModel: UpdateModel) {
        val intent = Intent(ACTION_UPDATE_NOW)
        intent.putExtra("packageName", updateModel.packageName)

        // The request code makes the PendingIntent distinct per update. Scheduling again with the
        // same code reuses it, FLAG_UPDATE_CURRENT replaces its extras, and AlarmManager replaces
        // the earlier alarm. FLAG_IMMUTABLE is only available from API 23, hence the version
        // split.
        val pendingIntent: PendingIntent = if (isMAndAbove) {
            PendingIntent.getBroadcast(
                UpdateOpsApplication.context!!, updateModel.requestCode!!, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getBroadcast(
                UpdateOpsApplication.context!!, updateModel.requestCode!!, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // setExactAndAllowWhileIdle, which also fires during Doze, exists from API 23; older
        // versions fall back to setExact.
        if (isMAndAbove)
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                updateModel.scheduledInstallInMillis!!,
                pendingIntent
            )
        else
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                updateModel.scheduledInstallInMillis!!,
                pendingIntent
            )
    }


    /**
     * The FileInputStream is opened before installPackage runs, so a missing file throws here to
     * the caller rather than returning false.
     */
    @Throws(FileNotFoundException::class)
    fun installAPK(
        context: Context?,
        packageName: String,
        path: String,
        attempt: Int
    ): Boolean {
        return installPackage(context, FileInputStream(path), packageName, attempt)
    }

    /**
     * Returns true once the session has been committed, which only means the install was started.
     * The outcome arrives asynchronously through the ACTION_INSTALL_COMPLETE broadcast built by
     * createIntentSender.
     */
    @Suppress("SameParameterValue")
    fun installPackage(
        context: Context?,
        inputStream: InputStream,
        packageName: String,
        attempt: Int
    ): Boolean {
        var session: PackageInstaller.Session? = null
        var out: OutputStream? = null
        try {
            // A null context makes the !! throw, which the catch below turns into a false result.
            val packageInstaller = context?.packageManager?.packageInstaller!!
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // Binds the session to this package name, so an APK for a different package is not
            // installed through it.
            params.setAppPackageName(packageName)
            val sessionId = packageInstaller.createSession(params)
            session = packageInstaller.openSession(sessionId)
            // A length of -1 tells the installer the size is unknown, so the stream is copied in
            // 64 KiB chunks until read returns -1.
            out = session.openWrite("COSU", 0, -1)
            val buffer = ByteArray(65536)
            var c: Int
            inputStream.buffered().use { `in` ->
                while (`in`.read(buffer).also { c = it } != -1) {
                    out.write(buffer, 0, c)
                }
            }
            // fsync makes sure the written bytes are persisted in the session before the stream is
            // closed and the session committed.
            session.fsync(out)
            inputStream.close()
            out.close()
            session.commit(
                createIntentSender(
                    context,
                    sessionId,
                    ACTION_INSTALL_COMPLETE,
                    attempt,
                    packageName
                )
            )
            Logger.logInfo("Initiated package:$packageName install")
        } catch (e: Exception) {
            Logger.logError(e)
            Logger.logInfo("failed to initiate install package:$packageName")
            return false
        } finally {
            // The streams and this session object are released whatever happened; a committed
            // session goes on in the installer.
            inputStream.close()
            // out and session are nullable here, so these calls resolve to the Closeable extension
            // above, which skips null and logs close failures instead of throwing.
            out.close()
            session.close()
        }
        return true
    }

    /**
     * Builds the callback for a committed session. The session id is used as the request code, so
     * each session gets its own PendingIntent. ATTEMPT and PCKNAME travel with the broadcast
     * together with the installer's status extras, and FLAG_ONE_SHOT lets it fire only once.
     */
    private fun createIntentSender(
        context: Context?,
        sessionId: Int,
        action: String,
        attempt: Int,
        packageName: String
    ): IntentSender {
        val intent = Intent(action)
        intent.putExtra("ATTEMPT", attempt)
        intent.putExtra("PCKNAME", packageName)
        return PendingIntent.getBroadcast(
            context, sessionId, intent,
            PendingIntent.FLAG_ONE_SHOT
        ).intentSender
    }

    fun showSuccessFailureDialog(
        context: Context,
        appName: String,
        packageName: String,
        type: Int
    ) {
        // UPDATE_SUCCESS opens the success screen; any other code opens the failure screen, and
        // only then is the code attached as RETRY.
        val intent = if (type == UPDATE_SUCCESS)
            Intent(context, InstallSuccessActivity::class.java)
        else
            Intent(context, InstallFailedActivity::class.java)
        // NEW_TASK is needed because the context may be the application context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(APP_NAME, appName)
        if (type != UPDATE_SUCCESS)
            intent.putExtra(RETRY, type)
        intent.putExtra(PACKAGE_NAME, packageName)
        context.startActivity(intent)
    }

    /**
     * Runs on the IO dispatcher. The package is first added to the current-install set in
     * SharedPrefs, and that entry is cleared here only when the install cannot even be started. A
     * FileNotFoundException from installAPK falls to the outer catch and is only logged, leaving
     * the entry in place.
     */
    fun handleAPKInstall(packageName: String, path: String, attempt: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val currentInstalls =
                    SharedPrefs.getCurrentInstall(UpdateOpsApplication.context!!).toMutableSet()
                currentInstalls.add(packageName)
                SharedPrefs.setCurrentInstall(UpdateOpsApplication.context!!, currentInstalls)
                // A deferred install tells listeners that the update list is changing before it
                // starts.
                if (attempt == UPDATE_RETRY_NEXT_TIME)
                    UpdateOpsApplication.context?.sendBroadcast(Intent(ACTION_UPDATE_MODIFIED))
                // A failed install is retried once at once, unless it was already put off to next time
                if (!installAPK(
                        UpdateOpsApplication.context,
                        packageName,
                        path,
                        attempt
                    ) && (attempt == UPDATE_RETRY_NEXT_TIME || !installAPK(
                        UpdateOpsApplication.context,
                        packageName,
                        path,
                        attempt
                    ))
                ) {
                    val map = SharedPrefs.getAvailableUpdates(UpdateOpsApplication.context!!)
                    // A manual retry keeps the file and its entry in the available updates, so the
                    // user can try again. Any other code deletes the file, drops the entry and
                    // reports the update as put off to next time.
                    if (attempt == UPDATE_RETRY_MANUAL) {
                        showSuccessFailureDialog(
                            UpdateOpsApplication.context!!,
                            map[packageName]?.appName ?: packageName,
                            packageName,
                            UPDATE_RETRY_MANUAL
                        )
                    } else {
                        delete(path)
                        // The app name is read before the entry is removed, falling back to the
                        // package name when there is no entry.
                        val appName = map[packageName]?.appName ?: packageName
                        if (map.containsKey(packageName))
                            map.remove(packageName)
                        showSuccessFailureDialog(
                            UpdateOpsApplication.context!!,
                            appName,
                            packageName,
                            UPDATE_RETRY_NEXT_TIME
                        )
                    }

                    // Both outcomes remove the package from the current installs and write back
                    // the possibly pruned updates map.
                    currentInstalls.remove(packageName)
                    SharedPrefs.setCurrentInstall(UpdateOpsApplication.context!!, currentInstalls)
                    SharedPrefs.setAvailableUpdates(UpdateOpsApplication.context!!, map)
                    Logger.logInfo("Update session failed")
                }
            } catch (e: Exception) {
                Logger.logError(e)
            }
        }
    }


    /**
     * Formats in the calendar's own time zone rather than the device default. The pattern gives
     * the abbreviated month, the day, a comma, the year with no space after it, then 24-hour hours
     * and minutes.
     */
    fun getFormattedTime(scheduledCalendar: Calendar): String {
        val simpleDateFormat = SimpleDateFormat("MMM dd,yyyy HH:mm", Locale.getDefault())
        simpleDateFormat.timeZone = scheduledCalendar.timeZone
        return simpleDateFormat.format(scheduledCalendar.time)
    }

    /**
     * Does nothing while MainActivity is visible. Otherwise the start is posted to the main looper
     * so this can be called from IO coroutines. The default context argument is evaluated at each
     * call and throws through !! if the application context is null.
     */
    fun showUpdateDialog(context: Context = UpdateOpsApplication.context!!, appName: String) {
        if (!MainActivity.isVisible) {
            Handler(Looper.getMainLooper()).post {
                val intent = Intent(context, FileFoundActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra(APP_NAME, appName)
                context.startActivity(intent)
            }
        }
    }

    /**
     * listFiles gives null when the observed path is missing or not a directory, and isNullOrEmpty
     * covers both that and an empty folder.
     */
    fun scanFolderManually(context: Context) {
        val folderContents =
            File(SharedPrefs.getObserverPath(UpdateOpsApplication.context!!)).listFiles()
        if (!folderContents.isNullOrEmpty()) {
            folderContents.forEach {
                val path = it.absolutePath
                // Each file with one of the two accepted extensions is announced to
                // FileFoundReceiver by an explicit broadcast carrying only its name, not the full
                // path. Every other entry is deleted; a non-empty subdirectory survives, because
                // File.delete fails on it.
                if (path.endsWith(".apk") || path.endsWith(".suremdmtemp")) {
                    val intent = Intent(ACTION_FILE_CREATE)
                    intent.putExtra("PATH", File(path).name)
                    intent.setClass(context, FileFoundReceiver::class.java)
                    context.sendBroadcast(intent)
                } else {
                    delete(path)
                }
            }
        }
    }

    /**
     * Runs the folder scan off the main thread on the IO dispatcher.
     */
    fun scanFirstTime() {
        CoroutineScope(Dispatchers.IO).launch {
            scanFolderManually(UpdateOpsApplication.context!!)
        }
    }

    /**
     * Parses the config only when the file's modification time is newer than the last access time
     * stored in SharedPrefs. It then starts a single observer on the config directory, and a
     * missing config file clears the update whitelist.
     */
    fun checkConfig(context: Context) {
        try {
            val configFileAccessTime = SharedPrefs.getConfigLastAccessed(context)
            val configFile = File(CONFIG_PATH + Parser.FILE_NAME)
            if (configFile.exists()) {
                if (configFile.lastModified() > configFileAccessTime) {
                    Parser.parseXML(context, configFile.lastModified())
                }
                // The observer is kept in UpdateOpsApplication, so later calls skip this block
                // instead of starting a second watcher.
                if (UpdateOpsApplication.configObserver == null) {
                    Logger.logInfo("Starting ConfigFile Observer")
                    UpdateOpsApplication.configObserver = object :
                        FileObserver(CONFIG_PATH, ALL_EVENTS) {
                        override fun onEvent(event: Int, path: String?) {
                            try {
                                // Only events for the config file name are handled. Since MODIFY
                                // can fire several times during one write, the file may be parsed
                                // more than once; a DELETE clears the whitelist just as a missing
                                // file does.
                                if (path == Parser.FILE_NAME) {
                                    when (event) {
                                        MODIFY, CLOSE_WRITE, MOVED_TO -> {
                                            Logger.logInfo("Config file created")
                                            // configFile.lastModified() is read when the event
                                            // arrives, so the parser receives the current time
                                            // stamp rather than the one from setup.
                                            Parser.parseXML(
                                                UpdateOpsApplication.context!!,
                                                configFile.lastModified()
                                            )
                                        }
                                        DELETE -> {
                                            SharedPrefs.setUpdateWhitelist(
                                                UpdateOpsApplication.context!!,
                                                setOf()
                                            )
                                        }
                                        else -> {
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                Logger.logError(e)
                            }

                        }
                    }
                    UpdateOpsApplication.configObserver?.startWatching()
                    // The !! throws if the APK observer is null. The outer catch logs that, but
                    // only after the config observer has already started watching.
                    UpdateOpsApplication.fileObservers["APK"] = UpdateOpsApplication.observer!!
                }
            } else {
                SharedPrefs.setUpdateWhitelist(context, setOf())
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    /**
     * Opens the launcher. NEW_TASK allows starting from a non-activity context, and CLEAR_TASK
     * clears the task the home activity is launched into.
     */
    fun goToHome(context: Context) {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }

}
