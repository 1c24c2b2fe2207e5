/*
 * Shows a full-width popup listing contracts with one marked as selected, built through create
 * from an inflater and a height. The list, the selected contract and the click listener all go to
 * ContractAdapter, so clicks reach the caller through that listener; this class adds nothing
 * beyond elevation.
 */
package ui.popup

import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ContractAdapter
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract

class ContractsPopup(
	contracts: List<Contract>, selectedContract: Contract, listener: ContractAdapter.OnContractClickListener,
	private val rootView: View, w: Int, h: Int
) : PopupWindow(rootView, w, h) {
	
	init
	{
		// Zvýšení prostoru ve kterém se okno zobrazuje.
		elevation = 20.0f
		
		rootView.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = ContractAdapter(contracts, selectedContract, listener)
	}
	
	companion object
	{
		fun create(context: LayoutInflater, contracts: List<Contract>, selectedContract: Contract, onContractClickListener: ContractAdapter.OnContractClickListener, y: Int) : ContractsPopup
		{
			val width = context.context.resources.displayMetrics.widthPixels
			val height = y
			
			// Inflated with a null parent, so the root's layout params are not applied; the window
			// size comes only from width and height.
			val view = context.inflate(R.layout.window_contracts, null)
			
			return ContractsPopup(contracts, selectedContract, onContractClickListener, view, width, height)
		}
	}
}
