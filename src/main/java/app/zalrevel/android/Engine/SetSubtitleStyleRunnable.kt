/*
 * When run, hands the captured text color, background color, font size and font opacity to
 * target's player. Nothing happens if owner's bridgeGate is closed or owner's activity is
 * destroyed.
 */
package app.zalrevel.android.Engine

class SetSubtitleStyleRunnable(
    private val owner: WebAppInterface,
    private val target: WebAppInterface,
    private val color: String,
    private val backgroundColor: String,
    private val fontSize: Int,
    private val fontOpacity: Double
) : Runnable {
    override fun run() {
        if (owner.bridgeGate.isOpen() && !owner.activity.isDestroyed) {
            target.player.setSubtitleStyle(
                color,
                backgroundColor,
                fontSize,
                fontOpacity
            )
        }
    }
}
