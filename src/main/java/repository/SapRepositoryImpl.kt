/*
 * Wraps each backend call on the Api singleton in a LiveData stream, so UI observers receive a
 * request's progress and its outcome. Most methods share one shape. The coroutine block runs on
 * Dispatchers.IO once the LiveData is observed, emits a loading Resource, calls Api.get(), and
 * then emits either success with the result or error with the caught exception. A few methods hand
 * the whole block to a helper or flow that emits into the same scope, and isRegistered emits a
 * bare Boolean instead of a Resource. The class holds no fields, and every call builds a fresh
 * LiveData, so each observed call issues its own request.
 */
package repository

import android.os.Build

import androidx.lifecycle.liveData

import app.consumption.AccountGroup
import app.login.LoginCredentials

import cz.mitabex.innosvet.api.Api
import cz.mitabex.innosvet.api.Request.AddDeviceRequest
import cz.mitabex.innosvet.api.Request.ChangeAddressRequest
import cz.mitabex.innosvet.api.Request.CreateActivityRequest
import cz.mitabex.innosvet.api.Request.CreateOrderRequest
import cz.mitabex.innosvet.api.Request.NewMeterRequest
import cz.mitabex.innosvet.api.Request.ReadingRequestSet
import cz.mitabex.innosvet.api.Request.UploadReadingRequest
import cz.mitabex.innosvet.api.Request.UserRequestCollectionRequest
import cz.mitabex.innosvet.api.Response.AccountResponse
import cz.mitabex.innosvet.api.Response.AddDeviceResponse
import cz.mitabex.innosvet.api.Response.AgreementsResponse
import cz.mitabex.innosvet.api.Response.BillingView
import cz.mitabex.innosvet.api.Response.BillsResponse
import cz.mitabex.innosvet.api.Response.ConditionsResponse
import cz.mitabex.innosvet.api.Response.ConsumptionResponse
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.ContractsSetResponse
import cz.mitabex.innosvet.api.Response.CreateOrderResponse
import cz.mitabex.innosvet.api.Response.DepositBillingViewResponse
import cz.mitabex.innosvet.api.Response.DocumentsResponse
import cz.mitabex.innosvet.api.Response.DunningDataResponse
import cz.mitabex.innosvet.api.Response.ElkoResponse
import cz.mitabex.innosvet.api.Response.ElkoSetResponse
import cz.mitabex.innosvet.api.Response.GetPinSetResponse
import cz.mitabex.innosvet.api.Response.HistoryResponse
import cz.mitabex.innosvet.api.Response.MarketingInfoResponse
import cz.mitabex.innosvet.api.Response.NonCommoditySetResponse
import cz.mitabex.innosvet.api.Response.OrderStatusResponse
import cz.mitabex.innosvet.api.Response.OtherDocumentsResponse
import cz.mitabex.innosvet.api.Response.OtherPaymentsResponse
import cz.mitabex.innosvet.api.Response.PdfResponse
import cz.mitabex.innosvet.api.Response.ReadingResponse
import cz.mitabex.innosvet.api.Response.ReceivedPaymentsResponse
import cz.mitabex.innosvet.api.Response.SendPinResponseResponse
import cz.mitabex.innosvet.api.Response.SensorDataResponse
import cz.mitabex.innosvet.api.Response.SensorMixSetResponse
import cz.mitabex.innosvet.api.Response.UploadTokenResponse
import cz.mitabex.innosvet.api.Response.UserStatusResponse
import cz.mitabex.innosvet.api.Response.VerifyPinResponse
import cz.mitabex.innosvet.api.Response.ZBBPSViewList
import cz.mitabex.innosvet.api.Response.ZEvalAblPortalSetResponse
import cz.mitabex.innosvet.api.Response.ZMeterHistorySetResponse
import cz.mitabex.innosvet.api.Response.ZPremSetResponse
import cz.mitabex.innosvet.data.UserData

import retrofit2.Response

import kotlinx.coroutines.Dispatchers

/**
 * Of the methods here, only getIdentityContracts is marked override, so it is the one reachable
 * through the Repository type. Callers need the concrete SapRepositoryImpl to reach the rest.
 */
class SapRepositoryImpl : Repository {

