/*
 * Sends a prepared address-change request to the API service, emitting a loading resource first
 * and then the service result as success.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Request.ChangeAddressRequest
import cz.mitabex.innosvet.api.Response.UploadTokenResponse

class ChangeAddressFlow(
    private val request: ChangeAddressRequest
) {
    suspend fun load(scope: LiveDataScope<Resource<UploadTokenResponse>>) {
        try {
            scope.emit(Resource.loading())
            val service = Api.get()
            val result = service.changeAddress(request)
            scope.emit(Resource.success(data = result))
        } catch (e: Exception) {
            scope.emit(Resource.error(e))
        }
    }
}
