/*
 * Handles the result of an install session for one package and updates the shared update records
 * to match. Status, package name and attempt number are read from the intent with defaults, and
 * the postponed count is lowered where it applies. A success deletes the file, reports success,
 * and drops the package from the current installs and the available updates. A failure either
 * starts one more install or ends the package's run. A success, or a failure that drops the entry,
 * is announced with ACTION_UPDATE_MODIFIED.
 */
package com.galvator.updateops

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

import com.galvator.updateops.logging.Logger

class InstallCompleteReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            if (intent != null) {
                if (intent.action == Utility.ACTION_INSTALL_COMPLETE) {
                    // -1 is the value for a missing status. Since it is not STATUS_SUCCESS, such
                    // an intent goes down the failure path.
                    var status = -1
                    var packageName = ""
                    var attempt = Utility.UPDATE_RETRY_AUTO
                    if (intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
                        status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
                    }
                    if (intent.hasExtra(PackageInstaller.EXTRA_PACKAGE_NAME)) {
                        packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)!!
                    }
                    // When the installer gave no package name, the "PCKNAME" extra is used
                    // instead. If both are missing, the name stays empty and matches no entry.
                    if (Utility.isNullOrEmpty(packageName) && intent.hasExtra("PCKNAME")) {
                        packageName = intent.getStringExtra("PCKNAME")!!
                    }
                    if (intent.hasExtra("ATTEMPT")) {
                        attempt = intent.getIntExtra("ATTEMPT", Utility.UPDATE_RETRY_AUTO)
                    }

                    // This map is changed in place below and then written back in full, so the
                    // other entries pass through unchanged.
                    val updates = SharedPrefs.getAvailableUpdates(UpdateOpsApplication.context!!)

                    val postponedCount: Int = SharedPrefs.getPostponedCount(UpdateOpsApplication.context!!)
                    // A postponed update's result lowers the count once, at its first attempt, not
                    // again at the retries. The count never goes below zero.
                    if (attempt == Utility.UPDATE_RETRY_AUTO && postponedCount != 0 && updates.containsKey(packageName)) {
                        // For example, a count of 3 with a first-attempt result for a postponed
                        // package stores 2. A package that is not postponed leaves the count at 3.
                        if (updates[packageName]!!.isPostponed) {
                            SharedPrefs.setPostponedCount(UpdateOpsApplication.context!!, postponedCount - 1)
                        }
                    }

                    if (status == PackageInstaller.STATUS_SUCCESS) {
                        Logger.logInfo("Updated package: $packageName status: Success")
                        // The package must be listed here. Otherwise the !! throws into the outer
                        // catch, and none of the steps below run.
                        Utility.delete(updates[packageName]!!.path)
                        Utility.showSuccessFailureDialog(
                            UpdateOpsApplication.context!!,
                            updates[packageName]!!.appName,
                            packageName,
                            Utility.UPDATE_SUCCESS
                        )
                        // toMutableSet makes a copy. The copy is edited and then stored in place
                        // of the old set.
                        val currentInstalls = SharedPrefs.getCurrentInstall(UpdateOpsApplication.context!!).toMutableSet()
                        currentInstalls.remove(packageName)
                        SharedPrefs.setCurrentInstall(UpdateOpsApplication.context!!, currentInstalls)

                        if (updates.containsKey(packageName)) {
                            updates.remove(packageName)
                        }
                        SharedPrefs.setAvailableUpdates(UpdateOpsApplication.context!!, updates)

                        context?.sendBroadcast(Intent(Utility.ACTION_UPDATE_MODIFIED))

                    } else {

                        Logger.logInfo("Update session failed for $packageName status: $status attempt: $attempt")

                        // Retry ladder: attempt 1 failing reinstalls automatically as attempt 2,
                        // while its entry is listed. Attempt 2 failing shows dialog code 2.
                        // InstallFailedActivity's manual retry is attempt 3. Any other attempt is
                        // final.
                        if (attempt == Utility.UPDATE_RETRY_AUTO && !Utility.isNullOrEmpty(packageName) && updates.containsKey(packageName)) {
                            // The package stays in current installs and in the updates map while
                            // this retry runs.
                            Utility.handleAPKInstall(packageName, updates[packageName]!!.path, Utility.UPDATE_RETRY_MANUAL)
                        } else {
                            val currentInstalls = SharedPrefs.getCurrentInstall(UpdateOpsApplication.context!!).toMutableSet()
                            currentInstalls.remove(packageName)
                            SharedPrefs.setCurrentInstall(UpdateOpsApplication.context!!, currentInstalls)

                            // A failure at this attempt keeps the entry and its file, so
                            // InstallFailedActivity can still find the path for the user's retry.
                            if (attempt == Utility.UPDATE_RETRY_MANUAL) {
                                Utility.showSuccessFailureDialog(
                                    UpdateOpsApplication.context!!,
                                    updates[packageName]?.appName ?: packageName,
                                    packageName,
                                    Utility.UPDATE_RETRY_MANUAL
                                )
                            } else {
                                // This branch is reached at the final attempt, or at the first
                                // attempt when the name is empty or unlisted. In that case the
                                // display falls back to the package name.
                                Utility.showSuccessFailureDialog(
                                    UpdateOpsApplication.context!!,
                                    updates[packageName]?.appName ?: packageName,
                                    packageName,
                                    Utility.UPDATE_RETRY_NEXT_TIME
                                )
                                // The file is deleted only while the entry is known, since an
                                // unlisted package has no path to delete.
                                updates[packageName]?.let { Utility.delete(it.path) }

                                if (updates.containsKey(packageName)) {
                                    updates.remove(packageName)
                                }
                                SharedPrefs.setAvailableUpdates(UpdateOpsApplication.context!!, updates)

                                context?.sendBroadcast(Intent(Utility.ACTION_UPDATE_MODIFIED))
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
