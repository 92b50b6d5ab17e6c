/*
 * Covers the install of a listed update, started by a card's update-now button, by a direct
 * Utility.handleAPKInstall call or by the alarm of a postponed update. ShadowInstallSession.status
 * decides whether each install session succeeds, and AppTest.start sets it back to success. Each
 * test reads the dialog the app starts through nextDialog, then checks the APK on disk and the
 * stored updates. The failure test follows the retry ladder from the manual retry prompt to the
 * final notice and the home screen.
 */
package com.galvator.updateops

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 7 and 9: updates installed now or at their time, with the retry ladder on failure. */
class InstallTest : AppTest() {

    @Test
    fun updateNowInstallsAndReportsSuccess() {
        start()
        install(ACCU, 1)
        val file = put("accuops-2.apk")
        listed(ACCU, file)
        // single() fails the test unless exactly one card is shown.
        val card = cards(Robolectric.buildActivity(MainActivity::class.java).setup().get()).single()
        card.findViewById<View>(R.id.updateNowBtn).performClick()
        // The progress view must show as soon as the button is clicked, before any install result.
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.progress).visibility)
        val dialog = nextDialog()
        assertEquals(InstallSuccessActivity::class.java.name, dialog.component!!.className)
        assertEquals("App $ACCU", dialog.getStringExtra(Utility.APP_NAME))
        // On success both the APK and its stored entry are expected gone.
        assertFalse(file.exists())
        assertTrue(updates().isEmpty())
    }

    @Test
    fun aFailedInstallIsRetriedOnceThenOnRequestThenDropped() {
        start()
        install(ACCU, 1)
        val file = put("accuops-2.apk")
        listed(ACCU, file)
        // Every session opened from here on reports failure.
        ShadowInstallSession.status = PackageInstaller.STATUS_FAILURE
        Utility.handleAPKInstall(ACCU, file.path, 1)
        val tryAgain = nextDialog()
        assertEquals(InstallFailedActivity::class.java.name, tryAgain.component!!.className)
        assertEquals(Utility.UPDATE_RETRY_MANUAL, tryAgain.getIntExtra(Utility.RETRY, 0))
        assertTrue(file.exists() && updates().containsKey(ACCU))
        // Two sessions after one call: the first attempt and its one automatic retry, both failed
        // before the manual prompt opened.
        assertEquals(2, app.packageManager.packageInstaller.allSessions.size)

        // The dialog is built from the intent the app started, so it carries the RETRY extra just
        // checked.
        val first = Robolectric.buildActivity(InstallFailedActivity::class.java, tryAgain).setup().get()
        val button = first.findViewById<Button>(R.id.okBtn)
        assertEquals("Try Again", button.text.toString())
        // Try Again opens the third session; once it fails the file and entry are dropped and the
        // next dialog gets UPDATE_RETRY_NEXT_TIME.
        button.performClick()
        val final = nextDialog()
        assertEquals(Utility.UPDATE_RETRY_NEXT_TIME, final.getIntExtra(Utility.RETRY, 0))
        assertEquals(3, app.packageManager.packageInstaller.allSessions.size)
        assertFalse(file.exists())
        assertTrue(updates().isEmpty())

        val last = Robolectric.buildActivity(InstallFailedActivity::class.java, final).setup().get()
        // The last dialog shows the third-failure text with the app's name filled in.
        assertEquals(app.getString(R.string.app_install_failed_third, "App $ACCU"),
            last.findViewById<TextView>(R.id.text).text.toString())
        last.findViewById<Button>(R.id.okBtn).performClick()
        // OK on the last dialog is expected to start the home screen.
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun theSuccessDialogAddsFurtherAppsAndGoesHome() {
        start()
        val intent = Intent(app, InstallSuccessActivity::class.java).putExtra(Utility.APP_NAME, "AccuOps")
        val controller = Robolectric.buildActivity(InstallSuccessActivity::class.java, intent).setup()
        // A second intent reaching the open dialog adds its app to the text, joined by a comma and
        // space: "AccuOps, Printer Service".
        controller.newIntent(Intent(intent).putExtra(Utility.APP_NAME, "Printer Service").putExtra(Utility.PACKAGE_NAME, PRINTER))
        assertEquals(app.getString(R.string.app_install_success, "AccuOps, Printer Service"),
            controller.get().findViewById<TextView>(R.id.text).text.toString())
        controller.get().findViewById<Button>(R.id.okBtn).performClick()
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        // Destroying the controller ends the activity after the check.
        controller.destroy()
    }

    /**
     * Robolectric's view of the alarm service, whose scheduledAlarms holds the alarms the app
     * sets.
     */
    private fun alarms() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Test
    fun aPostponedUpdateIsInstalledAtItsTime() {
        start()
        install(ACCU, 1)
        val file = put("accuops-2.apk")
        // listed(postponed = true) stores a postponed count of 1 and a time one day ahead, and
        // schedulePendingIntent sets the alarm for it.
        Utility.schedulePendingIntent(app, listed(ACCU, file, postponed = true))
        // The global count starts at 1 so the test can see it fall back to 0 after the install.
        SharedPrefs.setPostponedCount(app, 1)
        // single() requires exactly one alarm; firing it delivers its PendingIntent now instead of
        // a day later.
        alarms().fireAlarm(alarms().scheduledAlarms.single())
        // The alarm ends in a service start that Robolectric only records, so it is run here.
        runStartedServices()
        assertEquals(InstallSuccessActivity::class.java.name, nextDialog().component!!.className)
        assertFalse(file.exists())
        assertTrue(updates().isEmpty())
        assertEquals(0, SharedPrefs.getPostponedCount(app))
    }

    @Test
    fun aPostponedUpdateOfAnAppNoLongerInstalledFailsAndIsDropped() {
        // ACCU is not installed, so the postponed install has no app to update.
        start()
        val file = put("accuops-2.apk")
        Utility.schedulePendingIntent(app, listed(ACCU, file, postponed = true))
        alarms().fireAlarm(alarms().scheduledAlarms.single())
        runStartedServices()
        val dialog = nextDialog()
        assertEquals(InstallFailedActivity::class.java.name, dialog.component!!.className)
        // No retry prompt: the failure goes straight to UPDATE_RETRY_NEXT_TIME.
        assertEquals(Utility.UPDATE_RETRY_NEXT_TIME, dialog.getIntExtra(Utility.RETRY, 0))
        // Polled, as the entry may be removed after the dialog is started.
        waitUntil("the update is dropped") { updates().isEmpty() }
        assertFalse(file.exists())
    }
}
