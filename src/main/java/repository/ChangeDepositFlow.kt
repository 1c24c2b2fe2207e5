/*
 * Builds a deposit-change request from the entered total text, the list's BETRW_NO_UT amount, the
 * contract ID and the billing view's NEW_BBP_DATUM. It then posts the request and emits loading,
 * then success or error.
 */
package repository

import androidx.lifecycle.LiveDataScope
import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Request.ChangeDepositRequest
import cz.mitabex.innosvet.api.Response.BillingView
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.UploadTokenResponse
import cz.mitabex.innosvet.api.Response.ZBBPSViewList

class ChangeDepositFlow(
    private val amountText: String,
    private val list: ZBBPSViewList,
    private val contract: Contract,
    private val view: BillingView
) {
    suspend fun load(scope: LiveDataScope<Resource<UploadTokenResponse>>) {
        try {
            scope.emit(Resource.loading())
            val requestAmount = amountText.toFloat()
            // The new BETRW_UT is the total minus BETRW_NO_UT, truncated toward zero: text "1500"
            // with BETRW_NO_UT "300" gives 1200. Non-numeric text or a null field throws and is
            // emitted as an error.
            val newPlannedAmount = (requestAmount - list.BETRW_NO_UT!!.toFloat()).toInt()
            val request = ChangeDepositRequest(
                ContractId = contract.contractId,
                BETRW_TOT = requestAmount.toString(),
                BETRW_UT = newPlannedAmount.toString(),
                BETRW_NO_UT = list.BETRW_NO_UT!!,
                FAEDN_AB = view.NEW_BBP_DATUM!!
            )
            val service = Api.get()
            val result = service.postChangeDeposit(request)
            scope.emit(Resource.success(data = result))
        } catch (e: Exception) {
            scope.emit(Resource.error(e))
        }
    }
}
