package app.datastore

import android.content.Context

/**
 * The app's settings and small saved values, kept in SharedPreferences under the names of the
 * AnalyticsEvent keys. A key never written reads as "", 0 or false.
 */
class SharedPrefsDataStore(context: Context) {

    enum class AnalyticsEvent {
        CMB_TIMEOUT, DARK_MODE, GUID, LAST_IDENITY, LOGIN_EMAIL, LOGIN_METHOD, LOGIN_PASSWORD,
        LOGOUT_PERIOD, ON_BOARDING_DISPLAYED, PAUSED_TIME, READED_MESSAGES, WARNING
    }

    private val prefs = context.getSharedPreferences("datastore", Context.MODE_PRIVATE)

    fun getValue(key: AnalyticsEvent): String = prefs.getString(key.name, "")!!

    fun setValue(key: AnalyticsEvent, value: String?) = prefs.edit().putString(key.name, value).apply()

    fun contains(key: AnalyticsEvent) = prefs.contains(key.name)

    fun getLong(key: AnalyticsEvent) = getLong(key.name)

    fun getLong(key: String) = prefs.getLong(key, 0)

    fun putLong(key: AnalyticsEvent, value: Long) = putLong(key.name, value)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun getFlag(key: AnalyticsEvent) = prefs.getBoolean(key.name, false)

    fun setFlag(key: AnalyticsEvent, value: Boolean) = prefs.edit().putBoolean(key.name, value).apply()

    fun getInt(key: String) = prefs.getInt(key, 0)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
}
