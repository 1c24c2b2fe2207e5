/*
 * Runs the main dashboard screen: it checks the user's status, settles on a selected account
 * group, lists that group's contracts in a recycler and then adds consumption, sensor data, a
 * banner and an unread message count. Control starts in initViewModelState, which observes the
 * selected identity and calls loadUserStatus; that either builds local identities through
 * initDashboardSource or refreshes billing info, which resets the shared app view model and
 * re-enters checkAccountStatus. Every step is a LiveData observation bound to viewLifecycleOwner,
 * so results arrive asynchronously, and each new selectedIdentity value re-runs the identity
 * observer. State is shared through the app view model: identities, selected identity and
 * contract, contracts, unread count and pending settings. Item clicks, the rename dialog and CSV
 * import/export all act on the selected contract's local supply point, and saving or importing
 * reloads the dashboard.
 */
package cz.mitabex.innosvet.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import app.adapters.DashboardAdapter
import app.consumption.AccountGroup
import app.helpers.AppRater
import app.viewmodel.AppViewModel
import app.viewmodel.ContractViewModel
import com.google.firebase.iid.FirebaseInstanceId
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.AccountData
import cz.mitabex.innosvet.api.Response.Banner
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.data.Reading
import cz.mitabex.innosvet.data.SupplyPoint
import cz.mitabex.innosvet.data.UserData
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.fragment.billing.DunsFragment
import cz.mitabex.innosvet.fragment.conditions.AcceptConditionsFragment
import cz.mitabex.innosvet.fragment.conditions.AcceptConditionsPinFragment
import cz.mitabex.innosvet.fragment.consumption.LocalConsumptionFragment
import cz.mitabex.innosvet.fragment.messages.MessageDetailFragment
import cz.mitabex.innosvet.util.ParamKey
import cz.mitabex.innosvet.util.ReadingCsv
import kotlinx.android.synthetic.main.fragment_dashboard.*
import retrofit2.HttpException as ApiException
import app.datastore.SharedPrefsDataStore

/**
 * Acts as the adapter's click listener, so dashboard rows route their clicks back into
 * onItemClicked.
 */
