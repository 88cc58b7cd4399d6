package app.zalrevel.android.Engine

class DestroyPlayerRunnable (private val inlineHost: WebAppInterface, private val webAppInterface: WebAppInterface) : Runnable {
    override fun run() {
        // Does nothing once the bridge gate closes or the activity is destroyed.
        if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
        webAppInterface.player.destroy()
    }
}
