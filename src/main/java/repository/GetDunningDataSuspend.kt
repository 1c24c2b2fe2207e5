/*
 * Emits loading, then the dunning data fetched for all partners of an account group, or the
 * exception raised while fetching it.
 */
package repository

import androidx.lifecycle.LiveDataScope
import app.consumption.AccountGroup
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.ApiService
import cz.mitabex.innosvet.api.Response.DunningDataResponse

suspend fun LiveDataScope<Resource<DunningDataResponse>>.getDunningDataSuspend(
    accountGroup: AccountGroup
) {
    emit(Resource.loading(null))
    try {
        // OData filter matching any partner of the group
        val filter = StringBuilder("(")
        for (account in accountGroup.accountsList) {
            filter.append("PARTNER_ID eq '").append(account.AccountID).append("' or ")
        }
        // The length check skips the trim when no account was appended, so an empty group yields
        // "()", while one account A gives "(PARTNER_ID eq 'A')".
        if (filter.length > 1) {
            // drop the trailing " or "
            filter.delete(filter.length - 4, filter.length)
        }
        filter.append(")")

        val api: ApiService = Api.get()
        val data: DunningDataResponse = api.getDunningData(filter.toString())
        emit(Resource.success(data))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
