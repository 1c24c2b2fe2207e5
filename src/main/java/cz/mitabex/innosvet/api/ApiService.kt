/*
 * Extends SapApi by delegation, so every wire call is available unchanged, and adds wrappers that
 * turn app types into OData filter strings or request bodies. Filters over an account group come
 * from partners(), and user-scoped calls read the signed-in alias at call time. sendPin and
 * verifyPin turn an unsuccessful response into an exception, while the other wrappers return what
 * the wire call returns.
 */
package cz.mitabex.innosvet.api

import app.consumption.AccountGroup
import com.amazonaws.mobile.client.AWSMobileClient
import cz.mitabex.innosvet.api.Request.CreateActivityRequest
import cz.mitabex.innosvet.api.Request.RenameRequest
import cz.mitabex.innosvet.api.Request.SendPinSetRequest
import cz.mitabex.innosvet.api.Request.SetElkoRequest
import cz.mitabex.innosvet.api.Request.UserStatusRequest
import cz.mitabex.innosvet.api.Request.VerifyPinSetRequest
import cz.mitabex.innosvet.api.Response.Contract
import okhttp3.Credentials
import retrofit2.HttpException
import retrofit2.Response
import java.util.UUID

/**
 * The calls the repositories make: the wire calls of SapApi as they are, and the higher-level forms that
 * build the OData filter or request body from the app's own types first.
 */
class ApiService(private val sap: SapApi) : SapApi by sap {

    /**
     * The alias is read at each call, and it is null when the attribute is absent.
     */
    private fun alias() = AWSMobileClient.getInstance().userAttributes["preferred_username"]

    /** (FIELD eq 'a' or FIELD eq 'b') over the business partners of the group */
    private fun partners(field: String, group: AccountGroup) =
        group.accountsList.joinToString(" or ", "(", ")") { "$field eq '${it.AccountID}'" }

    /**
     * The status request carries the alias in upper case, while getPinSet puts it into the filter
     * unchanged.
     */
    suspend fun getUserStatus() = getUserStatus(UserStatusRequest(alias()!!.uppercase()))
    suspend fun getPinSet() = getPinSet(filter = "(ALIAS eq '${alias()}')")
    /**
     * Each request body starts with a new random UUID.
     */
    suspend fun sendPin(businessPartner: String?, variableSymbol: String?, taxNumber: String?, pod: String?, contract: String?, application: String) =
        postSendPinSet(SendPinSetRequest(UUID.randomUUID().toString(), businessPartner, variableSymbol, taxNumber, pod, contract, alias(), application)).orThrow()
    suspend fun verifyPin(authCode: String, sessionId: String, application: String) = verifyPinSet(VerifyPinSetRequest(sessionId, authCode, application)).orThrow()
    /** An HTTP error answer becomes the HttpException that the observers' error branch shows. */
    private fun <T> Response<T>.orThrow() = apply { if (!isSuccessful) throw HttpException(this) }
    /**
     * Credentials.basic turns the user name and password into a Basic Authorization value, which
     * is passed to the wire call.
     */
    suspend fun getOldSupplyPoints(userName: String, password: String) = oldSupplyPointSet(Credentials.basic(userName, password))
    suspend fun migrate(user: String, password: String, filter: String) = migrationSet(Credentials.basic(user, password), filter)
    /**
     * For a group with accounts 100 and 200, partners gives "(PARTNER_ID eq '100' or PARTNER_ID eq
     * '200')", and an empty group gives "()".
     */
    suspend fun getIdentityContracts(group: AccountGroup): List<Contract> = contractSet(partners("PARTNER_ID", group)).getResults()!!
    suspend fun getConsumption(contractId: String) = consumptionSet("(ContractID eq '$contractId')")
    suspend fun getSensorMixSet(contractId: String) = sensorMixSet("(CONTRACT_ID eq '$contractId')")
    /**
     * The CALLER value is fixed; only the contract id changes.
     */
    suspend fun getEvalAblPortalSet(contract: Contract) = getZEvalAblPortalSet("(CALLER eq 'I24' and VERTRAG eq '${contract.CONTRACT_ID}')")
    suspend fun getPremSet(contract: Contract) = zPremSet("(VERTRAG eq '${contract.CONTRACT_ID}')")
    suspend fun getMeterHistory(contract: Contract) = zMeterHistorySet("(VERTRAG eq '${contract.CONTRACT_ID}')")
    suspend fun getHistory(contractId: String) = getZConsumptionMassCalcDataSet("(ContractID eq '$contractId')")
    suspend fun getBills(contractId: String) = billsViewSet("(VERTRAG eq '$contractId')")
    /**
     * getPlan and getPdfContract share one wire call and are told apart by its first argument,
     * "BBP" or "SRI".
     */
    suspend fun getPlan(contractId: String) = pdfSet("BBP", contractId)
    suspend fun getPdfContract(attachSri: String) = pdfSet("SRI", attachSri)
    suspend fun getAgreements(group: AccountGroup) = getAgreements(partners("GPART", group))
    suspend fun getReceivedPayments(group: AccountGroup) = getReceivedPayments(partners("GPART", group))
    suspend fun getOtherPayments(group: AccountGroup) = receivableSet(partners("GPART", group))
    suspend fun getOtherDocuments(group: AccountGroup) = getZDdppSet(partners("GPART", group))
    suspend fun getDunningData(group: AccountGroup) = getDunningData(partners("PARTNER_ID", group))
    /**
     * The partner clause is wrapped again. For accounts 100 and 200 and subCat "X", the filter is
     * "((Partner eq '100' or Partner eq '200') and SubCat eq 'X' )", with the trailing space kept.
     */
    suspend fun getDocuments(group: AccountGroup, subCat: String) = getDocuments("(${partners("Partner", group)} and SubCat eq '$subCat' )")
    /**
     * Same filter shape as getDocuments, with a fixed service group in place of the subcategory.
     */
    suspend fun getDocumentsForUser(group: AccountGroup) = getDocuments("(${partners("Partner", group)} and ServiceGroup eq 'FINANCE' )")
    suspend fun getNonCommoditySet(partner: String, noncomType: String) = getNonCommoditySet("(Partner eq '$partner' and NoncomType eq '$noncomType')")
    suspend fun getMarketingInfo(group: AccountGroup) = marketingSet(partners("PARTNER", group))
    /**
     * renameSupplyPoint and setElko pass their arguments straight into request bodies, with no
     * filter built.
     */
    suspend fun renameSupplyPoint(vstelle: String, title: String) = renameSet(RenameRequest(vstelle, title))
    suspend fun setElko(partner: String, elkoType: String) = elkoSet(SetElkoRequest(partner, elkoType))

    /** A call-me-back activity: description, note, partner, process, contract (EIC/EAN) and an optional image. */
    suspend fun postCallMeBack(description: String, note: String, partner: String, process: String, eicean: String, image: String) =
        postActivity(CreateActivityRequest(description, note, partner, eicean, image.ifEmpty { null }, process))

    /** The terms PDFs and other files live on web hosts: they are fetched from the backend's address. */
    suspend fun downloadFileWithDynamicUrlSync(url: String) = download(Api.localUrl(url))
}
