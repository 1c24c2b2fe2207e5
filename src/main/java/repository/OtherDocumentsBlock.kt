/*
 * Builds an OR filter over every account in the group, queries the API with it, and emits loading,
 * then success or error.
 */
package repository

import androidx.lifecycle.LiveDataScope
import app.consumption.AccountGroup
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Response.OtherDocumentsResponse

suspend fun LiveDataScope<Resource<OtherDocumentsResponse>>.otherDocumentsBlock(accountGroup:AccountGroup) {
    emit(Resource.loading())
    try {
        var condition : String = "("
        // Each account appends "GPART eq '<id>' or ", so accounts A and B end as (GPART eq 'A' or
        // GPART eq 'B') after trimming and closing.
        accountGroup.accountsList.map{
            condition += "GPART eq '"+it.AccountID+"' or "
        }
        // strip the trailing " or "
        if (condition.length> 1) condition = condition.dropLast(4)
        // With an empty account list the length stays 1, nothing is dropped, and the filter
        // becomes "()".
        condition += ")"
        val service =  Api.get()
        val response =  service.getZDdppSet(condition)
        emit(Resource.success(response))
    } catch (exception: Exception) {
        emit(Resource.error(exception))
    }
}