    /**
     * Observers of the returned LiveData see Resource.loading first, then exactly one of success
     * or error.
     */
    fun getPdfDocument(docType: String, docKey: String) = liveData(Dispatchers.IO) {
        // Here the loading emit sits inside the try, unlike most methods below, so an exception
        // thrown while emitting loading also ends as an error Resource.
        try {
            emit(Resource.loading<PdfResponse?>())
            // docType and docKey are forwarded in that order. Both are Strings, so swapping them
            // would still compile.
            val response = Api.get().pdfSet(docType, docKey)
            emit(Resource.success<PdfResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<PdfResponse?>(exception))
        }
    }

    fun getHistory(contractId: String) = liveData(Dispatchers.IO) {
        // Loading is emitted before the try in this and most later methods, so observers always
        // get it before the request starts.
        emit(Resource.loading<HistoryResponse?>())
        try {
            // Api.get() is called inside the try, so a failure to obtain the client is reported
            // the same way as a failed request.
            val response = Api.get().getHistory(contractId)
            emit(Resource.success<HistoryResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<HistoryResponse?>(exception))
        }
    }

    fun getPinSet() = liveData(Dispatchers.IO) {
        emit(Resource.loading<GetPinSetResponse?>())
        try {
            // This call takes no arguments, so which PIN set comes back is decided entirely on the
            // Api side.
            val response = Api.get().getPinSet()
            emit(Resource.success<GetPinSetResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<GetPinSetResponse?>(exception))
        }
    }

    fun getReceivedPayments(accountGroup: AccountGroup) = liveData(Dispatchers.IO) {
        emit(Resource.loading<ReceivedPaymentsResponse?>())
        try {
            // The whole AccountGroup is handed to the Api, which picks out whatever accounts it
            // needs from it.
            val response = Api.get().getReceivedPayments(accountGroup)

            emit(Resource.success<ReceivedPaymentsResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<ReceivedPaymentsResponse?>(exception))
        }
    }

    fun getSensorData(ean: String) = liveData(Dispatchers.IO) {
        emit(Resource.loading<SensorDataResponse?>())
        try {
            // The ean value is passed to getSensorDataSet unchanged, and the result is typed as
            // SensorDataResponse.
            val response = Api.get().getSensorDataSet(ean)

            emit(Resource.success<SensorDataResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<SensorDataResponse?>(exception))
        }
    }

    fun getSensorMixSet(contractId: String) = liveData(Dispatchers.IO) {
        emit(Resource.loading<SensorMixSetResponse?>())
        try {
            // The data is keyed by contract id here, while getSensorData above is keyed by ean.
            val response = Api.get().getSensorMixSet(contractId)

            emit(Resource.success<SensorMixSetResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<SensorMixSetResponse?>(exception))
        }
    }

    fun getUserStatus() = liveData(Dispatchers.IO) {
        emit(Resource.loading<UserStatusResponse?>())
        try {
            val response = Api.get().getUserStatus()

            emit(Resource.success<UserStatusResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<UserStatusResponse?>(exception))
        }
    }

    fun getPremSet(contract: Contract) = liveData(Dispatchers.IO) {
        emit(Resource.loading<ZPremSetResponse?>())
        try {
            // The full Contract object is sent, not just an id, and the same holds for
            // getEvalAblPortalSet and getMeterHistory.
            val response = Api.get().getPremSet(contract)

            emit(Resource.success<ZPremSetResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<ZPremSetResponse?>(exception))
        }
    }

    fun getEvalAblPortalSet(contract: Contract) = liveData(Dispatchers.IO) {
        emit(Resource.loading<ZEvalAblPortalSetResponse?>())
        try {
            val response = Api.get().getEvalAblPortalSet(contract)

            emit(Resource.success<ZEvalAblPortalSetResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<ZEvalAblPortalSetResponse?>(exception))
        }
    }

    /**
     * The emitted type is ResponseBody, matching what the migration returns. users, migrationUser,
     * migrationPassword and email are forwarded without any checks.
     */
    fun updateUserData(users: List<UserData>, migrationUser: String, migrationPassword: String, email: String?) =
        liveData(Dispatchers.IO) {
            // toMutableList makes a new list, so the helper can change it without touching the
            // caller's users. Note the argument order: email comes before migrationUser and
            // migrationPassword.
            migrateCoroutine(users.toMutableList(), email, migrationUser, migrationPassword)
        }

    fun acceptConditions() = liveData(Dispatchers.IO) {
        // Everything emitted on this LiveData comes from postAcceptConditionsBlock; this method
        // adds no loading or error Resource of its own.
        postAcceptConditionsBlock()
    }

