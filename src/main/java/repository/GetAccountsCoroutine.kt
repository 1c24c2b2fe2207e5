/*
 * Fetches accounts into a LiveData scope: emits loading, then success holding the raw Retrofit
 * response, or an error.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import retrofit2.HttpException

class GetAccountsCoroutine(private val scope: LiveDataScope<Resource<Any?>>) {
    suspend fun load() {
        try {
            scope.emit(Resource.loading())

            val apiResponse = Api.get().getAccounts()
            if (apiResponse.isSuccessful) {
                scope.emit(Resource.success(apiResponse))
            } else {
                // A non-successful HTTP status is wrapped in HttpException, so observers receive
                // it the same way as a thrown exception.
                scope.emit(Resource.error(HttpException(apiResponse)))
            }


        } catch (ex: Exception) {
            scope.emit(Resource.error(ex))
        }
    }
}
