/*
 * Reads the package whitelist from the updateops.config XML file under Utility.CONFIG_PATH on a
 * background IO coroutine. Every packagename child of every updateops element is collected, with
 * the tag matched case-insensitively; parse errors are logged, and any names gathered before the
 * error are kept. When at least one name was found, the whitelist and the file's last-modified
 * time are stored, the files of stored updates whose packages are not on the list are deleted, and
 * ACTION_UPDATE_MODIFIED is broadcast so the UI can refresh.
 */
package com.galvator.updateops

import android.content.Context
import android.content.Intent

import com.galvator.updateops.logging.Logger

import java.io.File
import java.io.StringReader

import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Parser{

    const val PARENT_TAG = "updateops"
    const val CHILD_TAG = "packagename"
    const val FILE_NAME = "updateops.config"

    @Synchronized
    fun parseXML(context: Context, lastModified: Long) {
        val ioScope = CoroutineScope(Dispatchers.IO)
        ioScope.launch {
            // A HashSet drops package names that appear more than once in the file.
            val packageList = HashSet<String>()
            try {
                val file = File(Utility.CONFIG_PATH + FILE_NAME)
                val factory = DocumentBuilderFactory.newInstance()
                // The config file lives on shared storage; do not expand entity references from it,
                // nor read the external DTDs and entities that it names
                factory.isExpandEntityReferences = false
                val doc = factory.newDocumentBuilder().apply {
                    setEntityResolver { _, _ -> InputSource(StringReader("")) }
                }.parse(file)
                doc.documentElement.normalize()

                val mainList = doc.getElementsByTagName(PARENT_TAG)
                for (j in 0 until mainList.length) {
                    val list = mainList.item(j).childNodes
                    if (list.length > 0) {
                        for (i in 0 until list.length) {
                            if (list.item(i).nodeName.equals(
                                    CHILD_TAG,
                                    ignoreCase = true
                                )
                            ) packageList.add(list.item(i).textContent)
                        }
                    }
                }
            }
           catch (e: Exception) {
               Logger.logInfo("Read config file failed")
               Logger.logError(e)
           }
            finally {
                // An empty or unreadable config changes nothing: the previous whitelist, timestamp
                // and update files are kept.
                if (packageList.isNotEmpty()) {
                    SharedPrefs.setUpdateWhitelist(context, packageList)
                    Logger.logInfo("Read config file success$packageList")
                    SharedPrefs.setConfigLastAccessed(context, lastModified)
                    for(item in SharedPrefs.getAvailableUpdates(context).entries){
                        if (!packageList.contains(item.key)){
                            Utility.delete(item.value.path)
                        }
                    }
                    context.sendBroadcast(Intent(Utility.ACTION_UPDATE_MODIFIED))
                }
            }
        }
    }
}
