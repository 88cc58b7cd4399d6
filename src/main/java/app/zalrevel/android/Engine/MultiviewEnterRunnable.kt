package app.zalrevel.android.Engine

class MultiviewEnterRunnable (private val inlineHost: WebAppInterface, private val webAppInterface: WebAppInterface) : Runnable {
    override fun run() {
        // The guard is evaluated when this runs, not when it is posted.
        if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
        webAppInterface.multiviewManager.enter()
    }
}
