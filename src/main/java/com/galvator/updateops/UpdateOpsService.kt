/*
 * Keeps a saved map of available updates, keyed by package name, in step with APK files under the
 * observer directory, and acts on file-created, file-deleted and install-now intents.
 * onStartCommand hands each intent to a single-threaded coroutine scope, where a branch reads the
 * whole map from SharedPrefs, changes it, writes it back and broadcasts ACTION_UPDATE_MODIFIED so
 * that listeners reload. Rejected or replaced files are deleted five seconds later through a
 * main-looper Handler that onCreate creates, so deletions are scheduled only after onCreate has
 * run. isInsideObserverPath guards both file branches, removeFromPrefs serves the delete and
 * install-now branches, and onTaskRemoved schedules a restart one second later.
 */
package com.galvator.updateops

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.os.HandlerCompat
import com.galvator.updateops.logging.Logger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Foreground service that processes UpdateOps intent actions on a background coroutine.
 *
 * `com.galvator.updateops.FILE_CREATE` — Reads the package metadata of the file at the observer
 * path, checks it against the installed app (signature match, version code) and the update
 * allowlist, and, if valid, stores it in the available-updates list in SharedPrefs and shows an
 * update dialog. Otherwise the file is deleted after a 5-second delay.
 *
 * `com.galvator.updateops.FILE_DELETE` — Removes the entry for the deleted file from the
 * available updates.
 *
 * `com.galvator.updateops.UPDATE_NOW` — Looks up the stored APK path for the given package and
 * hands it to [Utility.handleAPKInstall]. If the app is not installed or the file is missing, the
 * file is deleted, a failure dialog is shown and the entry is removed.
 *
 * [onTaskRemoved] schedules a restart of the service via [AlarmManager].
 */
class UpdateOpsService : Service() {
    companion object {
        // One scope for all starts and service instances: each action reads and writes the whole
        // list, so they run one at a time.
        private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    }

    /**
     * Main-looper handler used only for delayed file deletions; it stays null until onCreate, and
     * the FILE_CREATE branch schedules no deletion while it is null.
     */
    var handler: Handler? = null

    override fun onCreate() {
        super.onCreate()
        // Both onCreate and onStartCommand call startForeground with id 1 and a newly built
        // notification, so repeated starts keep a single ongoing notification.
        startForeground(1, notification)
        handler = Handler(Looper.getMainLooper())
    }

    override fun onBind(intent: Intent): IBinder? {
        // Returning null makes the service start-only; work reaches it through start intents,
        // never through binding.
        return null
    }

