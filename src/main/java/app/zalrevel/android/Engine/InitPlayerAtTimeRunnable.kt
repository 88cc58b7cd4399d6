package app.zalrevel.android.Engine

class InitPlayerAtTimeRunnable(
    private val inlineHost: WebAppInterface,
    private val webAppInterface: WebAppInterface,
    private val url: String,
    private val ms: Long
) : Runnable {
    override fun run() {
        // ms is passed straight to init as the start position, and a failed guard skips
        // initialisation.
        if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
        // Inicializa en un instante concreto, sin ad tag.
        webAppInterface.player.init(url, ms, "")
    }
}
