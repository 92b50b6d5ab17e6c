/*
 * Tests what UpdateOpsService does with a file named in an ACTION_FILE_CREATE intent, and which
 * starts the first folder scan sends to it. fileCreate runs the service with the name in the PATH
 * extra, so only one test goes through the folder observer. A rejected file is expected to be
 * deleted after a 5 s delay on the main looper, which tests pass with idle(Duration.ofSeconds(5));
 * a file left alone stays in the folder and nothing is listed. An accepted file becomes an entry
 * in the stored updates, keyed by package name.
 */
package com.galvator.updateops

import android.content.Intent
import android.os.FileObserver
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 3 and 5: a new file in the watched folder, and the folder scan. */
class NewUpdateFileTest : AppTest() {

    /**
     * The name is taken relative to the watched folder, e.g. "accuops-2.apk"; "../accuops-2.apk"
     * points outside it.
     */
    private fun fileCreate(name: String) {
        runService(Intent(app, UpdateOpsService::class.java).setAction(Utility.ACTION_FILE_CREATE).putExtra("PATH", name))
    }

    /** The service rejects the file: it is deleted 5 s later and nothing is listed. */
    private fun assertRejected(file: File, listedBefore: Map<String, UpdateModel> = updates()) {
        // listedBefore defaults to the updates stored before this call, so an entry that existed
        // must stay unchanged.
        fileCreate(file.name)
        waitUntil("the deletion is scheduled") { deletionScheduled() }
        // The file must still be there until the 5 s have passed.
        assertTrue(file.exists())
        idle(Duration.ofSeconds(5))
        assertFalse(file.exists())
        assertEquals(listedBefore, updates())
    }

    /** The service neither lists nor deletes the file. */
    private fun assertLeftAlone(name: String, file: File) {
        fileCreate(name)
        // A real wait lets the service's background work finish before the clock is moved past the
        // 5 s, so a delayed deletion would have run by the check.
        Thread.sleep(500)
        idle(Duration.ofSeconds(5))
        assertTrue(file.exists())
        assertTrue(updates().isEmpty())
    }

    @Test
    fun anAllowedNewerApkOfAnInstalledAppIsListedAndAnnounced() {
        start()
        install(ACCU, 1)
        put("accuops-2.apk")
        // Robolectric's FileObserver delivers no CLOSE_WRITE: this is the kernel's part
        UpdateOpsApplication.observer!!.onEvent(FileObserver.CLOSE_WRITE, "accuops-2.apk")
        idle(Duration.ofSeconds(5))
        runStartedServices()
        waitUntil("the update is listed") { updates().containsKey(ACCU) }
        val model = updates()[ACCU]!!
        // The apk fields come from the APK itself and the installed ones from install(ACCU, 1),
        // which sets versionName "1.0".
        assertEquals(listOf("AccuOps", "2.0", "2", "1.0", "1"),
            listOf(model.appName, model.apkVersionName, model.apkVersionCode, model.installedVersionName, model.installedVersionCode))
        val dialog = nextDialog()
        assertEquals(FileFoundActivity::class.java.name, dialog.component!!.className)
        assertEquals("AccuOps", dialog.getStringExtra(Utility.APP_NAME))
        assertTrue(broadcasts(Utility.ACTION_UPDATE_MODIFIED).isNotEmpty())
    }

    @Test
    fun filesThatAreNoValidUpdateAreRejected() {
        start()
        // The cases run in order on one started app; the four rejections are: no such app
        // installed, an equal versionCode, another signer than install's default accuops-2.apk,
        // and a package that is installed but not on the allowlist.
        assertRejected(put("accuops-2.apk"))  // the app is not installed
        install(ACCU, 2)
        assertRejected(put("accuops-2.apk"))  // same versionCode
        install(ACCU, 1)
        // install(ACCU, 1) replaces the earlier install at versionCode 2, so only the signer
        // differs here.
        assertRejected(put("accuops-2-key2.apk"))  // another signer
        install("com.example.notes", 1)
        assertRejected(put("notes-2.apk"))  // not on the allowlist
    }

