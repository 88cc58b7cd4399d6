/*
 * Starts target's player on url from position 0 with an empty ad tag, unless owner's gate is
 * closed or owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class InitPlayerFromStartRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val url: String
) : Runnable {
    override fun run() {
        if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
        // Inicializa desde el principio, sin ad tag.
        target.player.init(url, 0, "")
    }
}
