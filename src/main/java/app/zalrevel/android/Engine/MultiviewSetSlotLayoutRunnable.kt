/*
 * When run, passes a slot's size and offset, plus the web view's width and height, to target's
 * multiviewManager. The guard checks owner's bridgeGate and activity, while the call itself goes
 * to target.
 */
package app.zalrevel.android.Engine

class MultiviewSetSlotLayoutRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val slot: Int,
    private val w: Int,
    private val h: Int,
    private val x: Int,
    private val y: Int,
    private val webWidth: Int,
    private val webHeight: Int
) : Runnable {
    override fun run() {
        if (owner.bridgeGate.isOpen() && !owner.activity.isDestroyed) {
            target.multiviewManager.setSlotLayout(slot, w, h, x, y, webWidth, webHeight)
        }
    }
}
