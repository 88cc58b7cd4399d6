/*
 * When run, passes the player's size and offset, together with the web view's width and height, to
 * target's player. The call is dropped if owner's bridgeGate is closed or owner's activity is
 * destroyed.
 */
package app.zalrevel.android.Engine

class SetPlayerPositionsRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val w: Int,
    private val h: Int,
    private val x: Int,
    private val y: Int,
    private val webWidth: Int,
    private val webHeight: Int
) : Runnable {
    override fun run() {
        if (owner.bridgeGate.isOpen() && !owner.activity.isDestroyed) {
            target.player.setPlayerViewPositions(w, h, x, y, webWidth, webHeight)
        }
    }
}
