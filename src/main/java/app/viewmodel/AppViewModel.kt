/*
 * Holds app-wide session state and gives screens LiveData streams fetched through
 * mitabexRepository, which is built here from the preference store, and through repository. The
 * account stream is built once. It groups the returned accounts by identity and picks the selected
 * identity, which later drives contract, message and commodity lookups. Keyed maps keep the first
 * LiveData returned for a customer, identity, contract or device, so repeat calls share one
 * request. reset and clearCaches drop those maps so the next call fetches again. Several calls
 * force their arguments with !!, so callers must pass non-null values.
 */
package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.liveData
import com.amazonaws.mobile.client.AWSMobileClient
import com.orm.SugarDb
import cz.mitabex.innosvet.api.Request.ChangeAddressRequest
import cz.mitabex.innosvet.api.Request.CreateActivityRequest
import cz.mitabex.innosvet.api.Response.AccountData
import cz.mitabex.innosvet.api.Response.AccountResponse
import cz.mitabex.innosvet.api.Response.AddDeviceResponse
import cz.mitabex.innosvet.api.Response.AppParametersResponse
import cz.mitabex.innosvet.api.Response.ConditionsResponse
import cz.mitabex.innosvet.api.Response.ConsumptionResponse
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.ContractsSetResponse
import cz.mitabex.innosvet.api.Response.DataResponse
import cz.mitabex.innosvet.api.Response.DepositBillingViewResponse
import cz.mitabex.innosvet.api.Response.MarketingInfoResponse
import cz.mitabex.innosvet.api.Response.Message
import cz.mitabex.innosvet.api.Response.OutageResponse
import cz.mitabex.innosvet.api.Response.SensorMixSetResponse
import cz.mitabex.innosvet.api.Response.Service
import cz.mitabex.innosvet.api.Response.SuggestedAddressResponse
import cz.mitabex.innosvet.api.Response.UploadTokenResponse
import cz.mitabex.innosvet.api.Response.UserStatusResponse
import cz.mitabex.innosvet.api.Response.ValidateAddressResponse
import cz.mitabex.innosvet.data.UserData
import retrofit2.Response
import app.consumption.AccountGroup
import app.consumption.Notification
import app.login.LoginCredentials
import repository.MitabexRepository
import repository.Resource
import app.datastore.SharedPrefsDataStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import okhttp3.ResponseBody

/**
 * Takes the preference store that the view model reads the last identity and device GUID from, and
 * hands the same store to the repository built in init.
 */
class AppViewModel(val preferenceStore: SharedPrefsDataStore) : BaseViewModel() {

    var scannedLowTariff: String? = null
    var  settings: Notification? = null
    var appParameters: AppParametersResponse? = null
    var busy : Boolean = false
    var demoMode : Boolean = false
    var documentKey : String? = null
    val loadingState =  MutableLiveData<Boolean>()
    /**
     * Set only by the account observer, so it stays null until the first successful account
     * response.
     */
    var identities : MutableList<AccountGroup>? = null
    /**
     * Created lazily by accountLiveData and set back to null by reset, so isAccountLoaded reports
     * whether the stream has been built, not whether data has arrived.
     */
    private var accountSource: MediatorLiveData<Resource<Response<AccountResponse>?>>? = null
    val selectedIdentity =  MutableLiveData<AccountGroup>()
    val selectedContract = MutableLiveData<Contract>()
    val contractList = MutableLiveData<List<Contract>>()
    var contracts : List<Contract>? = null
    var loginPassword : String? = null


    /**
     * Fetched once by getDataResponse and read by updateUnreadCount; neither reset nor clearCaches
     * clears it.
     */
    private var dataResponse : LiveData<Resource<DataResponse?>>? =null
    val unreadMessageCount : MutableLiveData<Int> =  MutableLiveData()

    /**
     * Builds groups in the order each ZIdentityID first appears: the first account of an identity
     * starts a new AccountGroup and later ones are added to it. For accounts with identities A, B,
     * A the result is two groups, A holding two accounts and B one. A null list gives an empty
     * list.
     */
    private fun groupAccountsByIdentity(accounts : List<AccountData>?) : MutableList<AccountGroup> {
        val arrayList = mutableListOf<AccountGroup>()
        accounts?.forEach() {
            if (arrayList.count { ag->ag.identityId== it.ZIdentityID } > 0)
                arrayList.first {  ag->ag.identityId== it.ZIdentityID }.addAccount(it)
            else
                arrayList.add(AccountGroup(it))
        }
        return arrayList
    }

