/*
 * Streams a document query into a LiveData scope: first a loading state, then either the fetched
 * DocumentsResponse or the caught exception as an error. Before the single API call, the OData
 * filter string is built from every account ID in the group plus an optional sub category.
 */
package repository

import androidx.lifecycle.LiveDataScope
import app.consumption.AccountGroup
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.ApiService
import cz.mitabex.innosvet.api.Response.DocumentsResponse

suspend fun LiveDataScope<Resource<DocumentsResponse>>.getDocumentsSuspend(
    accountGroup: AccountGroup,
    subCat: String?
) {
    emit(Resource.loading(null))
    try {
        // OData filter matching any partner of the group, optionally narrowed by sub category
        val filter = StringBuilder("((")
        for (account in accountGroup.accountsList) {
            filter.append("Partner eq '").append(account.AccountID).append("' or ")
        }
        if (filter.length > 1) {
            // drop the trailing " or "
            filter.delete(filter.length - 4, filter.length)
        }
        filter.append(")")
        // For accounts A and B with subCat X, the finished filter reads ((Partner eq 'A' or
        // Partner eq 'B') and SubCat eq 'X' ).
        subCat?.also {
            filter.append(" and SubCat eq '").append(subCat).append("'")
        }
        filter.append(" )")

        val api: ApiService = Api.get()
        val data: DocumentsResponse = api.getDocuments(filter.toString())
        emit(Resource.success(data))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