    fun createActivity(createActivityRequest: CreateActivityRequest) = liveData(Dispatchers.IO) {
        emit(Resource.loading<UploadTokenResponse?>())
        try {
            // The activity result is typed as UploadTokenResponse, the same type that
            // postCallMeBack and changeAddress emit.
            val response = Api.get().postActivity(createActivityRequest)

            emit(Resource.success<UploadTokenResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<UploadTokenResponse?>(exception))
        }
    }

    fun postCallMeBack(
        description: String,
        note: String,
        partner: String,
        process: String,
        eicean: String,
        image: String
    ) = liveData(Dispatchers.IO) {
        emit(Resource.loading<UploadTokenResponse?>())
        try {
            val response =
                Api.get().postCallMeBack(description, note, partner, process, eicean, image)

            emit(Resource.success<UploadTokenResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<UploadTokenResponse?>(exception))
        }
    }

    /**
     * accountId, phone and email are all Strings and are passed positionally;
     * postChangeContactsSuspend takes them in reverse order.
     */
    fun changeContacts(accountId: String, phone: String?, email: String?) = liveData(Dispatchers.IO) {
        // No loading, success or error is emitted here; the observer sees only what
        // postChangeContactsSuspend emits. Either phone or email may be null.
        postChangeContactsSuspend(email, phone, accountId)
    }

    fun addNewMeter(newMeterRequest: NewMeterRequest) = liveData(Dispatchers.IO) {
        // The retrofit Response is wrapped inside success without being inspected. A success Resource can
        // still carry whatever outcome that Response reports.
        emit(Resource.loading<Response<ReadingResponse>?>())
        try {
            val response = Api.get().postNewMeter(newMeterRequest)
            emit(Resource.success<Response<ReadingResponse>?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<Response<ReadingResponse>?>(exception))
        }
    }

    fun sendPin(
        businessPartner: String?,
        variableSymbol: String?,
        taxNumber: String?,
        pod: String?,
        contract: String?,
        application: String
    ) = liveData(Dispatchers.IO) {
        // The loading Resource's type argument must match the success and error ones below,
        // because they all flow through one LiveData.
        emit(Resource.loading<Response<SendPinResponseResponse>?>())
        try {
            // Any of the five identifiers may be null and is forwarded as is; only application is
            // required to be non-null.
            val response = Api.get().sendPin(businessPartner, variableSymbol, taxNumber, pod, contract, application)
            emit(Resource.success<Response<SendPinResponseResponse>?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<Response<SendPinResponseResponse>?>(exception))
        }
    }

    fun sendReadings(set: ReadingRequestSet) = liveData(Dispatchers.IO) {
        emit(Resource.loading<Response<ReadingResponse>?>())
        try {
            // As in addNewMeter, the raw retrofit Response is emitted, so the observer has to
            // check its status and body.
            val response = Api.get().postReadingSet(set)
            emit(Resource.success<Response<ReadingResponse>?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<Response<ReadingResponse>?>(exception))
        }
    }

    fun postUserRequestCollection(userRequestCollectionRequest: UserRequestCollectionRequest) =
        liveData(Dispatchers.IO) {
            emit(Resource.loading<Response<ReadingResponse>?>())
            try {
                // The result shares the Response<ReadingResponse> type with the reading uploads,
                // so observers can handle all of them alike.
                val response = Api.get().postUserRequestCollection(userRequestCollectionRequest)
                emit(Resource.success<Response<ReadingResponse>?>(response))
            } catch (exception: Exception) {
                emit(Resource.error<Response<ReadingResponse>?>(exception))
            }
        }

    /**
     * This is the same shape as setElko below. The two differ only in which Api method is
     * called.
     */
    fun renameSupplyPoint(vstelle: String, title: String) = liveData(Dispatchers.IO) {
        emit(Resource.loading<AddDeviceResponse?>())
        try {
            // vstelle and title are forwarded in that order to renameSupplyPoint.
            val response = Api.get().renameSupplyPoint(vstelle, title)
            emit(Resource.success<AddDeviceResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<AddDeviceResponse?>(exception))
        }
    }

    fun setElko(partner: String, elkoType: String) = liveData(Dispatchers.IO) {
        emit(Resource.loading<AddDeviceResponse?>())
        try {
            // partner comes first and elkoType second, both Strings, so the compiler will not
            // catch a swap.
            val response = Api.get().setElko(partner, elkoType)
            emit(Resource.success<AddDeviceResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<AddDeviceResponse?>(exception))
        }
    }

    fun setElkoConditions(partner: String) = liveData(Dispatchers.IO) {
        // This method emits nothing itself; it relies on setElkoConditionsBlock to report progress
        // and outcome for the partner.
        setElkoConditionsBlock(partner)
    }

