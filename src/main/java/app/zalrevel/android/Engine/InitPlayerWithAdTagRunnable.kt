/*
 * Initializes target's player with url, start position ms and adTagUrl, skipped if owner's bridge
 * gate is closed or owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class InitPlayerWithAdTagRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val url: String,
    private val ms: Long,
    private val adTagUrl: String
) : Runnable {
    override fun run() {
        if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
        target.player.init(url, ms, adTagUrl)
    }
}
