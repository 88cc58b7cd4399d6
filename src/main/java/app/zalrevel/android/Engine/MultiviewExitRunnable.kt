package app.zalrevel.android.Engine

class MultiviewExitRunnable (private val inlineHost: WebAppInterface, private val webAppInterface: WebAppInterface) : Runnable {
    override fun run() {
        // A closed gate at run time drops the exit call entirely.
        if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
        webAppInterface.multiviewManager.exit()
    }
}
