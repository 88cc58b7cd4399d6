/*
 * Runs one multiview slot on its own libVLC MediaPlayer that draws into a VLCVideoLayout inside a
 * wrapper FrameLayout on the shared overlay. init builds the player on the UI thread against the
 * manager's shared LibVLC, and libRetained records whether this slot holds a retain it must later
 * give back. Player events are forwarded to the WebEngine on the UI thread, and
 * setLayoutFromWebCoords scales web-page coordinates to screen pixels to place the wrapper.
 * destroy removes the view, then stops and releases the player on LibVlcReleaseExecutor before
 * releasing the shared library.
 */
package app.zalrevel.android.players

import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import app.zalrevel.android.Engine.Device
import app.zalrevel.android.Engine.MultiviewManager
import app.zalrevel.android.Engine.MultiviewSlotController
import app.zalrevel.android.Engine.WebEngine
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * MultiviewVlcSlot — VLC player slot for multiview, using MediaPlayer directly.
 *
 * Uses the shared LibVLC instance from MultiviewManager.
 * Creates its own MediaPlayer for independent playback.
 */
class MultiviewVlcSlot private constructor(
    private val manager: MultiviewManager,
    private val activity: Activity,
    override val slotIndex: Int,
    private val wrapper: FrameLayout,
    private val vlcVideoLayout: VLCVideoLayout,
    private val overlay: FrameLayout,
    private val webEngine: WebEngine?
) : MultiviewSlotController {

    /**
     * Owned by this slot; null before init, after a failed init and after destroy.
     */
    private var vlcPlayer: MediaPlayer? = null
    /**
     * Checked before every releaseSharedLibVlc call here, so the slot only gives back a retain it
     * has recorded.
     */
    private var libRetained = false
    /**
     * Keeps the start offset to one seek per init; init clears it so a new stream can seek again.
     */
    private var isSeeked = false

    companion object {
        fun create(
            manager: MultiviewManager,
            activity: Activity,
            slotIndex: Int,
            overlay: FrameLayout,
            webEngine: WebEngine?
        ): MultiviewSlotController {
            val wrapper = FrameLayout(activity)
            val vlcVideoLayout = VLCVideoLayout(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
            wrapper.addView(vlcVideoLayout)

            // The wrapper starts at zero size, so nothing shows until setLayoutFromWebCoords gives
            // it real dimensions.
            overlay.addView(wrapper, FrameLayout.LayoutParams(0, 0))

            return MultiviewVlcSlot(manager, activity, slotIndex, wrapper, vlcVideoLayout, overlay, webEngine)
        }
    }

    /* ================================================================
     * INITIALIZATION
     * ================================================================ */

    override fun init(url: String, startMs: Long) {
        isSeeked = false

        activity.runOnUiThread {
            try {
                // Release current player if any
                vlcPlayer?.let {
                    it.detachViews()
                    it.release()
                }
                vlcPlayer = null

                if (libRetained) {
                    manager.releaseSharedLibVlc()
                    libRetained = false
                }

                val libVlc = manager.retainSharedLibVlc()

                vlcPlayer = MediaPlayer(libVlc)

                // Attach views AFTER creating the player
                vlcVideoLayout.visibility = View.VISIBLE
                vlcPlayer?.attachViews(vlcVideoLayout, null, false, false)
                libRetained = true

                // Set up event listener
                vlcPlayer?.setEventListener { event ->
                    when (event.type) {
                        // Both events report isPlaying as read when the posted runnable runs, not
                        // the event's own state.
                        MediaPlayer.Event.Playing, MediaPlayer.Event.Paused -> {
                            activity.runOnUiThread {
                                webEngine?.multiviewTracksDetected(slotIndex)
                                webEngine?.multiviewIsPlayingChanged(slotIndex, isPlaying)
                            }
                        }
                        MediaPlayer.Event.PositionChanged -> {
                            activity.runOnUiThread {
                                webEngine?.multiviewAndroidPlayerTimeUpdate(slotIndex)
                            }
                        }
                        MediaPlayer.Event.Buffering -> {
                            activity.runOnUiThread {
                                // No buffering percentage is passed; -1 fills both numeric
                                // arguments.
                                webEngine?.multiviewBuffering(slotIndex, -1, -1)
                            }
                        }
                        MediaPlayer.Event.EndReached -> {
                            activity.runOnUiThread {
                                webEngine?.multiviewStreamEnded(slotIndex)
                            }
                        }
                        MediaPlayer.Event.EncounteredError -> {
                            activity.runOnUiThread {
                                // Playback errors use code 0, while setup failures in the catch
                                // below use -1.
                                webEngine?.multiviewPlayerError(slotIndex, 0, "Error", "Unknown Player Error")
                            }
                        }
                        MediaPlayer.Event.Vout -> {
                            activity.runOnUiThread {
                                webEngine?.multiviewVout(slotIndex)

                                // Apply the start offset once, as soon as the length is known
                                if (!isSeeked && startMs != 0L) {
                                    val length = vlcPlayer?.length ?: 0L
                                    if (length > 0) {
                                        vlcPlayer?.position = (startMs * 1000f) / length
                                        isSeeked = true
                                    }
                                }
                            }
                        }
                    }
                }

                val media = Media(libVlc, Uri.parse(url))
                vlcPlayer?.media = media
                media.release()
                vlcPlayer?.play()

            } catch (e: Exception) {
                // Hands back the library retain only if it was recorded, then frees any partly
                // built player before reporting the failure.
                if (libRetained) {
                    manager.releaseSharedLibVlc()
                    libRetained = false
                }
                vlcPlayer?.release()
                vlcPlayer = null
                webEngine?.multiviewPlayerError(slotIndex, -1, "init", e.message ?: "")
            }
        }
    }

    /* ================================================================
     * CLEANUP
     * ================================================================ */

    override fun destroy() {
        activity.runOnUiThread {
            // Fields are cleared before any teardown, so calls made after this see no player and a
            // second destroy releases nothing again.
            val playerRef = vlcPlayer
            vlcPlayer = null
            val weHoldLib = libRetained
            libRetained = false

            overlay.removeView(wrapper)

            if (playerRef != null) {
                try {
                    playerRef.detachViews()
                } catch (_: Exception) {
                }

                // Stop and release run off the UI thread; each has its own try so a failing stop
                // still lets release run, and the library is released only after the player, back
                // on the UI thread.
                LibVlcReleaseExecutor.execute {
                    try {
                        playerRef.stop()
                    } catch (_: Exception) {
                    }

                    try {
                        playerRef.release()
                    } catch (_: Exception) {
                    }

                    if (weHoldLib) {
                        activity.runOnUiThread {
                            manager.releaseSharedLibVlc()
                        }
                    }
                }
            } else {
                // Without a player there is nothing to tear down off-thread, so the hold is
                // released at once.
                if (weHoldLib) {
                    manager.releaseSharedLibVlc()
                }
            }
        }
    }

    /* ================================================================
     * LAYOUT
     * ================================================================ */

    override fun setLayoutFromWebCoords(w: Int, h: Int, x: Int, y: Int, webW: Int, webH: Int) {
        activity.runOnUiThread {
            val nativeW = Device(activity).getScreenWidth()
            val nativeH = Device(activity).getScreenHeight()

            // Example: a 1920x1080 screen with a 960x540 web view gives scale 2, so w 480 becomes
            // 960 px and x 100 a left margin of 200.
            val scaleX = nativeW.toDouble() / webW
            val scaleY = nativeH.toDouble() / webH

            val lp = FrameLayout.LayoutParams(
                (w * scaleX).toInt(),
                (h * scaleY).toInt()
            )
            lp.leftMargin = (x * scaleX).toInt()
            lp.topMargin = (y * scaleY).toInt()

            wrapper.layoutParams = lp
        }
    }

    /* ================================================================
     * PLAYBACK CONTROL
     * ================================================================ */

    override fun play() {
        // Play and pause are posted to the UI thread, whereas seekTo and setVolume act on the
        // calling thread.
        activity.runOnUiThread { vlcPlayer?.play() }
    }

    override fun pause() {
        activity.runOnUiThread { vlcPlayer?.pause() }
    }

    /**
     * Uses the same times-1000-over-length conversion as the start offset and does nothing while
     * the length is unknown.
     */
    override fun seekTo(ms: Long) {
        vlcPlayer?.let {
            val length = it.length
            if (length > 0) it.position = (ms * 1000f) / length
        }
    }

    override fun setVolume(v: Float) {
        // Maps the 0 to 1 input onto an integer percentage, so 0.5 becomes 50.
        vlcPlayer?.setVolume((v * 100).toInt())
    }

    /* ================================================================
     * STATE QUERIES
     * ================================================================ */

    override val isPlaying: Boolean get() = vlcPlayer?.isPlaying == true

    /**
     * Divides libVLC's millisecond length by 1000; 0 when there is no player.
     */
    override val duration: Long get() = vlcPlayer?.length?.let { it / 1000 } ?: 0

    /**
     * Reverses the seek conversion: position 0.25 with length 120000 gives 0.25 * 120000 / 1000 =
     * 30; 0 while the length is unknown.
     */
    override val position: Long get() {
        val length = vlcPlayer?.length ?: 0L
        return if (length > 0) (vlcPlayer?.position?.times(length)?.div(1000) ?: 0f).toLong() else 0L
    }
}
