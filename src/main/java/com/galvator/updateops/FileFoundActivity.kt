/*
 * Shows a dialog naming the apps that have an update ready. Its only button closes it and opens
 * MainActivity. The names are kept in a set held by the companion object, so names from later
 * intents join the same list, whether they arrive at this instance through onNewIntent or at a new
 * instance.
 */
package com.galvator.updateops

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class FileFoundActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var okBtn: Button
    private lateinit var msgView: TextView

    companion object {
        /**
         * Because this is a set, a name sent twice is shown once. joinToString(",") turns "A" and
         * "B" into "A,B", with no space.
         */
        private var appNames = mutableSetOf<String>()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            if (intent.hasExtra(Utility.APP_NAME)) {
                appNames.add(intent.getStringExtra(Utility.APP_NAME)!!)
                // Since a second name can arrive here, the wording for several apps is used.
                msgView.text =
                    String.format(getString(R.string.update_available_toast_multiple), appNames.joinToString(","))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_install_failed)
        okBtn = findViewById(R.id.okBtn)
        msgView = findViewById(R.id.text)
        setFinishOnTouchOutside(false)
        okBtn.setOnClickListener(this)
        okBtn.setText(R.string.update_btn)
        if (intent.hasExtra(Utility.APP_NAME)) {
            appNames.add(intent.getStringExtra(Utility.APP_NAME)!!)
        }
        msgView.text = String.format(getString(R.string.update_available_toast), appNames.joinToString(","))
    }

    /**
     * Back is ignored and outside touches don't finish the dialog, so the button is the only way
     * to close it.
     */
    override fun onBackPressed() {
    }

    override fun onClick(v: View?) {

        if (v != null) {
            if (v.id == R.id.okBtn) {
                finish()
                startActivity(Intent(this, MainActivity::class.java))
            }
        }
    }

    override fun onDestroy() {
        // The set is replaced so that the next dialog starts with no names. A dialog recreated
        // for a configuration change keeps them.
        if (!isChangingConfigurations) appNames = mutableSetOf()
        super.onDestroy()
    }
}
