/*
 * Tests two ways a listed update goes away: its file deleted from the watched folder, which the
 * observer is expected to turn into service starts, and its app removed, sent as
 * ACTION_PACKAGE_REMOVED. In both cases the postponed update is expected to be kept.
 * startWithTwoListed returns the two listed files, ACCU's first, then PRINTER's.
 */
package com.galvator.updateops

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 4 and 11: an update file deleted from the folder, and an app uninstalled. */
class RemovalTest : AppTest() {

    /** The app started with two updates listed, the second one postponed. */
    private fun startWithTwoListed(): List<File> {
        start()
        return listOf(listed(ACCU, put("accuops-2.apk")), listed(PRINTER, put("printer-2.apk"), postponed = true)).map { File(it.path) }
    }

    @Test
    fun aDeletedFileLeavesTheListUnlessPostponed() {
        val (accu, printer) = startWithTwoListed()
        // A file never listed is created and deleted first; only the two APK deletions are
        // expected in the ACTION_FILE_DELETE broadcasts below.
        File(watched, "notes.txt").apply { writeText("no update") }.delete()
        accu.delete()
        printer.delete()
        // The two starts run with slowed preference reads, so both removals overlap on the stored
        // list.
        runTogether(startedServices(2))
        waitUntil("the list is refreshed") { broadcasts(Utility.ACTION_UPDATE_MODIFIED).size == 2 }
        // ACCU's entry is dropped; the postponed PRINTER entry stays.
        assertEquals(setOf(PRINTER), updates().keys)
        assertEquals(listOf(accu.name, printer.name), broadcasts(Utility.ACTION_FILE_DELETE).map { it.getStringExtra("PATH") })
    }

    private fun removed(packageName: String, replacing: Boolean = false) {
        // The package name goes in a "package:" URI; idle lets the registered receiver handle it.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$packageName"))
            .putExtra(Intent.EXTRA_REPLACING, replacing))
        idle()
    }

    @Test
    fun anUninstalledAppLosesItsUpdateFileUnlessReplacedOrPostponed() {
        val (accu, printer) = startWithTwoListed()
        // A removal that is part of a replacement keeps the file.
        removed(ACCU, replacing = true)
        assertTrue(accu.exists())
        // PRINTER's update is postponed, so its file is kept.
        removed(PRINTER)
        assertTrue(printer.exists())
        // A plain removal of ACCU deletes its update file.
        removed(ACCU)
        assertFalse(accu.exists())
    }
}
