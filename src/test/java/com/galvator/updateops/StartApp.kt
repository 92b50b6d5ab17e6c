/*
 * Drives the app's startup path in one test. It grants the two storage permissions, runs the
 * service the application queued, and builds the main activity. It then lays the window out at a
 * fixed 480 by 800 pixels, prints its visible texts and writes a PNG of the drawn screen. The
 * grants come before the first getApplication call because, with lazy loading, that call is what
 * creates the application.
 */
package com.galvator.updateops

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowInstrumentation

/**
 * The start command (see README): the app as a device starts it, under Robolectric. The user has
 * granted storage access at the prompt; the application from the manifest starts its service,
 * then the launcher activity opens. Prints the screen's texts and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val automation = ShadowInstrumentation.getInstrumentation().uiAutomation
        for (permission in listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            automation.grantRuntimePermission("com.galvator.updateops", permission)
        }
        val application = RuntimeEnvironment.getApplication()
        // Takes the start intent the application queued and runs that service through create and
        // one start command with flags 0 and start id 1.
        Robolectric.buildService(UpdateOpsService::class.java, shadowOf(application).nextStartedService)
            .create().startCommand(0, 1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.window.decorView
        // Exact specs force the decor view to 480 by 800 whatever its content asks for; without
        // measure and layout every view keeps zero size and draws nothing.
        screen.measure(
            View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)
        )
        screen.layout(0, 0, 480, 800)
        println("Title: ${activity.title}")
        printTexts(screen)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, so a target folder must already exist
        // there.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png")
    }

    /**
     * Walks the tree depth first, parents before children; an invisible or gone view is skipped
     * with its whole subtree, and empty texts are not printed.
     */
    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