class DashboardFragment : BaseViewModelFragment<ContractViewModel>(), IRootFragment,
    DashboardAdapter.OnItemClickListener {

    /**
     * Ensures the REGCUSTOMER event is tracked at most once per fragment instance, even though the
     * identity observer can fire many times.
     */
    private var regCustomerSent = false

    override fun getLayoutResId() = R.layout.fragment_dashboard

    override fun getTitleResId() = R.string.page_dashboard_title

    /**
     * Automatic screen logging is off because navigateWithBanner calls trackScreen itself, with
     * billing and banner parameters.
     */
    override fun shouldLogScreen() = false

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initViews() {}

    /**
     * On each user name emission it makes a single type-2 group the only identity and selects it,
     * which fires the selectedIdentity observer in initViewModelState.
     */
    private fun observeDefaultIdentity() {
        getAppViewModel()?.cognitoUserName
            ?.observe(viewLifecycleOwner) { s: String ->
                val allGroup = createIdentity(s, 2)

                getAppViewModel()?.identities = mutableListOf(allGroup)
                getAppViewModel()?.selectedIdentity?.value = allGroup

                // An empty list rather than null, because loadBannerAndMessages returns without
                // doing anything when given null.
                val contracts: List<Contract> = emptyList()
                loadBannerAndMessages(contracts, allGroup)
            }
    }

    /**
     * Builds a type-1 group for the user and fills its accountsList with one AccountData per
     * active supply point stored for the signed-in email.
     */
    private fun observeSupplyPointIdentities() {
        getAppViewModel()?.cognitoUserName
            ?.observe(viewLifecycleOwner) { s: String ->
                val allGroup = createIdentity(s, 1)

                getAppViewModel()?.identities = mutableListOf(allGroup)
                getAppViewModel()?.selectedIdentity?.value = allGroup

                val points = SupplyPoint.getAllActiveForUser(authManager.email)
                if (points != null) {
                    // The list is cleared only when points exist, so an empty result keeps the
                    // single placeholder entry from createIdentity.
                    if (points.size > 0) {
                        allGroup.accountsList.clear()
                    }
                    for (point in points) {
                        // The first point's address becomes the group's shortAddress, and later
                        // points never overwrite it.
                        if (allGroup.shortAddress == null) {
                            allGroup.shortAddress = point.adressLine
                        }

                        val accountData = AccountData().apply {
                            ZIdentityName = point.name
                            ZIdentityID = ""
                            ZIdentityBirthdt = ""
                            ZIdentitySort = "1"
                            ZIdentityPODCount = "1"
                        }

                        allGroup.accountsList.add(accountData)
                    }
                }
            }
    }

    /**
     * Edits the display name of a local supply point and saves it; any save resets the shared view
     * model and reloads the dashboard for the identity that is currently selected.
     */
    protected fun showRenameDialog(supplyPoint: SupplyPoint) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_rename, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        val dialog = builder.create()

        // Ui
        val editText = view.findViewById<View>(R.id.etTitle) as EditText
        // The field is prefilled only with a custom name; when the name still equals pointNumber,
        // the field starts empty.
        if (supplyPoint.name != supplyPoint.pointNumber) {
            editText.setText(supplyPoint.name)
        }

        // Handle save click
        view.findViewById<View>(R.id.btnOk).setOnClickListener {
            var supplyPointName = editText.text.toString()
            if (supplyPointName.isEmpty()) {
                // A null userData or null isCustomer counts as not a customer: that user gets a
                // prompt and the dialog stays open, while a customer falls back to the point
                // number.
                if (supplyPoint.userData?.isCustomer != true) {
                    supplyPointName =
                        getString(R.string.zadejte_nazev_om)
                    showMessage(supplyPointName)
                    return@setOnClickListener
                }
                supplyPointName = supplyPoint.pointNumber
            }

            supplyPoint.name = supplyPointName
            supplyPoint.save()
            dialog.cancel()

            getAppViewModel()?.reset()

            // Needs a selected identity; the !! throws if none is set.
            loadDashboard(getAppViewModel()?.selectedIdentity?.value!!)
        }

        // Handles cancel click
        view.findViewById<View>(R.id.btnCancel).setOnClickListener { dialog.cancel() }

        // Show dialog
        dialog.show()
    }

    /**
     * Fetches the Firebase instance-id token asynchronously, then registers it for the selected
     * identity.
     */
    private fun uploadPushToken() {
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId
            .addOnSuccessListener { result ->
                val token = result.token
                // The success callback can arrive after the fragment is detached, so nothing
                // touches the view model or the view lifecycle unless the fragment is still added.
                if (isAdded) {
                    // The availability result goes only to a no-op observer, so its value is
                    // ignored here.
                    getAppViewModel()?.checkAvailability(token)
                        ?.observe(this,
                            UploadPushTokenObserver
                        )

                    getAppViewModel()?.selectedIdentity
                        ?.value
                        ?.let {
                            getAppViewModel()
                                ?.addDevice(token, it)
                                ?.observe(viewLifecycleOwner) { d ->
                                    if (d.isSuccess) {
                                        // The device GUID is stored only on success, and the !!
                                        // assumes a successful response always carries data with a
                                        // guid.
                                        dataStore.setValue(
                                            SharedPrefsDataStore.Key.GUID,
                                            d.data!!.guid!!
                                        )
                                    }
                                }
                        }
                }
            }
    }

    /**
     * Wraps a placeholder AccountData holding only the name and fixed fields in an AccountGroup of
     * the given type; callers here pass 1 or 2.
     */
    private fun createIdentity(name: String, type: Int): AccountGroup {
        val accountData = AccountData().apply {
            ZIdentityName = name
            ZIdentityID =  ""
            ZIdentityBirthdt = ""
            ZIdentitySort = "1"
            ZIdentityPODCount = "1"
        }

        return AccountGroup(accountData, type)
    }

    /**
     * Once the account is loaded this does nothing, so returning to the screen doesn't repeat the
     * status flow.
     */
    private fun loadUserStatus() {
        if (getAppViewModel()?.isAccountLoaded() == true) {
            return
        }

        val vm = getAppViewModel()
            ?: return

        vm.userStatus
            .observe(viewLifecycleOwner) { d ->
                if (d.isLoading) {
                    showProgress()
                } else if (d.isSuccess) {
                    // Both !! assume a successful response always has a data body and a Result,
                    // and toInt throws if Result isn't numeric.
                    val status = d.data!!.getData()!!.Result

                    // Result 0 with no active UserData leads to the local identity source; with
                    // some active UserData it refreshes billing for the email; any other result
                    // goes to checkAccountStatus.
                    if (status!!.toInt() == 0) {
                        root.visibility = View.VISIBLE

                        val sp = UserData.getAllActive()

                        if (sp.size == 0) {
                            hideProgress()
                            initDashboardSource()
                            return@observe
                        }

                        refreshAccount(authManager.email)
                        return@observe
                    }

                    checkAccountStatus(vm)
                } else {
                    root.visibility = View.VISIBLE
                    hideProgress()

                    reportError(d.exception)
                }
            }
    }

    /**
     * When local supply points exist for the email, a standard selected identity is kept and
     * anything else is replaced by supply-point identities; otherwise it follows the remote
     * account load.
     */
    private fun checkAccountStatus(viewModel: AppViewModel) {
        if (SupplyPoint.contains(authManager.email)) {
            val current = viewModel.selectedIdentity.value
            if (current != null) {
                if (current.isStandard) {
                    return
                }
            }

            observeSupplyPointIdentities()
            return
        }

        // Loading hides the root and shows progress; an error shows the root again and reports it;
        // success uploads the push token and, if active UserData exist, refreshes billing, which
        // in turn resets the view model and calls back here.
        viewModel.accountLiveData.observe(
            viewLifecycleOwner
        ) { d ->
            if (d == null) {
                return@observe
            }

            if (d.isLoading) {
                root.visibility = View.GONE

                showProgress()
            }

            if (d.isError) {
                if (d.exception is ApiException) {
                    root.visibility = View.VISIBLE
                    hideProgress()

                    reportError(d.exception)
                } else {
                    root.visibility = View.VISIBLE
                    hideProgress()

                    reportError(d.exception)
                }
            }

            if (d.isSuccess) {
                uploadPushToken()

                val sp = UserData.getAllActive()

                if (sp.size > 0) {
                    refreshAccount(null)
                }
            }
        }
    }

    /**
     * Adds the first valid banner to the current adapter and recomputes the unread message count,
     * then records the screen with or without that banner.
     */
    private fun loadBannerAndMessages(contracts: List<Contract>?, group: AccountGroup) {
        if (contracts == null) {
            return
        }

        getAppViewModel()?.getDataResponse()
            ?.observe(viewLifecycleOwner) {d ->
                if (d.isSuccess) {
                    /***** DASHBOARD BANNER *****/
                    val body = d.data!!.body
                    // Type-one groups are always treated as non-standard when choosing a banner,
                    // whatever their isStandard value.
                    val isStandardAccount = if (group.isTypeOne) false else group.isStandard
                    val banner = body?.getFirstValidBanner(contracts, isStandardAccount)

                    if (banner != null) {
                        // Assumes the recycler already holds a DashboardAdapter; any other adapter
                        // makes this cast throw.
                        val viewAdapter = recycler.adapter as DashboardAdapter
                        viewAdapter.addBanner(banner)
                    }

                    /***** MESSAGES *****/
                    val messages = body!!.getValidMessages(
                            getAppViewModel()?.contracts.orEmpty(),
                            getAppViewModel()?.selectedIdentity?.value!!.isStandard
                    )
                    // Unread is the number of valid messages not yet read; for example, three
                    // messages with one read gives 2, and null messages give 0.
                    val unreadCount = getAppViewModel()?.unreadMessageCount!!
                    if (messages == null) {
                        unreadCount.value = 0
                    } else {
                        var unread = 0
                        if (messages.isNotEmpty()) {
                            for (m in messages) {
                                if (!m.isReaded) {
                                    unread++
                                }
                            }
                        }
                        unreadCount.value = unread
                    }

                    navigateWithBanner(banner)
                }

                // On error the screen is still tracked, only without the banner parameter.
                if (d.isError) {
                    navigateWithBanner(null)
                }
            }
    }

    /**
     * Loads the group's contracts and rebuilds the list adapter on each successful emission, with
     * the root hidden and progress shown while loading.
     */
    private fun loadDashboard(group: AccountGroup) {
        getAppViewModel()?.getContracts(group)
            ?.observe(viewLifecycleOwner) { d ->
                if (!d.isLoading) {
                    root.visibility = View.VISIBLE
                    hideProgress()
                } else {
                    root.visibility = View.INVISIBLE
                    showProgress()
                }

                if (d.isSuccess) {
                    // Filter out invisible contracts
                    val items = d.data!!.filter {it.isVisible() }

                    val viewAdapter = DashboardAdapter(items, this, group)
                    recycler.adapter = viewAdapter

                    // Run layout manager with animation
                    recycler.scheduleLayoutAnimation()
                    getAppViewModel()?.setContracts(items)

                    // Documents and per-contract consumption are skipped for type-one groups.
                    if (!group.isTypeOne) {
                        mainActivity?.enableDocuments(items)
                    }

                    // Start fetching consumption data
                    if (!group.isTypeOne) {
                        val commodityContracts: List<Contract> = items.filter {
                            // Keeps commodity contracts whose STATUS isn't in the listed codes;
                            // indexOf returns -1 for a null STATUS too, so such contracts are
                            // kept.
                            i -> i.isCommodity() && listOf("V", "R", "Q", "D").indexOf(i.STATUS) == -1
                        }
                        for (contract in commodityContracts) {
                            // Assumes every selected commodity contract has a CONTRACT_ID; the !!
                            // throws otherwise.
                            val id = contract.CONTRACT_ID!!
                            // Consumption for every commodity contract
                            getAppViewModel()?.getConsumption(id)
                                ?.observe(viewLifecycleOwner) { c ->
                                    if (c.isSuccess) {
                                        // The consumption and sensor-mix results update the same
                                        // adapter row by contract id, and a failure of either one
                                        // marks that contract with a billing error.
                                        viewAdapter.updateConsumption(id, c.data!!.getResults()!!)
                                    } else if (c.isError) {
                                        viewAdapter.markBillingError(id)
                                    }
                                }

                            // SensorMixSets for every commodity contract
                            getAppViewModel()?.getSensorMix(id)
                                ?.observe(viewLifecycleOwner) { c ->
                                    if (c.isSuccess) {
                                        viewAdapter.updateSensorMixSets(id, c.data!!.getResults()!!)
                                    } else if (c.isError) {
                                        viewAdapter.markBillingError(id)
                                    }
                                }
                        }
                    }

                    /* LOAD BANNER AND MESSAGES */
                    loadBannerAndMessages(items, group)

                    // analytic
                    var sensorCount = 0
                    // SENZOR is tracked once per load when at least one contract has SENZOR_ACTIVE
                    // exactly true.
                    if (items.isNotEmpty()) {
                        for (contract in items) {
                            if (contract.SENZOR_ACTIVE == true) {
                                sensorCount++
                            }
                        }
                    }

                    if (sensorCount > 0) {
                        analytics.trackEvent("SENZOR")
                    }
                } else if (d.isError) {
                    reportError(d.exception)
                }
            }
    }

    /**
     * Builds screen-tracking parameters from the view model's contracts and the selected identity.
     */
    private fun navigateWithBanner(banner: Banner?) {
        // Analytics
        var billingWarningsCount = 0
        var billingError = false

        getAppViewModel()?.contracts?.let {
            for (contract in it) {
                // A null flag counts as not set.
                if (contract?.X_BILL_FAEL == true || contract?.X_BBP_FAEL == true) {
                    billingWarningsCount++
                }

                if (contract?.XMAHN == true) {
                    billingError = true
                }
            }
        }

        // Stays an empty string when there is no identity or it is type two; a type-one identity
        // gives "false" and any other type gives "true".
        var customerType: String? = ""
        val identity = getAppViewModel()?.selectedIdentity?.value
        if (identity != null && !identity.isTypeTwo) {
            customerType = if (identity.isTypeOne) "false" else "true"
        }

        val params: Bundle = bundleOf(
            "identity" to getAppViewModel()?.selectedIdentity?.value?.identityId,
            "billingWarningsCount" to billingWarningsCount,
            "billingError" to billingError,
            "customer" to customerType
        )

        if (banner != null) {
            params.putString("banner", banner.Header)
        }

        trackScreen(params)
    }

    /**
     * Whether billing info succeeds or fails, the flow restarts: the shared view model is reset
     * and checkAccountStatus runs again, and a failure is also reported.
     */
    private fun refreshAccount(accountId: String?) {
        getAppViewModel()?.getBillingInfoForUsers(accountId)
            ?.observe(viewLifecycleOwner) { d ->
                if (d.isSuccess) {
                    hideProgress()

                    // restart flow
                    if (getAppViewModel() != null) {
                        getAppViewModel()?.reset()
                        checkAccountStatus(getAppViewModel()!!)
                    }
                } else if (d.isError) {
                    hideProgress()

                    reportError(d.exception)

                    // restart flow
                    if (getAppViewModel() != null) {
                        getAppViewModel()?.reset()
                        checkAccountStatus(getAppViewModel()!!)
                    }
                }
            }
    }

    private fun openFilePicker() {
        val intent: Intent = Intent()
            .setType("text/*")
            .setAction(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // Request code 123 is the value onActivityResult checks before importing.
        startActivityForResult(intent, 123)
    }

    /**
     * Local supply points for the email decide between the supply-point identities and the default
     * single identity.
     */
    private fun initDashboardSource() {
        if (SupplyPoint.contains(authManager.email)) {
            observeSupplyPointIdentities()
        } else {
            observeDefaultIdentity()
        }
    }

    /**
     * Handles a pending notification stored in the view model's settings only once, because
     * settings are cleared straight after the check.
     */
    private fun checkNotification() {
        val pre = getAppViewModel()?.settings
            ?: return

        if (pre.type == "supply-point") {
            // The supply-point type has no action beyond printing.
            println("not implemented")
        } else if (pre.type == "message") {
            // The id is copied before settings are cleared below, so the asynchronous callback
            // still has it.
            val originalId = pre.messageId
            getAppViewModel()?.getDataResponse()
                ?.observe(viewLifecycleOwner) { d ->
                    if (d.isSuccess) {
                        val body = d.data!!.body!!
                        // Opens the detail screen only when a news item with the same originalId
                        // exists; otherwise nothing happens.
                        body.News?.firstOrNull { m -> m.originalId == originalId }?.let { message ->
                            navigate(
                                MessageDetailFragment(),
                                    bundleOf(ParamKey.DATA.name to message)
                            )
                        }
                    } else {
                        reportError(d.exception)
                    }
                }
        }

        getAppViewModel()?.settings = null
    }
    // Handle item clicks based on contract details
    override fun onItemClicked(itemId: Int, view: View) {
        // Id 10 scrolls to the last adapter row.
        if (itemId == 10) {
            // Scroll to the last item
            val viewAdapter = recycler.adapter
            if (viewAdapter != null) {
                recycler.smoothScrollToPosition(viewAdapter.itemCount - 1)
            }

            return
        }

        // Id 0 either opens the duns screen, when any listed contract has XMAHN set, or scrolls to
        // the first contract with a billing flag.
        if (itemId == 0) {
            // Scroll to first contract with billing error
            val viewAdapter = recycler.adapter as DashboardAdapter
            var scrollPos = 0
            var needsDuns = false
            for (i in viewAdapter.items.indices) {
                val contract: Contract? = viewAdapter.items[i] as? Contract

                if (contract == null) {
                    continue
                }

                if (contract.X_BILL_FAEL == true || contract.X_BBP_FAEL == true) {
                    // Index 0 is also the "not found" value, so a match at 0 and no match both
                    // scroll to the top; for example, rows [banner, ok, X_BBP_FAEL, X_BILL_FAEL]
                    // give 2.
                    if (scrollPos == 0) {
                        scrollPos = i
                    }
                }

                if (contract.XMAHN == true) {
                    needsDuns = true
                }
            }
            if (needsDuns) {
                openFragmentSharedElement(DunsFragment(), view)
            } else {
                // The scroll is posted so it runs after the recycler's pending layout.
                recycler
                    .post {
                        val layoutManager =
                            recycler.layoutManager as LinearLayoutManager
                        layoutManager.scrollToPositionWithOffset(scrollPos, 0)
                    }
            }

            return
        }

        val current = getAppViewModel()?.selectedContract?.value

        // Menu actions need a selected contract with a local supply point; without one the click
        // is ignored.
        val supplyPoint = current?.localSupplyPoint ?: return

        when (itemId) {
            R.id.consumption -> openFragmentSharedElement(
                LocalConsumptionFragment(), view)
            R.id.export -> {
                // Without storage permission it only requests it, and the export isn't started
                // again from here.
                if (fileManager.hasStoragePermission()) {
                    val csv = ReadingCsv(getAppViewModel()?.selectedContract?.value!!, fileManager)
                    csv.exportReadingsCsv()
                    AppRater.trackLaunch(activity, "ExportData")
                } else {
                    fileManager.requestStoragePermission(this)
                }
            }
            R.id.importdata -> openFilePicker()
            R.id.rename -> showRenameDialog(supplyPoint)
        }
    }

    /**
     * Replaces all stored readings of the commodity contract's supply point with those from the
     * chosen CSV, then reloads the dashboard.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 123 && resultCode == Activity.RESULT_OK &&
            data != null
        ) {
            val uri = data.data
            // Purge existing SupplyPoint consumption values
            try {
                val supplyPoint = getAppViewModel()?.commodityContract!!.localSupplyPoint!!
                val readingCsv = ReadingCsv(getAppViewModel()?.commodityContract!!, fileManager)

                // The file is read twice: first with true, before anything is deleted, then with
                // false after the purge; an exception in the first pass reaches the catch while
                // the old readings are still there.
                readingCsv.importCsv(uri!!, supplyPoint, true, activity!!)

                // Purge existing
                Reading.deleteForSupplyPoint(supplyPoint)

                // Import readings
                readingCsv.importCsv(uri, supplyPoint, false, activity!!)

                showMessage(getString(R.string.export_success))

                // Refresh consumption
                getAppViewModel()?.reset()

                loadDashboard(getAppViewModel()?.selectedIdentity?.value!!)
            } catch (ex: Exception) {
                showMessage(
                        getString(R.string.export_error)
                )
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.dashboard, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)
        mainActivity?.supportActionBar?.show()
        mainActivity?.showBottomNavigation()
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)

        (recycler.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // A pending notification is handled on every view creation, before the identity flow
        // starts.
        checkNotification()
    }

    override fun createViewModel(): ContractViewModel {
        return ContractViewModel()
    }

    /**
     * Each selected-identity emission leads to one of three paths: an empty list for non-standard
     * groups, a conditions screen, or a dashboard load.
     */
    override fun initViewModelState() {
        val vm = getAppViewModel()
            ?: return

        vm.selectedIdentity
            .observe(viewLifecycleOwner) { accountGroup ->
                if (accountGroup == null) {
                    return@observe
                }

                if (!accountGroup.isStandard) {
                    // Non-standard groups get an empty adapter so the recycler always has a
                    // DashboardAdapter for the banner logic.
                    val viewAdapter = DashboardAdapter(ArrayList(), this, accountGroup)
                    recycler.adapter = viewAdapter
                } else if (!accountGroup.hasNoTermCond()) {
                    hideProgress()
                    if (accountGroup.hasIweloAccount()) {
                        openFragmentConditional(AcceptConditionsPinFragment(), false)
                    } else {
                        openFragmentConditional(AcceptConditionsFragment(), false)
                    }
                } else {
                    loadDashboard(accountGroup)

                    if (!regCustomerSent && accountGroup.isStandard &&
                        !accountGroup.isTypeOne)
                    {
                        analytics.trackEvent("REGCUSTOMER")
                        regCustomerSent = true
                    }
                }

                // The analytics identity is set on every non-null emission, whichever path was
                // taken.
                analytics.setIdentity(accountGroup.identityId)
            }

        // Runs after the observer is registered, so identities built by the status flow reach it.
        loadUserStatus()
    }
}
