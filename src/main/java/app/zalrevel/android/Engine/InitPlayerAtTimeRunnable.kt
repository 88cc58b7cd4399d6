package app.zalrevel.android.Engine

class InitPlayerAtTimeRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val url: String,
    private val ms: Long
) : Runnable {
    override fun run() {
        // ms is passed straight to init as the start position, and a failed guard skips
        // initialisation.
        if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
        // Inicializa en un instante concreto, sin ad tag.
        target.player.init(url, ms, "")
    }
}
