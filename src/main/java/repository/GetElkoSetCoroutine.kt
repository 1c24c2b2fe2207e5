/*
 * Emits loading, then the elko set fetched from the API as success, or any caught exception as
 * error.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api

suspend fun LiveDataScope<Resource<Any?>>.getElkoSetCoroutine() {
    try {
        emit(Resource.loading(null))
        val response = Api.get().getElkoSet()
        emit(Resource.success(response))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
