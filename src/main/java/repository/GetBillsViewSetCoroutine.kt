/*
 * Fetches bills for one view-set ID and emits loading, then the response as success or the caught
 * exception as error, into the LiveData scope.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api

class GetBillsViewSetCoroutine(private val scope: LiveDataScope<Resource<Any?>>,
                               private val viewSetId: String) {
    suspend fun load() {

        try {
            scope.emit(Resource.loading())

            val response = Api.get().getBills(viewSetId)
            scope.emit(Resource.success(response))
        } catch (ex: Exception) {
            scope.emit(Resource.error(ex))
        }
    }
}
