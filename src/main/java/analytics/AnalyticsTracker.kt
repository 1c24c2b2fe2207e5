/*
 * Every overload ends in trackEvent, so all a call passes on to App Center is an event name and an
 * optional Bundle.
 */
package analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.datastore.SharedPrefsDataStore.Key
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics

/**
 * Hands events on to App Center Analytics, which LoadActivity starts. Screens, buttons and user
 * properties are all sent as events, each bundle value as a text property.
 */
class AnalyticsTracker(context: Context) {

    /**
     * A null Bundle sends a null property map. Otherwise each key maps to its value as a string,
     * so an Int 5 becomes "5" and a null value becomes the text "null".
     */
    fun trackEvent(name: String?, arguments: Bundle? = null) =
        Analytics.trackEvent(name, arguments?.keySet()?.associateWith { "${arguments.get(it)}" })

    fun logEvent(name: String) = trackEvent(name)

    fun logEvent(name: String, value: String) = trackEvent(name, bundleOf("value" to value))

    /**
     * The event takes the enum constant's name, so Key.DARK_MODE logs an event named "DARK_MODE"
     * carrying the value.
     */
    fun logEvent(key: Key, value: String) = logEvent(key.name, value)

    /**
     * The property is not stored as a user property: it goes out as an event named after it, with
     * a single "value" entry.
     */
    fun setUserProperty(name: String, value: String) = logEvent(name, value)

    fun setIdentity(identityId: String?) = AppCenter.setUserId(identityId)

    /** The event name is the bundle's "name" entry. */
    fun logEventBundle(arguments: Bundle) = trackEvent(arguments.getString("name"), arguments)

    fun trackError(type: String, message: String) = trackEvent(type, bundleOf("message" to message))

    fun logEvent(name: String, activity: Activity?, arguments: Bundle?) = trackEvent(name, arguments)

    fun logScreen(name: String, activity: Activity?, arguments: Bundle?) = trackEvent(name, arguments)

    /**
     * The event name is the fragment's simple class name, so renaming the class renames the logged
     * screen.
     */
    fun logScreen(fragment: Fragment, arguments: Bundle?) = trackEvent(fragment.javaClass.simpleName, arguments)
}
