package app.zalrevel.android.Engine

import android.app.Activity
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewClient bound to an activity and a host name. It tells [WebEngine] when a page has loaded;
 * a missing page (HTTP 404) shows the 404 page and a failed load the network-error page.
 */
class InoRainWebViewClient(
    private val activity: Activity,
    private val host: String
) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String?) {
        WebEngine(activity).pageFinished(url)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (request.isForMainFrame && errorResponse.statusCode == 404) WebEngine(activity).show404()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) WebEngine(activity).showNetworkError()
    }
}
