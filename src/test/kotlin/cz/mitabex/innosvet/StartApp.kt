/*
 * Launches the app once under Robolectric against a local backend stub and records what the first
 * real screen shows. LaunchApp starts BackendServer on a free port and points the app at it
 * through a system property. It then builds LoadActivity from a launcher intent and builds
 * MainActivity from whatever intent LoadActivity started. It writes a PNG of the drawn window and
 * a text file of every visible non-blank text, and prints both. StartApp.main runs LaunchApp
 * through JUnitCore and turns the result into the process exit code.
 */
package cz.mitabex.innosvet

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/** Not a unit test (no Test suffix, Surefire skips it): run by StartApp.main. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test
    fun launch() {
        // Port 0 lets the OS choose a free port, which is read back from server.address on the
        // next line.
        val server = BackendServer().start(0)
        // Set before any activity is built, so the app sends its requests to the stub on this
        // port.
        System.setProperty("innosvet.api.url", "http://127.0.0.1:${server.address.port}/")
        try {
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val load = Robolectric.buildActivity(LoadActivity::class.java, launcher).setup().get()
            // Drains queued main-thread work so that LoadActivity's startActivity call is recorded
            // before nextStartedActivity is read.
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(load).nextStartedActivity
            assertTrue("LoadActivity started no activity", next != null)
            // MainActivity is built from the exact intent LoadActivity started, so it receives the
            // same extras.
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val out = File(System.getProperty("innosvet.screenshot", "target/screenshots/start.png"))
            capture(main, out)
            val texts = visibleTexts(main.window.decorView)
            // The text dump sits beside the screenshot under the same base name: start.png gives
            // start.txt.
            File(out.path.removeSuffix(".png") + ".txt").writeText(texts.joinToString("\n"))
            println("StartApp: ${main.javaClass.simpleName} shows ${main.supportFragmentManager.fragments.map { it.javaClass.simpleName }}")
            println("StartApp: screenshot ${out.absolutePath}")
            texts.forEach { println("  | $it") }
        } finally {
            // Runs even when an assertion fails, so the port is always released.
            server.stop(0)
        }
    }

    private fun capture(activity: Activity, out: File) {
        val root = activity.window.decorView.rootView
        // Uses the laid-out size of the decor view; the white fill gives the PNG an opaque
        // background wherever the views draw nothing.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        root.draw(Canvas(bitmap))
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Depth-first walk in child order. A view that is not shown yields nothing, and its subtree is
     * skipped with it.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/** The start command: mvn -q test-compile exec:exec@start */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(LaunchApp::class.java)
        result.failures.forEach { println("StartApp failure: ${it.trace}") }
        // Exits with 0 only when every test passed, so the calling build step fails otherwise.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
