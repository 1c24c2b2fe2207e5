/*
 * Drives the whole app in-process for end-to-end tests: it points the API at a local HTTP server,
 * launches LoadActivity and then the MainActivity it starts, and offers helpers to type, click,
 * read texts and query the server. Each user action is followed by idle(), which lets background
 * answers post to the main looper and be drawn. Every activity controller created is recorded, and
 * stop() must be called after each test to destroy them, stop the server and clear the API
 * settings.
 */
package cz.mitabex.innosvet

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import backend.BackendServer
import com.sun.net.httpserver.HttpServer
import cz.mitabex.innosvet.api.Api
import app.datastore.SharedPrefsDataStore
import app.datastore.SharedPrefsDataStore.Key
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app as a person meets it: the backend stand-in on a free local port, then the launcher start. */
class AppHarness(dataFile: String = "stubs/backend/data.json") {
    val server: HttpServer = BackendServer(dataFile).start(0)
    lateinit var main: MainActivity
    // Destroyed at the end, or a later dark-mode switch would also recreate this test's activities.
    private val started = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    init {
        // The property is set before Api.clear(), and stop() clears both again.
        System.setProperty("innosvet.api.url", "http://127.0.0.1:${server.address.port}/")
        Api.clear()
        // FileProvider keeps each authority's roots in a static map, which would still point at an earlier test's files.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
    }

    /** LoadActivity from the launcher intent (with a push notification's extras, if given), then the MainActivity it starts. */
    fun launch(extras: android.os.Bundle? = null): MainActivity {
        // A push notification's extras, when given, are copied onto the launcher intent.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).apply { extras?.let { putExtras(it) } }
        // setup() runs the activity up to resumed and visible, and recording the controller lets
        // stop() tear it down.
        val load = Robolectric.buildActivity(LoadActivity::class.java, launcher).also { started += it }.setup().get()
        idle()
        // MainActivity is built from the intent LoadActivity started, taken off the shadow's queue
        // of started activities.
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(load).nextStartedActivity).also { started += it }.setup().get()
        idle()
        return main
    }

    /** Skips the walkthrough, as after a first login. */
    fun skipOnboarding() = apply {
        // Storing a version under ON_BOARDING_DISPLAYED marks the walkthrough as seen; apply
        // returns the harness so calls can be chained.
        SharedPrefsDataStore(RuntimeEnvironment.getApplication()).setValue(Key.ON_BOARDING_DISPLAYED, "2.2.9")
    }

    /** Runs the main looper until the backend's answers have arrived and been shown. */
    fun idle(rounds: Int = 20) {
        // Draining the looper and then sleeping 20 ms gives network threads time to post their
        // results; the default 20 rounds add up to about 400 ms of sleep.
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // A final drain runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * This is the container that Navigator replaces screens into, so this returns the current
     * screen.
     */
    val screen: Fragment? get() = main.supportFragmentManager.findFragmentById(R.id.content)

    fun <T : View> view(id: Int): T = main.findViewById(id)

    fun text(id: Int) = view<TextView>(id).text.toString()

    /** The message of the latest dialog. */
    fun dialogMessage() = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** A GET of the backend stand-in (its stored sets, its outbox), as text. */
    fun backend(path: String) = java.net.URL("http://127.0.0.1:${server.address.port}/$path").readText()

    /** The code in the newest PIN message the backend stand-in has sent. */
    fun sentCode() = Regex("kód je (\\d+)").findAll(backend("outbox")).last().groupValues[1]

    fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    fun click(id: Int) {
        view<View>(id).performClick()
        // Idling after the click lets the click's requests and screen changes finish before the
        // next step.
        idle()
    }

    /** Every text shown on the screen. */
    fun texts(view: View = main.window.decorView): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The web view's client asked whether it takes over a main-frame GET of the URL (a redirect or a link). */
    fun overridesUrl(web: android.webkit.WebView, url: String, redirect: Boolean) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : android.webkit.WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = redirect
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /** Logs in on the password screen. */
    fun login(email: String, password: String) {
        type(R.id.etAddEmail, email)
        type(R.id.etAddPassword, password)
        click(R.id.btnLogin)
    }

    /** Starts past the walkthrough, logs in and continues to the dashboard. */
    fun signIn(email: String = "jan.novak@example.cz", password: String = "Heslo1234") {
        // Onboarding is marked as seen before the launch so LoadActivity reads it, then the user
        // logs in and continues.
        skipOnboarding().launch()
        login(email, password)
        click(R.id.btnContinue)
    }

    fun stop() {
        // runCatching lets every controller get its teardown attempt even when one of them fails.
        started.forEach { runCatching { it.pause().stop().destroy() } }
        // The server stops with no delay before the API property and Api state are cleared.
        server.stop(0)
        System.clearProperty("innosvet.api.url")
        Api.clear()
    }
}
