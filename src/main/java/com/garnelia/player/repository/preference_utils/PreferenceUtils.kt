/*
 * Wraps a SharedPreferences store with typed single-key writes and reads, and each write opens its
 * own editor. The companion's shared() returns one lazily built instance over the file named by
 * PREFERENCES_KEY. The public String constructor instead opens a separate file whose name is that
 * key with the argument appended. Writes use apply(), which queues the disk write, except
 * commit(), which writes synchronously. Readers return the given or built-in default when a key is
 * absent.
 */
package com.garnelia.player.repository.preference_utils

import android.content.Context
import android.content.SharedPreferences

import com.garnelia.player.ProconApplication

class PreferenceUtils(private val preferences: SharedPreferences) {

    private constructor(context: Context) : this(
        context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE)
    )

    /**
     * For example, the key "Cache" opens the file "proconPreferencesCache", kept apart from the
     * shared store.
     */
    constructor(key: String) : this(
        ProconApplication.appContext.getSharedPreferences(
            PREFERENCES_KEY + key,
            Context.MODE_PRIVATE
        )
    )

    fun savePreferences(key: String, value: String?) {
        preferences.edit().apply {
            putString(key, value)
            apply()
        }
    }

    fun savePreferences(key: String, value: Float) {
        preferences.edit().apply {
            putFloat(key, value)
            apply()
        }
    }


    fun savePreferences(key: String, value: Int) {
        preferences.edit().apply {
            putInt(key, value)
            apply()
        }
    }

    fun saveLong(key: String, value: Long) {
        preferences.edit().apply {
            putLong(key, value)
            apply()
        }
    }

    fun savePreferences(key: String, value: Boolean) {
        preferences.edit().apply {
            putBoolean(key, value)
            apply()
        }
    }

    /**
     * Unlike the other writers, this one stores the value synchronously before returning, and the
     * success flag that commit() returns is discarded.
     */
    fun commit(key: String, value: Boolean) {
        preferences.edit().apply {
            putBoolean(key, value)
            commit()
        }
    }

    fun remove(key: String) {
        preferences.edit().apply {
            remove(key)
            apply()
        }
    }

    fun getString(key: String, defaultValue: String) =
        preferences.getString(key, defaultValue) ?: ""

    fun getFloat(key: String, defaultValue: Float) = preferences.getFloat(key, defaultValue)
    fun getInt(key: String, defaultValue: Int) = preferences.getInt(key, defaultValue)
    fun getLong(key: String, defaultValue: Long) = preferences.getLong(key, defaultValue)

    fun getString(key: String) = preferences.getString(key, "") ?: ""
    fun getInt(key: String) = preferences.getInt(key, 0)

    fun getBoolean(key: String) = preferences.getBoolean(key, false)

    fun getBoolean(key: String, defValue: Boolean) = preferences.getBoolean(key, defValue)

    companion object {
        /// Reference name within the device
        const val PREFERENCES_KEY = "proconPreferences"

        // The instance is built once, on the first shared() call, so ProconApplication.appContext
        // must already be set by then.
        private val instance: PreferenceUtils by lazy {
            PreferenceUtils(ProconApplication.appContext)
        }

        fun shared(): PreferenceUtils {
            return instance
        }
    }

}
