/*
 * Fetches payment history for one contract by querying the consumption data set with a contract-ID
 * filter, emitting loading, then success or error.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Response.HistoryResponse

class PaymentHistoryFlow (
    private val contractId: String
) {
    suspend fun load(scope: LiveDataScope<Resource<HistoryResponse>>) {
        try {
            scope.emit(Resource.loading())
            // For example, contractId "42" yields the filter (ContractID eq '42').
            val filter = "(ContractID eq '${contractId}')"
            val service = Api.get()
            val result = service.getZConsumptionMassCalcDataSet(filter = filter)
            scope.emit(Resource.success(data = result))
        } catch (e: Exception) {
            scope.emit(Resource.error(e))
        }
    }
}
