/*
 * Wraps remote API calls in LiveData streams and keeps a local record of which news messages the
 * user has read. Each public fetch method starts a coroutine on the IO dispatcher, emits a loading
 * state, gets a service from Api.get(), then emits either the success result or the caught
 * exception as an error. Read state lives in the preferences store as one comma-joined string of
 * message ids. markMessageReaded appends to it, and getBannerAndNews reads it back onto each valid
 * news item.
 */
package repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.ApiService
import cz.mitabex.innosvet.api.Request.SuggestedAddressRequest
import cz.mitabex.innosvet.api.Request.ValidateAddressRequest
import cz.mitabex.innosvet.api.Response.AppParametersResponse
import cz.mitabex.innosvet.api.Response.DataResponse
import cz.mitabex.innosvet.api.Response.Message
import cz.mitabex.innosvet.api.Response.OutageResponse
import cz.mitabex.innosvet.api.Response.Service
import cz.mitabex.innosvet.api.Response.SuggestedAddressResponse
import cz.mitabex.innosvet.api.Response.ValidateAddressResponse
import kotlinx.coroutines.Dispatchers
import okhttp3.Credentials
import okhttp3.ResponseBody
import app.datastore.SharedPrefsDataStore

/**
 * The preferences store is the only state the class holds. markMessageReaded writes read ids into
 * it, and markReadAndCheck reads them back.
 */
class MitabexRepository(private val prefs: SharedPrefsDataStore) {

    /**
     * The liveData builder runs this block only once the result gains an active observer, so
     * nothing is requested until the caller observes it. Any exception, network or parsing, ends
     * as one error emission after the loading one.
     */
    fun checkOutage(): LiveData<Resource<OutageResponse?>> = liveData(Dispatchers.IO) {
        try {
            emit(Resource.loading())
            val apiSyncService: ApiService =
                Api.get()
            val result = apiSyncService.checkOutage()
            emit(Resource.success(result))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }

    fun getAppParameters(): LiveData<Resource<AppParametersResponse?>> = liveData(Dispatchers.IO) {
        try {
            emit(Resource.loading())
            val apiSyncService: ApiService =
                Api.get()
            val result = apiSyncService.getAppParameters()
            emit(Resource.success(result))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }

    fun getAppServices(): LiveData<Resource<List<Service?>?>> = liveData(Dispatchers.IO) {
        try {
            emit(Resource.loading())
            // The basic auth header is built on each call and passed as an argument, not set on
            // the shared service.
            val basicAuth = Credentials.basic("innosvetTechUser", "YOUR_PASSWORD")
            val apiSyncService: ApiService =
                Api.get()
            val result = apiSyncService.getAppServices(basicAuth)
            emit(Resource.success(result))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }

    fun getBannerAndNews(): LiveData<Resource<DataResponse?>> = liveData(Dispatchers.IO) {
        try {
            emit(Resource.loading())
            val apiSyncService: ApiService =
                Api.get()
            val result = apiSyncService.getNewsAndBanners()
            // A null body throws here and is reported through the catch as an error, not as a
            // success.
            val news = result.body!!.News
            if (news != null) {
                for (data in news) {
                    // Invalid messages keep whatever isReaded value they arrived with.
                    if (data.isValid) {
                        // markReadAndCheck first sets the flag to true, but its return value
                        // replaces it here. The flag therefore ends true only if the id is in the
                        // stored list.
                        data.isReaded = markReadAndCheck(data)
                    }
                }
            }
            emit(Resource.success(result))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }

    private fun markReadAndCheck(data: Message): Boolean {
        data.isReaded = true
        // The stored value is the comma-joined id string built in markMessageReaded; the id must
        // match one of its parts whole. A null originalId throws.
        return prefs.getValue(SharedPrefsDataStore.Key.READED_MESSAGES)
            .split(",").contains(data.originalId!!)
    }

    // fetch file
    fun getFile(url: String): LiveData<Resource<ResponseBody?>> = liveData(Dispatchers.IO) {
        try {
            emit(Resource.loading())
            val apiSyncService: ApiService =
                Api.get()
            // The URL is passed through as given, and the response body is emitted unread, so the
            // observer is left to read and close it.
            val result = apiSyncService.downloadFileWithDynamicUrlSync(url)
            emit(Resource.success(result))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }

    fun getSuggestedAddress(address: String): LiveData<Resource<SuggestedAddressResponse?>> = liveData(Dispatchers.IO) {
        try {
            emit(Resource.loading())
            val apiSyncService: ApiService =
                Api.get()
            val requestSuggested = SuggestedAddressRequest.create(address)
            val result = apiSyncService.getSuggestedAddress(requestSuggested)
            emit(Resource.success(result))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }

    /**
     * Example: with "a,b" stored and originalId "c", the stored value becomes "a,b,c". Calling
     * again for "c" finds it and writes nothing, so ids are not duplicated.
     */
    fun markMessageReaded(data: Message) {
        data.isReaded = true
        // The flag ends true either way. Only the lookup result decides whether the id is written.
        if (!markReadAndCheck(data)) {
            val readed = prefs.getValue(SharedPrefsDataStore.Key.READED_MESSAGES)
            prefs.setValue(SharedPrefsDataStore.Key.READED_MESSAGES, "$readed,${data.originalId}")
        }
    }

    fun validateAddress(address: String): LiveData<Resource<ValidateAddressResponse?>>? = liveData(Dispatchers.IO) {
        try {
            emit(Resource.loading())
            val apiSyncService: ApiService =
                Api.get()
            // The raw address string is wrapped by ValidateAddressRequest.create before sending,
            // and the response is emitted unchanged.
            val requestValidate = ValidateAddressRequest.create(address)
            val result = apiSyncService.validateAddress(requestValidate)
            emit(Resource.success(result))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }

}
