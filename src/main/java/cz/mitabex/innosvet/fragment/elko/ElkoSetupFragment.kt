/*
 * Lets the user switch the account's elko type between two codes: "I", bound to btnInnosvet, and
 * "E", bound to btnEmail. onViewCreated reads the current type from the ITEM argument, preselects
 * the matching button and calls loadEmailAddress, which fills the email field from getElko. Each
 * click updates newElkoType or the terms check, and updateContinueButton compares both against
 * elkoType. Continue validates, asks for confirmation, then registerElkoType calls setElko and on
 * success opens ConfirmElkoChangedFragment with the new type and the shown email. Every view
 * lookup goes through find, whose cache is cleared in onDestroyView.
 */
package cz.mitabex.innosvet.fragment.elko

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import app.helpers.setClickAction
import app.helpers.setDisabledStyle
import app.helpers.setEnabledStyle
import app.helpers.setHighlightedText
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import dialog.ConfirmCallback
import cz.mitabex.innosvet.R.id as ViewIds

/**
 * Elko setup page
 */
class ElkoSetupFragment : BaseFragment() {

    /**
     * Type received in the arguments, compared with newElkoType to tell whether anything changed;
     * both are lateinit and set in onViewCreated, so no handler may read them before then.
     */
    private lateinit var elkoType: String
    private lateinit var newElkoType: String

    /**
     * Lazily created map from view id to the view found for it.
     */
    private var viewCache: HashMap<Int, View?>? = null

    // cached lookup of the views in this fragment's layout
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> find(id: Int): T {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var found = cache[id]
        // A missing entry and a cached null both trigger a fresh findViewById; with no fragment
        // view, null is returned cast to T.
        if (found == null) {
            val root = view
            if (root != null) {
                found = root.findViewById(id)
                cache[id] = found
            }
        }
        return found as T
    }

    /**
     * The selected state of txtCheck serves as the terms-accepted flag, and the icon mirrors it.
     */
    private fun updateCheckIcon() {
        if (find<TextView>(ViewIds.txtCheck).isSelected) find<ImageView>(ViewIds.imgCheck).setImageResource(R.drawable.ic_check)
        else find<ImageView>(ViewIds.imgCheck).setImageDrawable(null)
    }

    /**
     * Enables first, then disables if either rule fails; e.g. elkoType "E", user taps btnInnosvet
     * and ticks the check, giving newElkoType "I" and selected true, so the button stays enabled.
     */
    private fun updateContinueButton() {
        find<Button>(ViewIds.btnContinue).setEnabledStyle()

        if (!find<TextView>(ViewIds.txtCheck).isSelected)
            find<Button>(ViewIds.btnContinue).setDisabledStyle()
        if (elkoType == newElkoType)
            find<Button>(ViewIds.btnContinue).setDisabledStyle()
    }

    // observe terms changes
    private fun observeConditions() {
        navigationHost?.conditionsForPartner?.observe(viewLifecycleOwner, Observer {
        })

    }

    // registers the selected elko type
    private fun registerElkoType() {


        // Without a selected identity or account id nothing is sent; the returned result is
        // observed through its loading, error and success states.
        navigationHost?.selectedIdentity?.value?.accountId?.let { id ->
            navigationHost?.setElko(id, newElkoType)?.observe(viewLifecycleOwner, Observer {

                when {
                    it.isLoading -> {
                        showProgress()
                    }
                    it.isError -> {
                        hideProgress()
                        reportError(it.exception)
                    }
                    it.isSuccess -> {

                        hideProgress()

                        // The email is read at success time, so it is whatever loadEmailAddress
                        // placed in the field.
                        val email: String = find<TextView>(ViewIds.txtEmailValue).text.toString()
                        openFragmentTransition(ConfirmElkoChangedFragment(),
                            bundleOf(Pair(ParamKey.ITEM.name, newElkoType), Pair(ParamKey.EMAIL.name, email)), false,
                            find<Button>(ViewIds.btnContinue))


                        observeConditions()
                    }

                }
            })
        }

    }


    private fun loadEmailAddress() {

        navigationHost?.selectedIdentity?.value?.accountId?.let { id ->
            navigationHost?.getElko(id)?.observe(viewLifecycleOwner, Observer {

                // The container is hidden while loading and shown again on both error and success.
                when {
                    it.isLoading -> {
                        find<LinearLayout>(ViewIds.container).visibility = View.GONE
                        showProgress()
                    }
                    it.isError -> {
                        find<LinearLayout>(ViewIds.container).visibility = View.VISIBLE
                        hideProgress()
                        reportError(it.exception)
                    }
                    it.isSuccess -> {
                        find<LinearLayout>(ViewIds.container).visibility = View.VISIBLE
                        hideProgress()

                        // Takes the EmailAddress of the first communication entry; any null in the
                        // chain leaves the field empty, which later blocks continuing with type
                        // "E".
                        find<TextView>(ViewIds.txtEmailValue).text = it.data?.getData()?.ZElKoPartnerCommunicationSet?.results?.firstOrNull()?.EmailAddress

                    }

                }
            })
        }

    }

