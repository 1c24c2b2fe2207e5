/*
 * Shows a payment web page in a WebView and, when the page redirects to a close address, swaps to
 * a status panel and polls the order status through BillingViewModel. Arguments supply the page
 * URL, the order id, an optional navigation target and an item key used on success. Polling
 * repeats every 3000 ms through postDelayed until a final status arrives or the attempts run out.
 * Either end state then sets the title, the icon and the action button.
 */
package cz.mitabex.innosvet.fragment.billing

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.api.Response.OrderStatusResponse
import cz.mitabex.innosvet.fragment.base.BaseViewModelFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.AppRater
import app.helpers.setClickAction
import app.helpers.setImageTint
import kotlinx.android.synthetic.main.fragment_payu.*
import app.viewmodel.BillingViewModel

class PayUFragment : BaseViewModelFragment<BillingViewModel>()  {

    private var target: String? = null
    /**
     * Remaining re-polls after the first request. With the post-decrement test below, values 40
     * down to 1 pass, so 40 more requests are made, about 120 seconds at 3000 ms each.
     */
    private var pollsLeft = 40
    /**
     * Set by showStatusContainer. It lets a rebuilt view resume polling instead of loading the
     * payment page again.
     */
    private var statusShown = false
    private lateinit var orderId: String


    override val layoutResId: Int get() = R.layout.fragment_payu
    override val titleResId: Int get() = R.string.page_payu_title
    override fun shouldLogScreen() = false

    override fun createViewModel() = BillingViewModel()
    override fun initViewModelState() {}
    override fun initViews() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val url = this.arguments!!.getString(ParamKey.DATA.name)
        // Asserted non-null, so a missing VALUE argument throws here.
        orderId = this.arguments!!.getString(ParamKey.VALUE.name)!!
        target = arguments!!.getString(ParamKey.TARGET.name)
        showProgress()
        with(webView.settings) { javaScriptEnabled = true }

        webView.webViewClient = object : WebViewClient() {


            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hideProgress()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                println("error url: $url")
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val redirectUrl = request!!.url.toString()
                // The payment page redirects to the close URL when the payment flow ends
                if (redirectUrl.startsWith("https://api.provider.example/close")) {
                    if(isAdded) {
                        showStatusContainer()
                        checkOrderStatus()
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        if (statusShown) {
            showStatusContainer()
            checkOrderStatus()
        } else {
            println("url: $url")
            webView.loadUrl(url!!)
            trackScreen(bundleOf("orderId" to orderId))
        }

    }


    private fun showStatusContainer() {
        statusShown = true
        containerStatus.visibility = View.VISIBLE

        webView.visibility = View.GONE
    }

    private fun checkOrderStatus() {
        if (isAdded) {
            // Each call registers a new observer tied to the view lifecycle, so its callbacks stop
            // when the view is destroyed.
            viewModel.getOrderStatus(orderId).observe(viewLifecycleOwner, Observer { resource ->
                if(resource.isSuccess){
                    val orderStatusResponse: OrderStatusResponse = resource.data!!
                    // A null anywhere in this chain throws. SUCCESS and COMPLETED lead to the
                    // success state, CANCELED to the failed state, and any other value keeps
                    // polling.
                    val status = orderStatusResponse.MT_GetOrder_response!!.orders!!.status
                    when(status) {
                        "SUCCESS", "COMPLETED"-> showSuccessState()
                        "CANCELED" -> showFailedState()
                        else -> {
                            // Poll again after a delay until the attempts run out
                            if (pollsLeft-- > 0 ) {
                                // If the view is already gone, the safe call skips the post and
                                // polling stops silently.
                                webView?.postDelayed({ checkOrderStatus() }, 3000)
                            } else {
                                // The keep-screen-on flag is cleared only on timeout.
                                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                                showFailedState()
                            }
                        }
                    }
                } else if(resource.isError) {
                    // An error ends polling at once. Results that are neither success nor error do
                    // nothing.
                    showFailedState()
                }
            })
        }
    }

    private fun showSuccessState() {
        tvTitle.text = getString(R.string.page_payment_payu_ok)
        progressPayment.visibility = View.GONE
        imgStatusIcon.visibility = View.VISIBLE
        btnStatusAction.apply {
            visibility = View.VISIBLE
            // Refreshes data and clears caches, then hands the ITEM argument to the navigation
            // host. It goes back to the target when one was given, otherwise it presses back.
            setClickAction {
                viewModel.requestRefresh()
                navigationHost?.clearCaches()
                navigationHost?.documentKey = arguments!!.getString(ParamKey.ITEM.name)
                target?.let { navigator?.navigateBackTo(it) } ?: run { activity?.onBackPressed() }
            }
        }

        activity?.let { analytics.logScreen("Page.PayU.Success", it, bundleOf("orderId" to orderId)) }
        AppRater.trackLaunch(activity, "PayU")
    }

    private fun showFailedState() {
        tvTitle.text = getString(R.string.page_payment_payu_fail)
        progressPayment.visibility = View.GONE
        // Only the failed state recolours and replaces the icon. The success state shows the
        // layout's own image.
        imgStatusIcon.apply { visibility = View.VISIBLE
            setImageTint(R.color.orange)
            setImageResource(R.drawable.ic_c_cross)
        }
        btnStatusAction.apply {
            visibility = View.VISIBLE
            setClickAction { activity?.onBackPressed() }
        }
        activity?.let { analytics.logScreen("Page.PayU.Failed", it, bundleOf("orderId" to orderId)) }
    }

}
