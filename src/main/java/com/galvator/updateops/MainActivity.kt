/*
 * Lists the available updates stored in SharedPrefs and keeps that list current. onCreate asks for
 * storage permission when write access is missing, builds an UpdatesAdapter from the stored
 * package names, and registers a receiver for ACTION_UPDATE_MODIFIED, which onDestroy unregisters.
 * The receiver and onResume both refresh the adapter, then refreshUI switches between the list and
 * a full-screen message when the list is empty. The companion isVisible flag is set in onCreate
 * and onResume and cleared in onPause and onDestroy, and the receiver refreshes only while it is
 * set.
 */
package com.galvator.updateops

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvator.updateops.logging.LogbackLogger
import com.galvator.updateops.logging.Logger

class MainActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var headerView: TextView
    private lateinit var adapter: UpdatesAdapter



    /**
     * Map.get returns null for a permission missing from the result, so only an explicit denial
     * (false) of write access skips this setup. On a grant, the application observer and the
     * logger start only while observer is null, and scanFirstTime runs on every grant.
     */
    val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()){
        if(it.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != false){
            // first time permission granted
            if (UpdateOpsApplication.observer == null) {
                UpdateOpsApplication.initObserver()
                LogbackLogger.startLogger()
            }
            Utility.scanFirstTime()
        }
    }

    /**
     * Intents without an action, and broadcasts that arrive while isVisible is false, are ignored;
     * any exception thrown during the refresh is logged rather than propagated.
     */
    private val updateModifiedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                if (intent != null){
                    if (intent.action != null) {
                        if(isVisible){
                            adapter.refresh()
                            refreshUI()
                        }
                    }
                }
            }catch (e: Exception){
                Logger.logError(e)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        isVisible = true
        // The request is asynchronous, so the setup below runs at once with whatever updates are
        // already stored.
        if (!Utility.isPermissionGranted(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            permissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
        title = String.format("%s v%s", getString(R.string.app_name), BuildConfig.VERSION_NAME)
        recyclerView = findViewById(R.id.listRecyclerView)
        headerView = findViewById(R.id.title)
        // Only the map's keys, the package names, are passed to the adapter.
        val updates = SharedPrefs.getAvailableUpdates(UpdateOpsApplication.context!!).keys.toList()
        adapter = UpdatesAdapter(updates)
        refreshUI()
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // Registered here and unregistered in onDestroy, so the two calls stay paired over the
        // activity's lifetime.
        registerReceivers()
        if (supportActionBar != null){
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    override fun onDestroy() {
        isVisible = false
        unregisterReceivers()
        super.onDestroy()
    }

    private fun unregisterReceivers() {
        unregisterReceiver(updateModifiedReceiver)
    }

    private fun registerReceivers() {
        registerReceiver(updateModifiedReceiver,
            IntentFilter(Utility.ACTION_UPDATE_MODIFIED)
        )
    }

    override fun onPause() {
        isVisible = false
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null){
            when(item.itemId){
                // The up arrow enabled in onCreate closes this screen, and the event is still
                // passed to the superclass.
                android.R.id.home -> {
                    finish()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        isVisible = true
        adapter.refresh()
        refreshUI()
    }

    companion object{
        var isVisible = false
    }

    private fun refreshUI(){
        if (adapter.packageNames.isEmpty()) {
            headerView.visibility = View.VISIBLE
            // Sizing the header to fill its parent lets the message take the list's place while
            // the list is hidden.
            headerView.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The empty-state message is different when Utility.isMarshmallow is true.
            headerView.setText(if (Utility.isMarshmallow) R.string.error_marshmallow else R.string.updates_unavailable)
            recyclerView.visibility = View.GONE
        }
        else{
            headerView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }
}
