/*
 * Builds the dashboard as a flat list of ListItem rows once, at construction, and maps each item's
 * viewType to a layout and a holder. buildItems picks one of three arrangements: with no
 * contracts, placeholder and add-account rows; with contracts when the account is not type one, a
 * payment status row followed by electricity, gas and other-service sections; for type one, only
 * electricity and gas contracts and an add button. Afterwards addBanner inserts banner rows, and
 * the update methods change a Contract item in place and notify its position. AdViewHolder rows
 * are told when they attach to and detach from the window.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.consumption.AccountGroup
import app.items.ListItem
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Banner
import cz.mitabex.innosvet.api.Response.Consumption
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.SensorMixSet
import dashboard.holder.AddAccountHolder
import dashboard.holder.AddAccountItem
import dashboard.holder.AddLocalAccountHolder
import dashboard.holder.AddLocalAccountHolder.AddLocalAccountItem
import dashboard.holder.AdViewHolder
import dashboard.holder.BannerHeaderHolder
import dashboard.holder.BannerHeaderItem
import dashboard.holder.BannerHolder
import dashboard.holder.BannerItem
import dashboard.holder.CommodityViewHolder
import dashboard.holder.ContractViewHolder
import dashboard.holder.EmptyViewHolder
import dashboard.holder.DashboardAdItem
import dashboard.holder.IconViewHolder
import dashboard.holder.IconViewHolder.IconView4 as IconItem
import dashboard.holder.LocalAccountHolder
import dashboard.holder.LocalAccountHolder.LocalAccountItem
import dashboard.holder.NonCommodityViewHolder
import dashboard.holder.PaymentStatusItem
import dashboard.holder.PaymentStatusViewHolder
import dashboard.holder.ServicesHolder
import dashboard.holder.ServicesHolder.ServicesItem

class DashboardAdapter(private val contracts: List<Contract>,private val listener : OnItemClickListener,private val settings:AccountGroup) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Built from the constructor's contracts during initialisation; settings is already assigned
     * because constructor properties are set before this initializer runs.
     */
    @JvmField val items = buildItems(contracts)
    private fun buildItems(contracts: List<Contract>): ArrayList<ListItem> {
        val items = ArrayList<ListItem>()
        // Example: a standard, non-category-five account gets six rows: gas icon, gas placeholder,
        // electricity icon, electricity placeholder, other-services icon, services button.
        if (contracts.isEmpty()){
            if (!settings.isStandard()){
                items.add(AddAccountItem())
                items.add(LocalAccountItem())
            }
            items.add(IconItem(R.drawable.ic_gas))
            items.add(DashboardAdItem(true))

            items.add(IconItem(R.drawable.ic_el))
            items.add(DashboardAdItem(false))

            if (!settings.isCategoryFive()){
                items.add(IconItem(R.drawable.ic_nocomodity))
                items.add(ServicesItem())
            }
        }else{
            // Gas and electricity are each sorted by getOrder; non-commodity contracts keep their
            // input order.
            var gas = contracts.filter { t->t.isGas() }.sortedWith(GasOrderComparator())
            var el = contracts.filter { t->t.isEl() }.sortedWith(ElectricityOrderComparator())
            var nonCommodities = contracts.filter { t-> !t.isCommodity() }

            // Electricity comes before gas; an empty section gets a placeholder whose flag is
            // false for electricity and true for gas.
            if (!settings.isTypeOne()){
                items.add(IconItem(R.drawable.ic_el))
                if (el.isNotEmpty())items.addAll(el)
                else items.add(DashboardAdItem(false))

                items.add(IconItem(R.drawable.ic_gas))
                if (gas.isNotEmpty())items.addAll(gas)
                else items.add(DashboardAdItem(true))

                // The other-services section appears when such contracts exist or the account is
                // not category five; the services button appears only in the latter case.
                if (nonCommodities.isNotEmpty() || !settings.isCategoryFive()){
                    items.add(IconItem(R.drawable.ic_nocomodity))
                    items.addAll(nonCommodities)
                    if (!settings.isCategoryFive()){
                        items.add(ServicesItem())
                    }
                }

                // Inserted at index 0 last, so the status row comes first. Example: one
                // electricity contract, no gas, no other contracts, category five gives [status,
                // electricity icon, contract, gas icon, gas placeholder].
                items.add(0,PaymentStatusItem(contracts))
            }else{
                // The also block adds the icon, and the if then adds the contracts, only when the
                // section is non-empty; an empty section adds nothing, and non-commodity contracts
                // are not shown in this arrangement.
                if (el.isNotEmpty().also {
                    if (it){items.add(IconItem(R.drawable.ic_el))  }   }
                )
                items.addAll(el)
                if (gas.isNotEmpty().also {
                        if(it){ items.add(IconItem(R.drawable.ic_gas))}})
                items.addAll(gas)
                // The add button is always the last row here.
                items.add(AddLocalAccountItem())
            }

        }
        return items
    }

    /**
     * Returns the live list, so callers that change it change the adapter's rows.
     */
    public fun getItems() = items

    /**
     * Paired with the detach hook below, so an AdViewHolder may be started and stopped many times
     * as it scrolls in and out.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is AdViewHolder){
            holder.onAttach()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is AdViewHolder){
            holder.onDestroy()
        }
    }

    /**
     * Inserts the header at position 0 or 1 and appends the banner at the end. Example: with 5
     * items and pos 1, the header goes to 1 and the banner to 6, notified at index 6.
     */
    fun addBanner(banner: Banner){
        var pos = 0
        // the banner header goes below the payment status row when that row is shown
        if (!settings.isTypeOne() && !settings.isTypeTwo() && contracts.isNotEmpty()) {
            pos += 1
        }
        // Nothing is added when any item already has viewType 10, so repeated calls insert at most
        // once.
        val addBanner = getItems().count{it.viewType==10} == 0

        if (addBanner){
            items.add(pos,BannerHeaderItem(banner))
            notifyItemInserted(pos)
            items.add(BannerItem(banner))
            // itemCount already includes both new rows, so itemCount-1 is the appended banner.
            notifyItemInserted(itemCount-1)
        }
    }

    /**
     * Updates only the first item with this contractId. A guid with no matching item makes the
     * cast throw, and an empty consumptions list throws at index 0.
     */
    public fun updateConsumption(guid:String,consumptions:List<Consumption>){
        val contract = items.firstOrNull { it.contractId == guid } as Contract
        contract.consumption = consumptions[0]
        val pos = items.indexOf(contract)
        notifyItemChanged(pos)
    }

    /**
     * The flag is only ever set here; the row is redrawn so its holder can reflect it.
     */
    fun markBillingError(guid:String){
        val contract = items.firstOrNull { it.contractId == guid } as Contract
        contract.hasBillingError = true
        val pos = items.indexOf(contract)
        notifyItemChanged(pos)
    }

    /**
     * Same lookup and failure rules as updateConsumption; the whole list replaces the contract's
     * sensor sets.
     */
    fun updateSensorMixSets(guid:String,sets:List<SensorMixSet>){
        val contract = items.firstOrNull { it.contractId == guid } as Contract
        contract.sensorMixSet = sets
        val pos = items.indexOf(contract)
        notifyItemChanged(pos)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The item's viewType drives onCreateViewHolder, and onBindViewHolder casts the holder on the
     * assumption that both agree.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items.get(position)
        val type = item.viewType
        // View types not listed here are created as empty rows and left unbound.
        when(type) {
            ListItem.STATUS -> {
                (holder as PaymentStatusViewHolder).bind(item as PaymentStatusItem)
            }
            // This holder needs the account settings via withIdentity before binding.
            ListItem.CONTRACT ->{
                (holder as ContractViewHolder).withIdentity(settings).bind(item as Contract)
            }
            ListItem.CONTRACT_NON_COMMODITY ->{
                (holder as NonCommodityViewHolder).bind(item as Contract)
            }
            ListItem.COMMODITY_CONTRACT ->{
                (holder as CommodityViewHolder).bind(item as Contract)
            }
            ListItem.DASH_AD ->{
                (holder as  AdViewHolder).bind(item as DashboardAdItem)
            }
            ListItem.ADD_ACCOUNT ->{
                (holder as AddAccountHolder).bind(item as AddAccountItem)
            }
            ListItem.ADD_LOCAL_ACCOUNT->{
                (holder as LocalAccountHolder).bind(item as LocalAccountItem)
            }
            ListItem.DASH_BANNER->{
                (holder as BannerHolder).bind(item as BannerItem)
            }
            ListItem.DASH_ICON ->{
                (holder as IconViewHolder).bind(item as IconItem)
            }
            ListItem.DASH_BANNER_HEADER ->{
                (holder as BannerHeaderHolder).bind(item as BannerHeaderItem)
            }
            ListItem.ADD_BTN->{
                (holder as AddLocalAccountHolder).bind(item as AddLocalAccountItem)
            }
            ListItem.ALL_SERVICES->{
                (holder as ServicesHolder).bind(item as ServicesItem)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val context = parent.context
        return  when(viewType ){
            ListItem.STATUS ->{
                val view = LayoutInflater.from(context).inflate(R.layout.item_header, parent, false)
                PaymentStatusViewHolder(view,listener)
            }
            ListItem.CONTRACT ->{
                val view = LayoutInflater.from(context).inflate(R.layout.item_commodity, parent, false)
                ContractViewHolder(view)
            }
            ListItem.COMMODITY_CONTRACT->{
                val view = LayoutInflater.from(context).inflate(R.layout.item_local_commodity, parent, false)
                CommodityViewHolder(view,listener)
            }
            ListItem.CONTRACT_NON_COMMODITY->{
                val view = LayoutInflater.from(context).inflate(R.layout.item_no_commodity, parent, false)
                NonCommodityViewHolder(view)
            }
            ListItem.DASH_AD->{
                val view = LayoutInflater.from(context).inflate(R.layout.item_empty_commodity, parent, false)
                AdViewHolder(view)
            }
            ListItem.DASH_ICON->{
                val view = LayoutInflater.from(context).inflate(R.layout.item_group, parent, false)
                IconViewHolder(view)
            }
            ListItem.ADD_ACCOUNT ->{
                val view = LayoutInflater.from(context).inflate(R.layout.item_add, parent, false)
                AddAccountHolder(view)
            }
            ListItem.ADD_LOCAL_ACCOUNT->{
                val view= LayoutInflater.from(context).inflate(R.layout.item_add_no_customer, parent, false)
                LocalAccountHolder(view)
            }
            ListItem.ADD_BTN->{
                val view= LayoutInflater.from(context).inflate(R.layout.item_add_no_customer_button, parent, false)
                AddLocalAccountHolder(view)
            }
            ListItem.DASH_BANNER ->{
                val view = LayoutInflater.from(context).inflate(R.layout.item_banner, parent, false)
                BannerHolder(view)
            }
            ListItem.DASH_BANNER_HEADER ->{
                val view = LayoutInflater.from(context).inflate(R.layout.item_banner_link, parent, false)
                BannerHeaderHolder(view,listener)
            }
            ListItem.ALL_SERVICES ->{
                val view = LayoutInflater.from(context).inflate(R.layout.item_all_services_button, parent, false)
                ServicesHolder(view)
            }
            else->{
                // Any unknown view type gets an empty row instead of failing.
                val view = LayoutInflater.from(context).inflate(R.layout.item_empty, parent, false)
                EmptyViewHolder(view)
            }
        }
    }

    interface OnItemClickListener{
            fun onItemClicked(type:Int, view: View)
    }

    /**
     * Both comparators cast to Contract, so they only work on Contract lists; compareValues places
     * a null order before any non-null one.
     */
    class ElectricityOrderComparator<T>:Comparator<T>{
        override fun compare(o1: T?, o2: T?): Int {
            val order1 = (o1 as Contract).getOrder()
            val order2 = (o2 as Contract).getOrder()
           return compareValues(order1,order2)
        }
    }

    class GasOrderComparator<T>:Comparator<T>{
        override fun compare(o1: T?, o2: T?): Int {
            val order1 = (o1 as Contract).getOrder()
            val order2 = (o2 as Contract).getOrder()
            return compareValues(order1,order2)
        }
    }
}