    /**
     * Each action runs on an IO coroutine of the shared [scope], one action after another, and
     * onStartCommand returns at once. An exception in any branch is only logged by the outer catch.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // Repeated on every start because onCreate runs once per instance, while any start may
        // come from startForegroundService, which expects startForeground soon afterwards.
        startForeground(1, notification)
        // Intents without an action, including the null intent that a sticky restart delivers,
        // launch no work but still return START_STICKY.
        if (intent != null && intent.action != null) {
            // The coroutine captures the intent, so its extras are read on the IO thread after
            // onStartCommand has already returned.
            scope.launch {
                try {
                    when (intent.action) {
                        Utility.ACTION_UPDATE_NOW -> {
                            val packageName =
                                intent.getStringExtra(
                                    "packageName",
                                )
                            if (packageName != null) {
                                val updateModels =
                                    SharedPrefs.getAvailableUpdates(UpdateOpsApplication.context!!)
                                val model = updateModels[packageName]
                                // An entry for this package must already be in the map; if it is
                                // missing, the exception goes to the outer catch and no broadcast
                                // is sent.
                                val path = model!!.path
                                // A non-null result from isAppInstalled counts as installed, and
                                // the stored file must also exist before installation is handed
                                // off with UPDATE_RETRY_AUTO.
                                if ((Utility.isAppInstalled(UpdateOpsApplication.context!!, packageName) != null) &&
                                    File(path).exists()
                                ) {
                                    Utility.handleAPKInstall(packageName, path, Utility.UPDATE_RETRY_AUTO)
                                } else {
                                    Logger.logInfo("App not installed")
                                    Utility.delete(path)
                                    Utility.showSuccessFailureDialog(
                                        UpdateOpsApplication.context!!,
                                        model.appName,
                                        packageName,
                                        Utility.UPDATE_RETRY_NEXT_TIME,
                                    )
                                    // skipIfPostponed is false here, so the entry is dropped even
                                    // when postponed, because its file has just been deleted.
                                    removeFromPrefs(path, false)
                                }
                            }
                            // Sent even when the packageName extra is absent, so listeners refresh
                            // after every install-now request that gets this far without an
                            // exception.
                            UpdateOpsApplication.context?.sendBroadcast(Intent(Utility.ACTION_UPDATE_MODIFIED))
                        }

                        Utility.ACTION_FILE_DELETE -> {
                            if (!intent.hasExtra("PATH")) {
                                Logger.logInfo("File delete intent has no path")
                                return@launch
                            }
                            val observerPath = SharedPrefs.getObserverPath(UpdateOpsApplication.context!!)
                            // The extra is joined to the observer path by plain string
                            // concatenation, so observer path /data/obs/ with extra a.apk gives
                            // /data/obs/a.apk; whether a separator appears depends on the stored
                            // observer path.
                            val path = observerPath + intent.getStringExtra("PATH")
                            // The canonical-path check rejects extras such as ../x.apk that would
                            // leave the observer directory, before anything is removed from the
                            // map.
                            if (!isInsideObserverPath(observerPath, path)) {
                                Logger.logInfo("File delete intent path is outside the observer path")
                                return@launch
                            }
                            // true keeps a matching entry that is postponed, so only non-postponed
                            // entries for the deleted file are dropped.
                            removeFromPrefs(path, true)
                            UpdateOpsApplication.context?.sendBroadcast(Intent(Utility.ACTION_UPDATE_MODIFIED))
                        }

                        Utility.ACTION_FILE_CREATE -> {
                            if (!intent.hasExtra("PATH")) {
                                Logger.logInfo("File found intent has no path")
                                return@launch
                            }
                            val observerPath = SharedPrefs.getObserverPath(UpdateOpsApplication.context!!)
                            val path =
                                observerPath +
                                    intent.getStringExtra("PATH")
                            if (!isInsideObserverPath(observerPath, path)) {
                                Logger.logInfo("File found intent path is outside the observer path")
                                return@launch
                            }
                            val packageInfo =
                                try {
                                    // GET_SIGNATURES is requested so the archive's signatures are
                                    // available to doesAppSignatureMatch; any exception while
                                    // parsing is treated the same as an unparseable archive.
                                    UpdateOpsApplication.context!!.packageManager.getPackageArchiveInfo(
                                        path,
                                        PackageManager.GET_META_DATA or
                                            PackageManager.GET_SIGNATURES,
                                    )
                                } catch (ex: Exception) {
                                    null
                                }
                            val updateModels =
                                SharedPrefs.getAvailableUpdates(UpdateOpsApplication.context!!)
                            if (packageInfo == null) {
                                Logger.logInfo("invalid")
                                // An unparseable file ending in .apk stays on disk, while any
                                // other unparseable file is deleted at once, without the
                                // five-second delay.
                                if (!path.endsWith(".apk")) Utility.delete(path)
                                return@launch
                            }
                            val whiteList = SharedPrefs.getUpdateWhitelist(UpdateOpsApplication.context!!)
                            val installedInfo =
                                Utility.isAppInstalled(UpdateOpsApplication.context!!, packageInfo.packageName)
                            // Pointing sourceDir and publicSourceDir at the archive lets
                            // getApplicationLabel read the label from the APK's own resources; a
                            // failure there leaves appName empty.
                            packageInfo.applicationInfo.sourceDir = path
                            packageInfo.applicationInfo.publicSourceDir = path
                            val appName =
                                try {
                                    UpdateOpsApplication.context!!.packageManager.getApplicationLabel(
                                        packageInfo.applicationInfo,
                                    )
                                } catch (e: Exception) {
                                    ""
                                }
                            // For a package not yet in the map, all four must hold: the app is
                            // installed, doesAppSignatureMatch and isVersionCodeGreater pass for
                            // it, and it is on the allowlist.
                            if (!updateModels.containsKey(packageInfo.packageName)) {
                                if (installedInfo != null &&
                                    Utility.doesAppSignatureMatch(
                                        UpdateOpsApplication.context!!,
                                        packageInfo.packageName,
                                        packageInfo,
                                    ) &&
                                    Utility.isVersionCodeGreater(
                                        UpdateOpsApplication.context!!,
                                        packageInfo.packageName,
                                        packageInfo,
                                    ) &&
                                    whiteList.contains(packageInfo.packageName)
                                ) {
                                    // installedInfo[0] is the installed version name and
                                    // installedInfo[1] the installed version code, the same order
                                    // the update branch below uses when it assigns them.
                                    updateModels[packageInfo.packageName] =
                                        UpdateModel(
                                            packageInfo.packageName,
                                            appName.toString(),
                                            path,
                                            0,
                                            packageInfo.versionName,
                                            packageInfo.versionCode.toString(),
                                            installedInfo[0],
                                            installedInfo[1],
                                            false,
                                        )
                                    // Saved before the dialog and broadcast, so receivers that
                                    // read prefs after the broadcast see the new entry.
                                    SharedPrefs.setAvailableUpdates(UpdateOpsApplication.context!!, updateModels)
                                    Logger.logInfo("$path is valid update")
                                    Utility.showUpdateDialog(UpdateOpsApplication.context!!, appName.toString())
                                    UpdateOpsApplication.context?.sendBroadcast(
                                        Intent(Utility.ACTION_UPDATE_MODIFIED),
                                    )
                                    return@launch
                                }
                                // A rejected new file is deleted five seconds later on the main
                                // thread; this post carries no token, so the
                                // removeCallbacksAndMessages call further down cannot cancel it.
                                if (handler != null) {
                                    handler!!.postDelayed(
                                        {
                                            Logger.logInfo("Not a valid APK file")
                                            Utility.delete(path)
                                        },
                                        5 * 1000L,
                                    )
                                }
                                if (!whiteList.contains(packageInfo.packageName)) {
                                    Logger.logInfo("This app is not in allowlist")
                                }
                                Logger.logInfo("$path is not valid")
                            } else if (updateModels.containsKey(packageInfo.packageName)) {
                                // The stored APK is parsed again from disk to get its version for
                                // the comparison, rather than reading the version fields saved in
                                // the model.
                                val appInfo =
                                    UpdateOpsApplication.context!!.packageManager.getPackageArchiveInfo(
                                        updateModels[packageInfo.packageName]!!.path,
                                        PackageManager.GET_META_DATA or
                                            PackageManager.GET_SIGNATURES,
                                    )
                                if (Utility.doesAppSignatureMatch(
                                        UpdateOpsApplication.context!!,
                                        packageInfo.packageName,
                                        packageInfo,
                                    ) &&
                                    Utility.isVersionCodeGreaterOrEqual(
                                        appInfo,
                                        packageInfo,
                                    )
                                ) {
                                    // If the app is no longer installed, the file falls through to
                                    // the rejection path below, even when the signature and
                                    // version checks pass.
                                    if (installedInfo != null) {
                                        val oldPath =
                                            updateModels[packageInfo.packageName]!!.path
                                        // The previously stored APK is replaced by the new one
                                        if (oldPath != path && handler != null) {
                                            // The old file is removed after the delay, by which
                                            // time the saved map already points at the new path.
                                            handler!!.postDelayed(
                                                {
                                                    Utility.delete(oldPath)
                                                },
                                                5 * 1000L,
                                            )
                                        }
                                        // Fields are changed in place on the loaded map, which is
                                        // then written back whole; fields not assigned here, such
                                        // as isPostponed, keep their stored values.
                                        updateModels[packageInfo.packageName]!!.apkVersionCode =
                                            packageInfo.versionCode.toString()
                                        updateModels[packageInfo.packageName]!!.apkVersionName =
                                            packageInfo.versionName
                                        updateModels[packageInfo.packageName]!!.installedVersionName =
                                            installedInfo[0]
                                        updateModels[packageInfo.packageName]!!.installedVersionCode =
                                            installedInfo[1]
                                        updateModels[packageInfo.packageName]!!.path =
                                            path
                                        updateModels[packageInfo.packageName]!!.appName =
                                            appName.toString()
                                        SharedPrefs.setAvailableUpdates(UpdateOpsApplication.context!!, updateModels)
                                        Logger.logInfo("$path is valid update")
                                        Utility.showUpdateDialog(
                                            UpdateOpsApplication.context!!,
                                            appName.toString(),
                                        )
                                        UpdateOpsApplication.context?.sendBroadcast(
                                            Intent(Utility.ACTION_UPDATE_MODIFIED),
                                        )
                                        return@launch
                                    }
                                }
                                if (handler != null) {
                                    // Deletion is scheduled only when the rejected file differs
                                    // from the stored path, so announcing the stored APK again
                                    // does not delete the file the entry points to.
                                    if (updateModels[packageInfo.packageName]!!.path !=
                                        path
                                    ) {
                                        // Only this file's earlier deletion is replaced; the
                                        // token is the interned path, as tokens match by identity.
                                        handler!!.removeCallbacksAndMessages(path.intern())
                                        // Same five-second delayed delete as above, but tagged
                                        // with the path token, so a repeated event for this path
                                        // restarts the countdown instead of queuing a second
                                        // delete.
                                        HandlerCompat.postDelayed(
                                            handler!!,
                                            {
                                                Logger.logInfo("Not a valid APK file")
                                                Utility.delete(path)
                                            },
                                            path.intern(),
                                            5 * 1000L,
                                        )
                                    }
                                }
                                if (!whiteList.contains(packageInfo.packageName)) {
                                    Logger.logInfo("This app is not in allowlist")
                                }
                                Logger.logInfo("$path is not valid update")
                            }
                        }
                    }
                } catch (ex: Exception) {
                    Logger.logError(ex)
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed and deliver a
        // null intent, which the action check above ignores.
        return START_STICKY
    }

    /**
     * Built anew on each access; on O and above the channel is created first, and
     * createNotificationChannel with an existing id does not add a second channel.
     */
    private val notification: Notification
        get() {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (Utility.isOAndAbove) {
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        Utility.CHANNEL_NAME,
                        Utility.CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT,
                    ),
                )
            }
            val builder =
                NotificationCompat.Builder(this, Utility.CHANNEL_NAME)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentText(getString(R.string.app_name))
            return builder.build()
        }

    private fun isInsideObserverPath(
        observerPath: String,
        path: String,
    ): Boolean {
        val baseDir = File(observerPath).canonicalFile
        val target = File(path).canonicalFile
        // Both paths are made canonical, which resolves .. and symlinks, and the base gets exactly
        // one trailing separator; for base /obs or /obs/, /obs/a.apk passes, while /obs itself and
        // /obs2/a.apk fail.
        return target.path.startsWith(baseDir.path.trimEnd(File.separatorChar) + File.separator)
    }

    /**
     * Rewrites the saved map without entries whose path string equals filePath exactly; with
     * skipIfPostponed true, a matching postponed entry is kept, and entries for other paths are
     * kept in every case.
     */
    internal fun removeFromPrefs(
        filePath: String,
        skipIfPostponed: Boolean,
    ) {
        val updateModels = SharedPrefs.getAvailableUpdates(UpdateOpsApplication.context!!)
        val filtered =
            updateModels
                .filterValues {
                    if (it.path == filePath) {
                        skipIfPostponed && it.isPostponed
                    } else {
                        true
                    }
                } as HashMap
        SharedPrefs.setAvailableUpdates(UpdateOpsApplication.context!!, filtered)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // The intent targets this same service class inside this package, so the alarm starts this
        // service again after its task is removed.
        val restartServiceIntent = Intent(applicationContext, this.javaClass)
        restartServiceIntent.setPackage(packageName)
        // Request code 1 with FLAG_ONE_SHOT gives a PendingIntent that can be sent only once.
        val restartServicePendingIntent =
            PendingIntent.getService(
                applicationContext,
                1,
                restartServiceIntent,
                PendingIntent.FLAG_ONE_SHOT,
            )
        val alarmService =
            applicationContext.getSystemService(
                ALARM_SERVICE,
            ) as AlarmManager
        val wakePeriod = 1 * 1000L
        // The alarm is first set through the set operator and then set again with an exact call
        // for the same PendingIntent; AlarmManager replaces an alarm whose PendingIntent matches,
        // so only the later one stays scheduled.
        alarmService[AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + wakePeriod] =
            restartServicePendingIntent
        // From M on, setExactAndAllowWhileIdle lets the one-second alarm fire during Doze; earlier
        // versions use setExact.
        if (Utility.isMAndAbove) {
            alarmService.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + wakePeriod,
                restartServicePendingIntent,
            )
        } else {
            alarmService.setExact(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + wakePeriod,
                restartServicePendingIntent,
            )
        }
        super.onTaskRemoved(rootIntent)
    }
}
