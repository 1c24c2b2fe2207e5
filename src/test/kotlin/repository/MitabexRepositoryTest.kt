/*
 * Checks through BackendServer how the repository keeps the read state of news across loads and
 * how it reports the rate limit. Each test starts its own server, and the @After hook stops it.
 */
package repository

import app.datastore.SharedPrefsDataStore
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MitabexRepositoryTest {
    private var server: HttpServer? = null
    private val repository = MitabexRepository(SharedPrefsDataStore(RuntimeEnvironment.getApplication()))

    @After
    fun stop() = stopBackend(server)

    @Test
    fun messageMarkedReadIsReadOnTheNextLoad() {
        server = startBackend()
        val message = repository.getBannerAndNews().result().data!!.body!!.News!!.first()
        assertFalse(message.isReaded)

        repository.markMessageReaded(message)

        assertTrue(repository.getBannerAndNews().result().data!!.body!!.News!!.first { it.originalId == message.originalId }.isReaded)
    }

    @Test
    fun messageWhoseIdIsPartOfAReadIdStaysUnread() {
        server = startBackend()
        // Read IDs are stored as one comma-separated string. N1 is a prefix of N12 and must still
        // load as unread.
        SharedPrefsDataStore(RuntimeEnvironment.getApplication()).setValue(SharedPrefsDataStore.Key.READED_MESSAGES, ",N12")
        assertFalse(repository.getBannerAndNews().result().data!!.body!!.News!!.first { it.originalId == "N1" }.isReaded)
    }

    @Test
    fun requestsPastTheRateLimitEndAsHttp429() {
        val data = JsonParser.parseString(File("stubs/backend/data.json").readText()).asJsonObject
        // This copy of the data file allows 2 requests per minute, so the two calls fill it and
        // the third ends as an HttpException with 429.
        data.getAsJsonObject("limits").addProperty("requestsPerMinute", 2)
        val dataFile = File.createTempFile("backend", ".json").apply { writeText(data.toString()); deleteOnExit() }
        server = startBackend(dataFile.path)

        repeat(2) { repository.getAppParameters().result() }

        assertEquals(429, (repository.getAppParameters().result().exception as HttpException).code())
    }
}
