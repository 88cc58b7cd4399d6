/*
 * When run, seeks target's player to ms, unless owner's bridgeGate is closed or owner's activity
 * is destroyed.
 */
package app.zalrevel.android.Engine

class SeekToRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val ms: Long
) : Runnable {
    override fun run() {
        if (owner.bridgeGate.isOpen() && !owner.activity.isDestroyed) {
            target.player.seekTo(ms)
        }
    }
}