    fun uploadReading(uploadReadingRequest: UploadReadingRequest) = liveData(Dispatchers.IO) {
        emit(Resource.loading<Response<ReadingResponse>?>())
        try {
            // The reading is sent through uploadReadingSet rather than postReadingSet, which
            // sendReadings uses; both return Response<ReadingResponse>.
            val response = Api.get().uploadReadingSet(uploadReadingRequest)
            emit(Resource.success<Response<ReadingResponse>?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<Response<ReadingResponse>?>(exception))
        }
    }

    fun isRegistered(installation_id: String) = liveData(Dispatchers.IO) {
        try {
            // No loading state is emitted, and the observer receives only the Boolean that
            // isRegistered returns.
            val isRegistered = Api.get().isRegistered(installation_id)
            emit(isRegistered)
        } catch (exception: Exception) {
            // Every exception maps to false, so an observer cannot tell a failed request from an
            // installation that is not registered.
            emit(false)
        }
    }

    /**
     * The three Strings are forwarded positionally and passed as given.
     */
    fun verifyPin(
        authCode: String,
        sessionId: String,
        application: String
    ) = liveData(Dispatchers.IO) {
        emit(Resource.loading<Response<VerifyPinResponse>?>())
        try {
            // authCode, sessionId and application go to verifyPin in that order, and a success
            // Resource still needs its Response status checked.
            val response = Api.get().verifyPin(authCode, sessionId, application)

            emit(Resource.success<Response<VerifyPinResponse>?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<Response<VerifyPinResponse>?>(exception))
        }
    }

  /**
   * Unlike the other methods, the type argument here is List<Contract> rather than a nullable
   * type.
   */
  override fun getIdentityContracts(
      accountGroup: AccountGroup,
      loginCredentials: LoginCredentials
  ) = liveData(Dispatchers.IO) {
      emit(Resource.loading<List<Contract>>())
      try {
          // Only accountGroup is sent to the Api; the contracts list returned is wrapped directly
          // as the success value.
          val response = Api.get().getIdentityContracts(accountGroup)
          emit(Resource.success<List<Contract>>(response))
      } catch (exception: Exception) {
          emit(Resource.error<List<Contract>>(exception))
      }
  }

    fun addDeviceSet(guid: String?, token: String, accountGroup: AccountGroup) =
        liveData(Dispatchers.IO) {
            try {
                // Loading is emitted inside the try, so any failure while building the request
                // below also ends as an error Resource.
                emit(Resource.loading<AddDeviceResponse?>())
                // The device label is built from three Build fields: DEVICE "a", MODEL "b" and
                // PRODUCT "c" give "a b (c)".
                val device = Build.DEVICE + " " + Build.MODEL + " (" + Build.PRODUCT + ")"

                var accounts = ""

                // Each AccountID is appended with a trailing comma. For example, IDs 11 and 22
                // give "11,22,".
                for (ag in accountGroup.accountsList) {
                        accounts += ag.AccountID + ","
                }

                // drop the trailing comma
                if (accounts.length > 1){
                    // Dropping the last character turns "11,22," into "11,22". An empty
                    // accountsList leaves the string empty, and the length check skips it.
                    accounts = accounts.substring(0,accounts.length-1)
                }
                // The OS release string from Build, such as "13", is sent alongside the device
                // label.
                val osVersion = Build.VERSION.RELEASE
                val request =
                    AddDeviceRequest(device, osVersion, token, guid, accounts)
                val response = Api.get().addDeviceSet(request)
                emit(Resource.success<AddDeviceResponse?>(response))
            } catch (exception: Exception) {
                emit(Resource.error<AddDeviceResponse?>(exception))
            }
        }

    fun changeAddress(
        changeAddressRequest: ChangeAddressRequest
    ) = liveData(Dispatchers.IO) {
        emit(Resource.loading<UploadTokenResponse?>())
        try {
            // The change request is sent as built by the caller, with no check on it here.
            val response = Api.get().changeAddress(changeAddressRequest)
            emit(Resource.success<UploadTokenResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<UploadTokenResponse?>(exception))
        }
    }

    fun createPayment(
        amountString: String,
        bbpsView: ZBBPSViewList,
        depositBillingView: BillingView,
        contract: Contract
    ) = liveData(Dispatchers.IO) {
        // The arguments are reordered for ChangeDepositFlow, with contract before
        // depositBillingView. Passing this hands the flow the LiveData scope, so whatever load
        // emits becomes this LiveData's values.
        ChangeDepositFlow(amountString, bbpsView, contract, depositBillingView).load(this)
    }

