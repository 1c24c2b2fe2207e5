/*
 * Shows a list of services in a RecyclerView, marks each one with a flag from the selected
 * identity's marketing info, and handles a tap on a row. Each resume calls loadData, which asks
 * navigationHost for the services and the marketing info unless the two fields already hold them.
 * Both requests lead to populateList, which draws only once both fields are set, so whichever
 * response arrives second draws the list and hides the progress. A tap either posts a call-back
 * request through the activity's view model, opens ElkoFragment, or opens the service's link.
 */
package cz.mitabex.innosvet.fragment.services

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import cz.mitabex.innosvet.R
import app.adapters.ItemListAdapter
import app.adapters.ServiceAdapter
import cz.mitabex.innosvet.api.Response.MarketingInfoResponse
import cz.mitabex.innosvet.api.Response.Service
import cz.mitabex.innosvet.api.Response.UploadTokenResponse
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.elko.ElkoFragment
import repository.Resource

class ServicesFragment : BaseFragment(), ItemListAdapter.Listener<Service> {

    override val layoutResId: Int
        get() = R.layout.fragment_recyclerview

    override val titleResId: Int
        get() = R.string.page_services_title

    /**
     * These are kept across resumes, and null means not loaded yet. populateList waits until both
     * this and marketingInfo are set.
     */
    private var services: List<Service>? = null
    private var marketingInfo: MarketingInfoResponse? = null

    override fun initViews() {

    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shows the Up arrow in the action bar while this screen is open.
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun loadData() {
        // The request is made only while nothing is cached, so later resumes just redraw from the
        // fields.
        if (services == null) {
            navigationHost?.let { host ->
                host.getServices().observe(viewLifecycleOwner, Observer { serviceResource ->
                    when {
                        serviceResource.isLoading -> showProgress()
                        serviceResource.isSuccess -> {
                            // Null entries are dropped. If the response has no data, services
                            // stays null and the list is not drawn.
                            services = serviceResource.data?.filterNotNull()
                            // If marketing info is still missing, this returns early and the
                            // progress stays visible.
                            populateList()
                        }
                        serviceResource.isError -> reportError(serviceResource.exception)
                    }
                })
            }
        } else {
            populateList()
        }

        if (marketingInfo == null) {
            // Marketing info is requested only when an identity is selected. Without one,
            // populateList never gets past its check.
            navigationHost?.selectedIdentity?.value?.let {selectedIdentity ->
                navigationHost?.getMarketingInfo(selectedIdentity)?.observe(viewLifecycleOwner, Observer { marketingInfoResource ->
                    when {
                        marketingInfoResource.isLoading -> showProgress()
                        marketingInfoResource.isSuccess -> {
                            // A success is expected to carry data, and a null payload throws here.
                            marketingInfo = marketingInfoResource.data!!
                            populateList()
                        }
                        marketingInfoResource.isError -> {
                            hideProgress()
                            reportError(marketingInfoResource.exception)
                        }
                    }
                })
            }
        } else {
            populateList()
        }
    }

    private fun populateList() {
        // Only the second of the two responses passes this check, for example services that arrive
        // after marketing info.
        if (marketingInfo == null || services == null) return

        hideProgress()
        
        for (service in services!!) {
            // hasService comes from the marketing flag named by the service's IdentityAttribute,
            // as read by hasMeterFlag.
            service.hasService = hasMeterFlag(service.IdentityAttribute)

            // the Z029 service cannot be ordered when there are no contracts
            navigationHost?.let {host ->
                if (host.contracts?.isEmpty() == true && service.IdentityAttribute == "Z029") {
                    // The flag is only ever set to true here, and a null contracts list does not
                    // count as empty.
                    service.disableOrder = true
                }
            }
        }

        // The adapter is created once. Later draws give the same adapter the new list and refresh
        // every row.
        if (requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter == null) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = ServiceAdapter(services!!, this)
        } else {
            val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as ServiceAdapter
            adapter.setServices(services!!)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }

        // Replays the RecyclerView's layout animation on each draw.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).scheduleLayoutAnimation()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onItemClick(service: Service, view: View) {
        // An empty ctaLink sends a call-back request through postCallMeBack. Z029 opens
        // ElkoFragment, and any other link is opened as a URL.
        if (TextUtils.isEmpty(service.CTALink)) {
            mainActivity?.let {
                val viewModel = it.viewModel
                val contractId = viewModel.commodityContract?.contractId
                val businessPartner = viewModel.commodityContract?.PARTNER_ID
                // This fallback EAN is used when the current contract id is null or has no entry
                // in the activity's eans map.
                var ean: String = "111111111111111111"
                if (contractId != null && it.eans.containsKey(contractId)) {
                    ean = it.eans[contractId]!!
                }
                // ProcessType must be non-null here. The result is observed only if postCallMeBack
                // returns LiveData.
                viewModel.postCallMeBack(service.CmbDescription, service.CmbNote, businessPartner, service.ProcessType!!, ean)?.observe(viewLifecycleOwner, Observer { tokenResponse: Resource<UploadTokenResponse?> ->
                    when {
                        tokenResponse.isLoading -> {
                            showProgress()
                        }
                        tokenResponse.isSuccess -> {
                            hideProgress()

                            showMessage(getString(R.string.common_callMeBack_success))

                            // The holder is found from the tapped view, so only that row's
                            // countdown restarts.
                            val viewHolder = requireView().findViewById<RecyclerView>(R.id.recyclerView).findContainingViewHolder(view) as ServiceAdapter.ServiceViewHolder
                            viewHolder.resetCountDown()
                        }
                        tokenResponse.isError -> {
                            hideProgress()

                            reportError(tokenResponse.exception)
                        }
                    }
                })
            }
        } else if (service.IdentityAttribute == "Z029") {
            openFragment(ElkoFragment())
        } else {
            // CTALink is non-null here, because TextUtils.isEmpty is true for null and that case
            // was taken above.
            openUrl(service.CTALink!!)
        }
    }

    private fun hasMeterFlag(attributeName: String?): Boolean {
        // A null attribute gives false. Otherwise only the value "X" on the first result, read as
        // a MarketingInfo, counts. This needs marketing info with at least one result, or it throws.
        return if (attributeName == null) false else (marketingInfo!!.getResults()!![0] as MarketingInfoResponse.MarketingInfo).get(attributeName) == "X"
    }

    /**
     * Required by ItemListAdapter.Listener, and add clicks do nothing on this screen.
     */
    override fun onAddClick(view :View) {}
}
