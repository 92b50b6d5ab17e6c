/*
 * After boot, starts UpdateOpsService in the foreground and hands every postponed update back to
 * Utility.schedulePendingIntent, so postponed updates are scheduled again after a restart.
 */
package com.galvator.updateops

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.galvator.updateops.logging.Logger

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            if (intent != null) {
                if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
                    ContextCompat.startForegroundService(context!!, Intent(context, UpdateOpsService::class.java))
                    // Entries that are not postponed are not rescheduled, and each postponed entry
                    // gets its own call.
                    SharedPrefs.getAvailableUpdates(context).forEach {
                        if (it.value.isPostponed) {
                            Utility.schedulePendingIntent(context, it.value)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }
}
