package app.zalrevel.android.Engine

class InitPlayerWithAdTagRunnable(
    private val inlineHost: WebAppInterface,
    private val webAppInterface: WebAppInterface,
    private val url: String,
    private val ms: Long,
    private val adTagUrl: String
) : Runnable {
    override fun run() {
        if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
        // This is the only init variant here that forwards a caller-supplied ad tag URL.
        webAppInterface.player.init(url, ms, adTagUrl)
    }
}