    /**
     * The two method buttons act as a radio pair: both are cleared before one is selected.
     */
    private fun deselectMethods() {
        find<TextView>(ViewIds.btnInnosvet).isSelected = false
        find<TextView>(ViewIds.btnEmail).isSelected = false
    }

    override fun initViews() {

        find<TextView>(ViewIds.btnInnosvet).setClickAction {
            deselectMethods()
            find<TextView>(ViewIds.btnInnosvet).isSelected = true
            newElkoType = "I"
            find<TextView>(ViewIds.txtEmailValue).visibility = View.GONE
            find<TextView>(ViewIds.txtTypeText).text = getString(R.string.page_setElko_innosvetMethodInfo)

            updateContinueButton()
        }

        find<TextView>(ViewIds.btnEmail).setClickAction {
            deselectMethods()
            find<TextView>(ViewIds.btnEmail).isSelected = true
            newElkoType = "E"
            find<TextView>(ViewIds.txtEmailValue).visibility = View.VISIBLE
            find<TextView>(ViewIds.txtTypeText).text = getString(R.string.page_setElko_emailMethodInfo)
            updateContinueButton()
        }

        // Only the image toggles acceptance; a click on the text opens the terms document instead.
        find<ImageView>(ViewIds.imgCheck).setClickAction {

            find<TextView>(ViewIds.txtCheck).isSelected = !find<TextView>(ViewIds.txtCheck).isSelected
            updateCheckIcon()
            updateContinueButton()
        }


        find<TextView>(ViewIds.txtCheck).setClickAction {
            openUrl("https://www.provider.example/-/media/Files/app-op/OP_ELKO.pdf")
        }

        find<TextView>(ViewIds.txtWarning).setClickAction {
        }

        find<Button>(ViewIds.btnContinue).setClickAction {

            // These checks guard the action regardless of how the button is styled, and each exits
            // before the dialog.
            if (!find<TextView>(ViewIds.txtCheck).isSelected) {
                showMessage(getString(R.string.page_signup_error_agreeWithTerms))
                return@setClickAction
            }

            if (elkoType == newElkoType) {
                return@setClickAction
            }

            // Type "E" needs a loaded email address.
            if (newElkoType == "E" && find<TextView>(ViewIds.txtEmailValue).text.isEmpty()) {
                showMessage(getString(R.string.page_elko_emailError))
                return@setClickAction
            }

            // confirmation dialog
            showConfirmDialog(
                getString(R.string.page_setElko_confirmMessage),
                getString(R.string.page_setElko_confirmTitle),
                getString(R.string.common_button_accept), object : ConfirmCallback {
                    // setElko is only called after the user accepts the dialog.
                    override fun onConfirm() {
                        registerElkoType()
                    }
                }, true)
        }


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // back navigation
        mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The !! throws if ITEM is missing, so this fragment must be opened with that argument.
        elkoType = arguments?.getString(ParamKey.ITEM.name)!!
        newElkoType = arguments?.getString(ParamKey.ITEM.name)!!

        when (elkoType) {
            "E" -> {
                find<TextView>(ViewIds.btnEmail).isSelected = true
                find<TextView>(ViewIds.txtTypeText).text = getString(R.string.page_setElko_emailMethodInfo)
                find<TextView>(ViewIds.txtEmailValue).visibility = View.VISIBLE
            }
            else -> {
                // Any value other than "E" is shown as "I" and newElkoType is set to "I", while
                // elkoType keeps the raw value; e.g. a raw "X" leaves them unequal, so ticking the
                // terms alone enables continue.
                newElkoType = "I"
                find<TextView>(ViewIds.btnInnosvet).isSelected = true
                find<TextView>(ViewIds.txtTypeText).text = getString(R.string.page_setElko_innosvetMethodInfo)
                find<TextView>(ViewIds.txtEmailValue).visibility = View.GONE
            }
        }

        // warning label
        find<TextView>(ViewIds.txtWarning).setHighlightedText(getString(R.string.page_setElko_warningLabel3),
            getString(R.string.page_setElko_warningLabel3_part2))

        // highlighted terms
        find<TextView>(ViewIds.txtCheck).setHighlightedText(
            getString(R.string.page_terms_agreeWithTermsAndConditions_part1),
            getString(R.string.page_setElko_termsAndCondition))

        // continue stays disabled until a change is selected and the terms are accepted
        find<Button>(ViewIds.btnContinue).setDisabledStyle()

        // Started after the preselection, so the email field's visibility is already set when the
        // address arrives.
        loadEmailAddress()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so that a recreated layout is not served views from the destroyed one.
        viewCache?.clear()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_elko_setup
    }

    override fun getTitleResId(): Int {
        return R.string.page_setElko
    }

}
