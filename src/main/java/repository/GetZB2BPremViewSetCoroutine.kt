/*
 * Fetches ZB2BPremViewSet data for the partner of one contract, emitting loading, then success or
 * error, into the LiveData scope.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Response.Contract

class GetZB2BPremViewSetCoroutine(private val scope: LiveDataScope<Resource<Any?>>,
                                  private val contract: Contract) {
    suspend fun load() {

        try {

            scope.emit(Resource.loading())

            // e.g. PARTNER_ID 123 gives (PARTNER eq '123'); the ID is inserted without escaping.
            val filter = "(PARTNER eq '" + contract.PARTNER_ID + "')"

            val response = Api.get().getZB2BPremViewSet(filter)
            scope.emit(Resource.success(response))
        } catch (e: Exception) {
            scope.emit(Resource.error(e))
        }
    }
}
