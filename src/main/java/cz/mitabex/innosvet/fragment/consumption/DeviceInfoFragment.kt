/*
 * Shows the device information screen for the selected contract, and its close button behaves like
 * Back. The image and title come from the layout and the title resource. When the host's selected
 * contract is gas, both switch to their gas versions, and any other contract leaves them
 * unchanged.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.fragment.base.BaseFragment
import app.helpers.setClickAction
import kotlinx.android.synthetic.main.fragment_device_info.*

class DeviceInfoFragment : BaseFragment() {

    override val titleResId: Int
        get() = R.string.page_contract_detail_id

    override val layoutResId: Int
        get() = R.layout.fragment_device_info

    override fun initViews() {

        setClickAction(vClose) {
            // Hands closing to the activity's back handling, so it pops the screen the same way
            // the system Back does.
            activity?.onBackPressed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navigationHost?.selectedContract?.observe(viewLifecycleOwner, Observer { contract: Contract ->
            if (contract.isGas()) {
                vThumbnail.setImageResource(R.drawable.device_gas)
                activity?.setTitle(R.string.page_contract_detail_gasID)
            }
        })
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
