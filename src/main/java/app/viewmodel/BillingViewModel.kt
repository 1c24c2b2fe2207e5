/*
 * Billing view model that forwards payment, order, document and PDF calls to the remote repository
 * and keeps four LiveData caches between calls. Agreements and dunning data are reused until a
 * pending refresh is consumed. Bills are reused per account id and also honour the refresh flag.
 * Deposit billing is reused per account id only. The refresh flag is shared and cleared by the
 * first check that reads it, so one requestRefresh triggers at most one reload of these caches.
 */
package app.viewmodel

import androidx.lifecycle.LiveData
import app.consumption.AccountGroup
import cz.mitabex.innosvet.api.Request.CreateOrderRequest
import cz.mitabex.innosvet.api.Response.AgreementsResponse
import cz.mitabex.innosvet.api.Response.BillingView
import cz.mitabex.innosvet.api.Response.BillsResponse
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.CreateOrderResponse
import cz.mitabex.innosvet.api.Response.DepositBillingViewResponse
import cz.mitabex.innosvet.api.Response.DunningDataResponse
import cz.mitabex.innosvet.api.Response.OrderStatusResponse
import cz.mitabex.innosvet.api.Response.OtherDocumentsResponse
import cz.mitabex.innosvet.api.Response.OtherPaymentsResponse
import cz.mitabex.innosvet.api.Response.PdfResponse
import cz.mitabex.innosvet.api.Response.ReceivedPaymentsResponse
import cz.mitabex.innosvet.api.Response.UploadTokenResponse
import cz.mitabex.innosvet.api.Response.ZBBPSViewList
import repository.Resource

class BillingViewModel : BaseViewModel() {

    private var dunningData: LiveData<Resource<DunningDataResponse?>>? = null
    private var agreements: LiveData<Resource<AgreementsResponse?>>? = null

    private var depositBilling: LiveData<Resource<DepositBillingViewResponse?>>? = null
    private var depositId: String? = null
    private var bills: LiveData<Resource<BillsResponse?>>? = null
    private var billsAccountId: String? = null

    /**
     * Passes all four arguments to createPayment and returns its result uncached.
     */
    fun getUploadToken(
            uuid: String,
            viewList: ZBBPSViewList,
            billingView: BillingView,
            contract: Contract
    ) = repository.createPayment(uuid, viewList, billingView, contract)

    fun createOrder(request: CreateOrderRequest) =
        repository.createOrder(request)

    fun getAgreements(accountGroup: AccountGroup) =
        if (agreements == null || consumeRefreshPending()) {
            agreements = repository.getAgreements(accountGroup)
            agreements!!
        } else
            agreements!!

    /**
     * The flag is checked last, so it is consumed only when the cache would otherwise be reused;
     * for example, a new accountId reloads without clearing a pending refresh.
     */
    fun getBills(accountId: String) =
        if (bills == null || billsAccountId != accountId || consumeRefreshPending()) {
            billsAccountId = accountId
            bills = repository.getBills(accountId)
            bills!!
        } else
            bills!!


    /**
     * Only a changed accountId reloads here; the refresh flag is never read.
     */
    fun getDepositBilling(accountId: String) =
        if (depositBilling == null || depositId != accountId) {
            depositId = accountId
            depositBilling = repository.getDepositBillingView(accountId)
            depositBilling!!
        } else
            depositBilling!!

    fun getBillPdf(linkCode: String) =
        repository.getPdfBill(linkCode)

    fun getDunningData(group: AccountGroup) =
        if (dunningData == null || consumeRefreshPending()) {
            dunningData = repository.getDunningData(group)
            dunningData!!
        } else {
            dunningData!!
        }

    fun getOrderStatus(code: String) =
        repository.getOrderStatus(code)

    fun getOtherDocuments(accountGroup: AccountGroup) =
        repository.getOtherDocuments(accountGroup)

    fun getOtherPayments(accountGroup: AccountGroup) =
        repository.getOtherPayments(accountGroup)

    fun getPaymentPdf(fileId: String, id: String) =
        repository.getPdfDocument(fileId, id)

    fun getReceivedPayments(accountGroup: AccountGroup) =
        repository.getReceivedPayments(accountGroup)

    /**
     * Overwrites the id the deposit cache is matched against without touching the cached LiveData,
     * so a later getDepositBilling call with this id reuses whatever is already cached.
     */
    fun setDepositId(depositId: String) {
        this.depositId = depositId
    }

    /**
     * Replaces the cached dunning LiveData; passing null makes the next getDunningData call fetch
     * again.
     */
    fun setDunningData(dunning: LiveData<Resource<DunningDataResponse?>>?) {
        dunningData = dunning
    }
}
