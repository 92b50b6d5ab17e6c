/*
 * Holds one APK update: its package and file path, the APK and installed versions, and its
 * postpone and scheduling state.
 */
package com.galvator.updateops

data class UpdateModel(
    val packageName: String,
    var appName: String = "",
    var path: String,
    var postponedCount: Int = 0,
    var apkVersionName: String = "",
    var apkVersionCode: String = "",
    var installedVersionName: String = "",
    var installedVersionCode: String = "",
    var isPostponed: Boolean = false,
    var requestCode: Int? = null,
    var scheduledInstallInMillis: Long? = null
)
