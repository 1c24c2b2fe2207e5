/*
 * Gathers small top-level helpers for views, the keyboard, text styling, hashing, theme and build
 * checks, and opening links. Many helpers exist both as Kotlin extensions and as plain functions,
 * with @JvmName giving each pair distinct JVM names. setClickAction wraps a click handler so that
 * every click also logs one analytics event, chosen from the view's tag or resource id name.
 * Colors and drawables are resolved through the view's own Resources.
 */
package app.helpers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import cz.mitabex.innosvet.R
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.security.MessageDigest
import java.util.Enumeration
import analytics.AnalyticsTracker

fun toggleKeyboard(activity: AppCompatActivity) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_IMPLICIT with flags 0 shows the keyboard when it is hidden and hides it when it is
    // shown.
    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
}

fun hideKeyboard(activity: AppCompatActivity) {
    // With no focused view there is no window token to hide from, so the call is skipped.
    if (activity.currentFocus == null) {
        return
    }
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(
        activity.currentFocus!!.windowToken,
        InputMethodManager.HIDE_NOT_ALWAYS
    )
}

/**
 * An extension on AppCompatActivity and a top-level function taking an AppCompatActivity would
 * compile to the same JVM signature; the renamed JvmName avoids that clash.
 */
@JvmName("hideKeyboardOf") fun AppCompatActivity.hideKeyboard() = hideKeyboard(this)

@JvmName("toggleKeyboardOf") fun AppCompatActivity.toggleKeyboard() = toggleKeyboard(this)

/**
 * Does nothing when the fragment is detached or its host is not an AppCompatActivity.
 */
fun hideKeyboard(fragment: Fragment) = (fragment.activity as? AppCompatActivity)?.hideKeyboard()

fun View.setBackgroundTint(@ColorRes colorId: Int) {
    // The color is resolved once into a single-state list, so the tint does not change with
    // pressed or disabled states.
    backgroundTintList = ColorStateList.valueOf(resources.getColor(colorId))
}

@JvmName("setBackgroundTintOf") fun setBackgroundTint(view: View, @ColorRes colorId: Int) = view.setBackgroundTint(colorId)

fun ImageView.setImageTint(@ColorRes colorId: Int) {
    imageTintList = ColorStateList.valueOf(resources.getColor(colorId))
}

/**
 * Works on a nullable view: a null receiver makes this a no-op. The caller's handler runs first,
 * then one event is logged. A String tag becomes the event name, and a Bundle tag goes to
 * logEventBundle. Otherwise the id's entry name is used with "btn" replaced by "Button.", so
 * btn_rate_yes logs Button._rate_yes. A view with no id and no such tag logs nothing.
 */
fun <T : View> T?.setClickAction(onClick: (T) -> Unit) {
    this?.setOnClickListener {
        // Passes the captured non-null receiver, so the handler gets the view typed as T.
        onClick(this)

        val tag = this.tag
        if (tag is String) {
            AnalyticsTracker(this.context).logEvent(tag)
        } else if (tag is Bundle) {
            AnalyticsTracker(this.context).logEventBundle(tag)
        } else if (this.id > 0) {
            // Throws Resources.NotFoundException if the positive id is not a resource id, such as
            // one from View.generateViewId.
            val elementId = resources.getResourceEntryName(this.id)
            println("Unknown button click: $elementId")
            AnalyticsTracker(this.context).logEvent(elementId.replace("btn", "Button."))
        }
    }
}

@JvmName("setClickActionOf") fun <T : View> setClickAction(view: T?, onClick: (T) -> Unit) = view.setClickAction(onClick)

fun TextView.setDisabledStyle() {
    isEnabled = false
    setBackgroundColor(resources.getColor(R.color.colorGrey))
}

fun TextView.setDrawableTint(@ColorRes colorId: Int?) {
    // compoundDrawableTintList exists only from API 23 (M); on older versions the drawables keep
    // their own colors. Passing null clears the tint.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (colorId != null) {
            this.compoundDrawableTintList =
                ColorStateList.valueOf(resources.getColor(colorId))

        } else {
            this.compoundDrawableTintList = null
        }
    }
}

fun TextView.setDrawableLeft(@DrawableRes res: Int) {
    this.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(res), null, null, null)
}

