/*
 * Wraps one private SharedPreferences file named "datastore". Every getter passes a fixed default,
 * and every setter writes with apply(), so a read in the same process sees the new value at once
 * while the disk write may still be pending.
 */
package app.datastore

import android.content.Context

/**
 * The app's settings and small saved values, kept in SharedPreferences under the names of the
 * Key constants. A key never written reads as "", 0 or false.
 */
class SharedPrefsDataStore(context: Context) {

    enum class Key {
        CMB_TIMEOUT, DARK_MODE, GUID, LAST_IDENITY, LOGIN_EMAIL, LOGIN_METHOD, LOGIN_PASSWORD,
        LOGOUT_PERIOD, ON_BOARDING_DISPLAYED, PAUSED_TIME, READED_MESSAGES, WARNING
    }

    private val prefs = context.getSharedPreferences("datastore", Context.MODE_PRIVATE)

    fun getValue(key: Key): String = prefs.getString(key.name, "")!!

    /**
     * Passing null removes the key, so a later getValue reads "" and contains returns false.
     */
    fun setValue(key: Key, value: String?) = prefs.edit().putString(key.name, value).apply()

    fun contains(key: Key) = prefs.contains(key.name)

    fun getLong(key: Key) = getLong(key.name)

    /**
     * The Key overloads pass the enum name, so getLong(Key.PAUSED_TIME) and getLong("PAUSED_TIME")
     * read the same entry.
     */
    fun getLong(key: String) = prefs.getLong(key, 0)

    fun putLong(key: Key, value: Long) = putLong(key.name, value)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun getFlag(key: Key) = prefs.getBoolean(key.name, false)

    fun setFlag(key: Key, value: Boolean) = prefs.edit().putBoolean(key.name, value).apply()

    fun getInt(key: String) = prefs.getInt(key, 0)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
}
