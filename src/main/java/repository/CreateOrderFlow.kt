/*
 * Posts a caller-built order request through the API service, emitting loading before the call and
 * the created-order response as success afterward.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Request.CreateOrderRequest
import cz.mitabex.innosvet.api.Response.CreateOrderResponse

class CreateOrderFlow(
    private val request: CreateOrderRequest
) {
    suspend fun load(scope: LiveDataScope<Resource<CreateOrderResponse>>) {
        try {
            scope.emit(Resource.loading())
            val service = Api.get()
            val result = service.createOrder(request)
            scope.emit(Resource.success(data = result))
        } catch (e: Exception) {
            scope.emit(Resource.error(e))
        }
    }
}
