/*
 * Shows the detail of a non-commodity contract, such as a sensor, lease, insurance or assistance
 * service, as one row per item. initViewModelState requests the items for the selected contract,
 * and fillItems inflates each row with captions and fields chosen by the contract's SERVICE_GROUP.
 * fillContractDetails stores the device's external id. onAllDataLoaded then uses that id to fetch
 * the sensor signal strength and set the signal icon in a row. The payment button dials a number
 * that also depends on the service group.
 */
package cz.mitabex.innosvet.fragment.contract

import android.view.View

import androidx.core.view.isVisible

import app.helpers.AppRater
import app.helpers.tryDial as dialNumber
import app.helpers.formatAmountCzk
import app.helpers.formatDateOrEmpty
import app.helpers.formatTimeOrEmpty
import app.helpers.setClickAction as onClick

import app.viewmodel.ContractViewModel

import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Contract
import cz.mitabex.innosvet.api.Response.ContractsSet
import cz.mitabex.innosvet.api.Response.NonCommodity

import kotlinx.android.synthetic.main.fragment_contract_noncommodity.*
import kotlinx.android.synthetic.main.item_noncommodity_item.view.*

class NonCommodityContractFragment : BaseContractDetailFragment() {

  // External id of the contract device; only fillContractDetails sets it and only loadSensorSignal
  // reads it, and while it is null no sensor request is made.
  private var extUiName: String? = null
  // Starts false and is only read, by canChangeAddress.
  private var contractActive = false

  // Starts the sensor signal lookup and reports this screen to AppRater under its own key.
  override fun onAllDataLoaded() {
    loadSensorSignal()
    AppRater.trackLaunch(activity, "NonComContractDetail")
  }

  override fun initViews() {
    // Hides the OM name row and its value for this contract type.
    omNameContainer.visibility = View.GONE

    txtOmNameValue.visibility = View.GONE

    btn_contract_payment.onClick {
      // Groups not listed here, such as SPZ or ASSISTANCE, fall through the when with no branch,
      // so the click does nothing.
      when (contract.SERVICE_GROUP) {
        "LED_LEAS" -> dialNumber("800000002")
        "INSURANCE" -> dialNumber("800000003")
        "DET_LEAS" -> dialNumber("800000002")
        "SENSOR" -> dialNumber("800000001")
      }
    }
  }

  // When no contract is selected, no item request is made and no rows are added.
  override fun initViewModelState() {
    super.initViewModelState()

    // load non com data
    getAppViewModel()?.selectedContract?.value?.let { contract ->
      (viewModel as ContractViewModel).getNonCommodityData(contract).observe(viewLifecycleOwner, {
        // Rows are built from the isSuccess state, so its data and results must both be non-null
        // there or the !! throws.
        when {
          it.isLoading -> showProgress()
          it.isSuccess -> {
            fillItems(it.data!!.getResults()!!)
            onRequestCompleted()
          }
          else -> {
            // Any state that is neither loading nor success counts as a failure: progress is ended
            // first and then the exception is reported.
            onRequestCompleted()
            reportError(it.exception)
          }
        }
      })
    }
  }

  // Keeps the device's external id for the later sensor lookup; a set without ZContractDevice
  // leaves it null.
  override fun fillContractDetails(contractsSet: ContractsSet) {
    super.fillContractDetails(contractsSet)

    // assign external ID
    extUiName = contractsSet.ZContractDevice?.EXT_UI
  }

  override fun selectedContract(): Contract? {
    // The !! throws when no contract is selected; the result is null if no electricity or gas
    // contract shares the selected CONTRACT_ID.
    val selected = getAppViewModel()?.selectedContract?.value!!
    // the electricity or gas contract with the same ID as the selected one
    return getAppViewModel()?.contracts?.firstOrNull {
      (it.isEl() || it.isGas()) && it.CONTRACT_ID == selected.CONTRACT_ID
    }
  }

  override fun canChangeAddress(): Boolean {
    return contractActive
  }

