/*
 * Decides when to ask the user to rate the app and shows that request as a bottom sheet.
 * trackLaunch counts launches in the "apprater3" preferences. If at least seven days have passed
 * since the sheet was last shown and the user has declined fewer than three times, it posts a
 * delayed message to ReminderHandler. When that message arrives, the handler shows RatingDialog if
 * the activity is still alive and stamps date_shown. The dialog's buttons write back to the same
 * preferences: declining raises cancel_count, while accepting sets dontshowagain, which stops
 * trackLaunch at its first check, and opens the store listing.
 */
package app.helpers

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.WindowManager
import android.widget.Button
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialog
import cz.mitabex.innosvet.R
import java.lang.ref.WeakReference
import analytics.AnalyticsTracker

object AppRater {
    fun trackLaunch(activity: Activity?, trigger: String?) {
        if (activity == null) return

        // Mode 0 is private mode. RatingDialog reads the same file name, so the two must stay in
        // step.
        val prefs = activity.getSharedPreferences("apprater3", 0)
        if (prefs.getBoolean("dontshowagain", false)) {
            return
        }
        val editor = prefs.edit()

        // Increment the launch counter
        val launch_count = prefs.getLong("launch_count", 0) + 1
        editor.putLong("launch_count", launch_count)
        // Saved so that RatingDialog can attach the trigger to its analytics screen event.
        editor.putString("trigger", trigger)

        // Get the date the rating dialog was last shown
        val date_shown = prefs.getLong("date_shown", 0)
        val time = System.currentTimeMillis()
        // 7*24*60*60*1000 = 604,800,000 ms, one week. This fits in an Int and widens when added to
        // the Long date_shown. With date_shown unset (0), the first launch passes this check at
        // once.
        if (time >= date_shown + (7 * 24 * 60 * 60 * 1000) && prefs.getInt("cancel_count", 0) < 3) {
            // After 3000 ms the handler checks again that the activity is usable and that
            // cancel_count is still below 3.
            ReminderHandler(activity, prefs).sendEmptyMessageDelayed(1, 3000)
        }
        editor.commit()
    }

    /**
     * Only builds and shows the sheet. All preference updates happen in the dialog's button
     * handlers.
     */
    private fun showRatingDialog(
        activity: Activity,
        editor: SharedPreferences.Editor,
        cancelCount: Int,
    ) {
        val rateDialog = RatingDialog(activity)
        rateDialog.show()
    }

    private fun rateApp(activity: Activity) {
        openStore(activity)
    }

    /**
     * Fires a VIEW intent for the market: URI of this app's package.
     */
    fun openStore(activity: Activity) {
        activity.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=cz.mitabex.innosvet")
            )
        )
    }

    /**
     * Holds the activity weakly so a pending message does not keep a finished activity alive. If
     * it was collected, finished or destroyed by then, nothing is shown. Handler() binds to the
     * calling thread's looper.
     */
    class ReminderHandler(activity: Activity, private val prefs: SharedPreferences) : Handler() {
        private val activityRef: WeakReference<Activity> = WeakReference(activity)

        /**
         * Runs on the looper the handler was created on. cancel_count is read again because the
         * user may have declined during the delay.
         */
        override fun handleMessage(msg: Message) {
            val activity = activityRef.get()
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                val cancel_count = prefs.getInt("cancel_count", 0)
                if (cancel_count < 3) {
                    val editor = prefs.edit()
                    showRatingDialog(activity, editor, cancel_count)
                    // Delay displaying the rating box for another few days
                    val time = System.currentTimeMillis()
                    // date_shown is stamped when the sheet appears, not when a button is pressed.
                    // Each showing therefore restarts the seven-day wait, whatever the user picks.
                    prefs.edit().putLong("date_shown", time).commit()
                }
            }
        }
    }

    class RatingDialog(activity: Activity) : BottomSheetDialog(activity) {
        val activity = activity

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.dialog_app_rate)


            // Give Options
            val prefs = context.getSharedPreferences("apprater3", 0)
            val trigger = prefs.getString("trigger", "")
            val mAnalytics = AnalyticsTracker(activity)
            mAnalytics.logScreen("Page.RatingHappyMoment", activity, bundleOf("trigger" to trigger))

            findViewById<Button>(R.id.btn_rate_no).setClickAction {
                val editor = prefs.edit()
                var cancelCount = prefs.getInt("cancel_count", 0)
                // The third decline sets cancel_count to 3, after which trackLaunch never
                // schedules the sheet again. The event names become Button.RatingNotNow1, 2 and 3.
                cancelCount++
                editor.putInt("cancel_count", cancelCount)
                editor.commit()

                dismiss()
                mAnalytics.logEvent("Button.RatingNotNow" + cancelCount)
            }

            findViewById<Button>(R.id.btn_rate_yes).setClickAction {
                val editor = prefs.edit()
                // Set before leaving for the store, so the sheet never returns even if the user
                // does not finish rating.
                editor.putBoolean("dontshowagain", true)
                editor.commit()

                dismiss()
                mAnalytics.logEvent("Button.RatingYes")

                rateApp(activity)
            }

            setCanceledOnTouchOutside(false)
            // Neither back nor an outside touch closes the sheet, so it goes away only through one
            // of the two buttons.
            setCancelable(false)
            // Stretches the sheet to full width while keeping its height to its content.
            window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
    }
}
