package app.zalrevel.android.Engine

class DisableTextTrackRunnable (private val inlineHost: WebAppInterface, private val webAppInterface: WebAppInterface) : Runnable {
    override fun run() {
        // Same guard as the other player commands, so a rejected call has no effect.
        if (!inlineHost.bridgeGate.isOpen() || inlineHost.activity.isDestroyed) return
        webAppInterface.player.disableTextTrack()
    }
}
