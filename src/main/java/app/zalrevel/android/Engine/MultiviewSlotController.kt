/*
 * Contract MultiviewManager uses for each overlay slot: init with URL and start time, transport
 * control, teardown, playback state, and web-coordinate layout.
 */
package app.zalrevel.android.Engine

interface MultiviewSlotController {
    val slotIndex: Int
    fun init(url: String, startMs: Long)
    fun play()
    fun pause()
    fun seekTo(ms: Long)
    fun setVolume(v: Float)
    fun destroy()
    val isPlaying: Boolean
    val duration: Long
    val position: Long
    fun setLayoutFromWebCoords(w: Int, h: Int, x: Int, y: Int, webW: Int, webH: Int)
}
