/*
 * Shows one checkbox per distinct contract address and keeps a filtered contract list in step with
 * the checked boxes. The constructor gathers the distinct addresses of all contracts and
 * pre-checks those found in filteredContracts. Each checkbox change updates selectedAddresses,
 * rebuilds filteredContracts in place from the contracts at any selected address, and passes that
 * same list to OnFilterChangedListener, so the caller's list object changes too.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract

class ContractFilterAdapter(val contracts:List<Contract>,val filteredContracts:ArrayList<Contract>, val  listener :OnFilterChangedListener):RecyclerView.Adapter<ContractFilterAdapter.ContractFilterViewHolder>() {
    /**
     * Distinct addresses in first-seen order; a row's position indexes into this list. Example:
     * contracts at A, B, A give [A, B] and two rows.
     */
    private val addresses = ArrayList<String>()
    val selectedAddresses = ArrayList<String>()
    init {
        contracts.forEach { contract->
            if (addresses.contains(contract.ADDRESS).not()){
                // Every contract must have an ADDRESS; a null one throws here.
                addresses.add(contract.ADDRESS!!)
            }
        }
        // Pre-checks the rows whose address already has a contract in the filtered list passed in.
        filteredContracts.forEach { contract->
            if (selectedAddresses.contains(contract.ADDRESS).not()){
                selectedAddresses.add(contract.ADDRESS!!)
            }

        }
    }
    override fun onBindViewHolder(holder: ContractFilterViewHolder, position: Int) {
        val addr = addresses[position]

        // drop the recycled row's listener so the state update below does not toggle its old address
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = selectedAddresses.contains(addr)
        holder.checkBox.text = addr
        // The tag carries this row's address so the listener reads the address currently bound,
        // not one captured from an earlier bind.
        holder.checkBox.tag = addr

        holder.checkBox.setOnCheckedChangeListener { compoundButton, checked ->
            val address = holder.checkBox.tag as String

            if (checked && selectedAddresses.contains(address).not()){
                selectedAddresses.add(address)
            }else{
                selectedAddresses.remove(address)
            }

            //refreahFiltered
            filteredContracts.clear()
            // The rebuild follows selection order, then contract order within each address, and
            // skips duplicates. Example: selected [B, A] with contracts A1, B1, A2 gives [B1, A1,
            // A2].
            selectedAddresses.forEach { selected ->
                contracts.filter { it.ADDRESS==selected }.forEach { it_fil->
                    if (filteredContracts.contains(it_fil).not()){
                        filteredContracts.add(it_fil)
                    }
                }
            }

            // The listener receives the adapter's own list instance, which is cleared and refilled
            // on the next change.
            listener.onFilterChanged(filteredContracts)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContractFilterViewHolder {
        val context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_contract_filter, parent, false)
        return ContractFilterViewHolder(view)
    }

    override fun getItemCount(): Int {
        return addresses.size
    }

    interface OnFilterChangedListener{
        fun onFilterChanged(filteredContracts:ArrayList<Contract>)
    }

    class ContractFilterViewHolder(view: View) : RecyclerView.ViewHolder(view){
        /**
         * The checkbox is found by the txtAddress id and shows the address as its text.
         */
        val checkBox: CheckBox = view.findViewById<CheckBox>(ViewIds.txtAddress)
    }
}
