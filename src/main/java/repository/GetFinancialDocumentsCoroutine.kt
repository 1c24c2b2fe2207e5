/*
 * Builds a filter that matches any partner account in the group and the FINANCE service group,
 * then emits loading, the fetched documents, or the caught error.
 */
package repository

import androidx.lifecycle.LiveDataScope
import app.consumption.AccountGroup
import cz.mitabex.innosvet.api.Api

suspend fun LiveDataScope<Resource<Any?>>.getFinancialDocumentsCoroutine(accountGroup: AccountGroup) {
    try {
        emit(Resource.loading(null))
        var filter = "(("


        for (account in accountGroup.accountsList) {
            filter += "Partner eq '${account.AccountID}' or "
        }

        // drop the trailing " or "
        if (filter.length > 1) {
            // One account gives "((Partner eq 'A' or ", which is cut to "((Partner eq 'A'". With
            // no accounts the length is 2, so substring throws and the catch emits an error.
            filter = filter.substring(0, (filter.length - 4))
        }

        filter += ")"

        filter += " and ServiceGroup eq 'FINANCE'"

        filter += " )"

        val response = Api.get().getDocuments(filter)

        emit(Resource.success(response))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
