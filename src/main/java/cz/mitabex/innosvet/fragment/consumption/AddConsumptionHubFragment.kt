/*
 * Builds a hub screen that loads the contract's evaluation portals and its sensor data, then
 * decides which reading buttons are usable and where each one leads. updateContent starts two
 * observers, and each one stores its result and calls updateReadingButtons. That method returns
 * early until both portals and sensorMix are set, so the content stays hidden behind the progress
 * indicator until both have arrived. The click handlers read the portals chosen there, rewrite the
 * shared arguments bundle and pass it to the next fragment. Sensor readings are looked up by the
 * date of the control-reading portal.
 */
package cz.mitabex.innosvet.fragment.consumption

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Html
import android.view.View
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import dialog.ConfirmCallback
import app.consumption.ConsumptionDetails
import app.consumption.ReadingEntry
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.ZEvalAblPortalSetResponse.ZEvalAblPortal
import cz.mitabex.innosvet.fragment.base.BaseContractViewModelFragment
import cz.mitabex.innosvet.fragment.help.HelpFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.DateUtils2
import app.helpers.formatDateOrEmpty
import app.helpers.formatHtmlText
import app.helpers.setClickAction
import kotlinx.android.synthetic.main.fragment_add_consumption_hub.*
import app.viewmodel.ContractViewModel

class AddConsumptionHubFragment : BaseContractViewModelFragment<ContractViewModel>() {

	@LayoutRes override fun getLayoutResId() = R.layout.fragment_add_consumption_hub

	@StringRes override fun getTitleResId() = R.string.page_add_consumtion_add_consuption

	private var portals: List<ZEvalAblPortal>? = null
	private var sensorMix: ConsumptionDetails? = null
	/**
	 * This and the next two portals are chosen by updateReadingButtons. They are null when no open
	 * portal qualifies, or when a clash of candidates clears the choice.
	 */
	private var controlReadingPortal: ZEvalAblPortal? = null
	private var invoiceReadingPortal: ZEvalAblPortal? = null
	private var initialReadingPortal: ZEvalAblPortal? = null
	/**
	 * Becomes false when an open portal requires an initial reading that does not exist yet. In
	 * that case the invoice button shows a dialog instead of opening the reading form.
	 */
	private var hasInitialReading: Boolean = true

	override fun createViewModel(): ContractViewModel {
		return ContractViewModel()
	}

	override fun setListeners() {
		btnAddReading.setClickAction {
			// The same arguments bundle is reused for every navigation, so keys left by earlier
			// taps are removed first. ITEM is set again only when a control portal exists.
			arguments!!.remove(ParamKey.ITEM.name)
			arguments!!.remove(ParamKey.CONTROL_READING.name)
			arguments!!.remove(ParamKey.INVOICE_READING.name)
			if (null != controlReadingPortal) arguments?.putSerializable(ParamKey.ITEM.name, controlReadingPortal)
			openFragment(AddConsumptionFragment(), arguments, btnAddReading)
		}

		btnControlReading.setClickAction {
			arguments!!.remove(ParamKey.INVOICE_READING.name)
			arguments?.putBoolean(ParamKey.CONTROL_READING.name, true)
			arguments?.putSerializable(ParamKey.ITEM.name, controlReadingPortal)
			// With an active sensor this goes to the sensor-based flow. Otherwise it goes to
			// openInvoiceReading, which still uses the control portal's date.
			if (contract.SENZOR_ACTIVE!!) openControlReading() else openInvoiceReading()
		}

		btnInvoiceReading.setClickAction {
			arguments!!.remove(ParamKey.CONTROL_READING.name)
			arguments!!.remove(ParamKey.INVOICE_READING.name)
			// Without a required initial reading, confirming the dialog opens the first-reading
			// form with the initial portal as ITEM.
			if (hasInitialReading) {
				arguments?.putBoolean(ParamKey.INVOICE_READING.name, true)
				arguments?.putSerializable(ParamKey.ITEM.name, invoiceReadingPortal)
				openFragment(AddConsumptionFragment(), arguments, btnAddReading)
			} else {
				val message = getString(R.string.page_addReading_alert_initialState)
				val confirmText = getString(R.string.page_addReading_alert_addInitialState)
				showConfirmDialog(message, null, confirmText, object : ConfirmCallback {
					override fun onConfirm() {
						arguments?.putSerializable(ParamKey.ITEM.name, initialReadingPortal)
						openFragment(AddFirstConsumptionFragment(), arguments, btnAddReading)
					}
				})
			}
		}

		txtControlReadingInfo.setClickAction({
			openFragment(HelpFragment(), bundleOf(ParamKey.ITEM.name to 10), txtControlReadingInfo)
		})
	}

