/*
 * Drives one multiview video tile, using an ExoPlayer drawn into a PlayerView inside a shared
 * overlay, and forwards each player event to the WebEngine tagged with the slot index. The create
 * factory adds the view at zero size. init builds the player once and loads a URL, and
 * setLayoutFromWebCoords later sizes and places the view from page coordinates. While playback
 * runs, a main-thread Handler loop reports time once per second; destroy stops that loop, releases
 * the player and detaches the view. Positions passed in and reported out are scaled by 1000
 * against ExoPlayer's millisecond values.
 */
package app.zalrevel.android.players

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import app.zalrevel.android.Engine.Device
import app.zalrevel.android.Engine.MultiviewSlotController
import app.zalrevel.android.Engine.WebEngine

@UnstableApi
class MultiviewExoSlot private constructor(
    private val activity: Activity,
    override val slotIndex: Int,
    private val playerView: PlayerView,
    private val overlay: FrameLayout,
    private val webEngine: WebEngine?
) : MultiviewSlotController {

    /**
     * Null until the first init and again after destroy; every control and getter then does
     * nothing or returns false or 0.
     */
    private var exoPlayer: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The pending per-second update task, kept so it can be removed; null when no loop is
     * scheduled.
     */
    private var timeRunnable: Runnable? = null

    companion object {
        fun create(activity: Activity, slotIndex: Int, overlay: FrameLayout, webEngine: WebEngine?): MultiviewSlotController {
            val pv = PlayerView(activity).apply {
                useController = false
            }
            // Zero width and height keep the view invisible until setLayoutFromWebCoords gives it
            // real bounds.
            overlay.addView(pv, FrameLayout.LayoutParams(0, 0))
            return MultiviewExoSlot(activity, slotIndex, pv, overlay, webEngine)
        }
    }

    override fun init(url: String, startMs: Long) {
        activity.runOnUiThread {
            try {
                // The player and its listener are built only once; later init calls reuse them and
                // only replace the media item.
                if (exoPlayer == null) {
                    // Extension renderers are used when available, and asynchronous MediaCodec
                    // queueing is turned off.
                    val renderersFactory = DefaultRenderersFactory(activity)
                        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                        .forceDisableMediaCodecAsynchronousQueueing()

                    val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true)
                    val dataSourceFactory = DefaultDataSource.Factory(activity.applicationContext, httpDataSourceFactory)
                    val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

                    exoPlayer = ExoPlayer.Builder(activity)
                        .setRenderersFactory(renderersFactory)
                        .setMediaSourceFactory(mediaSourceFactory)
                        .setTrackSelector(DefaultTrackSelector(activity))
                        .build()

                    playerView.player = exoPlayer

                    exoPlayer?.addListener(object : Player.Listener {
                        override fun onTracksChanged(tracks: Tracks) {
                            webEngine?.multiviewTracksDetected(slotIndex)
                        }

                        override fun onPlaybackStateChanged(playbackState: Int) {
                            if (playbackState == Player.STATE_ENDED) {
                                webEngine?.multiviewStreamEnded(slotIndex)
                            }

                            // Each entry into buffering reports the buffered percentage and the
                            // raw millisecond position, unlike the scaled position getter.
                            if (playbackState == Player.STATE_BUFFERING) {
                                exoPlayer?.let { player ->
                                    webEngine?.multiviewBuffering(slotIndex, player.bufferedPercentage, player.currentPosition)
                                }
                            }
                        }

                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            webEngine?.multiviewIsPlayingChanged(slotIndex, isPlaying)
                            // Playing starts the once-per-second time loop, and any pause, stall
                            // or end stops it, so updates flow only during actual playback.
                            if (isPlaying) {
                                startTimeUpdates()
                            } else {
                                stopTimeUpdates()
                            }
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            // The numeric error code is sent both as a number and as its decimal
                            // string.
                            webEngine?.multiviewPlayerError(slotIndex, error.errorCode, error.errorCode.toString(), error.message ?: "")
                        }

                        override fun onRenderedFirstFrame() {
                            webEngine?.multiviewVout(slotIndex)
                        }
                    })
                }

                val mediaItem = MediaItem.fromUri(Uri.parse(url))
                // startMs is multiplied by 1000 because ExoPlayer takes milliseconds; for example,
                // 90 becomes a start of 90000 ms.
                exoPlayer?.setMediaItem(mediaItem, startMs * 1000)
                exoPlayer?.prepare()
                exoPlayer?.play()
            } catch (e: Exception) {
                // Any failure while building or loading is reported as error -1 with the label
                // init instead of propagating.
                webEngine?.multiviewPlayerError(slotIndex, -1, "init", e.message ?: "")
            }
        }
    }

    private fun startTimeUpdates() {
        // Cancelling first keeps a second loop from running alongside the old one when playback
        // resumes.
        stopTimeUpdates()
        timeRunnable = object : Runnable {
            override fun run() {
                exoPlayer?.let { player ->
                    if (player.isPlaying) {
                        webEngine?.multiviewAndroidPlayerTimeUpdate(slotIndex)
                        // The task reposts itself only while the player still plays, so the loop
                        // also ends on its own if isPlaying turns false before stopTimeUpdates
                        // runs.
                        handler.postDelayed(this, 1000)
                    }
                }
            }
        }
        handler.postDelayed(timeRunnable!!, 1000)
    }

    private fun stopTimeUpdates() {
        timeRunnable?.let { handler.removeCallbacks(it) }
        timeRunnable = null
    }

    override fun destroy() {
        activity.runOnUiThread {
            stopTimeUpdates()
            try {
                // Errors from release are swallowed so the view is still detached below.
                exoPlayer?.release()
            } catch (e: Exception) {
                // ignore
            }
            exoPlayer = null
            playerView.player = null
            overlay.removeView(playerView)
        }
    }

    override fun setLayoutFromWebCoords(w: Int, h: Int, x: Int, y: Int, webW: Int, webH: Int) {
        activity.runOnUiThread {
            // Scale factors map page units to screen pixels. With a 1920x1080 screen and a 960x540
            // page both are 2, so a 480x270 box at 100,50 becomes 960x540 at margins 200,100.
            val screenWidth = Device(activity).getScreenWidth().toDouble()
            val screenHeight = Device(activity).getScreenHeight().toDouble()

            val scaleX = screenWidth / webW
            val scaleY = screenHeight / webH

            val params = FrameLayout.LayoutParams((w * scaleX).toInt(), (h * scaleY).toInt())
            params.leftMargin = (x * scaleX).toInt()
            params.topMargin = (y * scaleY).toInt()
            playerView.layoutParams = params
        }
    }

    /**
     * Unlike init and destroy, these controls do not post to the UI thread; ExoPlayer expects
     * calls on the thread it was built on, which here is the main thread.
     */
    override fun play() {
        exoPlayer?.play()
    }

    override fun pause() {
        exoPlayer?.pause()
    }

    override fun seekTo(ms: Long) {
        // The value is scaled by 1000 like startMs, so seekTo(30) moves to 30000 ms.
        exoPlayer?.seekTo(ms * 1000)
    }

    override fun setVolume(v: Float) {
        exoPlayer?.volume = v
    }

    override val isPlaying: Boolean get() {
        return exoPlayer?.isPlaying == true
    }

    override val duration: Long get() {
        // ExoPlayer reports an unknown duration as a negative value, which is clamped to 0; a
        // known 125400 ms becomes 125 through integer division.
        val dur = exoPlayer?.duration ?: 0L
        return if (dur < 0) 0 else dur / 1000
    }

    override val position: Long get() {
        // Uses the same clamping and truncating division as duration, so 9999 ms reports 9.
        val pos = exoPlayer?.currentPosition ?: 0L
        return if (pos < 0) 0 else pos / 1000
    }
}
