/*
 * Fetches agreements for every account in an AccountGroup. It builds one filter string of GPART
 * clauses joined by "or", then emits loading, then success or error, into the LiveData scope.
 */
package repository

import androidx.lifecycle.LiveDataScope
import app.consumption.AccountGroup
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Response.AccountData

class GetAgreementsCoroutine(private val scope: LiveDataScope<Resource<Any?>>,
                             private val accountGroup: AccountGroup) {
    suspend fun load() {

        try {
            scope.emit(Resource.loading())

            // builds e.g. (GPART eq '<id>' or GPART eq '<id>')
            var filter = "("
            accountGroup.accountsList.forEach { account: AccountData -> filter += "GPART eq '" + account.AccountID + "' or " }

            // With an empty account list the filter is only "(", so nothing is trimmed and the
            // request is sent with "()".
            if (filter.length > 1) {
                // e.g. accounts A and B first give "(GPART eq 'A' or GPART eq 'B' or ", and
                // trimming 4 characters drops the trailing " or ".
                filter = filter.substring(0, filter.length - 4) // remove last " or "
            }
            filter += ")"

            val response = Api.get().getAgreements(filter)
            scope.emit(Resource.success(response))
        } catch (e: Exception) {
            scope.emit(Resource.error(e))
        }
    }
}
