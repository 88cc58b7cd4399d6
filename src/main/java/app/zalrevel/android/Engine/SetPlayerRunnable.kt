/*
 * When run, selects the videoPlayer string on target's player, unless owner's bridgeGate is closed
 * or owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class SetPlayerRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val videoPlayer: String
) : Runnable {
    override fun run() {
        if (owner.bridgeGate.isOpen() && !owner.activity.isDestroyed) {
            target.player.setVideoPlayer(videoPlayer)
        }
    }
}
