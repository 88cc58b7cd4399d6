/*
 * When run, selects a track on target's player by type, trackIndex and groupIndex. It is skipped
 * if owner's bridgeGate is closed or owner's activity is destroyed.
 */
package app.zalrevel.android.Engine

class SelectTrackRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val type: String,
    private val trackIndex: Int,
    private val groupIndex: Int
) : Runnable {
    override fun run() {
        if (owner.bridgeGate.isOpen() && !owner.activity.isDestroyed) {
            target.player.selectTrack(type, trackIndex, groupIndex)
        }
    }
}