    /**
     * Counts messages that are valid and not yet read, after getValidMessages filters them against
     * the current contracts and whether the selected identity is standard. With no selected
     * identity the count is left unchanged; with no loaded data response it becomes 0.
     */
    private fun updateUnreadCount() {
        val identity = selectedIdentity.value ?: return
        val messages = dataResponse?.value?.data?.body?.getValidMessages(contracts.orEmpty(), identity.isStandard())
        unreadMessageCount.value = messages?.count { it.isValid && !it.isReaded } ?: 0
    }

    /**
     * The JvmName avoids a JVM signature clash with the setter of the contracts property. This
     * setter also pushes the list to contractList for observers, which assigning contracts
     * directly does not do.
     */
    @JvmName("setContracts1")
    fun setContracts(value : List<Contract>?) {
        contracts = value
        contractList.value = value
    }
    @JvmName("getContracts1")
    fun getContracts() = this.contracts

    val softOutage : MutableLiveData<Boolean> = MutableLiveData()
    private val mitabexRepository : MitabexRepository
    var outageReason: String? = null
    var scannedHighTariff: String? = null


    /**
     * Each cache maps a key to the first LiveData returned for it. An entry is reused even after
     * it emits an error, except in getConsumption.
     */
    private val contractsCache : HashMap<String,LiveData<Resource<List<Contract>>>> = HashMap()
    private val consumptionCache : HashMap<String,LiveData<Resource<ConsumptionResponse?>>> = HashMap()

    private val sensorMixCache : HashMap<String,LiveData<Resource<SensorMixSetResponse?>>> = HashMap()

    private val contractSetCache : HashMap<String,LiveData<Resource<ContractsSetResponse?>>> = HashMap()
    private val depositCache : HashMap<String,LiveData<Resource<DepositBillingViewResponse?>>> = HashMap()

    private val marketingCache : HashMap<String,LiveData<Resource<MarketingInfoResponse?>>> = HashMap()
    /**
     * Loaded once by getServices; reset and clearCaches leave it in place.
     */
    private var services : LiveData<Resource<List<Service?>?>>? = null

    /**
     * Dropping accountSource makes the next read of accountLiveData build a new mediator and
     * request the account again.
     */
    fun reset () {
        accountSource = null
        clearCaches()
    }


    fun getBillingInfo(accountId : String) : LiveData<Resource<ResponseBody?>> {

        return mitabexRepository.getFile(accountId)
    }

    fun getBillingInfoForUsers(accountId:String?): LiveData<Resource<ResponseBody>> {
        val credentials = UserData.getAllActive()
        val primary = UserData.getPrimaryUserData()

        return repository.updateUserData(credentials, primary.getUserName(), primary.getPassword(), accountId)
    }


    fun changeAddress(address: ChangeAddressRequest?) : LiveData<Resource<UploadTokenResponse?>> {
        return repository.changeAddress(address!!)
    }

    fun getPinSet() = repository.getPinSet()

    val conditions get() =repository.deleteAccount()

    val conditionsSet get() = repository.deleteLocalAccount()

    /**
     * Throws a NullPointerException when there is neither a selected contract nor a commodity
     * contract, or when that contract has no PARTNER_ID.
     */
    val conditionsForPartner : LiveData<Resource<ConditionsResponse>> get() {
        val partner = this.getCommodityContract()!!.PARTNER_ID!!
        return repository.setElkoConditions(partner)
    }

    fun setElko(partner: String, elkoType: String) = repository.setElko(partner, elkoType)

    /**
     * Observers that already hold a cleared LiveData keep it; only later getter calls start new
     * requests.
     */
    fun clearCaches() {
        this.contractsCache.clear()
        sensorMixCache.clear()
        consumptionCache.clear()
        contractSetCache.clear()
        depositCache.clear()
        marketingCache.clear()
    }

    fun isAccountLoaded() : Boolean = accountSource != null



    init {
        this.mitabexRepository = MitabexRepository(preferenceStore)
    }

