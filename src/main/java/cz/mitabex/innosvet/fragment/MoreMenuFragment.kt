/*
 * Shows the "more" menu, hides the buttons that the selected identity or contract list rule out,
 * and opens the help, contacts, about, services, Elko and contact-change screens on click. The
 * operator PDF button fetches the file through the view model and hands it to the file manager. If
 * storage permission is missing, it requests permission first, and onPermissionsGranted restarts
 * the download once permission is given.
 */
package cz.mitabex.innosvet.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.google.android.material.transition.MaterialContainerTransform
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.accounts.ChangeContactsFragment
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.elko.ElkoFragment
import cz.mitabex.innosvet.fragment.help.AboutFragment
import cz.mitabex.innosvet.fragment.help.ContactsFragment
import cz.mitabex.innosvet.fragment.help.HelpFragment
import cz.mitabex.innosvet.fragment.services.ServicesFragment
import app.helpers.setClickAction
import kotlinx.android.synthetic.main.fragment_more_menu.*

class MoreMenuFragment : BaseFragment(), IRootFragment {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedElementEnterTransition = MaterialContainerTransform()
    }

    override fun getLayoutResId(): Int = R.layout.fragment_more_menu

    override fun getTitleResId(): Int = R.string.tabbar_mitabex

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedElementEnterTransition = MaterialContainerTransform()
        val actionBar = mainActivity?.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(false)
        // Visibility is read once from the current identity value rather than observed, so with no
        // identity set all buttons stay visible.
        appViewModel?.selectedIdentity?.value?.let { identity ->
            if (identity.isCategoryFive()) {
                btnServices.visibility = View.GONE
            }
            // Type one or two identities lose services, Elfa and contact change, while category
            // five alone loses only services.
            if (identity.isTypeOne() || identity.isTypeTwo()) {
                btnServices.visibility = View.GONE
                btnElfa.visibility = View.GONE
                btnChangeContacts.visibility = View.GONE
            }
            // An empty contract list hides Elfa and contact change, but a null list leaves them
            // unchanged.
            if (appViewModel?.contracts?.isEmpty() == true) {
                btnElfa.visibility = View.GONE
                btnChangeContacts.visibility = View.GONE
            }
        }
    }

    override fun initViews() {
        // Opens ElkoFragment only when the contract list is non-null, using btnElfa as the
        // transition view.
        btnElfa.setClickAction { elkoV ->
            appViewModel?.contracts?.let { contracts ->
                openFragmentConditional(ElkoFragment(), true, btnElfa)
            }
        }
        btnServices.setClickAction { v ->
            openFragmentConditional(ServicesFragment(), true, v)
        }
        btnHelp.setClickAction { v ->
            openFragmentConditional(HelpFragment(), true, v)
        }
        btnContacts.setClickAction { v ->
            openFragmentConditional(ContactsFragment(), true, v)
        }
        btnAbout.setClickAction { v ->
            openFragmentConditional(AboutFragment(), true, v)
        }
        btnBack.setClickAction { mainActivity?.onBackPressed() }
        btnOperatorPdf.setClickAction { v -> downloadOperatorPdf() }
        btnChangeContacts.setClickAction { v ->
            openFragmentConditional(ChangeContactsFragment(), true, v)
        }
    }

    // Called after the storage permission requested in downloadOperatorPdf is granted, so the
    // download starts again from its permission check.
    override fun onPermissionsGranted() {
        downloadOperatorPdf()
    }

    private fun downloadOperatorPdf() {
        if (fileManager.hasStoragePermission()) {
            showProgress()
            // The result is observed on the view lifecycle. Progress is hidden only on success or
            // error, so any other state keeps the spinner showing.
            appViewModel?.getBillingInfo("https://www.provider.example/-/media/Files/app/app-op/app_OP.pdf")?.observe(viewLifecycleOwner, Observer {
                when {

                    it.isSuccess -> {
                        hideProgress()
                        fileManager.downloadAndOpenPdf(it.data!!)
                    }

                    it.isError -> {
                        hideProgress()
                        // Failures go to reportError and nothing is downloaded.
                        reportError(it.exception)
                    }
                }
            })
        } else {
            fileManager.requestStoragePermission(this)
        }
    }
}
