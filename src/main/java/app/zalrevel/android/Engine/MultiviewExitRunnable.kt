/*
 * Calls exit on target's multiview manager, skipped when owner's gate is closed or owner's
 * activity is destroyed.
 */
package app.zalrevel.android.Engine

class MultiviewExitRunnable (private val owner: WebAppInterface, private val target: WebAppInterface) : Runnable {
    override fun run() {
        if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
        target.multiviewManager.exit()
    }
}
