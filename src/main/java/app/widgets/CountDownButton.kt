/*
 * Drives the countdown from one saved start time. setup() loads it under the key, start() and
 * reset() replace it with now, and refresh() derives the time left and runs a CountDownTimer that
 * rewrites the button text each second. Call setup() first if the start should outlive the screen,
 * because reset() writes only to a store already set.
 */
package app.widgets

import android.os.CountDownTimer
import android.widget.TextView
import app.datastore.SharedPrefsDataStore
import app.helpers.setDisabledStyle
import app.helpers.setEnabledStyle

/**
 * Keeps a "send code" or "call me back" button disabled for [duration] seconds after a request,
 * showing the time left on it. With a key and a store the start time is saved, so a countdown
 * still running when the screen comes back is picked up again. After the countdown the button
 * gets its text back and [color] (the accent colour when none is given).
 */
class CountDownButton(private val button: TextView, private val color: Int? = null) {
    /**
     * Counted in seconds: 300 keeps the button locked for five minutes.
     */
    var duration = 300
    /**
     * The text is captured at construction, so the countdown always restores the label the button
     * had then.
     */
    private val text = button.text
    private var key = ""
    private var store: SharedPrefsDataStore? = null
    private var startedAt = 0L
    private var timer: CountDownTimer? = null

    fun setup(key: String, store: SharedPrefsDataStore) {
        this.key = key
        this.store = store
        // A key never saved reads 0, so refresh() finds the time long past and leaves the button
        // as it is.
        startedAt = store.getLong(key)
        refresh()
    }

    fun start(key: String, store: SharedPrefsDataStore) = setup(key, store)

    fun restore(key: String, store: SharedPrefsDataStore) = setup(key, store)

    /** Starts the countdown from now. */
    fun start() {
        reset()
        refresh()
    }

    fun startCountDown() = start()

    /** Takes now as the start time, without touching the button. */
    fun reset() {
        startedAt = System.currentTimeMillis()
        store?.putLong(key, startedAt)
    }

    /** Shows the countdown if one is running. */
    fun refresh() {
        // Any earlier timer is cancelled first, so two timers never write to the button at once.
        timer?.cancel()
        val left = startedAt + duration * 1000L - System.currentTimeMillis()
        if (left <= 0) return
        disable()
        timer = object : CountDownTimer(left, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Adding one keeps 0:00 off the label while ticking. With 61,500 ms left this
                // gives 62 s, shown as 1:02.
                val seconds = millisUntilFinished / 1000 + 1
                button.text = String.format("%s (%d:%02d)", text, seconds / 60, seconds % 60)
            }

            override fun onFinish() {
                button.text = text
                button.setEnabledStyle(color)
            }
        }.start()
    }

    fun disable() = button.setDisabledStyle()

    fun stop() {
        timer?.cancel()
    }

    fun cancel() = stop()
}
