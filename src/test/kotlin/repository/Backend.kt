/*
 * Runs BackendServer inside Robolectric tests and waits on repository LiveData. startBackend and
 * stopBackend go in pairs, because the API address lives in a process-wide system property and a
 * signed-in session would otherwise pass on to later tests.
 */
package repository

import android.os.Looper
import androidx.lifecycle.LiveData
import backend.BackendServer
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.results.SignInResult
import com.sun.net.httpserver.HttpServer
import cz.mitabex.innosvet.api.Api
import org.robolectric.Shadows.shadowOf

/** The backend stand-in on a free local port, with the app's Api pointed at it and a user signed in. */
fun startBackend(dataFile: String = "stubs/backend/data.json"): HttpServer {
    // Port 0 lets the system pick a free port, and that port's number then builds the API address.
    val server = BackendServer(dataFile).start(0)
    System.setProperty("innosvet.api.url", "http://127.0.0.1:${server.address.port}/")
    Api.clear()
    AWSMobileClient.getInstance().signIn("jan.novak@example.cz", "Heslo1234", null, object : Callback<SignInResult> {
        override fun onResult(result: SignInResult) {}
        override fun onError(e: Exception) = throw e
    })
    return server
}

/** Stops the stand-in and leaves no session or setting behind for other tests. */
fun stopBackend(server: HttpServer?) {
    server?.stop(0)
    AWSMobileClient.getInstance().signOut()
    System.clearProperty("innosvet.api.url")
    Api.clear()
}

/** The first value after loading: success or error. */
fun <T> LiveData<Resource<T>>.result(): Resource<T> {
    var last: Resource<T>? = null
    observeForever { last = it }
    val end = System.currentTimeMillis() + 10000
    while (System.currentTimeMillis() < end) {
        // Robolectric's main looper runs only when idled, so each pass delivers queued posts
        // before checking. Loading values are skipped until success or error, for up to 10
        // seconds.
        shadowOf(Looper.getMainLooper()).idle()
        last?.takeIf { it.isSuccess || it.isError }?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("no result")
}
