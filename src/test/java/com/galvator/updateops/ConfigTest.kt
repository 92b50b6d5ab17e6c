/*
 * Checks that the allowlist stored in SharedPrefs follows updateops.config in the config folder.
 * Each test starts the app, writes or changes the XML file, then polls the stored allowlist with
 * waitUntil, since the read happens off the test thread. The first test also expects a listed
 * update that is no longer allowed to be deleted and the list refresh to be broadcast, and the
 * last expects a malformed file to change nothing.
 */
package com.galvator.updateops

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 6: the allowlist from updateops.config. */
class ConfigTest : AppTest() {

    /**
     * Overwrites the file with one packagename element per argument, e.g. config(PRINTER) gives
     * <updateops><packagename>transact.boha.printer.service</packagename></updateops>.
     */
    private fun config(vararg packageNames: String) = File(configDir, "updateops.config").apply {
        writeText("<updateops>${packageNames.joinToString("") { "<packagename>$it</packagename>" }}</updateops>")
    }

    private fun allowlist() = SharedPrefs.getUpdateWhitelist(app)

    @Test
    fun theConfigSetsTheAllowlistFollowsChangesAndItsDeletionRestoresTheDefault() {
        start()
        val printer = put("printer-2.apk")
        listed(PRINTER, printer)
        // written after the start: the watcher started with the app reads it
        val config = config(ACCU, "com.example.notes")
        waitUntil("the allowlist is read") { allowlist() == setOf(ACCU, "com.example.notes") }
        // PRINTER is left out of the new allowlist, so its listed file is expected to go.
        waitUntil("the update no longer allowed is deleted") { !printer.exists() }
        waitUntil("the list is refreshed") { broadcasts(Utility.ACTION_UPDATE_MODIFIED).isNotEmpty() }

        // The same file is rewritten, so a change to an existing config must be picked up, not
        // only its creation.
        config(PRINTER)
        waitUntil("the change is read") { allowlist() == setOf(PRINTER) }
        // With the file gone, the default list is expected back, not the last one read.
        config.delete()
        waitUntil("the default applies") { allowlist() == Utility.DEFAULT_ALLOWLIST }
    }

    @Test
    fun aConfigNamingADtdThatIsNotThereIsRead() {
        start()
        // The DOCTYPE names a DTD file that is not in the folder, and the packagename must still
        // be read.
        File(configDir, "updateops.config").writeText("<!DOCTYPE updateops SYSTEM \"updateops.dtd\"><updateops><packagename>$PRINTER</packagename></updateops>")
        waitUntil("the allowlist is read") { allowlist() == setOf(PRINTER) }
    }

    @Test
    fun aMalformedConfigLeavesTheAllowlistAlone() {
        start()
        val config = config(PRINTER)
        // checkConfig is called directly so the first read happens at a known point.
        Utility.checkConfig(app)
        waitUntil("the allowlist is read") { allowlist() == setOf(PRINTER) }
        // The closing tag is left out, so the XML is malformed; the modification time is then
        // moved 2 s on so the rewrite does not carry the first write's time.
        config.writeText("<updateops><packagename>$ACCU</packagename>")
        config.setLastModified(config.lastModified() + 2000)
        Utility.checkConfig(app)
        // A fixed wait rather than waitUntil, because nothing is expected to change; the assert
        // then shows PRINTER was kept.
        Thread.sleep(500)
        assertEquals(setOf(PRINTER), allowlist())
    }
}
