/*
 * Terms-acceptance screen: the user can open the terms PDF, tick acceptance and continue to the
 * dashboard. The tick state is kept only as the selected flag of the FIND_ACCEPT_CONDITIONS text
 * view. Both that text and the checkbox image flip it and swap the check icon. Continue works only
 * when the flag is set: it loads account info, marks the selected identity as flagged, then opens
 * the dashboard. Opening the PDF needs storage permission. Without it, permission is requested,
 * and onPermissionsGranted repeats the load.
 */
package cz.mitabex.innosvet.fragment.conditions

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer

import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.DashboardFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment

import cz.mitabex.innosvet.R.id as ViewIds

import app.helpers.setClickAction

class AcceptConditionsFragment : BaseFragment() {

    override fun onPermissionsGranted() {
        // After the permission request succeeds, this retries the download that was stopped
        // earlier.
        loadTermsDocument()
    }

    private fun loadTermsDocument() {
        if (fileManager.hasStoragePermission()) {
            // The progress indicator is shown here rather than in the observer, because the
            // observer has no loading branch.
            showProgress()
            // The fixed document address goes through getBillingInfo, and the data it returns is
            // handed to the file manager to download and open as a PDF.
            navigationHost?.getBillingInfo("https://www.energy-provider.example/-/media/Files/app/terms.pdf")?.observe(viewLifecycleOwner,
                    Observer { resource ->
                        when {
                            resource.isSuccess -> {
                                hideProgress()
                                fileManager.downloadAndOpenPdf(resource.data!!)
                            }
                            resource.isError -> {
                                hideProgress()
                                reportError(resource.exception)
                            }
                        }
                    })
        } else {
            // The PDF is not loaded in this branch; loading continues only through
            // onPermissionsGranted.
            fileManager.requestStoragePermission(this)
        }
    }

    override fun initViews() {
        requireView().findViewById<TextView>(ViewIds.FIND_GO_TO_TERMS_ARTICLE).setClickAction {
            loadTermsDocument()
        }
        requireView().findViewById<TextView>(ViewIds.FIND_ACCEPT_CONDITIONS).setClickAction {
            // Tapping the text flips the shared selected flag, then the checkbox image follows it:
            // a check icon when selected, no image otherwise.
            requireView().findViewById<TextView>(ViewIds.FIND_ACCEPT_CONDITIONS).isSelected =
                    !requireView().findViewById<TextView>(ViewIds.FIND_ACCEPT_CONDITIONS).isSelected
            if (requireView().findViewById<TextView>(
                            ViewIds.FIND_ACCEPT_CONDITIONS).isSelected) {
                requireView().findViewById<ImageView>(ViewIds.CHECKBOX).setImageResource(
                        R.drawable.ic_check)
            } else {
                requireView().findViewById<ImageView>(ViewIds.CHECKBOX).setImageDrawable(null)
            }

        }
        requireView().findViewById<ImageView>(ViewIds.CHECKBOX).setClickAction {
            // This is the same toggle as on the text. Both handlers read and write the one flag on
            // the text view, so tapping either control keeps the icon and the flag in step.
            requireView().findViewById<TextView>(ViewIds.FIND_ACCEPT_CONDITIONS).isSelected =
                    !requireView().findViewById<TextView>(ViewIds.FIND_ACCEPT_CONDITIONS).isSelected
            if (requireView().findViewById<TextView>(
                            ViewIds.FIND_ACCEPT_CONDITIONS).isSelected) {
                requireView().findViewById<ImageView>(ViewIds.CHECKBOX).setImageResource(
                        R.drawable.ic_check)
            } else {
                requireView().findViewById<ImageView>(ViewIds.CHECKBOX).setImageDrawable(null)
            }
        }
        requireView().findViewById<Button>(ViewIds.BUTTON_CONTINUE_CONDITIONS).setClickAction {
            // The selected flag on the text view is the only record of acceptance that this check
            // reads.
            if (requireView().findViewById<TextView>(ViewIds.FIND_ACCEPT_CONDITIONS).isSelected) {
                navigationHost?.getAccountInfo()?.observe(viewLifecycleOwner, Observer { resource ->
                    when {
                        resource.isLoading -> showProgress()
                        resource.isSuccess -> {
                            hideProgress()
                            // The flag is set on the selected identity before navigating. The
                            // non-null assertions throw when the host or selected identity is
                            // missing.
                            navigationHost?.selectedIdentity!!.value!!.flagged = true
                            openFragmentConditional(DashboardFragment(), false)
                        }
                        resource.isError -> {
                            hideProgress()
                            reportError(resource.exception)
                        }
                    }
                })
            } else {
                // Without acceptance, only a message is shown and no request is made.
                showMessage(getString(R.string.page_signup_error_agreeWithTerms))
            }

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // hide bottom navigation bar
        mainActivity?.hideBottomNavigation()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_accept_conditions
    }

    override fun getTitleResId(): Int {
        return R.string.page_terms_title
    }

}