    @Test
    fun aFileThatIsNoPackageIsDeletedAtOnceUnlessNamedApk() {
        start()
        install(ACCU, 1)
        // Both files hold plain text, so neither is a package; only the .suremdmtemp one is
        // expected to be deleted, and at once rather than after 5 s.
        val temp = File(watched, "broken.suremdmtemp").apply { writeText("not a package") }
        val apk = File(watched, "broken.apk").apply { writeText("not a package") }
        fileCreate(temp.name)
        waitUntil("the file is deleted") { !temp.exists() }
        assertLeftAlone(apk.name, apk)
    }

    @Test
    fun aPathOutsideTheWatchedFolderIsIgnored() {
        start()
        install(ACCU, 1)
        // Copied into the watched folder's parent, next to it but outside it.
        val outside = File(watched.parentFile, "accuops-2.apk")
        File(apkPath("accuops-2.apk")).copyTo(outside)
        assertLeftAlone("../accuops-2.apk", outside)
    }

    @Test
    fun aNewerFileReplacesTheListedOneAndAnOlderOneIsRejected() {
        start()
        install(ACCU, 1)
        val old = put("accuops-2.apk")
        listed(ACCU, old)
        val newer = put("accuops-3.apk")
        fileCreate(newer.name)
        // The newer file takes over the stored entry, and after the 5 s delay the file it replaced
        // is gone while the new one stays.
        waitUntil("the entry is replaced") { updates()[ACCU]!!.path == newer.path }
        assertEquals("3", updates()[ACCU]!!.apkVersionCode)
        idle(Duration.ofSeconds(5))
        assertFalse(old.exists())
        assertTrue(newer.exists())

        // The entry now holds versionCode 3, so an APK with 2 under another name is older and is
        // rejected, with the entry kept.
        assertRejected(put("accuops-2.apk", "older.apk"))
    }

    @Test
    fun theDialogNamesEachAppFoundAndOpensTheList() {
        start()
        val first = Intent(app, FileFoundActivity::class.java).putExtra(Utility.APP_NAME, "AccuOps")
        val controller = Robolectric.buildActivity(FileFoundActivity::class.java, first).setup()
        val text = controller.get().findViewById<TextView>(R.id.text)
        assertEquals(app.getString(R.string.update_available_toast, "AccuOps"), text.text.toString())
        controller.newIntent(Intent(first).putExtra(Utility.APP_NAME, "Printer Service"))
        // A second intent turns the text into the multiple-apps form, names joined by a comma with
        // no space.
        assertEquals(app.getString(R.string.update_available_toast_multiple, "AccuOps,Printer Service"), text.text.toString())
        controller.get().findViewById<TextView>(R.id.okBtn).performClick()
        assertTrue(controller.get().isFinishing)
        // OK closes the dialog and opens the update list.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        controller.destroy()
    }

    @Test
    fun theFolderScanChecksEachApkAndDeletesOtherFiles() {
        start()
        install(ACCU, 1)
        install(PRINTER, 1)
        put("accuops-2.apk")
        put("printer-2.apk", "printer-2.suremdmtemp")
        val notes = File(watched, "notes.txt").apply { writeText("no update") }
        // The scan is run directly; the text file is deleted and one service start is expected per
        // package file, .suremdmtemp included.
        Utility.scanFirstTime()
        waitUntil("the other file is deleted") { !notes.exists() }
        val sent = startedServices(2)
        assertEquals(listOf("accuops-2.apk", "printer-2.suremdmtemp"), sent.map { it.getStringExtra("PATH") }.sorted())
        // Both starts run with each preference read slowed to 100 ms, so the two checks overlap;
        // both entries must be stored at the end, neither save replacing the other's.
        runTogether(sent)
        waitUntil("both are checked") { broadcasts(Utility.ACTION_UPDATE_MODIFIED).size == 2 }
        assertEquals(setOf(ACCU, PRINTER), updates().keys)
    }
}
