/*
 * Checks app start, boot and the service restart through Robolectric's shadows. Each test first
 * runs start from the AppTest base, then inspects which receivers match an intent, which service
 * starts were queued and which alarms were set. Clearing the started-service queue before an
 * action makes the next queued start attributable to that action alone.
 */
package com.galvator.updateops

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 10 and 12: app start, boot and the service's restart. */
class StartupTest : AppTest() {

    /**
     * Maps the receivers matching the intent to their classes, so tests compare registrations by
     * class rather than by instance.
     */
    private fun receivers(intent: Intent) = shadowOf(app).getReceiversForIntent(intent).map { it.javaClass }

    private fun alarms() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Test
    fun theAppStartsItsWatchersReceiversAndForegroundService() {
        start()
        assertEquals(app, UpdateOpsApplication.context)
        assertTrue(watched.isDirectory && configDir.isDirectory)
        assertNotNull(UpdateOpsApplication.observer)
        for (action in listOf(Utility.ACTION_FILE_CREATE, Utility.ACTION_FILE_DELETE, Utility.ACTION_UPDATE_NOW)) {
            assertEquals(listOf(FileFoundReceiver::class.java), receivers(Intent(action)))
        }
        assertEquals(listOf(InstallCompleteReceiver::class.java), receivers(Intent(Utility.ACTION_INSTALL_COMPLETE)))
        // The removal intent carries a package: URI naming ACCU, like the system's own removal
        // broadcast.
        assertEquals(listOf(AppUninstallReceiver::class.java),
            receivers(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$ACCU"))))
        val started = shadowOf(app).nextStartedService
        assertEquals(UpdateOpsService::class.java.name, started.component!!.className)
        val service = runService(started)
        // "android.text" is the extras key holding a notification's content text.
        assertEquals(app.getString(R.string.app_name),
            shadowOf(service).lastForegroundNotification.extras.getString("android.text"))
    }

    @Test
    fun withoutStorageAccessNothingIsWatchedButTheServiceStarts() {
        start(granted = false)
        assertTrue(watched.isDirectory)
        // Without the grants the watched folder still exists, but no observer is created.
        assertNull(UpdateOpsApplication.observer)
        assertEquals(UpdateOpsService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun bootStartsTheServiceAndSetsThePostponedUpdatesAgain() {
        start()
        shadowOf(app).clearStartedServices()
        // Of the two listed updates only the postponed one should be set again, so exactly one
        // alarm, at its scheduled time, is expected.
        val postponed = listed(ACCU, put("accuops-2.apk"), postponed = true)
        listed(PRINTER, put("printer-2.apk"))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(UpdateOpsService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(listOf(postponed.scheduledInstallInMillis), alarms().scheduledAlarms.map { it.triggerAtTime })
    }

    @Test
    fun aRemovedTaskRestartsTheServiceBySetAlarm() {
        start()
        // Built directly, with no start command, so the start checked at the end can only come
        // from the fired alarm.
        val service = Robolectric.buildService(UpdateOpsService::class.java).create().get()
        shadowOf(app).clearStartedServices()
        service.onTaskRemoved(null)
        // single fails unless onTaskRemoved set exactly one alarm; firing it sends that alarm's
        // pending intent.
        val alarm = alarms().scheduledAlarms.single()
        alarms().fireAlarm(alarm)
        idle()
        assertEquals(UpdateOpsService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