    /**
     * The first read subscribes the mediator to one getAccountInfo request, and later reads return
     * the same mediator until reset. Each emission is forwarded first. Then, on a successful HTTP
     * response, identities is rebuilt and selectedIdentity is set to the group at the chosen
     * index. The source only delivers while the mediator has an active observer.
     */
    val accountLiveData : LiveData<Resource<Response<AccountResponse>?>> get() {
        if (accountSource == null) {
            accountSource = MediatorLiveData<Resource<Response<AccountResponse>?>>()
            accountSource!!.addSource(repository.getAccountInfo(), Observer {
                accountSource!!.value = it
                if (it.isSuccess) {
                    val r = it.data!!
                    if (r.isSuccessful) {
                        identities = groupAccountsByIdentity(r.body()!!.getResults())
                        // Index 0 is used unless a group matches the stored value. For example, if
                        // only the third group matches, id becomes 2.
                        var id = 0
                        val lastId = preferenceStore.getValue(SharedPrefsDataStore.Key.LAST_IDENITY)
                        // last identity matching the stored identity or account id, -1 when none matches
                        val last = identities?.indexOfLast { d ->
                            d.identityId == lastId || d.accountsList.any { it.AccountID == lastId }
                        }
                        if (last != null && last != -1) id = last
                        selectedIdentity.value = identities?.get(id)

                    }
                }
            })
        }
        return accountSource!!
    }

    /**
     * Returns the mediator without creating it, so the result is null before accountLiveData is
     * read and after reset.
     */
    fun getAccountData() : MediatorLiveData<Resource<Response<AccountResponse>?>>? {
        return accountSource
    }
    fun getAccountInfo() : LiveData<Resource<AccountResponse>> {
        return repository.acceptConditions()
    }

    fun loadAppParameters() : LiveData<Resource<AppParametersResponse?>> {
        return mitabexRepository.getAppParameters()
    }

    /**
     * Each read builds a new liveData block that calls AWSMobileClient on the main dispatcher; any
     * exception emits null.
     */
    val cognitoAttributes : LiveData<Map<String,String>?> get() = liveData(Dispatchers.Main) {
        try {
            val attributes = AWSMobileClient.getInstance().userAttributes
            emit( attributes)

        } catch (ex : Exception) {
            emit (null)
        }
    }

    val cognitoUserName get() = liveData(Dispatchers.Main) {
        try {
            val attributes = AWSMobileClient.getInstance().userAttributes

            // Keeps only the first word of given_name. For example, family X with given "A B"
            // gives "X A". A missing attribute appears as the text null.
            val name = "${attributes["family_name"]} ${attributes["given_name"]?.split(" ")?.firstOrNull()}"
            emit( name )

        } catch (ex : Exception) {
            emit ("")
        }
    }

    /**
     * Fetched once and kept for the life of the view model, so updateUnreadCount keeps reading the
     * same stream.
     */
    fun getDataResponse() : LiveData<Resource<DataResponse?>> {
        if (dataResponse == null) {
            dataResponse = mitabexRepository.getBannerAndNews()
        }
        return dataResponse!!

    }

    fun getServices() : LiveData<Resource<List<Service?>?>> {
        if (services == null) {
            services = mitabexRepository.getAppServices()
        }
        return services!!
    }

    fun getSuggestedAddress(query : String) : LiveData<Resource<SuggestedAddressResponse?> >{
        return mitabexRepository.getSuggestedAddress(query)
    }

    fun validateAddress(id : String) : LiveData<Resource<ValidateAddressResponse?> >?{
        return  mitabexRepository.validateAddress (id)
    }

    /**
     * Each read of this property starts a new checkOutage call, and reads of userStatus,
     * conditions and elkoSet behave the same way.
     */
    val outages :  LiveData<Resource<OutageResponse?>> get() {
        return mitabexRepository.checkOutage()

    }

    val userStatus : LiveData<Resource<UserStatusResponse?>> get() {

        return repository. getUserStatus()
    }

    /**
     * Null text arguments are sent as empty strings, while process must be given.
     */
    fun postCallMeBack(description: String?, note: String?, partner: String?, process: String, eicean: String?, image: String? = null) = repository.postCallMeBack(description.orEmpty(), note.orEmpty(), partner.orEmpty(), process, eicean.orEmpty(), image.orEmpty())

    fun submitActivity(act: CreateActivityRequest?) = repository.createActivity(act!!)

