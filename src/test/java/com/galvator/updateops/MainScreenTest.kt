/*
 * Drives MainActivity built by Robolectric: a card per stored update, the empty state and its
 * refresh on ACTION_UPDATE_MODIFIED, the up arrow, and the storage permission request when
 * start(granted = false) left it unanswered. Updates are seeded with AppTest.listed, so no service
 * runs, and cards() lays the list out so that every card has a view holder to read.
 */
package com.galvator.updateops

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation

/** Job 2: the main screen. */
class MainScreenTest : AppTest() {

    /**
     * Reads the text of a TextView by id as a String, from a card or from the window's decor view.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun eachUpdateHasItsCard() {
        start()
        // Installed at versionCode 1, so the card has an installed version to show next to the
        // available 2.
        install(ACCU, 1)
        listed(ACCU, put("accuops-2.apk"))
        // The postponed entry is due a day from now, so its status is checked only by its
        // scheduled_at prefix.
        listed(PRINTER, put("printer-2.apk"), postponed = true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("UpdateOps v1.1.1", activity.title)
        // With updates listed, the title view is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.title).visibility)
        // Keyed by the app name shown, so the test does not depend on the order of the cards.
        val cards = cards(activity).associateBy { it.text(R.id.appName) }
        val accu = cards.getValue("App $ACCU")
        assertEquals("Available Version: 2.0 (2)", accu.text(R.id.apkAppVersion))
        assertEquals(app.getString(R.string.new_update), accu.text(R.id.statusText))
        // Polled, since the installed version may fill in after the card is first laid out; "1.0"
        // and 1 are the versionName and versionCode that install(ACCU, 1) set.
        waitUntil("the installed version shows") { accu.text(R.id.installedAppVersion) == "Installed Version: 1.0 (1)" }
        assertTrue(cards.getValue("App $PRINTER").text(R.id.statusText).startsWith(app.getString(R.string.scheduled_at)))
    }

    @Test
    fun withoutUpdatesItSaysSoRefreshesOnChangeAndTheUpArrowClosesIt() {
        start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // With nothing stored, the title shows updates_unavailable and the list is hidden.
        assertEquals(app.getString(R.string.updates_unavailable), activity.window.decorView.text(R.id.title))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.listRecyclerView).visibility)
        listed(ACCU, put("accuops-2.apk"))
        // The entry is stored first, then the broadcast is sent; idle runs the receiver on the
        // main looper.
        app.sendBroadcast(Intent(Utility.ACTION_UPDATE_MODIFIED))
        idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.title).visibility)
        assertEquals(1, cards(activity).size)
        // android.R.id.home is the up arrow in the action bar.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
        controller.destroy()
    }

    @Test
    fun itAsksForStorageAccessAndOnGrantStartsWatching() {
        // No permission is granted and the watched folder is not created.
        start(granted = false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            request.requestedPermissions.toList())
        // The permissions are granted before the result is delivered, as they would be once the
        // user answers.
        for (permission in request.requestedPermissions) {
            ShadowInstrumentation.getInstrumentation().uiAutomation.grantRuntimePermission(PACKAGE, permission)
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(2) { PackageManager.PERMISSION_GRANTED })
        // After the grant, a folder observer is expected to be set.
        assertNotNull(UpdateOpsApplication.observer)
    }
}
