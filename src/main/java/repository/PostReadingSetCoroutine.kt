/*
 * Posts the given reading set, then emits loading, the API response as success, or any caught
 * exception as error.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Request.ReadingRequestSet

suspend fun LiveDataScope<Resource<Any?>>.postReadingSetCoroutine(set: ReadingRequestSet) {
    try {
        emit(Resource.loading(null))
        val response = Api.get().postReadingSet(set)
        emit(Resource.success(response))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
