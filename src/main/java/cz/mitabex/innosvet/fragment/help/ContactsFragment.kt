/*
 * Offers three contact routes, a phone call, an email and a WhatsApp chat, each launched as an
 * external intent. initViews only wires the clicks. The button labels are built in onViewCreated
 * from a title string plus the phone or email value, so the shown number matches the one that is
 * dialled.
 */
package cz.mitabex.innosvet.fragment.help

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import app.helpers.setClickAction
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_contacts.*

class ContactsFragment : BaseFragment() {

	override val layoutResId = R.layout.fragment_contacts

	override fun getTitleResId() = R.string.page_contacts_title

	override fun initViews() {
		contacts_openPhoneButton.setClickAction {
			// The call goes through the base openUrl with a tel: URI, which opens a dialer and
			// does not place the call.
			openUrl("tel:${getString(R.string.page_contacts_phoneValue)}")
		}
		contacts_sendEmailButton.setClickAction {
			sendEmail()
		}
		contacts_openInWhatsAppButton.setClickAction {
			openWhatsApp()
		}
	}

	private fun sendEmail() {
		// ACTION_SENDTO with a mailto: URI narrows the handlers to email apps and prefills the
		// recipient and subject.
		val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${getString(R.string.page_contacts_emailValue)}")).apply {
			putExtra(Intent.EXTRA_SUBJECT, getString(R.string.page_contacts_email_subject))
			addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		}
		try {
			startActivity(intent)
		} catch (e: ActivityNotFoundException) {
			showMessage(getString(R.string.no_email_client))
		}
	}

	// The first attempt limits the intent to the WhatsApp package. If no activity resolves, the
	// catch retries once without a package, so any handler for the https link can open it.
	private fun openWhatsApp(whatsAppOnly: Boolean = true) {
		val intent = Intent(Intent.ACTION_VIEW).apply {
			data = Uri.parse("https://api.whatsapp.com/send?phone=+420123456789")
			if (whatsAppOnly) {
				`package` = "com.whatsapp"
			}
		}
		try {
			startActivity(intent)
		} catch (e: ActivityNotFoundException) {
			// The retry passes false, so recursion stops after one fallback. If nothing handles
			// the plain link either, the failure is dropped silently.
			if (whatsAppOnly) openWhatsApp(false)
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
		contacts_openPhoneButton.text = getString(R.string.page_contacts_phoneTitle) + " " + getString(R.string.page_contacts_phoneValue)

		contacts_sendEmailButton.text = getString(R.string.page_contacts_emailTitle) + " " + getString(R.string.page_contacts_emailValue)
	}

}
