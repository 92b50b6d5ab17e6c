/*
 * Shows one card per pending app update and lets the user install it now or postpone it to a
 * chosen date and time. The adapter reads the update map and the set of in-progress installs from
 * SharedPrefs, and each row is looked up in that map by the package name at its position. bind()
 * fills the text on the main thread, then loads the icon and installed version on an IO coroutine
 * and posts them back through the handler. Postponing runs a date picker and then a time picker,
 * updates a freshly read copy of the map, schedules a pending intent and saves the map.
 */
package com.galvator.updateops

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class UpdatesAdapter(var packageNames: List<String>) : RecyclerView.Adapter<UpdatesAdapter.UpdateViewHolder>() {

    /**
     * Snapshot of the stored update map, read once at construction and replaced only by refresh().
     * UpdateOpsApplication.context must already be set when the adapter is created, or the !!
     * throws.
     */
    private var availableUpdates = SharedPrefs.getAvailableUpdates(UpdateOpsApplication.context!!)
    /**
     * Package names being installed in this session; bind() uses membership in this set to show
     * the progress state instead of the buttons.
     */
    private var currentInstalls: Set<String> =
        SharedPrefs.getCurrentInstall(UpdateOpsApplication.context!!)

    /**
     * Main-looper handler: the IO coroutine in bind() hands its view changes to this, because
     * views may only be touched on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Reloads the map first and then rebuilds packageNames from its keys, so every position maps
     * to an entry; then redraws every row.
     */
    fun refresh() {
        availableUpdates = SharedPrefs.getAvailableUpdates(UpdateOpsApplication.context!!)
        currentInstalls = SharedPrefs.getCurrentInstall(UpdateOpsApplication.context!!)
        packageNames = availableUpdates.keys.toList()
        notifyDataSetChanged()
    }

    /**
     * Provide a reference to the type of views that you are using (custom ViewHolder)
     */
    inner class UpdateViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * These views are looked up again on each bind() rather than once in the constructor;
         * startProgress() relies on bind() having assigned them first.
         */
        private lateinit var applicationName: TextView
        internal lateinit var applicationIcon: ShapeableImageView
        private lateinit var statusText: TextView
        private lateinit var apkApplicationVersionString: TextView
        internal lateinit var installedApplicationVersionString: TextView
        private lateinit var updateNowBtn: TextView
        private lateinit var updateLaterBtn: TextView
        private lateinit var progressBar: ProgressBar

        fun bind() {
            // adapterPosition must map to a key present in availableUpdates, or the !! throws;
            // refresh() keeps the two in step, but a list passed to the constructor is not checked
            // against the map.
            val updateModel = availableUpdates[packageNames[adapterPosition]]!!
            val packageName = updateModel.packageName
            val updatePath = updateModel.path

            applicationIcon = itemView.findViewById(R.id.appIcon)
            applicationName = itemView.findViewById(R.id.appName)
            apkApplicationVersionString = itemView.findViewById(R.id.apkAppVersion)
            installedApplicationVersionString = itemView.findViewById(R.id.installedAppVersion)
            updateNowBtn = itemView.findViewById(R.id.updateNowBtn)
            updateLaterBtn = itemView.findViewById(R.id.updateLaterBtn)
            statusText = itemView.findViewById(R.id.statusText)
            progressBar = itemView.findViewById(R.id.progress)

            // Package-manager reads run off the main thread. The Deferred from async is never
            // awaited, so its only output is the handler post at the end.
            CoroutineScope(Dispatchers.IO).async {
                var packageInfo: PackageInfo?

                try {
                    // Parses the downloaded APK file. Pointing sourceDir and publicSourceDir at
                    // the file lets loadIcon read resources from an APK that is not installed. If
                    // parsing returns null, the !! throws and the catch falls back to the
                    // installed package.
                    packageInfo = UpdateOpsApplication.context!!.packageManager.getPackageArchiveInfo(
                            updatePath,
                            PackageManager.GET_META_DATA
                        )
                    packageInfo!!.applicationInfo.sourceDir = updatePath
                    packageInfo.applicationInfo.publicSourceDir = updatePath
                } catch (e: Exception) {
                    // Fallback to the installed app's info; if that also fails, packageInfo stays
                    // null and the launcher icon is used.
                    packageInfo = try {
                        UpdateOpsApplication.context!!.packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
                    } catch (e: Exception) {
                        null
                    }
                }

                val installedVersionArray =
                    Utility.isAppInstalled(itemView.context, packageName)
                val drawable = if (packageInfo != null) {
                    packageInfo.applicationInfo.loadIcon(
                        UpdateOpsApplication.context!!.packageManager
                    )
                } else {
                    ContextCompat.getDrawable(
                        UpdateOpsApplication.context!!,
                        R.mipmap.ic_launcher
                    )
                }

                // A null result from isAppInstalled gives the fixed "N/A" text; otherwise its
                // first two elements fill the installed_version format string.
                val installedVersion = installedVersionArray?.let {
                    String.format(
                        itemView.context.getString(R.string.installed_version),
                        it[0],
                        it[1]
                    )
                } ?: "Installed Version: N/A"

                handler.post {
                    installedApplicationVersionString.text = installedVersion
                    applicationIcon.setImageDrawable(drawable)
                }
            }

            // Uses the package name when Utility.isNullOrEmpty reports the stored app name as
            // empty.
            applicationName.text =
                if (Utility.isNullOrEmpty(updateModel.appName)) packageName
                else updateModel.appName

            val apkAppVersion = String.format(
                itemView.context.getString(R.string.available_version),
                updateModel.apkVersionName,
                updateModel.apkVersionCode
            )
            apkApplicationVersionString.text = apkAppVersion

            // A postponed entry must carry scheduledInstallInMillis, or the !! throws here.
            if (updateModel.isPostponed) {
                val scheduleTime = Calendar.getInstance()
                scheduleTime.timeInMillis = updateModel.scheduledInstallInMillis!!
                statusText.text =
                    itemView.context.getString(R.string.scheduled_at) +
                            Utility.getFormattedTime(scheduleTime)
            } else {
                statusText.text = itemView.context.getString(R.string.new_update)
            }

            /**
             * Set progress bar's visibility to visible if package is being installed in this session.
             */
            if (currentInstalls.contains(packageName)) {
                startProgress()
            }

            /**
             * Update now button click listener
             */
            updateNowBtn.setOnClickListener {
                // The progress state is shown before the install is handed to Utility, and the
                // buttons stay hidden for this row.
                startProgress()
               Utility.handleAPKInstall(
                    packageName,
                    updatePath,
                    Utility.UPDATE_RETRY_AUTO
                )
            }


            /**
             * Update Later button click listener
             */
            updateLaterBtn.setOnClickListener {

                val context = UpdateOpsApplication.context!!
                // The map is reloaded from preferences on each click rather than taken from
                // availableUpdates, so the checks and the later save use the stored state.
                val updateMap = SharedPrefs.getAvailableUpdates(context)

                val mCurrentTime = Calendar.getInstance()

                // Already postponed: the per-app cap is compared with ==, so with a maximum of 3
                // and postponedCount 3 the user gets a toast and no picker. Below the cap, the
                // picker opens at the current scheduled time, or at now if none is stored.
                if (updateMap[packageName]!!.isPostponed) {
                    if (updateMap[packageName]!!.postponedCount == SharedPrefs.getMaximumAllowedPostponesPerApp(context)) {
                        Toast.makeText(
                            UpdateOpsApplication.context,
                            R.string.msg_maximum_postpones_per_app,
                            Toast.LENGTH_LONG
                        ).show()
                        return@setOnClickListener
                    } else {
                        mCurrentTime.timeInMillis =
                            updateMap[packageName]!!.scheduledInstallInMillis
                                ?: System.currentTimeMillis()
                    }
                } else {
                    // Not yet postponed: the cap counts apps postponed at once across all entries,
                    // not postpones of this app; reaching it shows a toast and stops.
                    val postponedCount = SharedPrefs.getPostponedCount(context)
                    if (postponedCount == SharedPrefs.getMaximumSimultaneousPostpones(context)) {
                        Toast.makeText(
                            UpdateOpsApplication.context,
                            R.string.msg_maximum_simultaneous_postpones,
                            Toast.LENGTH_LONG
                        ).show()
                        return@setOnClickListener
                    }
                }

                // These values are only the pickers' initial selection: the stored schedule for a
                // postponed app, or the current time otherwise.
                val year = mCurrentTime.get(Calendar.YEAR)
                val month = mCurrentTime.get(Calendar.MONTH)
                val day = mCurrentTime.get(Calendar.DAY_OF_MONTH)
                val hours = mCurrentTime.get(Calendar.HOUR_OF_DAY)
                val minutes = mCurrentTime.get(Calendar.MINUTE)

                // Starts at now and has its date and then its hour and minute overwritten; seconds
                // and milliseconds stay as they were when the button was pressed.
                val mSelectedTime = Calendar.getInstance()

                val datePickerDialog = DatePickerDialog(
                    it.context,
                    { _, selectedYear, selectedMonth, selectedDayOfMonth ->
                        mSelectedTime.set(Calendar.YEAR, selectedYear)
                        mSelectedTime.set(Calendar.MONTH, selectedMonth)
                        mSelectedTime.set(Calendar.DAY_OF_MONTH, selectedDayOfMonth)

                        // The time picker opens only after a date is picked; the false argument
                        // selects the 12-hour clock.
                        val timePickerDialog = TimePickerDialog(
                            it.context,
                            { _, hourOfDay, minute ->
                                mSelectedTime.set(Calendar.HOUR_OF_DAY, hourOfDay)
                                mSelectedTime.set(Calendar.MINUTE, minute)

                                // The map copy is changed and saved on an IO coroutine; the status
                                // text below is set right away without waiting for the save.
                                CoroutineScope(Dispatchers.IO).launch {
                                    // First postpone: the entry gets a request code from the
                                    // current millis truncated to Int, a postponedCount of 1 and
                                    // the chosen time, and the global postponed counter goes up by
                                    // one.
                                    if (!updateMap[packageName]!!.isPostponed) {
                                        updateMap[packageName]!!.isPostponed = true
                                        updateMap[packageName]!!.requestCode =
                                            System.currentTimeMillis()
                                                .toInt()
                                        updateMap[packageName]!!.scheduledInstallInMillis =
                                            mSelectedTime.timeInMillis
                                        updateMap[packageName]!!.postponedCount = 1

                                        Utility.schedulePendingIntent(
                                            UpdateOpsApplication.context!!,
                                            updateMap[packageName]!!
                                        )

                                        SharedPrefs.setPostponedCount(
                                            context,
                                            SharedPrefs.getPostponedCount(context) + 1
                                        )
                                    } else {
                                        // Repeat postpone: only the time and the per-app count
                                        // change. The request code and the global counter stay as
                                        // they are.
                                        updateMap[packageName]!!.scheduledInstallInMillis =
                                            mSelectedTime.timeInMillis
                                        updateMap[packageName]!!.postponedCount =
                                            updateMap[packageName]!!.postponedCount + 1

                                        Utility.schedulePendingIntent(
                                            UpdateOpsApplication.context!!,
                                            updateMap[packageName]!!
                                        )
                                    }

                                    // Writes back the whole map as it was read at click time, with
                                    // this entry's changes applied.
                                    SharedPrefs.setAvailableUpdates(
                                        context,
                                        updateMap
                                    )
                                }

                                // Runs on the main thread from the time picker callback, using the
                                // same Calendar the coroutine stores.
                                statusText.text =
                                    itemView.context.getString(R.string.scheduled_at) +
                                            Utility.getFormattedTime(mSelectedTime)
                            },
                            hours,
                            minutes,
                            false
                        )
                        timePickerDialog.show()
                    },
                    year,
                    month,
                    day
                )

                // Limit selectable dates to the allowed postpone window
                var postponeDate = Calendar.getInstance()
                // Selectable dates run from now plus the minimum days to now plus the maximum
                // days. For example, a minimum of 1 and a maximum of 7 allow tomorrow through one
                // week from today.
                postponeDate.add(
                    Calendar.DAY_OF_MONTH,
                    SharedPrefs.getMinimumPostponeDurationInDays(context)
                )
                datePickerDialog.datePicker.minDate = postponeDate.timeInMillis

                postponeDate = Calendar.getInstance()
                postponeDate.add(
                    Calendar.DAY_OF_MONTH,
                    SharedPrefs.getMaximumPostponeDurationInDays(context)
                )
                datePickerDialog.datePicker.maxDate = postponeDate.timeInMillis

                datePickerDialog.show()
            }
        }

        /**
         * Replaces the status text and both buttons with an indeterminate progress bar; nothing in
         * this adapter makes them visible again.
         */
        private fun startProgress() {
            statusText.visibility = View.GONE
            progressBar.isIndeterminate = true
            progressBar.visibility = View.VISIBLE

            updateNowBtn.visibility = View.GONE
            updateLaterBtn.visibility = View.GONE
        }
    }


    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): UpdateViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_update_card, viewGroup, false)
        return UpdateViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: UpdateViewHolder, position: Int) {

        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        viewHolder.setIsRecyclable(false)
        // Holders are marked non-recyclable above, so view state changed by startProgress() or a
        // late coroutine post stays with the row it was made for. bind() reads adapterPosition
        // itself instead of taking the position.
        viewHolder.bind()
    }


    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = packageNames.size
}