    fun createOrder(createOrderRequest: CreateOrderRequest) = liveData(Dispatchers.IO) {
        emit(Resource.loading<CreateOrderResponse?>())
        try {
            // The createOrderRequest is forwarded unchanged; getOrderStatus below queries an order
            // by its id.
            val response = Api.get().createOrder(createOrderRequest)
            emit(Resource.success<CreateOrderResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<CreateOrderResponse?>(exception))
        }
    }

    fun deleteAccount() = liveData(Dispatchers.IO) {
        // The block consists only of DeleteAccountContinuation(); nothing is emitted here.
        DeleteAccountContinuation()
    }

    fun deleteLocalAccount() = liveData(Dispatchers.IO) {
        // This works the same way as deleteAccount, but calls DeleteLocalAccountContinuation().
        DeleteLocalAccountContinuation()
    }

    fun getAccountInfo() = liveData(Dispatchers.IO) {
        emit(Resource.loading<Response<AccountResponse>?>())
        try {
            // getAccounts takes no arguments and returns a raw retrofit Response, so a success
            // Resource may still carry an HTTP error.
            val response = Api.get().getAccounts()
            emit(Resource.success<Response<AccountResponse>?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<Response<AccountResponse>?>(exception))
        }
    }

    fun getAgreements(accountGroup: AccountGroup) = liveData(Dispatchers.IO) {
        emit(Resource.loading<AgreementsResponse?>())
        try {
            // The agreements are fetched for the whole AccountGroup rather than for one contract.
            val response = Api.get().getAgreements(accountGroup)

            emit(Resource.success<AgreementsResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<AgreementsResponse?>(exception))
        }
    }

    fun getBills(contractId: String) = liveData(Dispatchers.IO) {
        emit(Resource.loading<BillsResponse?>())
        try {
            // The bills are keyed by contractId, and the value is passed through unchanged.
            val response = Api.get().getBills(contractId)

            emit(Resource.success<BillsResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<BillsResponse?>(exception))
        }
    }

    fun getConsumption(contractId: String) = liveData(Dispatchers.IO) {
        emit(Resource.loading<ConsumptionResponse?>())
        try {
            // Consumption is fetched by contractId, the same key that getBills and getHistory use.
            val response = Api.get().getConsumption(contractId)

            emit(Resource.success<ConsumptionResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<ConsumptionResponse?>(exception))
        }
    }

    fun getContractsSet(itemGuid: String) = liveData(Dispatchers.IO) {
        emit(Resource.loading<ContractsSetResponse?>())
        try {
            // The public name is getContractsSet, but it calls Api.getContractSet with itemGuid.
            val response = Api.get().getContractSet(itemGuid)

            emit(Resource.success<ContractsSetResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<ContractsSetResponse?>(exception))
        }
    }

    fun getDepositBillingView(contract: String) = liveData(Dispatchers.IO) {
        emit(Resource.loading<DepositBillingViewResponse?>())
        try {
            // The data comes from Api.getDepositsData, and its result type is
            // DepositBillingViewResponse.
            val response = Api.get().getDepositsData(contract)

            emit(Resource.success<DepositBillingViewResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<DepositBillingViewResponse?>(exception))
        }
    }

    fun getPdfContract(code: String) = liveData(Dispatchers.IO) {
        emit(Resource.loading<PdfResponse?>())
        try {
            // The PDF is fetched by code and emitted with the same PdfResponse type as
            // getPdfDocument and getPdfBill.
            val response = Api.get().getPdfContract(code)
            emit(Resource.success<PdfResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<PdfResponse?>(exception))
        }
    }

    fun getDocuments(
        accountGroup: AccountGroup,
        code: String
    ) = liveData(Dispatchers.IO) {
        emit(Resource.loading<DocumentsResponse?>())
        try {
            // Both accountGroup and code go to the Api, whereas getDocumentsForUser below sends
            // only the accountGroup. Both emit DocumentsResponse.
            val response = Api.get().getDocuments(accountGroup, code)

            emit(Resource.success<DocumentsResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<DocumentsResponse?>(exception))
        }
    }

    fun getDunningData(accountGroup: AccountGroup) = liveData(Dispatchers.IO) {
        emit(Resource.loading<DunningDataResponse?>())
        try {
            // Dunning data is requested for the whole AccountGroup.
            val response = Api.get().getDunningData(accountGroup)

            emit(Resource.success<DunningDataResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<DunningDataResponse?>(exception))
        }
    }

