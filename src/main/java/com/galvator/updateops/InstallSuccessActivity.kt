/*
 * Shows a screen reporting which apps installed successfully, using the app_install_success
 * string. onCreate takes the first name from the launching intent, and onNewIntent appends later
 * names to a companion-held string, so one open screen lists every install; onDestroy clears that
 * string. Back presses and outside touches are ignored, so the OK button is the only way out.
 */
package com.galvator.updateops

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class InstallSuccessActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var okBtn: Button
    private lateinit var msgView: TextView

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null && intent.hasExtra(Utility.APP_NAME)) {
            // For example, "Mail" followed by an intent carrying "Maps" gives "Mail, Maps".
            appNames += ", " + intent.getStringExtra(Utility.APP_NAME)
            msgView.text = getString(R.string.app_install_success).format(appNames)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_install_failed)
        okBtn = findViewById(R.id.okBtn)
        msgView = findViewById(R.id.text)
        setFinishOnTouchOutside(false)
        okBtn.setOnClickListener(this)
        if (intent.hasExtra(Utility.APP_NAME)) {
            appNames = intent.getStringExtra(Utility.APP_NAME)!!
        }
        msgView.text = getString(R.string.app_install_success).format(appNames)
    }

    override fun onDestroy() {
        appNames = ""
        super.onDestroy()
    }

    override fun onClick(v: View?) {
        if (v != null) {
            if (v.id == R.id.okBtn) {
                finish()
                Utility.goToHome(this)
            }
        }
    }

    override fun onBackPressed() {
    }

    companion object{
        private var appNames: String  = ""
    }


}
