/*
 * Declares the backend calls as Retrofit suspend functions, so every call must run inside a
 * coroutine. Each one maps to an HTTP method and a path relative to the base URL the Retrofit
 * instance is built with. The return type decides how failures arrive. A Response<T> hands the
 * caller the status code and error body, a plain body type is converted from JSON and throws on a
 * non-2xx status, and ResponseBody leaves reading and closing the raw stream to the caller.
 */
package cz.mitabex.innosvet.api

import cz.mitabex.innosvet.api.Request.*
import cz.mitabex.innosvet.api.Response.*
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.*

/**
 * The backend's wire form: SAP Gateway OData v2 entity sets under sap/ (lists {"d":{"results":[…]}},
 * entities {"d":{…}}, errors {"error":{…}}), the payment gateway under payu/, app data under app/.
 */
interface SapApi {
    // Wrapped in Response, so a non-2xx status comes back as a value rather than an exception.
    @GET("sap/AccountSet") suspend fun getAccounts(): Response<AccountResponse>
    @POST("sap/UserStatusSet") suspend fun getUserStatus(@Body request: UserStatusRequest): UserStatusResponse
    // The backslash stops Kotlin from reading $filter as a string template, so the query key is
    // literally $filter, the OData filter option. The caller builds the whole filter expression,
    // and Retrofit URL-encodes it.
    @GET("sap/PinSet") suspend fun getPinSet(@Query("\$filter") filter: String): GetPinSetResponse
    @POST("sap/PinSet") suspend fun postSendPinSet(@Body request: SendPinSetRequest): Response<SendPinResponseResponse>
    @POST("sap/VerifyPinSet") suspend fun verifyPinSet(@Body request: VerifyPinSetRequest): Response<VerifyPinResponse>
    @POST("sap/UserRequestCollectionSet") suspend fun postUserRequestCollection(@Body request: UserRequestCollectionRequest): Response<ReadingResponse>
    // postAcceptConditions and postChangeContacts send different bodies to the same AccountSet
    // POST and read the same AccountResponse.
    @POST("sap/AccountSet") suspend fun postAcceptConditions(@Body request: AcceptConditionsRequest): AccountResponse
    @POST("sap/AccountSet") suspend fun postChangeContacts(@Body request: ChangeContactsRequest): AccountResponse
    // Both deletions post to UserDeleteSet; only the request body type differs.
    @POST("sap/UserDeleteSet") suspend fun deleteAccount(@Body request: DeleteAccountRequest): ConditionsResponse
    @POST("sap/UserDeleteSet") suspend fun deleteLocalAccount(@Body request: DeleteLocalAccountRequest): ConditionsResponse
    // The Authorization header is given per call here, and the raw body is returned for the caller
    // to parse and close.
    @GET("sap/OldSupplyPointSet") suspend fun oldSupplyPointSet(@Header("Authorization") credentials: String): ResponseBody
    // A POST that carries only a filter query and no body.
    @POST("sap/MigrationSet") suspend fun migrationSet(@Header("Authorization") credentials: String, @Query("\$filter") filter: String): ResponseBody
    @GET("sap/ContractSet") suspend fun contractSet(@Query("\$filter") filter: String): DashboardResponse
    // The id goes between the single quotes of the OData key; Retrofit URL-encodes path values by
    // default.
    @GET("sap/ContractsSet(ITEM_GUID='{id}')") suspend fun getContractSet(@Path("id") itemGuid: String): ContractsSetResponse
    @GET("sap/ConsumptionSet") suspend fun consumptionSet(@Query("\$filter") filter: String): ConsumptionResponse
    @GET("sap/SensorMixSet") suspend fun sensorMixSet(@Query("\$filter") filter: String): SensorMixSetResponse
    @GET("sap/SensorDataSet(EXT_UI='{id}')") suspend fun getSensorDataSet(@Path("id") ean: String): SensorDataResponse
    @GET("sap/ZEvalAblPortalSet") suspend fun getZEvalAblPortalSet(@Query("\$filter") filter: String): ZEvalAblPortalSetResponse
    @GET("sap/ZPremSet") suspend fun zPremSet(@Query("\$filter") filter: String): ZPremSetResponse
    @GET("sap/ZB2BPremViewSet") suspend fun getZB2BPremViewSet(@Query("\$filter") filter: String): ZPremSetResponse
    @GET("sap/ZMeterHistorySet") suspend fun zMeterHistorySet(@Query("\$filter") filter: String): ZMeterHistorySetResponse
    @POST("sap/ReadingSet") suspend fun postReadingSet(@Body request: ReadingRequestSet): Response<ReadingResponse>
    @POST("sap/UploadReadingSet") suspend fun uploadReadingSet(@Body request: UploadReadingRequest): Response<ReadingResponse>
    @POST("sap/NewMeterSet") suspend fun postNewMeter(@Body request: NewMeterRequest): Response<ReadingResponse>
    @GET("sap/ZConsumptionMassCalcDataSet") suspend fun getZConsumptionMassCalcDataSet(@Query("\$filter") filter: String): HistoryResponse
    @GET("sap/BillsViewSet") suspend fun billsViewSet(@Query("\$filter") filter: String): BillsResponse
    @GET("sap/BillingViewSet(VERTRAG='{id}')") suspend fun getDepositsData(@Path("id") id: String): DepositBillingViewResponse
    @GET("sap/PdfSet(DocType='{type}',DocKey='{key}')") suspend fun pdfSet(@Path("type") type: String, @Path("key") key: String): PdfResponse
    // ChangeDepositSet, ChangeAddressSet, CreateActivitySet and TokenSet all answer with
    // UploadTokenResponse, which carries the minimum supported app version.
    @POST("sap/ChangeDepositSet") suspend fun postChangeDeposit(@Body request: ChangeDepositRequest): UploadTokenResponse
    @GET("sap/ZInstPlnSet") suspend fun getAgreements(@Query("\$filter") filter: String): AgreementsResponse
    @GET("sap/ReceivedPaymentSet") suspend fun getReceivedPayments(@Query("\$filter") filter: String): ReceivedPaymentsResponse
    @GET("sap/ReceivableSet") suspend fun receivableSet(@Query("\$filter") filter: String): OtherPaymentsResponse
    @GET("sap/ZDdppSet") suspend fun getZDdppSet(@Query("\$filter") filter: String): OtherDocumentsResponse
    @GET("sap/DunningDataSet") suspend fun getDunningData(@Query("\$filter") filter: String): DunningDataResponse
    @GET("sap/DocumentSet") suspend fun getDocuments(@Query("\$filter") filter: String): DocumentsResponse
    @GET("sap/NonCommoditySet") suspend fun getNonCommoditySet(@Query("\$filter") filter: String): NonCommoditySetResponse
    @GET("sap/MarketingSet") suspend fun marketingSet(@Query("\$filter") filter: String): MarketingInfoResponse
    @GET("sap/ElkoSet") suspend fun getElkoSet(): ElkoSetResponse
    @POST("sap/ElkoSet") suspend fun elkoSet(@Body request: SetElkoRequest): AddDeviceResponse
    @GET("sap/ElkoPartnerSet(Partner='{id}')") suspend fun getElko(@Path("id") partner: String): ElkoResponse
    @POST("sap/TermsConditionsSet") suspend fun setElkoTermsAndCondition(@Body request: SetConditionsRequest): ConditionsResponse
    @POST("sap/DeviceSet") suspend fun addDeviceSet(@Body request: AddDeviceRequest): AddDeviceResponse
    // Retrofit leaves a null query value out, so a null token sends no TOKEN parameter. The body
    // is converted straight to a Boolean.
    @GET("sap/DeviceRegistered") suspend fun isRegistered(@Query("TOKEN") token: String?): Boolean
    @POST("sap/RenameSet") suspend fun renameSet(@Body request: RenameRequest): AddDeviceResponse
    @POST("sap/ChangeAddressSet") suspend fun changeAddress(@Body request: ChangeAddressRequest): UploadTokenResponse
    @POST("sap/CreateActivitySet") suspend fun postActivity(@Body request: CreateActivityRequest): UploadTokenResponse
    @POST("sap/TokenSet") suspend fun postToken(@Body request: TokenRequest): UploadTokenResponse
    @POST("payu/orders") suspend fun createOrder(@Body request: CreateOrderRequest): CreateOrderResponse
    @GET("payu/orders/{id}") suspend fun getOrderStatus(@Path("id") orderId: String): OrderStatusResponse
    @GET("app/outage") suspend fun checkOutage(): OutageResponse
    @GET("app/parameters") suspend fun getAppParameters(): AppParametersResponse
    // The caller supplies the whole Basic credentials value. The JSON array is read as a list
    // whose elements may be null.
    @GET("app/services") suspend fun getAppServices(@Header("Authorization") basicAuth: String): List<Service?>
    @GET("app/news") suspend fun getNewsAndBanners(): DataResponse
    @POST("address/suggest") suspend fun getSuggestedAddress(@Body request: SuggestedAddressRequest): SuggestedAddressResponse
    @POST("address/validate") suspend fun validateAddress(@Body request: ValidateAddressRequest): ValidateAddressResponse
    // A @GET without a path needs @Url. An absolute URL replaces the base URL entirely, and a
    // relative one is resolved against it.
    @GET suspend fun download(@Url url: String): ResponseBody
}