    fun getElko(elkoId: String) = liveData(Dispatchers.IO) {
        emit(Resource.loading<ElkoResponse?>())
        try {
            // A single record is fetched by elkoId, while getElkoSet below takes no key.
            val response = Api.get().getElko(elkoId)

            emit(Resource.success<ElkoResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<ElkoResponse?>(exception))
        }
    }

    fun getElkoSet() = liveData(Dispatchers.IO) {
        emit(Resource.loading<ElkoSetResponse?>())
        try {
            // No arguments are passed here, so the set returned is decided entirely on the Api
            // side.
            val response = Api.get().getElkoSet()

            emit(Resource.success<ElkoSetResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<ElkoSetResponse?>(exception))
        }
    }

    fun getDocumentsForUser(accountGroup: AccountGroup) = liveData(Dispatchers.IO) {
        emit(Resource.loading<DocumentsResponse?>())
        try {
            // This emits the same DocumentsResponse type as getDocuments, so observers of either
            // can share handling.
            val response = Api.get().getDocumentsForUser(accountGroup)

            emit(Resource.success<DocumentsResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<DocumentsResponse?>(exception))
        }
    }

    fun getMarketingInfo(accountGroup: AccountGroup) = liveData(Dispatchers.IO) {
        emit(Resource.loading<MarketingInfoResponse?>())
        try {
            // Marketing info is fetched for the AccountGroup as a whole.
            val response = Api.get().getMarketingInfo(accountGroup)

            emit(Resource.success<MarketingInfoResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<MarketingInfoResponse?>(exception))
        }
    }

    fun getMeterHistory(contract: Contract) = liveData(Dispatchers.IO) {
        emit(Resource.loading<ZMeterHistorySetResponse?>())
        try {
            // The whole Contract is sent, matching getPremSet and getEvalAblPortalSet.
            val response = Api.get().getMeterHistory(contract)

            emit(Resource.success<ZMeterHistorySetResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<ZMeterHistorySetResponse?>(exception))
        }
    }

    /**
     * Both arguments are Strings. Keep the partner first and the non-commodity type second,
     * because the compiler will not catch a swap.
     */
    fun getNonCommoditySet(partner: String, noncomType: String) = liveData(Dispatchers.IO) {
        emit(Resource.loading<NonCommoditySetResponse?>())
        try {
            // partner and noncomType are forwarded in that order, as the method's own comment
            // requires.
            val response = Api.get().getNonCommoditySet(partner, noncomType)

            emit(Resource.success<NonCommoditySetResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<NonCommoditySetResponse?>(exception))
        }
    }

    fun getOrderStatus(orderId: String) = liveData(Dispatchers.IO) {
        emit(Resource.loading<OrderStatusResponse?>())
        try {
            // The orderId is forwarded unchanged, and the status is typed as OrderStatusResponse.
            val response = Api.get().getOrderStatus(orderId)

            emit(Resource.success<OrderStatusResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<OrderStatusResponse?>(exception))
        }
    }

    fun getOtherDocuments(accountGroup: AccountGroup) = liveData(Dispatchers.IO) {
        emit(Resource.loading<OtherDocumentsResponse?>())
        try {
            // Other documents are fetched per AccountGroup and emitted as OtherDocumentsResponse.
            val response = Api.get().getOtherDocuments(accountGroup)

            emit(Resource.success<OtherDocumentsResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<OtherDocumentsResponse?>(exception))
        }
    }

    fun getOtherPayments(accountGroup: AccountGroup) = liveData(Dispatchers.IO) {
        emit(Resource.loading<OtherPaymentsResponse?>())
        try {
            // Other payments are fetched per AccountGroup, alongside getReceivedPayments, which
            // has the same shape.
            val response = Api.get().getOtherPayments(accountGroup)

            emit(Resource.success<OtherPaymentsResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<OtherPaymentsResponse?>(exception))
        }
    }

    fun getPdfBill(id: String) = liveData(Dispatchers.IO) {
        emit(Resource.loading<PdfResponse?>())
        try {
            // The bill PDF is fetched through Api.getPlan with the id and emitted as a
            // PdfResponse.
            val response = Api.get().getPlan(id)

            emit(Resource.success<PdfResponse?>(response))
        } catch (exception: Exception) {
            emit(Resource.error<PdfResponse?>(exception))
        }
    }

}