/**
 * The argument goes straight to setBackgroundColor, so it must be an ARGB color value, not a
 * resource id. Without it, the accent color is used.
 */
fun TextView.setEnabledStyle(colorId: Int? = null) {
    isEnabled = true
    setBackgroundColor(colorId ?: resources.getColor(R.color.colorAccent))
}

fun TextView.setHighlightedText(before: String, after: String) {
    val spannable: Spannable = SpannableString(before + after)
    // Only the after part is colored, from before.length to the end. For "Hi " and "there",
    // characters 3 to 8 take the accent color.
    spannable.setSpan(
        ForegroundColorSpan(resources.getColor(R.color.colorAccent)), before.length,
        before.length + after.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    this.text = spannable
}

fun TextView.setUnderline() {
    // OR keeps the other paint flags already set.
    paintFlags = paintFlags or (Paint.UNDERLINE_TEXT_FLAG)
}

/**
 * Returns the first non-loopback IPv4 address in interface enumeration order, skipping IPv6. If
 * none is found or enumeration throws SocketException, it returns a fixed fallback string.
 */
fun Fragment.getLocalIpAddress(): String {
    try {
        val en: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
        while (en.hasMoreElements()) {
            val networkInterface: NetworkInterface = en.nextElement()
            val enumIpAddr: Enumeration<InetAddress> = networkInterface.inetAddresses
            while (enumIpAddr.hasMoreElements()) {
                val address: InetAddress = enumIpAddr.nextElement()
                if (!address.isLoopbackAddress && address is Inet4Address) {
                    return address.hostAddress
                }
            }
        }
    } catch (ex: SocketException) {
    }
    return "192.168.1.1"
}

@JvmName("getLocalIpAddressOf") fun getLocalIpAddress(fragment: Fragment) = fragment.getLocalIpAddress()

/**
 * toByteArray encodes the input as UTF-8. %02x gives each byte two lowercase hex digits, with
 * negative bytes formatted as their unsigned value, so SHA-256's 32 bytes yield 64 characters.
 */
private fun hashWithAlgorithm(input: String, algorithm: String): String {
    val bytes = MessageDigest
        .getInstance(algorithm)
        .digest(input.toByteArray())

    var hash = ""
    bytes.forEach {
        hash += String.format("%02x", it)
    }

    return hash
}

fun sha256(input: String) = hashWithAlgorithm(input, "SHA-256")

fun isDarkTheme(context: Context): Boolean {
    return context.resources.configuration.uiMode and
            // Infix and binds tighter than ==, so only the night bits are compared.
            // UI_MODE_NIGHT_UNDEFINED therefore counts as not dark.
            android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES
}

/**
 * Loads a string, replaces each newline with two <br> tags, and wraps every occurrence of each
 * keyword in <strong> before parsing the text as HTML. The keywords come from comma-separated
 * string resources in highlightedMatches. Matching is case-sensitive and keywords are not trimmed,
 * so a space after a comma stays part of the keyword. For example, keywords "a,b" turn "a b" into
 * "<strong>a</strong> <strong>b</strong>".
 */
fun formatHtmlText(resources: Resources, textRes: Int, highlightedMatches: Array<Int>): Spanned {
    val plainString = resources.getString(textRes)
    val textWithNewlines = plainString.replace("\n", "<br><br>")
    val highlighted = highlightedMatches.fold(textWithNewlines) { acc, i ->
        val translation = resources.getString(i)
        val wordsArr = translation.split(",").toTypedArray()
        wordsArr.fold(acc) { str, keyword ->
            str.replace(keyword, "<strong>" + keyword + "</strong>")
        }
    }
    return Html.fromHtml(highlighted)
}

@JvmName("formatHtmlTextOf") fun Resources.formatHtmlText(textRes: Int, highlightedMatches: Array<Int>) = formatHtmlText(this, textRes, highlightedMatches)

/**
 * Checks whether this build is for production.
 */
fun isProductionBuild(): Boolean {
    // The build environment of this build is "production"
    return "production" == "production"
}

fun isDevelopBuild(): Boolean {
    return "production" == "develop"
}

fun openUrl(mContext: Context, url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // NEW_TASK lets a non-activity context start the activity. When no app handles the URL,
    // nothing happens.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        mContext.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // do nothing
    }
}

@JvmName("openUrlFrom") fun Context.openUrl(url: String) = openUrl(this, url)