  // Rows are only appended to ll_container_items and existing ones are not removed; an empty list
  // adds nothing.
  private fun fillItems(items: List<NonCommodity>) {
    items.forEach { item ->
      val view = layoutInflater.inflate(R.layout.item_noncommodity_item, container, false)

      view.tv_product.text = item.Product
      view.tv_date_sign.text = item.DateFrom.formatDateOrEmpty()

      // Captions and the extra field depend on the service group; an unlisted group keeps the
      // layout's defaults apart from product and date.
      when (contract.SERVICE_GROUP) {
        "SENSOR" -> {
          // Sensor rows show the serial number, last reading date and time and status, and reveal
          // the sensor block whose signal icon loadSensorSignal fills later.
          view.txtItemSubTitle.visibility = View.GONE
          view.tv_date_caption.text = getString(R.string.page_contract_detail_sign_date)
          view.tv_additional_caption.text = getString(R.string.page_contract_detail_sensor_number)
          view.tv_additional_value.text = item.SerialNumber
          view.sensorContainer.visibility = View.VISIBLE
          view.tv_battery_date.text = item.LastReadingTs.formatDateOrEmpty()
          view.tv_battery_time.text = item.LastReadingTs.formatTimeOrEmpty()
          view.tv_battery_value.text = item.StatusIsu

          // Tapping the signal icon opens SensorInfoFragment with the icon as the shared element.
          view.imgSignal.onClick {
            openFragmentSharedElement(SensorInfoFragment(), it)
          }
        }
        "LED_LEAS" -> {
          view.txtItemSubTitle.visibility = View.GONE
          view.tv_date_caption.text = getString(R.string.page_contract_detail_begin_lease)
          view.tv_additional_caption.text = getString(R.string.page_contract_detail_count)
          view.tv_additional_value.text = item.Quantity
        }
        "INSURANCE" -> {
          view.txtItemSubTitle.text = item.Address
          view.tv_date_caption.text = getString(R.string.page_contract_detail_begin_insurance)
          view.tv_additional_caption.text = getString(R.string.page_contract_detail_insurance_amount)
          view.tv_additional_value.text = item.ProductVariant?.formatAmountCzk()
        }
        "SPZ" -> {
          view.txtItemSubTitle.text = item.Address
          view.tv_date_caption.text = getString(R.string.page_contract_detail_sign_date)
          view.tv_additional_caption.text = getString(R.string.page_contract_detail_servis_date)
          view.tv_additional_value.text = item.DateNextService.formatDateOrEmpty()
        }
        "DET_LEAS" -> {
          view.txtItemSubTitle.visibility = View.GONE
          view.tv_date_caption.text = getString(R.string.page_contract_detail_begin_lease)
          view.tv_additional_caption.text = getString(R.string.page_contract_detail_count)
          view.tv_additional_value.text = item.Quantity
        }
        "ASSISTANCE" -> {
          view.txtItemSubTitle.visibility = View.GONE
          view.txtItemSubTitle.text = item.Address
          view.tv_date_caption.text = "Název"
          view.tv_date_sign.text = item.Description
          view.tv_distribuction_point_caption.text = "Adresa"
          view.tv_distribuction_point.text = item.Address

          view.divider3.visibility = View.VISIBLE
          view.line3.visibility = View.VISIBLE

          view.tv_additional_caption.text = "Varianta"
          view.tv_additional_value.text = item.Product

          view.divider4.visibility = View.VISIBLE
          view.line4.visibility = View.VISIBLE

          view.tv_add_status_caption.text = "Stav služby"
          view.tv_add_status.text = item.StatusText

          view.divider5.visibility = View.VISIBLE
          view.line5.visibility = View.VISIBLE

          view.tv_add_sign_caption.text = "Datum podpisu smlouvy"
          view.tv_add_sign_value.text = item.DateSigned.formatDateOrEmpty()

          view.divider6.visibility = View.VISIBLE
          view.line6.visibility = View.VISIBLE

          view.tv_add_begin_caption.text = "Datum počátku"
          view.tv_add_begin_value.text = item.DateFrom.formatDateOrEmpty()
        }
      }

      ll_container_items.addView(view)
    }
  }

  private fun loadSensorSignal() {
    // Runs only for SENSOR contracts with a known external id; a response that is not a success is
    // ignored.
    if (contract.SERVICE_GROUP == "SENSOR") {
      extUiName?.let {
        (viewModel as ContractViewModel).getSensorData(it).observe(viewLifecycleOwner, {
          if (it.isSuccess) {
            // After 300 ms, ll_container_items.imgSignal finds the first signal icon in the
            // container, so with several sensor rows only the first one is updated. The safe calls
            // skip the update if the view is gone.
            ll_container_items.postDelayed({
              val signal = ll_container_items?.imgSignal
              signal?.isVisible = true
              // Maps the strength to drawables senzor_signal_4 down to senzor_signal_1; any other
              // value, or null, leaves the icon visible with its layout image.
              when (it.data?.getData()?.SILA_SIGNALU) {
                "EXCELLENT" -> signal?.setImageResource(R.drawable.senzor_signal_4)
                "GOOD" -> signal?.setImageResource(R.drawable.senzor_signal_3)
                "AVERAGE" -> signal?.setImageResource(R.drawable.senzor_signal_2)
                "LIMIT" -> signal?.setImageResource(R.drawable.senzor_signal_1)
              }
            }, 300L)
          }
        })
      }
    }
  }

  override fun getLayoutResId() = R.layout.fragment_contract_noncommodity

  override fun getTitleResId() = R.string.page_contract_detail_title

  override fun isContainerClickable() = false
}
