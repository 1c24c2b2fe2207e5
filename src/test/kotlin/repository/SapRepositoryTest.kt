/*
 * Exercises SapRepositoryImpl against BackendServer, started before and stopped after every test.
 * It covers account and contract lookup, a submitted reading turning up in the history, a missing
 * PDF reported as an HTTP error that carries the OData error code, and bills surviving Java
 * serialization.
 */
package repository

import app.consumption.AccountGroup
import app.datastore.SharedPrefsDataStore
import app.login.LoginCredentials
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import cz.mitabex.innosvet.api.Request.ReadingRequest
import cz.mitabex.innosvet.api.Request.ReadingRequestSet
import cz.mitabex.innosvet.api.Response.BillsResponse
import cz.mitabex.innosvet.api.Response.ErrorResponse
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class SapRepositoryTest {
    private lateinit var server: HttpServer
    private val repository = SapRepositoryImpl()

    @Before
    fun start() {
        server = startBackend()
    }

    @After
    fun stop() = stopBackend(server)

    @Test
    fun signedInCustomerSeesTheContractsOfHisAccount() {
        // single() fails unless the signed-in user's data holds exactly one account.
        val account = repository.getAccountInfo().result().data!!.body()!!.getResults()!!.single()
        val login = LoginCredentials(SharedPrefsDataStore(RuntimeEnvironment.getApplication()))

        val contracts = repository.getIdentityContracts(AccountGroup(account), login).result().data!!

        assertEquals(listOf("2000123", "2000124", "2000125"), contracts.map { it.CONTRACT_ID })
    }

    @Test
    fun submittedReadingShowsInTheHistory() {
        val reading = ReadingRequest("2000123", System.currentTimeMillis(), true)
        // BackendServer refuses a non-numeric value, or one below the contract's latest earlier
        // reading, so 13650 has to exceed what the data file holds for 2000123.
        reading.setZWSTAND("13650")
        reading.setZWART("VT")

        assertTrue(repository.sendReadings(ReadingRequestSet(reading)).result().data!!.isSuccessful)

        val history = repository.getSensorMixSet("2000123").result().data!!.getResults()!!
        // The newest entry of the history is the one just sent.
        assertEquals("13650", history.maxByOrNull { it.timeStampValue }!!.ZWSTAND)
    }

    @Test
    fun missingDocumentEndsAsHttpErrorWithTheBackendsMessage() {
        val exception = repository.getPdfDocument("FA", "FA999").result().exception as HttpException

        assertEquals(404, exception.code())
        // The error body can be read only once, and its JSON carries the OData error code.
        assertEquals("ZDOC/001", Gson().fromJson(exception.response()!!.errorBody()!!.string(), ErrorResponse::class.java).errorCode)
    }

    @Test
    fun invoicesKeepTheirRowsWhenPassedOnSerialized() {
        val bills = repository.getBills("2000123").result().data!!
        // writeObject throws NotSerializableException unless BillsResponse and everything it holds
        // is Serializable.
        val bytes = ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(bills) } }.toByteArray()

        val restored = ObjectInputStream(bytes.inputStream()).readObject() as BillsResponse

        assertEquals(listOf("FA200012301", "FA200012302"), restored.getResults()?.map { it.OPBEL })
    }
}
