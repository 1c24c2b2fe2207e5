/*
 * Contract view model for meter readings, PINs, documents, supply points and account changes,
 * mostly forwarding to the remote repository and returning its LiveData uncached. Only the
 * non-commodity set is cached, and the first fetch is kept for the view model's lifetime. Password
 * change and sign-in confirmation call AWSMobileClient inside liveData builders on Dispatchers.IO,
 * emitting loading and then success or error. Several methods assert nullable fields or arguments
 * with !!, so a null there throws before any request is made.
 */
package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import app.consumption.AccountGroup
import com.amazonaws.mobile.client.AWSMobileClient
import cz.mitabex.innosvet.api.Request.NewMeterRequest
import cz.mitabex.innosvet.api.Request.ReadingRequest
import cz.mitabex.innosvet.api.Request.ReadingRequestSet
import cz.mitabex.innosvet.api.Request.UploadReadingRequest
import cz.mitabex.innosvet.api.Request.UserRequestCollectionRequest
import cz.mitabex.innosvet.api.Response.AccountResponse
import cz.mitabex.innosvet.api.Response.AddDeviceResponse
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.DocumentsResponse
import cz.mitabex.innosvet.api.Response.HistoryResponse
import cz.mitabex.innosvet.api.Response.NonCommoditySetResponse
import cz.mitabex.innosvet.api.Response.PdfResponse
import cz.mitabex.innosvet.api.Response.ReadingResponse
import cz.mitabex.innosvet.api.Response.SendPinResponseResponse
import cz.mitabex.innosvet.api.Response.SensorDataResponse
import cz.mitabex.innosvet.api.Response.VerifyPinResponse
import cz.mitabex.innosvet.api.Response.ZEvalAblPortalSetResponse
import cz.mitabex.innosvet.api.Response.ZMeterHistorySetResponse
import cz.mitabex.innosvet.api.Response.ZPremSetResponse
import retrofit2.Response
import repository.Resource
import kotlinx.coroutines.Dispatchers

class ContractViewModel : BaseViewModel() {

    private var nonCommodityData: LiveData<Resource<NonCommoditySetResponse?>>? = null

    fun uploadReading(request: UploadReadingRequest) =
        repository.uploadReading(request)

    /**
     * The third argument selects the PIN check: this method passes VERIFY_BP and verifyIwelPin
     * passes IWEL, with the same code and pin.
     */
    fun verifyBpPin(code: String, pin: String) =
        repository.verifyPin(code, pin, "VERIFY_BP")

    fun verifyIwelPin(code: String, pin: String) =
        repository.verifyPin(code, pin, "IWEL")

    /**
     * Emits loading first, then success(true) or the caught exception. The password change runs on
     * the Dispatchers.IO dispatcher.
     */
    fun changePassword(oldPassword: String, newPassword: String) = liveData(Dispatchers.IO) {
        emit(Resource.loading())
        try {
            AWSMobileClient.getInstance().changePassword(oldPassword, newPassword)
            emit(Resource.success(true))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }

    fun submitReading(
        zwstand: String,
        contractId: String,
        time: Long,
        activation: Boolean
    ): LiveData<Resource<Response<ReadingResponse>?>> {
        // Builds a single-entry ReadingRequestSet. The reading carries zwstand and the delete
        // flag, and the constructor's third argument is true. ACTIVATION is set only when
        // activation is true.
        val reading = ReadingRequest(contractId, time, true)
        reading.setZWSTAND(zwstand)
        reading.setDelete(true)
        if (activation)
            reading.setACTIVATION(true)
        val request = ReadingRequestSet(reading)
        return repository.sendReadings(request)
    }

    fun getDocumentsWithFilter(group: AccountGroup, filter: String) =
        repository.getDocuments(group, filter)

    fun getDocuments(group: AccountGroup) =
        repository.getDocumentsForUser(group)

    /**
     * Reads from the local contractRepository, not the remote one.
     */
    fun getAccount(contract: Contract) =
        contractRepository.getLocalConsumptionData(contract)

    fun getMeterHistory(contract: Contract) =
        repository.getMeterHistory(contract)

    /**
     * Fetches once with the first contract's PARTNER_ID and SERVICE_GROUP. Later calls return that
     * LiveData even for another contract, and the refresh flag is not read.
     */
    fun getNonCommodityData(contract: Contract): LiveData<Resource<NonCommoditySetResponse?>> {
        if (nonCommodityData == null) {
            nonCommodityData =
                repository.getNonCommoditySet(contract.PARTNER_ID!!, contract.SERVICE_GROUP!!)
        }
        return nonCommodityData!!
    }

    fun getPdf(documentType: String) =
        repository.getPdfContract(documentType)

    fun getHistory(contract: String) =
        repository.getHistory(contract)

    /**
     * A null contractNum throws NullPointerException here and never reaches the repository.
     */
    fun getSensorData(contractNum: String?) =
        repository.getSensorData(contractNum!!)

    fun getPremises(contract: Contract) =
        repository.getPremSet(contract)

    fun getEvaluation(contract: Contract) =
        repository.getEvalAblPortalSet(contract)

    /**
     * Forwards to changeContacts; accountId must be non-null, while region and contractId may be
     * null.
     */
    fun getAccountDetails(accountId: String?, region: String?, contractId: String?) =
        repository.changeContacts(accountId!!, region, contractId)

    fun addMeter(request: NewMeterRequest) =
        repository.addNewMeter(request)

    /**
     * pinType defaults to IWEL when callers leave it out.
     */
    fun sendPin(
        type: String?,
        number: String?,
        date: String?,
        email: String?,
        text: String?,
        pinType: String = "IWEL"
    ) = repository.sendPin(type, number, date, email, text, pinType)

    fun submitReadings(request: ReadingRequestSet) =
        repository.sendReadings(request)

    fun requestUserCollection(type: String, contract: String?, type2: String): LiveData<Resource<Response<ReadingResponse>?>> {
        // The request's second and fifth constructor arguments are always null here.
        val request = UserRequestCollectionRequest(type,null,contract,type2,null)
        return repository.postUserRequestCollection(request)
    }

    /**
     * Renames by the contract's VSTELLE, which must be non-null.
     */
    fun renameSupplyPoint(contract: Contract, title: String) =
        repository.renameSupplyPoint(contract.VSTELLE!!, title)

    /**
     * Uses the same emit pattern as changePassword, but passes code to confirmSignIn; an exception
     * from it is emitted as an error rather than thrown.
     */
    fun setPassword(code: String) = liveData(Dispatchers.IO) {
        emit(Resource.loading())

        try {
            AWSMobileClient.getInstance().confirmSignIn(code)
            emit(Resource.success(true))
        } catch (e: Exception) {
            emit(Resource.error(e))
        }
    }
}