	private fun openControlReading() {
		// If no sensor entry exists for the control portal's date, the missing-data screen gets
		// that date formatted. Otherwise the confirmation screen gets the entry's value.
		val reading = findSensorReading()

		if (null == reading) {
			openFragmentTransition(SensorDataMissingFragment(), bundleOf(ParamKey.DATA.name to controlReadingPortal!!.DATUM.formatDateOrEmpty()), true, btnControlReading)
		} else {
			openFragment(ConfirmConsumptionFragment.newInstance(
					reading.value,
					reading.consumption,
					true,
					false,
					DateUtils2.parseMillis(controlReadingPortal!!.DATUM),
					true,
					reading,
					false,
					false,
					false),
					arguments,
					btnInvoiceReading
			)
		}
	}

	private fun openInvoiceReading() {
		// Differs from openControlReading in two ways. It passes the entry's initialValue, and
		// without an entry it falls back to the manual reading form.
		val reading = findSensorReading()

		if (null == reading) {
			openFragment(AddConsumptionFragment(), arguments, btnAddReading)
		} else {
			openFragment(ConfirmConsumptionFragment.newInstance(
					reading.initialValue,
					reading.consumption,
					true,
					false,
					DateUtils2.parseMillis(controlReadingPortal!!.DATUM),
					true,
					reading,
					false,
					false,
					false),
					arguments,
					btnInvoiceReading
			)
		}
	}

	@SuppressLint("SetTextI18n")
	override fun updateContent() {
		// These views are only hidden here and never shown again in this method.
		if (contract.SENZOR_ACTIVE!!) {
			btnAddReading.visibility = View.GONE
			txtAddReading.visibility = View.GONE
			txtSensorInfo.visibility = View.VISIBLE
		}
		if (contract.isGas()) {
			txtAddReading.text = formatHtmlText(resources, R.string.page_readingType_addState_label, arrayOf(R.string.page_readingType_addState_label_boldPart))
		} else {
			txtAddReading.text = formatHtmlText(resources, R.string.page_readingType_addState_label_el, arrayOf(R.string.page_readingType_addState_label_boldPart))
		}

		// Both results are cleared so that updateReadingButtons waits for fresh data from both
		// sources.
		portals = null
		sensorMix = null
		viewModel.getEvaluation(contract).observe(viewLifecycleOwner, Observer {
			if (it.isLoading) {
				contentContainer.visibility = View.GONE
				showProgress()
			} else if (it.isSuccess) {
				// Portals are stored on success, and the buttons are recomputed once
				// sensor data is also present.
				portals = it.data?.getResults()
				updateReadingButtons()
			} else if (it.isError) {
				hideProgress()
				reportError(it.exception)
			}
		})
		// Any state other than loading or success is reported as an error. If navigationHost is
		// null, no sensor data arrives, so the buttons stay hidden.
		navigationHost?.getSensorMix(contract.contractId)?.observe(viewLifecycleOwner, Observer {
			if (it.isLoading) {
				showProgress()
			} else if (it.isSuccess) {
				sensorMix = ConsumptionDetails.fromSensorMix(it.data!!, System.currentTimeMillis())
				arguments!!.putSerializable(ParamKey.VALUE.name, sensorMix)

				updateReadingButtons()
			} else {
				hideProgress()
				reportError(it.exception)
			}
		})
	}

