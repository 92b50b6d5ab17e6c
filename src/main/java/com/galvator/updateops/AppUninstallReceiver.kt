/*
 * Deletes the downloaded update file of an app that has just been uninstalled, if that app has a
 * listed update that is not postponed.
 */
package com.galvator.updateops

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.galvator.updateops.logging.Logger

class AppUninstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            if (intent != null && intent.action == Intent.ACTION_PACKAGE_REMOVED) {
                // EXTRA_REPLACING is true when the removal is part of an upgrade, so only full
                // uninstalls go on.
                val replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                if (!replacing) {
                    // The data URI has the form package:<name>, and its scheme-specific part is
                    // the bare package name.
                    val packageName = intent.data!!.schemeSpecificPart
                    if (!Utility.isNullOrEmpty(packageName)) {
                        val availableUpdates = SharedPrefs.getAvailableUpdates(context!!)
                        if (availableUpdates.containsKey(packageName)) {
                            if (!availableUpdates[packageName]!!.isPostponed) {
                                Utility.delete(availableUpdates[packageName]!!.path)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }
}
