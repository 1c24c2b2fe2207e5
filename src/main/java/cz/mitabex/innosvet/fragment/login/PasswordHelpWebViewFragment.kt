/*
 * Shows the provider's account recovery page in a WebView with JavaScript enabled, keeping the
 * progress indicator up until a page finishes loading. The start address in url depends on the
 * build type. That address carries a callback page in its query. When the WebView is about to
 * navigate to that callback address, the fragment opens PasswordLoginFragment without adding to
 * the back stack, and the page itself is not loaded. Any other navigation falls through to the
 * default WebViewClient handling.
 */
package cz.mitabex.innosvet.fragment.login

import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import cz.mitabex.innosvet.R.id as ViewIds
import cz.mitabex.innosvet.BuildConfig
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment

class PasswordHelpWebViewFragment : BaseFragment() {

    override fun getLayoutResId(): Int = R.layout.fragment_passwrod_help
    override fun getTitleResId() = R.string.page_payu_title

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showProgress()

        val settings = requireView().findViewById<WebView>(ViewIds.webView).settings
        settings.javaScriptEnabled = true

        requireView().findViewById<WebView>(ViewIds.webView).webViewClient =
            object : WebViewClient() {
                override fun onPageFinished(
                    view: WebView?,
                    url: String?
                ) {
                    super.onPageFinished(view, url)
                    // Runs on every finished page, including pages reached by redirect, so hiding
                    // may happen more than once.
                    hideProgress()
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    super.onReceivedError(view, request, error)
                    // Prints the companion url, not the address of the request that failed.
                    println("error url: $url")
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest?
                ): Boolean {

                    println("load url: ${request!!.url}")
                    // Matches the whole address string exactly, so a callback with any extra query
                    // or fragment takes the default path.
                    when (request.url.toString()) {
                        "https://www.provider.example/passwordrecovery.html" -> openFragment(
                            PasswordLoginFragment(),
                            addToBackStack = false
                        )
                        else -> return super.shouldOverrideUrlLoading(view, request)
                    }
                    // Returning true tells the WebView this navigation was handled and must not be
                    // loaded.
                    return true
                }
            }

        println("url: $url")
        requireView().findViewById<WebView>(ViewIds.webView).loadUrl(url)
    }

    override fun initViews() = Unit

    companion object {

        /**
         * Evaluated once, when the companion is first used. Build types whose name contains
         * "production" get the live recovery page; all others get the test one.
         */
        val url = when {
            BuildConfig.BUILD_TYPE.contains("production") -> "https://login.provider.example/accountrecovery.html?login_callback=https://www.provider.example/passwordrecovery.html"
            else -> "https://test-login.provider.example/accountrecovery.html?login_callback=https://www.provider.example/passwordrecovery.html"
        }
    }
}
