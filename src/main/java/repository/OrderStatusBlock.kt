/*
 * Fetches one order's status: emits loading, then the API response as success, or any exception
 * from the call as error.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Response.OrderStatusResponse

suspend fun LiveDataScope<Resource<OrderStatusResponse>>.orderStatusBlock(orderId:String) {
    emit(Resource.loading())
    try {
        val service =  Api.get()
        val response =  service.getOrderStatus(orderId)
        emit(Resource.success(response))
    } catch (exception: Exception) {
        emit(Resource.error(exception))
    }
}
