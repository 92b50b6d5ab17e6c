/*
 * Relays each broadcast that has extras to UpdateOpsService as a foreground service start, copying
 * the broadcast's action and all its extras. Broadcasts without extras are dropped.
 */
package com.galvator.updateops

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

class FileFoundReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            if (intent.extras != null) {
                val serviceIntent = Intent(context, UpdateOpsService::class.java)
                serviceIntent.action = intent.action
                serviceIntent.putExtras(intent.extras!!)
                ContextCompat.startForegroundService(context!!, serviceIntent)
            }
        }
    }
}
