/*
 * Shows the dialog for a failed install, worded by the retry code it was started with. With
 * UPDATE_RETRY_MANUAL, which is the default, the button reads "Try Again" and starts one more
 * install of the listed file. That install is marked UPDATE_RETRY_NEXT_TIME, so
 * InstallCompleteReceiver treats its failure as final. With UPDATE_RETRY_NEXT_TIME, the button
 * reads "OK", goes to the home screen and finishes the task's activities.
 */
package com.galvator.updateops

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class InstallFailedActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var okBtn: Button
    private lateinit var msgView: TextView
    private var appName: String = ""
    private var retry = Utility.UPDATE_RETRY_MANUAL
    private var mPackageName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_install_failed)
        okBtn = findViewById(R.id.okBtn)
        msgView = findViewById(R.id.text)
        setFinishOnTouchOutside(false)
        okBtn.setOnClickListener(this)
        if (intent.hasExtra(Utility.APP_NAME)) {
            appName = intent.getStringExtra(Utility.APP_NAME)!!
        }
        if (intent.hasExtra(Utility.RETRY)) {
            retry = intent.getIntExtra(Utility.RETRY, Utility.UPDATE_RETRY_MANUAL)
        }
        if (intent.hasExtra(Utility.PACKAGE_NAME)) {
            mPackageName = intent.getStringExtra(Utility.PACKAGE_NAME)!!
        }

        // Any code other than UPDATE_RETRY_MANUAL gets the third-failure text.
        val message = if (retry == Utility.UPDATE_RETRY_MANUAL) {
            String.format(getString(R.string.app_install_failed_second), appName)
        } else {
            String.format(getString(R.string.app_install_failed_third), appName)
        }

        msgView.text = message
        okBtn.text = if (retry == Utility.UPDATE_RETRY_MANUAL) "Try Again" else "OK"

    }

    /**
     * Back is ignored and outside touches don't finish the dialog, which leaves the button as the
     * only exit.
     */
    override fun onBackPressed() {}

    override fun onClick(v: View?) {
        if (v != null) {
            if (v.id == R.id.okBtn) {
                if (retry == Utility.UPDATE_RETRY_NEXT_TIME) {
                    Utility.goToHome(this)
                    finishAffinity()
                } else {
                    val availableUpdates = SharedPrefs.getAvailableUpdates(this)
                    // The !! needs the entry to still be listed. InstallCompleteReceiver keeps the
                    // entry after a failure at UPDATE_RETRY_MANUAL.
                    Utility.handleAPKInstall(mPackageName, availableUpdates[mPackageName]!!.path, Utility.UPDATE_RETRY_NEXT_TIME)
                    finish()
                    //Manually retrying installation
                }
            }
        }
    }
}
