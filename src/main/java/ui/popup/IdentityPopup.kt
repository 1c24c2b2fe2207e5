/*
 * Shows the signed-in email, a list of identities and buttons for refresh, settings and accounts,
 * sharing selection state with the app through AppViewModel. Picking an identity in the
 * IdentityAdapter list calls back onIdentitySelected, which stores it in
 * viewModel.selectedIdentity and closes the popup. The accounts button is hidden or relabelled
 * from the identity selected at construction, and routed from the one selected at click time.
 * Navigation casts the view's context to MainActivity, so the inflater must come from that
 * activity.
 */
package ui.popup

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapters.IdentityAdapter
import app.consumption.AccountGroup
import app.helpers.setClickAction
import cz.mitabex.innosvet.R.id as ViewIds
import app.login.LoginCredentials
import app.viewmodel.AppViewModel
import cz.mitabex.innosvet.MainActivity
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.SettingsFragment
import cz.mitabex.innosvet.fragment.accounts.AccountsFragment
import cz.mitabex.innosvet.fragment.accounts.AddLocalAccountFragment

class IdentityPopup(val viewModel: AppViewModel, loginCredentials: LoginCredentials, private val rootView: View, w: Int, h: Int) : PopupWindow(rootView, w, h), IdentityAdapter.OnIdentitySelectedListener {
	
	init
	{
		// Zvýšení prostoru ve kterém se okno zobrazuje.
		elevation = 20.0f
		
		rootView.findViewById<TextView>(ViewIds.tvEmail).text = loginCredentials.email
		
		rootView.findViewById<Button>(ViewIds.btnRefresh).setOnClickListener {
			// Only raises the loading flag; the refresh itself is left to whatever observes
			// loadingState.
			viewModel.loadingState.value = true
		}
		rootView.findViewById<ImageButton>(ViewIds.btnSettings).setClickAction { target ->
			(target.context as MainActivity).navigate(SettingsFragment(), null, true, null)
		}
		
		// Zneviditelnění tlačítka
		val selectedIdentity = viewModel.selectedIdentity.value
		// Visibility here and the label change below are decided once, from the identity selected
		// at construction.
		if (selectedIdentity != null && selectedIdentity.isTypeTwo)
		{
			rootView.findViewById<Button>(ViewIds.btnAccounts).visibility = View.GONE
		}
		
		// Handler přidat účet
		rootView.findViewById<Button>(ViewIds.btnAccounts).setClickAction {
			// Read again on each click, so the destination follows the current selection. With no
			// identity selected, nothing happens.
			val identity = viewModel.selectedIdentity.value
			
			if (identity != null)
			{
				// Identita typu 1 přidává lokální účet.
				if (identity.isTypeOne)
				{
					(rootView.context as MainActivity).navigate(AddLocalAccountFragment(), null, true,
						null)
				}
				else
				{
					(rootView.context as MainActivity).navigate(AccountsFragment(), null, true,
						null)
				}
			}
		}
		
		// Passing this makes the popup the adapter's selection listener, which leads to
		// onIdentitySelected.
		rootView.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = IdentityAdapter(viewModel, this)
		
		// Změna textu u prvního typu identity
		val selectedIdentityTwo = viewModel.selectedIdentity.value
		if (selectedIdentityTwo != null && selectedIdentityTwo.isTypeOne)
		{
			rootView.findViewById<Button>(ViewIds.btnAccounts).setText(R.string.page_noncustomer_add_button)
		}
	}
	
	override fun onIdentitySelected(identity : AccountGroup)
	{
		viewModel.selectedIdentity.value = identity
		
		dismiss()
	}
	
	companion object
	{
		fun create(inflater: LayoutInflater, loginCredentials : LoginCredentials, viewModel: AppViewModel, panelHeight : Int) : IdentityPopup
		{
			val width = inflater.context.resources.displayMetrics.widthPixels
			// The popup spans the full screen width, and its height matches the caller's panel
			// height.
			val height = panelHeight
			
			return IdentityPopup(viewModel, loginCredentials, inflater.inflate(R.layout.window_indentity, null), width, height)
		}
	}
}
