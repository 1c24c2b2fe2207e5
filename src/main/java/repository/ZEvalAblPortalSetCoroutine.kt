/*
 * Builds a filter on the contract ID with CALLER fixed to I24, fetches the matching set, and emits
 * loading, then success or the caught exception as an error.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.ZEvalAblPortalSetResponse

private fun odataString(value: String?): String = value.toString().replace("'", "''")

suspend fun LiveDataScope<Resource<ZEvalAblPortalSetResponse>>.zEvalAblPortalSetCoroutine(contract : Contract) {
    try {
        emit(Resource.loading())
        // Quotes inside the ID are doubled, so an ID of O'1 becomes 'O''1'.
        val filter = "(CALLER eq 'I24' and VERTRAG eq '" + odataString(contract.contractId) +"')"
        val response = Api.get().getZEvalAblPortalSet(filter)
        emit(Resource.success(response))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
