package com.galvator.updateops

import android.Manifest
import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import com.galvator.updateops.logging.LogbackLogger
import android.view.View
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowInstrumentation

/** What the tests share: the app started as a device starts it, and the host's part that Robolectric leaves out. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
abstract class AppTest {
    lateinit var app: Application
    lateinit var watched: File
    lateinit var configDir: File

    /** Starts the application from the manifest, the user having answered the storage prompt before. */
    fun start(granted: Boolean = true): Application {
        // The app's statics outlive a test in Robolectric's sandbox: point them at this test's storage.
        val storage = Environment.getExternalStorageDirectory().absolutePath
        Utility.DEFAULT_INSTALL_PATH = "$storage/BohaOps/Install/"
        Utility.CONFIG_PATH = "$storage/TransAct/Apps/TransAct/UpdateOps/"
        UpdateOpsApplication.observer?.stopWatching()
        UpdateOpsApplication.configObserver?.stopWatching()
        UpdateOpsApplication.observer = null
        UpdateOpsApplication.configObserver = null
        MainActivity.isVisible = false
        LogbackLogger.resetLogger()
        ShadowInstallSession.status = PackageInstaller.STATUS_SUCCESS
        if (granted) {
            val automation = ShadowInstrumentation.getInstrumentation().uiAutomation
            automation.grantRuntimePermission(PACKAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            automation.grantRuntimePermission(PACKAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        watched = File(Utility.DEFAULT_INSTALL_PATH)
        configDir = File(Utility.CONFIG_PATH)
        // The first scan deletes what is no APK: once this is gone, a file put in is not scanned.
        val marker = File(watched, "scan.marker")
        if (granted) watched.mkdirs() && marker.createNewFile()
        app = RuntimeEnvironment.getApplication()
        waitUntil("the first scan is done") { !marker.exists() }
        return app
    }

    fun apkPath(apk: String): String = File(javaClass.getResource("/apk/$apk")!!.toURI()).path

    /** Installs an app signed like [signedLike]. */
    fun install(packageName: String, versionCode: Int, signedLike: String = "accuops-2.apk") {
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            this.versionCode = versionCode
            versionName = "$versionCode.0"
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
            signatures = arrayOf(Signature(ShadowApkSignatureVerifier.certificateOf(apkPath(signedLike))))
        })
    }

    /** Copies a test APK into the watched folder. */
    fun put(apk: String, name: String = apk): File =
        File(watched, name).also { File(apkPath(apk)).copyTo(it, overwrite = true) }

    /** Stores an update entry as an earlier FILE_CREATE would have. */
    fun listed(packageName: String, file: File, postponed: Boolean = false): UpdateModel {
        val model = UpdateModel(packageName, "App $packageName", file.path, if (postponed) 1 else 0, "2.0", "2", "1.0", "1", postponed,
            if (postponed) 7 else null, if (postponed) System.currentTimeMillis() + 86_400_000 else null)
        val updates = SharedPrefs.getAvailableUpdates(app)
        updates[packageName] = model
        SharedPrefs.setAvailableUpdates(app, updates)
        return model
    }

    /** Service starts already taken: Robolectric hands an explicit broadcast to the dynamically registered FileFoundReceiver too; Android doesn't. */
    private val taken = mutableSetOf<String>()

    /** Waits, with a bound, for [count] new service starts with an action: the app may ask for them from another thread. */
    fun startedServices(count: Int = 1): List<Intent> {
        val starts = mutableListOf<Intent>()
        waitUntil("the service is started") {
            generateSequence { shadowOf(app).nextStartedService }.filterTo(starts) { it.action != null && taken.add(it.toUri(0)) }
            starts.size >= count
        }
        return starts
    }

    /** Runs the service starts that the app asked for, as Android would. */
    fun runStartedServices() = startedServices().forEach { runService(it) }

    /** Starts UpdateOpsService with [intent], as Android does for a start the app asked for. */
    fun runService(intent: Intent): UpdateOpsService =
        Robolectric.buildService(UpdateOpsService::class.java, intent).create().startCommand(0, 1).get()

    /** Runs [starts] together, as Android does, on storage as slow as a device's: each preference string takes 100 ms to read. */
    fun runTogether(starts: List<Intent>) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val slow = object : SharedPreferences by prefs {
            override fun getString(key: String?, defValue: String?) = prefs.getString(key, defValue).also { Thread.sleep(100) }
        }
        UpdateOpsApplication.context = object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String?, mode: Int) = slow
        }
        starts.forEach { runService(it) }
    }

    /** The cards of the main screen's list, laid out as on a screen. */
    fun cards(activity: MainActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.listRecyclerView)
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    fun idle(forward: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(forward)

    /** Waits, with a bound, for work on Dispatchers.IO, running what it posts to the main thread. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(250) {
            idle()
            // the app may add to Robolectric's lists from another thread while the condition reads them
            if (try { condition() } catch (e: ConcurrentModificationException) { false }) return
            Thread.sleep(20)
        }
        fail("timed out waiting: $what")
    }

    /** The service has put off a file's deletion by its 5 s. */
    fun deletionScheduled() =
        shadowOf(Looper.getMainLooper()).lastScheduledTaskTime.toMillis() >= SystemClock.uptimeMillis() + 5000

    /** The activity the app starts next, once it has started one. */
    fun nextDialog(): Intent {
        waitUntil("a dialog opens") { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    fun updates() = SharedPrefs.getAvailableUpdates(app)

    fun broadcasts(action: String): List<Intent> = shadowOf(app).broadcastIntents.filter { it.action == action }

    companion object {
        const val PACKAGE = "com.galvator.updateops"
        const val ACCU = "com.zippyyum.accuops"
        const val PRINTER = "transact.boha.printer.service"
    }
}
