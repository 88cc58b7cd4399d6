package app.zalrevel.android.Engine

class MultiviewDestroyAllRunnable(
    private val inlineHost: WebAppInterface,
    private val webAppInterface: WebAppInterface
) : Runnable {
    override fun run() {
        // Skipped when the gate is closed, so destroyAll is not reached.
        if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
        webAppInterface.multiviewManager.destroyAll()
    }
}
