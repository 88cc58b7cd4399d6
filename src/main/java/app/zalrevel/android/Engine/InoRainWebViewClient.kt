package app.zalrevel.android.Engine

import android.app.Activity
import android.webkit.WebViewClient

/**
 * WebViewClient bound to an activity and a host name.
 */
class InoRainWebViewClient(
    private val activity: Activity,
    private val host: String
) : WebViewClient() {
}
