/*
 * Calls destroyAll on target's multiview manager, unless owner's bridge gate is closed or owner's
 * activity is destroyed.
 */
package app.zalrevel.android.Engine

class MultiviewDestroyAllRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface
) : Runnable {
    override fun run() {
        if (!owner.bridgeGate.isOpen() || owner.activity.isDestroyed) return
        target.multiviewManager.destroyAll()
    }
}
