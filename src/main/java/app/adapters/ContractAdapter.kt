/*
 * Renders a list of contracts as rows showing title, address, a status text coloured by status
 * code, a logo and tint picked by commodity kind, and a check icon on the row whose ITEM_GUID
 * matches the selected contract. The list and the selection are fixed at construction. Tapping a
 * row reads that row's Contract back from the item view's tag and passes it to the
 * OnContractClickListener.
 */
package app.adapters

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract

/**
 * Selection is matched by ITEM_GUID, not by instance, so selectedContract may be a separate object
 * for the same record.
 */
class ContractAdapter(private val contracts:List<Contract>,private val selectedContract:Contract  ,val  listener :OnContractClickListener):RecyclerView.Adapter<ContractAdapter.ContractViewHolder>() {

    override fun onBindViewHolder(holder: ContractViewHolder, position: Int) {
        val contract = contracts[position]

        holder.title.text = contract.getTitle()
        holder.address.text = contract.ADDRESS
        selectedContract.ITEM_GUID==contract.ITEM_GUID
        // Visibility is set in both directions on every bind because holders are recycled; a
        // reused row would otherwise keep the previous contract's check icon.
        holder.selectedIcon.visibility = if(selectedContract.ITEM_GUID==contract.ITEM_GUID) View.VISIBLE else View.GONE
        val resources =  holder.itemView.resources
        holder.status.text  = contract.STATUS_TEXT
        // "Q" and "R" share the red used for "D"; any status not listed falls through to
        // colorAccent.
        when(contract.STATUS){
            "V"->holder.status.setTextColor(resources.getColor(R.color.blueLight))
            "A"->holder.status.setTextColor(resources.getColor(R.color.colorGreen))
            "D"->holder.status.setTextColor(resources.getColor(R.color.red))
            "Q","R"->holder.status.setTextColor(resources.getColor(R.color.red))
            else ->holder.status.setTextColor(resources.getColor(R.color.colorAccent))
        }

        // Gas is tested before electricity, so a contract passing both checks gets gas styling.
        // Every branch sets the title colour and logo tint so a recycled row does not keep the
        // previous row's colours.
        if(contract.isGas()){
            holder.title.setTextColor(resources.getColor(R.color.blueLight))
            holder.logo.setImageResource(R.drawable.ic_flame)
            holder.logo.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.blueLight))
        }
        else if(contract.isEl()){
            holder.title.setTextColor(resources.getColor(R.color.violetLight))
            holder.logo.setImageResource(R.drawable.ic_mitabex_picto_lightning)
            holder.logo.imageTintList =  ColorStateList.valueOf(resources.getColor(R.color.violetLight))
        }
        else{
            holder.title.setTextColor(resources.getColor(R.color.black))
            // A null SERVICE_GROUP skips the image choice, but the tint below is still applied.
            contract.SERVICE_GROUP?.let {
                when(it){
                    "DET_LEAS"->holder.logo.setImageResource(R.drawable.ic_mitabex_picto_det)
                    "SENSOR"->holder.logo.setImageResource(R.drawable.ic_mitabex_picto_eye)
                    "LED_LEAS"->holder.logo.setImageResource(R.drawable.ic_mitabex_picto_light_bulb)
                    "SPZ"->holder.logo.setImageResource(R.drawable.ic_mitabex_picto_tools)
                    "INSURANCE"->holder.logo.setImageResource(R.drawable.ic_hand_shake)
                }
            }
            holder.logo.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.colorAccent))
        }


        // The tag and the click handler are both replaced on every bind, so a click always reports
        // the contract currently shown in this row.
        holder.itemView.tag = contract
        holder.itemView.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                listener.onContractClicked(holder.itemView.tag as Contract)
            }

        })

    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContractViewHolder {
        val context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_contract, parent, false)
        return ContractViewHolder(view)
    }

    override fun getItemCount(): Int {
        return contracts.size
    }

    interface OnContractClickListener{
        fun onContractClicked(contract: Contract)
    }

    /**
     * The child views are looked up once per holder and reused on every bind.
     */
    class ContractViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val title: TextView = view.findViewById<TextView>(ViewIds.txtTitle)
        val address: TextView = view.findViewById<TextView>(ViewIds.txtAddress)
        val status: TextView = view.findViewById<TextView>(ViewIds.txtStatus)
        val selectedIcon: ImageView = view.findViewById<ImageView>(ViewIds.imgSelected)
        val logo: ImageView = view.findViewById<ImageView>(ViewIds.imgLogo)
    }
}
