/*
 * Tests the update-later button on a card: the date and time pickers, the stored schedule, the
 * alarm and the two counters, and the toasts that refuse a postpone at either limit. postpone
 * answers the DatePickerDialog, then the TimePickerDialog it opens, and returns the chosen moment
 * in whole minutes, because the Calendar keeps the current seconds and only minutes are compared.
 */
package com.galvator.updateops

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 8: an update put off to a chosen time. */
class PostponeTest : AppTest() {

    /**
     * One day in milliseconds as a Double, so a gap divided by it keeps its fraction before
     * rounding.
     */
    private val day = 86_400_000.0

    /** Taps "update later" and answers both pickers with [daysAhead] days from now, at 10:30. */
    private fun postpone(card: View, daysAhead: Int): Long {
        card.findViewById<View>(R.id.updateLaterBtn).performClick()
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The date moves daysAhead days on from today, still at the current time of day until hour
        // and minute are set below.
        val chosen = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, daysAhead) }
        date.updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH))
        date.onClick(date, DialogInterface.BUTTON_POSITIVE)
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(10, 30)
        time.onClick(time, DialogInterface.BUTTON_POSITIVE)
        chosen.set(Calendar.HOUR_OF_DAY, 10)
        chosen.set(Calendar.MINUTE, 30)
        // Whole minutes since the epoch, e.g. 10:30:17 and 10:30:00 on the same day give the same
        // value.
        return chosen.timeInMillis / 60_000
    }

    @Test
    fun updateLaterSchedulesTheInstallAndCountsReschedules() {
        start()
        listed(ACCU, put("accuops-2.apk"))
        val card = cards(Robolectric.buildActivity(MainActivity::class.java).setup().get()).single()
        val minute = postpone(card, 2)
        // The first dialog shown in this test is the date picker, whose limits are read here.
        val picker = (ShadowDialog.getShownDialogs().first() as DatePickerDialog).datePicker
        val now = System.currentTimeMillis()
        // Each limit's distance from now, rounded to whole days: the earliest date is expected 2
        // days out and the latest 3.
        assertEquals(listOf(2L, 3L), listOf(picker.minDate, picker.maxDate).map { Math.round((it - now) / day) })
        waitUntil("the update is postponed") { updates()[ACCU]!!.isPostponed }
        val model = updates()[ACCU]!!
        // Compared in minutes, as postpone returned it.
        assertEquals(minute, model.scheduledInstallInMillis!! / 60_000)
        // After the first postpone both the update's count and the global count are 1.
        assertEquals(1, model.postponedCount)
        assertEquals(1, SharedPrefs.getPostponedCount(app))
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // Exactly one alarm is expected, set at the stored install time.
        assertEquals(listOf(model.scheduledInstallInMillis), alarms.map { it.triggerAtTime })
        // The status line is scheduled_at followed by the chosen time as Utility.getFormattedTime
        // formats it.
        assertEquals(app.getString(R.string.scheduled_at) + Utility.getFormattedTime(Calendar.getInstance().apply {
            timeInMillis = minute * 60_000 }), card.findViewById<TextView>(R.id.statusText).text.toString())

        // The same update is put off again, 3 days ahead this time.
        val later = postpone(card, 3)
        waitUntil("the update is put off again") { updates()[ACCU]!!.postponedCount == 2 }
        assertEquals(later, updates()[ACCU]!!.scheduledInstallInMillis!! / 60_000)
        // Its own count went to 2 but the global count stays 1, since it is still one postponed
        // update.
        assertEquals(1, SharedPrefs.getPostponedCount(app))
    }

    @Test
    fun theLimitsOfPostponesAnswerWithToasts() {
        start()
        // ACCU is set to the per-app maximum; setAvailableUpdates then replaces the stored map
        // with this one entry before PRINTER is added.
        val postponed = listed(ACCU, put("accuops-2.apk"), postponed = true)
        postponed.postponedCount = SharedPrefs.getMaximumAllowedPostponesPerApp(app)
        SharedPrefs.setAvailableUpdates(app, hashMapOf(ACCU to postponed))
        listed(PRINTER, put("printer-2.apk"))
        // The global count at its maximum blocks PRINTER, which was never postponed.
        SharedPrefs.setPostponedCount(app, SharedPrefs.getMaximumSimultaneousPostpones(app))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for ((packageName, message) in listOf(ACCU to R.string.msg_maximum_postpones_per_app,
                PRINTER to R.string.msg_maximum_simultaneous_postpones)) {
            // Each card is found by the app name it shows.
            val card = cards(activity).single { it.findViewById<TextView>(R.id.appName).text == "App $packageName" }
            card.findViewById<View>(R.id.updateLaterBtn).performClick()
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        }
        // Neither click may open a picker.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
