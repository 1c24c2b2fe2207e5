/*
 * Emits a loading state, then asks the API for the non-commodity set filtered by partner and type,
 * emitting the response as success or any exception as error.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Response.NonCommoditySetResponse

suspend fun LiveDataScope<Resource<NonCommoditySetResponse>>.nonCommoditySetBlock(partner:String, noncomType:String) {
    emit(Resource.loading())
    try {
        // Values go inside single quotes as given, e.g. partner P1 and type X give (Partner eq
        // 'P1' and NoncomType eq 'X').
        val condition = "(Partner eq '$partner' and NoncomType eq '$noncomType')"
        val service =  Api.get()
        val response =  service.getNonCommoditySet(condition)
        emit(Resource.success(response))
    } catch (exception: Exception) {
        emit(Resource.error(exception))
    }
}
