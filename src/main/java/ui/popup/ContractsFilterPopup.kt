/*
 * Shows a popup listing contracts that the user ticks to filter by. create sizes it from the
 * screen width and a caller's height, then inflates its layout. The constructor hands the
 * available list, the selected list and the listener to ContractFilterAdapter, so filter changes
 * reach the caller through that listener; the popup itself only closes.
 */
package ui.popup

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ContractFilterAdapter
import app.helpers.setClickAction
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract

class ContractsFilterPopup(
	availableContracts: List<Contract>, selectedContracts: ArrayList<Contract>, filterListener: ContractFilterAdapter.OnFilterChangedListener,
	private val rootView: View, w: Int, h: Int
) : PopupWindow(rootView, w, h) {
	
	init
	{
		// Zvýšení prostoru ve kterém se okno zobrazuje.
		elevation = 20.0f
		
		rootView.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = ContractFilterAdapter(availableContracts, selectedContracts, filterListener)
		
		rootView.findViewById<Button>(ViewIds.btnClose).setClickAction {
			dismiss()
		}
	}
	
	companion object
	{
		fun create(inflater: LayoutInflater, availableContracts: List<Contract>, selectedContracts: ArrayList<Contract>, onFilterChanged: ContractFilterAdapter.OnFilterChangedListener, y: Int) : ContractsFilterPopup
		{
			// Integer division runs first, so a 1000 px wide screen gives 333 * 2 = 666 px rather
			// than 667.
			val width = inflater.context.resources.displayMetrics.widthPixels / 3 * 2
			val height = y / 2
			
			val rootView = inflater.inflate(R.layout.window_contracts_filter, null)
			
			return ContractsFilterPopup(availableContracts, selectedContracts, onFilterChanged, rootView, width, height)
		}
	}
}
