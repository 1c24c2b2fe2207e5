/*
 * Streams the PDF plan for one id into a LiveData scope as resources.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Response.PdfResponse

internal suspend fun LiveDataScope<Resource<PdfResponse>>.getDepositsPdfPlanBlock(id: String) {
    try {
        // This is emitted before the request, so observers see the loading state while it runs.
        emit(Resource.loading())
        val service = Api.get()
        val response = service.getPlan(id)
        emit(Resource.success(response))
    } catch (e: Exception) {
        emit(Resource.error(e))
    }
}
