/*
 * Shows a single message: its title, a formatted date and its HTML body in a WebView.
 * onViewCreated reads the Message from the fragment arguments, fills the views, marks the message
 * read through the navigation host and then refreshes the options menu. It also wraps the text in
 * a page styled for the current theme and records a screen event. setListeners installs a
 * WebViewClient that sends every link tap in the body to openUrl instead of loading it inside the
 * WebView.
 */
package cz.mitabex.innosvet.fragment.messages

import android.net.http.SslError
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.android.material.transition.MaterialContainerTransform
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.Message
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.ValueFormatter

class MessageDetailFragment : BaseFragment() {

	/**
	 * Assigned in onViewCreated from the arguments, so reading it any earlier throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var message: Message

	override fun setListeners() {
		requireView().findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {

			override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
				// SSL errors are handled by the default WebView behaviour
				super.onReceivedSslError(view, handler, error)
			}

			// Returning true stops the WebView from navigating itself. The link is opened through
			// openUrl instead. This overload serves newer API levels and the String overload below
			// serves older ones.
			override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
				openUrl(request.url.toString())
				return true
			}

			override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
				openUrl(url)
				return true
			}
		}
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.message, menu)
	}

	override fun onViewCreated(view: View, bundle: Bundle?) {
		super.onViewCreated(view, bundle)
		setHasOptionsMenu(true)
		mainActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

		sharedElementEnterTransition = MaterialContainerTransform()

		// The arguments must hold a Message under ParamKey.DATA, as MessagesFragment.onItemClick
		// supplies; if the bundle or the key is missing, this throws.
		message = arguments!!.getSerializable(ParamKey.DATA.name) as Message

		requireView().findViewById<TextView>(R.id.txtTitle).text = message.title
		// validFrom must be non-null here, otherwise the !! throws before the view is filled.
		requireView().findViewById<TextView>(R.id.txtDate).text = resources.getString(R.string.page_messages_date, ValueFormatter.formatDateString(message.validFrom!!))
		navigationHost?.markMessageRead(message)
		// Marking the message read comes first, so the menu that onCreateOptionsMenu rebuilds on
		// invalidation is created after that change.
		mainActivity?.invalidateOptionsMenu()

		// The two heads differ only in the body text colour. The message text is inserted
		// unescaped between the body tags, so any markup it contains is rendered as HTML.
		val body = (if (isDarkTheme()) {
			"<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/mitabex_regular.ttf\")}body {font-family: MyFont;font-size: 18px;text-align: justify; color: #ffffff;} a { color: #F5A51A; }</style></head><body>"
		} else {
			"<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/mitabex_regular.ttf\")}body {font-family: MyFont;font-size: 18px;text-align: justify; color: #3C3732;} a { color: #F5A51A; }</style></head><body>"
		}) + "${message.text}</body></html>"
		requireView().findViewById<WebView>(R.id.webView).apply {
			// loadDataWithBaseURL takes the HTML string as given with an explicit utf-8 encoding,
			// so the body needs no percent-encoding as loadData would.
			this.loadDataWithBaseURL(null, body, "text/html", "utf-8", null)
			setBackgroundColor(this@MessageDetailFragment.resources.getColor(R.color.backgroundPrimary))
		}
		trackScreen(bundleOf("originalId" to message.originalId, "title" to message.title))
	}

	override fun shouldLogScreen(): Boolean = false

	override fun getLayoutResId(): Int = R.layout.fragment_message_detail

	override fun getTitleResId(): Int = R.string.page_message_detail_title

	/**
	 * Returning false leaves the selection to other handlers, such as the activity.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return false
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}
}
