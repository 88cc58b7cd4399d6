package app.zalrevel.android.Engine

class InitPlayerFromStartRunnable(
    private val inlineHost: WebAppInterface,
    private val webAppInterface: WebAppInterface,
    private val url: String
) : Runnable {
    override fun run() {
        // Same as InitPlayerAtTimeRunnable, except the start position is fixed at 0.
        if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
        // Inicializa desde el principio, sin ad tag.
        webAppInterface.player.init(url, 0, "")
    }
}
