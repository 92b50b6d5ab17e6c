/*
 * Stores the update settings and state in the app's default SharedPreferences through paired
 * getters and setters, so callers never handle key strings. Each getter returns a built-in
 * fallback when nothing is stored. Each setter writes with commit(). Strings, string sets, ints
 * and a long are stored natively. The available-updates map is converted to JSON with Gson and
 * parsed back with a TypeToken. The methods share only the preference file, so they can be called
 * in any order.
 */
package com.galvator.updateops

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object SharedPrefs {

    /**
     * These strings name the stored entries; changing one hides values saved under the old name,
     * and the getter falls back to its default.
     */
    private const val KEY_WHITELIST_UPDATES = "whitelist_updates_key"
    private const val KEY_POSTPONED_LIST = "postponed_updates_key"
    private const val KEY_COUNT_POSTPONED_UPDATES = "count_postponed_key"
    private const val KEY_MINIMUM_POSTPONE_DURATION = "min_postpone_key"
    private const val KEY_MAXIMUM_POSTPONE_DURATION = "max_postpone_key"
    private const val KEY_MAX_NUMBER_OF_POSTPONES = "max_number_postpones_key"
    private const val KEY_MAXIMUM_ALLOWED_POSTPONES_PER_APP = "max_allowed_postpones_key"
    private const val KEY_LOGFILENAME = "log_filename_key"
    private const val KEY_CURRENT_INSTALL = "current_install_key"
    private const val KEY_APK_LIST = "apk_list_key"
    private const val KEY_APK_LIST_M = "apk_list_key_marshmallow"
    private const val KEY_SRC_PATH = "file_observer_path_key"
    private const val CONFIG_KEY = "CONFIG_KEY"

    @JvmStatic
    fun setObserverPath(context: Context, value: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val prefEdit = sharedPref.edit()
        // commit() blocks until the value is written, and its success flag is not returned to
        // callers.
        prefEdit.putString(KEY_SRC_PATH, value).commit()
    }

    @JvmStatic
    fun getObserverPath(context: Context): String {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // With no stored path this returns the default install path; the setter only accepts
        // non-null strings, so values written here satisfy the non-null assertion.
        return sharedPref.getString(KEY_SRC_PATH, Utility.DEFAULT_INSTALL_PATH)!!
    }

    @JvmStatic
    fun setLogFilename(context: Context, value: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val prefEdit = sharedPref.edit()
        prefEdit.putString(KEY_LOGFILENAME, value).commit()
    }

    @JvmStatic
    fun getLogFilename(context: Context): String {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPref.getString(KEY_LOGFILENAME, "")!!
    }

    @JvmStatic
    fun getUpdateWhitelist(context: Context): Set<String> {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // The set comes straight from SharedPreferences and is handed to callers as is, so callers
        // should copy it before changing it.
        val stringSet = sharedPref.getStringSet(KEY_WHITELIST_UPDATES, LinkedHashSet()) ?: LinkedHashSet()
        // An empty stored whitelist falls back to the default allowlist
        return if (Utility.isNullOrEmpty(stringSet)) {
            Utility.DEFAULT_ALLOWLIST
        } else stringSet
    }

    /**
     * An empty set does not clear the allowlist, because the getter treats empty as unset and
     * returns the default allowlist instead.
     */
    @JvmStatic
    fun setUpdateWhitelist(context: Context, value: Set<String>) {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        defaultSharedPreferences.edit().putStringSet(KEY_WHITELIST_UPDATES, value).commit()
    }

    @JvmStatic
    fun getAvailableUpdates(context: Context): HashMap<String, UpdateModel> {
        // The anonymous TypeToken subclass keeps the generic map type at runtime, which Gson needs
        // to build UpdateModel values rather than untyped maps.
        val type = object : TypeToken<HashMap<String, UpdateModel>>() {}.type
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val strJson = sharedPref.getString(KEY_APK_LIST, "")
        // An empty or missing string gives a fresh empty map, which callers can fill and pass to
        // setAvailableUpdates.
        return if ((Utility.isNullOrEmpty(strJson))) HashMap<String, UpdateModel>() else Gson().fromJson(
            strJson,
            type
        )
    }

    @JvmStatic
    fun setAvailableUpdates(context: Context, value: HashMap<String, UpdateModel>) {
        // The whole map is rewritten as one JSON string, so changing one entry means reading the
        // map, editing it and saving it all back; Gson leaves out null fields such as an unset
        // requestCode, and they read back as null.
        val strJson = Gson().toJson(value)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString(KEY_APK_LIST, strJson).commit()
    }

    @JvmStatic
    fun setCurrentInstall(context: Context, value: Set<String>) {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        defaultSharedPreferences.edit().putStringSet(KEY_CURRENT_INSTALL, value).commit()
    }

    @JvmStatic
    fun getCurrentInstall(context: Context): Set<String> {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val stringSet = sharedPref.getStringSet(KEY_CURRENT_INSTALL, emptySet())
        return stringSet ?: emptySet<String>()
    }

    @JvmStatic
    fun getPostponedCount(context: Context): Int {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // This is 0 until a count is saved, and nothing in this object increments it.
        return defaultSharedPreferences.getInt(KEY_COUNT_POSTPONED_UPDATES, 0)
    }

    @JvmStatic
    fun setPostponedCount(context: Context, value: Int) {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        defaultSharedPreferences.edit().putInt(KEY_COUNT_POSTPONED_UPDATES, value).commit()
    }

    @JvmStatic
    fun getMaximumPostponeDurationInDays(context: Context): Int {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The defaults are a maximum of 3 days here and a minimum of 2 days below; the setters
        // store any Int, including a minimum above the maximum.
        return defaultSharedPreferences.getInt(KEY_MAXIMUM_POSTPONE_DURATION, 3)
    }

    @JvmStatic
    fun setMaximumPostponeDurationInDays(context: Context, value: Int) {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        defaultSharedPreferences.edit().putInt(KEY_MAXIMUM_POSTPONE_DURATION, value).commit()
    }

    @JvmStatic
    fun getMinimumPostponeDurationInDays(context: Context): Int {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return defaultSharedPreferences.getInt(KEY_MINIMUM_POSTPONE_DURATION, 2)
    }

    @JvmStatic
    fun setMinimumPostponeDurationInDays(context: Context, value: Int) {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        defaultSharedPreferences.edit().putInt(KEY_MINIMUM_POSTPONE_DURATION, value).commit()
    }

    @JvmStatic
    fun getMaximumSimultaneousPostpones(context: Context): Int {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // This is 2 when unset; the per-app limit below defaults to 3.
        return defaultSharedPreferences.getInt(KEY_MAX_NUMBER_OF_POSTPONES, 2)
    }

    @JvmStatic
    fun setMaximumSimultaneousPostpones(context: Context, value: Int) {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        defaultSharedPreferences.edit().putInt(KEY_MAX_NUMBER_OF_POSTPONES, value).commit()
    }

    @JvmStatic
    fun getMaximumAllowedPostponesPerApp(context: Context): Int {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return defaultSharedPreferences.getInt(KEY_MAXIMUM_ALLOWED_POSTPONES_PER_APP, 3)
    }

    @JvmStatic
    fun setMaximumAllowedPostponesPerApp(context: Context, value: Int) {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        defaultSharedPreferences.edit().putInt(KEY_MAXIMUM_ALLOWED_POSTPONES_PER_APP, value).commit()
    }

    @JvmStatic
    fun getConfigLastAccessed(context: Context): Long {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // This returns 0 until a value is saved, and the unit is whatever the caller passes to
        // setConfigLastAccessed.
        return defaultSharedPreferences.getLong(CONFIG_KEY, 0)
    }

    @JvmStatic
    fun setConfigLastAccessed(context: Context, value: Long) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putLong(CONFIG_KEY, value).commit()
    }
}
