// Stand-in for the page's JavaScript engine, with Robolectric's WebView: it prints each URL or
// HTML the WebView loads and each JavaScript the app sends to the page; a URL loads at once.
package app.zalrevel.android.host

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class PrintingWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        Host.current?.print("load $url")
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        Host.current?.print("html $data")
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        Host.current?.print("js $script")
        super.evaluateJavascript(script, callback)
    }
}