    fun checkAvailability(email: String?) = repository.isRegistered(email!!)


    /**
     * Unlike the other caches, an entry whose latest value is an error is replaced by a new
     * request, so a call made after a failure fetches again. An entry that is still loading or has
     * succeeded is reused.
     */
    fun getConsumption(customerid: String): LiveData<Resource<ConsumptionResponse?>> {
        if (!consumptionCache.containsKey(customerid)) {
            consumptionCache[customerid] = repository.getConsumption(customerid)

        }
        else {
            if (consumptionCache[customerid]?.value?.isError == true)
                consumptionCache[customerid] = repository.getConsumption(customerid)
        }
        return consumptionCache[customerid]!!
    }


    /**
     * Cached by identityId. selectRepository decides which repository serves this group, and each
     * uncached call reads new LoginCredentials from the preference store.
     */
    fun getContracts(d: AccountGroup): LiveData<Resource<List<Contract>>> {
        if (!contractsCache.containsKey(d.identityId))
            contractsCache[d.identityId] = selectRepository(d).getIdentityContracts(d, LoginCredentials(preferenceStore))

        return contractsCache[d.identityId]!!
    }

    /**
     * Cached by getContractId but fetched by ITEM_GUID, which must be non-null.
     */
    fun getContractSet(contract: Contract) : LiveData<Resource<ContractsSetResponse?>> {
        if (!contractSetCache.containsKey(contract.getContractId()))
            contractSetCache[contract.getContractId()] = repository.getContractsSet(contract.ITEM_GUID!!)

        return contractSetCache[contract.getContractId()]!!
    }

    fun getElko(device:String) = repository.getElko(device)
    val elkoSet get()= repository.getElkoSet()



    fun getSensorMix(deviceKey:String) : LiveData<Resource<SensorMixSetResponse?>> {
        if (!sensorMixCache.containsKey(deviceKey)) {
            sensorMixCache.put(deviceKey, repository.getSensorMixSet(deviceKey))
        }
        return sensorMixCache[deviceKey]!!
    }

    fun getMarketingInfo(d: AccountGroup) : LiveData<Resource<MarketingInfoResponse?>> {
        if (!marketingCache.containsKey(d.identityId))
            marketingCache[d.identityId] = repository.getMarketingInfo(d)
        return marketingCache[d.identityId]!!
    }

    fun getDepositBilling(customerId: String) : LiveData<Resource<DepositBillingViewResponse?>> {
        if (!depositCache.containsKey(customerId))
            depositCache[customerId] = repository.getDepositBillingView(customerId)
        return depositCache[customerId]!!

    }

    /**
     * An empty stored GUID is sent as null, a missing GUID stays null, and any other value is sent
     * unchanged.
     */
    fun addDevice(token:String, identity: AccountGroup): LiveData<Resource<AddDeviceResponse?>> {
        val guid =this.preferenceStore.getValue(SharedPrefsDataStore.Key.GUID)
        val deviceGuid = if (guid?.isEmpty() == true) null else guid

        return repository.addDeviceSet(deviceGuid,token,identity)
    }

    /**
     * The JvmName keeps this property's getter from clashing with getCommodityContract below.
     */
    @get:JvmName("commodityContractState") val commodityContract get() = getCommodityContract()
    /**
     * A contract in selectedContract wins even if it is not a commodity. Otherwise the result is
     * the first commodity contract in contracts, or null if there is none.
     */
    fun getCommodityContract() : Contract? {
        if (this.selectedContract.value != null) {
            return this.selectedContract.value
        }
       return this.contracts?.firstOrNull { it.isCommodity() }
    }

    /**
     * Runs SugarDb onCreate on the writable database only when the file does not exist yet, then
     * emits true. Any exception emits false instead. The work runs on the main dispatcher.
     */
    fun initDatabase (file : File, picker : SugarDb) = liveData(context = Dispatchers.Main) {
        try {
            if (!file.exists()) {
                picker.onCreate(picker.writableDatabase)
            }
            emit(true)

        } catch (ex: Exception) {
            emit(false)
        }
    }

    /**
     * The recount reads the cached data response, so the new count reflects the read flag only as
     * far as markMessageReaded changes the messages held there.
     */
    fun markMessageRead(item:Message) {
        mitabexRepository.markMessageReaded(item)
        updateUnreadCount()
    }


}