	private fun updateReadingButtons() {
		if (portals == null || sensorMix == null) return

		contentContainer.visibility = View.VISIBLE
		hideProgress()

		// Start from greyed, disabled buttons and no selection, then let the open portals enable
		// what applies.
		btnControlReading.isEnabled = false
		btnControlReading.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorGrey))
		btnInvoiceReading.isEnabled = false
		btnInvoiceReading.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorGrey))
		controlReadingPortal = null
		invoiceReadingPortal = null
		initialReadingPortal = null
		hasInitialReading = true

		// For the control button, the first open portal without a reading and of type KOOBCE or
		// KODICE is selected, and a second one clears the selection. For example, KOOBCE then
		// KODICE leaves the button disabled, and a third match would select again.
		portals?.forEach { portal ->
			if (portal.PERIOD_OPENED == "X") {
				if (portal.MR_EXISTS == "" && (portal.I24_ABL_TYP == "KOOBCE" || portal.I24_ABL_TYP == "KODICE")) {
					if (controlReadingPortal == null) {
						btnControlReading.isEnabled = true
						btnControlReading.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorAccent))
						controlReadingPortal = portal
					} else {
						controlReadingPortal = null
						btnControlReading.isEnabled = false
						btnControlReading.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorGrey))
					}
				}

				if (portal.MR_EXISTS == "" && (portal.I24_ABL_TYP == "MO3112" || portal.I24_ABL_TYP == "OSJMFA" || portal.I24_ABL_TYP == "OMFDPC")) {
					// A further candidate disables the button unless it replaces an MO3112 one
					if (invoiceReadingPortal == null || (invoiceReadingPortal!!.I24_ABL_TYP == "MO3112" && portal.I24_ABL_TYP != "MO3112")) {
						btnInvoiceReading.isEnabled = true
						btnInvoiceReading.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorAccent))
						invoiceReadingPortal = portal
					} else {
						invoiceReadingPortal = null
						btnInvoiceReading.isEnabled = false
						btnInvoiceReading.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorGrey))
					}
				}

				// Only the first matching open portal is kept, because hasInitialReading is then
				// false.
				if (hasInitialReading && (portal.I24_ABL_TYP == "OSJMFA" || portal.I24_ABL_TYP == "OMFDPC") && portal.BEG_ABL_OBLIG == "X" && portal.BEG_ABL_EXISTS == "") {
					hasInitialReading = false
					initialReadingPortal = portal
				}
			}

			// This applies to every portal, open or not. A list that mixes MO and other portals
			// hides both the add and the invoice controls.
			if (portal.isMO) {
				btnAddReading.visibility = View.GONE
				txtAddReading.visibility = View.GONE
			}
			else {
				btnInvoiceReading.visibility = View.GONE
				txtInvoiceReading.visibility = View.GONE
			}
		}
	}

	private fun findSensorReading(): ReadingEntry? {
		// Needs controlReadingPortal to be set. Its DATUM is parsed to millis and looked up in the
		// sensor data.
		return sensorMix?.readingForDate(DateUtils2.parseMillis(controlReadingPortal!!.DATUM))
	}

	@SuppressLint("StringFormatInvalid")
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		contentContainer.visibility = View.GONE

		val buttonTitle = getString(R.string.page_readingType_controlReading_button)
		val baseString = getString(R.string.page_readingType_controlReading_label)

		// Only exact occurrences of the button title inside the label are colored. If the label
		// does not contain it, the text stays plain.
		val html = baseString.replace(buttonTitle, "<font color='#F59B00'>$buttonTitle</font>")
		txtControlReadingInfo.text = Html.fromHtml(html)
	}

	override fun setObservers() {}

	override fun hasBottomNavigation(): Boolean = false
}
