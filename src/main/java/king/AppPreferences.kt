/*
 * Wraps MMKV's default store with typed reads and writes. getInstance builds a new wrapper on each
 * call, and a boolean that was never set reads as false.
 */
package king

import com.tencent.mmkv.MMKV

/**
 * The app's key-value store (MMKV), for flags such as "AGREED_USER_PROTOCOL" and settings.
 */
class AppPreferences private constructor(private val mmkv: MMKV) {
    fun getBoolean(key: String): Boolean = mmkv.decodeBool(key, false)

    fun putBoolean(key: String, value: Boolean) {
        mmkv.encode(key, value)
    }

    /**
     * A null from decodeString also falls back to defaultValue.
     */
    fun getString(key: String, defaultValue: String): String = mmkv.decodeString(key, defaultValue) ?: defaultValue

    fun putString(key: String, value: String) {
        mmkv.encode(key, value)
    }

    companion object {
        @JvmStatic
        fun getInstance() = AppPreferences(MMKV.defaultMMKV())
    }
}
