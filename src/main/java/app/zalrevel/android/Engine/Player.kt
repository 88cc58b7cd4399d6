/*
 * Drives one main video player on one of two libraries, Media3 ExoPlayer with optional IMA ads or
 * LibVLC, showing the matching view and sending every control call to whichever player exists.
 * setVideoPlayer picks the engine, and each init first calls destroy, so at most one player
 * instance is alive at a time. Player events become WebEngine calls through report, which makes a
 * short-lived WebEngine per event and drops the event while the activity's bridge gate is closed.
 * For ExoPlayer a main-thread Handler sends a time update every second while playing, while LibVLC
 * reports its own PositionChanged events.
 */
package app.zalrevel.android.Engine

import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import app.zalrevel.android.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout
import androidx.media3.common.Player as Media3Player

/**
 * The main player: ExoPlayer or LibVLC, as [setVideoPlayer] chose. Units follow the multiview
 * slots: start, seek, duration and position are in seconds, volume is 0..1. Events reach the page
 * through [WebEngine] while the bridge gate is open.
 */
class Player(
    private val activity: MainActivity,
    private val exoPlayerView: PlayerView,
    private val vlcVideoLayout: VLCVideoLayout,
    private val vlcParent: FrameLayout
) {
    /**
     * Either EXO or VLC; it starts as EXO until setVideoPlayer changes it.
     */
    private var videoPlayer = EXO
    private var exoPlayer: ExoPlayer? = null
    private var adsLoader: ImaAdsLoader? = null
    private var libVlc: LibVLC? = null
    private var vlcPlayer: MediaPlayer? = null
    /**
     * Makes the VLC start offset apply only once per init, even though Vout can fire again.
     */
    private var isSeeked = false
    /**
     * Kept here so it outlives player re-creation: ExoPlayer gets it at init and in setRepeatMode,
     * and VLC reads it when the stream ends.
     */
    private var repeatMode = Media3Player.REPEAT_MODE_OFF
    /**
     * While non-null this value is returned by duration unchanged, instead of the player's length.
     */
    private var customDuration: Long? = null
    /**
     * Media options built by setSubtitleStyle and added to every new VLC Media in initVlc.
     */
    private var vlcSubtitleOptions = emptyList<String>()
    private val handler = Handler(Looper.getMainLooper())
    private var timeRunnable: Runnable? = null

    /**
     * The WebEngine made here uses the short constructor, so it reaches the page through the
     * shared WebView; with the gate closed nothing is built or sent.
     */
    private fun report(event: WebEngine.() -> Unit) {
        if (activity.playerBridgeGate.isOpen()) WebEngine(activity).event()
    }

    fun isExo() = videoPlayer == EXO

    fun isVlc() = videoPlayer == VLC

    /**
     * destroy runs first so the old engine's player does not keep playing behind the hidden view.
     * The match is a case-insensitive substring, so "libVLC" selects VLC and any other string
     * selects EXO.
     */
    fun setVideoPlayer(s: String) {
        destroy()
        videoPlayer = if (s.contains(VLC, ignoreCase = true)) VLC else EXO
        exoPlayerView.visibility = if (isExo()) View.VISIBLE else View.GONE
        vlcParent.visibility = if (isVlc()) View.VISIBLE else View.GONE
    }

    /**
     * Always releases the previous player first, so calling init twice replaces the stream and
     * does not add a second player.
     */
    fun init(url: String, ms: Long, adTagUrl: String) {
        destroy()
        if (isVlc()) initVlc(url, ms) else initExo(url, ms, adTagUrl)
    }

    private fun initExo(url: String, ms: Long, adTagUrl: String) {
        try {
            // Lets a redirect switch between http and https, which the default HTTP source
            // refuses.
            val httpDataSourceFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
            val mediaSourceFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(activity, httpDataSourceFactory))
            val item = MediaItem.Builder().setUri(Uri.parse(url))
            // An empty ad tag means no ads loader at all; otherwise the IMA loader is given to the
            // media source factory, with exoPlayerView as the view that shows the ads.
            if (adTagUrl.isNotEmpty()) {
                val loader = ImaAdsLoader.Builder(activity).build()
                adsLoader = loader
                mediaSourceFactory.setLocalAdInsertionComponents({ loader }, exoPlayerView)
                item.setAdsConfiguration(MediaItem.AdsConfiguration.Builder(Uri.parse(adTagUrl)).build())
            }
            // EXTENSION_RENDERER_MODE_ON lets extension decoders be used where present, placed
            // after the built-in ones; MediaCodec is kept in synchronous queueing mode.
            val renderersFactory = DefaultRenderersFactory(activity)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .forceDisableMediaCodecAsynchronousQueueing()
            val player = ExoPlayer.Builder(activity)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(DefaultTrackSelector(activity))
                .build()
            exoPlayer = player
            // IMA needs the player set on the loader before prepare, so this comes before prepare
            // below.
            adsLoader?.setPlayer(player)
            exoPlayerView.player = player
            // Applies the repeat mode stored here, so a setRepeatMode made before init still takes
            // effect.
            player.repeatMode = repeatMode
            player.addListener(object : Media3Player.Listener {
                override fun onTracksChanged(tracks: Tracks) = report { tracksDetected() }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Media3Player.STATE_ENDED) report { streamEnded() }
                    if (playbackState == Media3Player.STATE_BUFFERING) {
                        // Both values come from ExoPlayer: a 0..100 percentage and the position in
                        // milliseconds.
                        report { buffering(player.bufferedPercentage, player.currentPosition) }
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    report { isPlayingChanged(isPlaying) }
                    // The one-second time updates follow the playing state: they start when
                    // playback starts and stop on pause, end or error.
                    if (isPlaying) startTimeUpdates() else stopTimeUpdates()
                }

                override fun onPlayerError(error: PlaybackException) =
                    report { playerError(error.errorCode, error.errorCodeName, error.message ?: "") }

                override fun onRenderedFirstFrame() = report { vout() }
            })
            // Seconds, as in the slots: 90 starts at 90000 ms.
            player.setMediaItem(item.build(), ms * 1000)
            player.prepare()
            player.play()
        } catch (e: Exception) {
            // Any exception while building or starting the player is sent to the page with code -1
            // and code name "init".
            report { playerError(-1, "init", e.message ?: "") }
        }
    }

    private fun initVlc(url: String, ms: Long) {
        // Reset per init so the new stream gets its own start seek.
        isSeeked = false
        try {
            val lib = LibVLC(activity.applicationContext, MultiviewManager.libVlcOptions())
            libVlc = lib
            val mp = MediaPlayer(lib)
            vlcPlayer = mp
            // Draws into vlcVideoLayout with no display manager, no subtitle surface and no
            // TextureView.
            mp.attachViews(vlcVideoLayout, null, false, false)
            // Each event is handled in a block posted with runOnUiThread, so isSeeked, repeatMode
            // and the reports are handled on the UI thread.
            mp.setEventListener { event ->
                activity.runOnUiThread {
                    when (event.type) {
                        MediaPlayer.Event.Playing, MediaPlayer.Event.Paused ->
                            report { tracksDetected(); isPlayingChanged(mp.isPlaying) }
                        MediaPlayer.Event.PositionChanged -> report { androidPlayerTimeUpdate() }
                        // VLC gives no percentage or position with this event, so both are sent as
                        // -1.
                        MediaPlayer.Event.Buffering -> report { buffering(-1, -1) }
                        MediaPlayer.Event.EndReached -> {
                            report { streamEnded() }
                            // VLC repeat is done by hand: any mode except off stops and plays the
                            // same media again, so "one" and "all" behave alike.
                            if (repeatMode != Media3Player.REPEAT_MODE_OFF) { mp.stop(); mp.play() }
                        }
                        MediaPlayer.Event.EncounteredError -> report { playerError(0, "Error", "Unknown Player Error") }
                        MediaPlayer.Event.Vout -> {
                            report { vout() }
                            // Apply the start offset once, as soon as the length is known
                            if (!isSeeked && ms != 0L && mp.length > 0) {
                                // VLC seeks by fraction of length in milliseconds: a start of 90
                                // with a length of 3,600,000 ms gives 90000 / 3600000 = 0.025. A
                                // start of 0 never seeks, and a length of 0 waits for a later
                                // Vout.
                                mp.position = (ms * 1000f) / mp.length
                                isSeeked = true
                            }
                        }
                    }
                }
            }
            val media = Media(lib, Uri.parse(url))
            // Subtitle style reaches VLC only through these options, which is why setSubtitleStyle
            // changes for VLC take effect at the next init.
            vlcSubtitleOptions.forEach { media.addOption(it) }
            mp.media = media
            // The player keeps its own reference to the media once set, so the local one is
            // released straight away.
            media.release()
            mp.play()
        } catch (e: Exception) {
            report { playerError(-1, "init", e.message ?: "") }
        }
    }

    private fun startTimeUpdates() {
        // Clears any earlier runnable first so only one update loop is ever pending.
        stopTimeUpdates()
        timeRunnable = object : Runnable {
            override fun run() {
                // The runnable posts itself again only while ExoPlayer is playing, so it stops on
                // its own once playback ends; the first update comes one second after start.
                if (exoPlayer?.isPlaying == true) {
                    report { androidPlayerTimeUpdate() }
                    handler.postDelayed(this, 1000)
                }
            }
        }
        handler.postDelayed(timeRunnable!!, 1000)
    }

    private fun stopTimeUpdates() {
        timeRunnable?.let { handler.removeCallbacks(it) }
        timeRunnable = null
    }

    fun play() {
        // At most one of the two players exists, so each control call reaches only the active
        // engine.
        exoPlayer?.play()
        vlcPlayer?.play()
    }

    fun pause() {
        exoPlayer?.pause()
        vlcPlayer?.pause()
    }

    fun seekTo(ms: Long) {
        // Seconds, as init takes them: ExoPlayer gets milliseconds, VLC gets the same fraction as
        // the start seek, and VLC ignores the seek while its length is unknown.
        exoPlayer?.seekTo(ms * 1000)
        vlcPlayer?.let { if (it.length > 0) it.position = (ms * 1000f) / it.length }
    }

    fun setVlcFractionalPosition(f: Float) {
        vlcPlayer?.position = f
    }

    /**
     * Both engines take the rate as a float made from this whole number.
     */
    fun setSpeed(speed: Long) {
        exoPlayer?.setPlaybackSpeed(speed.toFloat())
        vlcPlayer?.rate = speed.toFloat()
    }

    fun setVolume(v: Float) {
        exoPlayer?.volume = v
        // VLC volume runs 0..100, so 0.5 becomes 50.
        vlcPlayer?.setVolume((v * 100).toInt())
    }

    /**
     * ExoPlayer's 0..1 volume if it exists, otherwise VLC's volume divided by 100, otherwise 0.
     */
    val volume: Float get() = exoPlayer?.volume ?: vlcPlayer?.let { it.volume / 100f } ?: 0f

    fun setRepeatMode(mode: String) {
        // Case-insensitive; any string other than "one" or "all" turns repeat off.
        repeatMode = when (mode.lowercase()) {
            "one" -> Media3Player.REPEAT_MODE_ONE
            "all" -> Media3Player.REPEAT_MODE_ALL
            else -> Media3Player.REPEAT_MODE_OFF
        }
        exoPlayer?.repeatMode = repeatMode
    }

    fun isPlaying(): Boolean = exoPlayer?.isPlaying == true || vlcPlayer?.isPlaying == true

    /**
     * Each library's own state code is returned unchanged, so the value means something different
     * under isExo and isVlc; 0 means no player.
     */
    val state: Int get() = exoPlayer?.playbackState ?: vlcPlayer?.playerState ?: 0

    fun enableCustomDuration(duration: Long) {
        customDuration = duration
    }

    fun disableCustomDuration() {
        customDuration = null
    }

    /** Seconds; a custom duration, while enabled, is reported instead. Unknown is 0. */
    val duration: Long get() {
        customDuration?.let { return it }
        // ExoPlayer gives a negative value while the duration is unknown and VLC gives -1, both
        // reported as 0; a known 125,400 ms becomes 125.
        val dur = exoPlayer?.duration ?: vlcPlayer?.length ?: 0L
        return if (dur < 0) 0 else dur / 1000
    }

    val position: Long get() {
        val pos = exoPlayer?.currentPosition ?: vlcPlayer?.time ?: 0L
        // Integer division drops the fraction: 59,999 ms reports as 59.
        return if (pos < 0) 0 else pos / 1000
    }

    /** Every track as {type, groupIndex, trackIndex, ...}; the indexes are what selectTrack takes. */
    val tracks: String get() = JSONArray(trackList()).toString()

    fun getSelectedTrack(type: String): String =
        trackList().firstOrNull { it.getString("type") == type && it.getBoolean("selected") }?.toString() ?: "{}"

    private fun trackList(): List<JSONObject> {
        val list = mutableListOf<JSONObject>()
        // ExoPlayer's groupIndex is the group's position in currentTracks.groups, and trackIndex
        // is the track's position within that group.
        exoPlayer?.currentTracks?.groups?.forEachIndexed { g, group ->
            for (t in 0 until group.length) {
                val format = group.getTrackFormat(t)
                list.add(JSONObject().put("type", typeName(group.type)).put("groupIndex", g).put("trackIndex", t)
                    .put("id", format.id).put("language", format.language).put("label", format.label)
                    .put("width", format.width).put("height", format.height).put("bitrate", format.bitrate)
                    .put("selected", group.isTrackSelected(t)))
            }
        }
        // VLC lists only audio and text tracks, always with groupIndex 0 and trackIndex as the
        // position in LibVLC's list.
        vlcPlayer?.let { mp ->
            mp.audioTracks?.forEachIndexed { t, d -> list.add(vlcTrack("audio", t, d, mp.audioTrack)) }
            mp.spuTracks?.forEachIndexed { t, d -> list.add(vlcTrack("text", t, d, mp.spuTrack)) }
        }
        return list
    }

    private fun vlcTrack(type: String, index: Int, d: MediaPlayer.TrackDescription, selected: Int) =
        JSONObject().put("type", type).put("groupIndex", 0).put("trackIndex", index)
            .put("id", d.id).put("label", d.name).put("selected", d.id == selected)

    private fun typeName(type: Int) = when (type) {
        // Any other track type, such as metadata or images, is listed as "other".
        C.TRACK_TYPE_AUDIO -> "audio"
        C.TRACK_TYPE_VIDEO -> "video"
        C.TRACK_TYPE_TEXT -> "text"
        else -> "other"
    }

    fun selectTrack(type: String, trackIndex: Int, groupIndex: Int) {
        // An out-of-range group or track index ends the whole call silently; otherwise the type is
        // enabled again, undoing disableTextTrack, and that single track is forced.
        exoPlayer?.let { player ->
            val group = player.currentTracks.groups.getOrNull(groupIndex) ?: return
            if (trackIndex !in 0 until group.length) return
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(group.type, false)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
                .build()
        }
        // For VLC the type chooses the list and trackIndex is a position in it; groupIndex is not
        // used, and the selection goes by the track's id.
        vlcPlayer?.let { mp ->
            when (type) {
                "audio" -> mp.audioTracks?.getOrNull(trackIndex)?.let { mp.setAudioTrack(it.id) }
                "text" -> mp.spuTracks?.getOrNull(trackIndex)?.let { mp.setSpuTrack(it.id) }
            }
        }
    }

    fun disableTextTrack() {
        exoPlayer?.let {
            // ExoPlayer turns the text type off until selectTrack enables it again; VLC takes -1
            // as no subtitle track.
            it.trackSelectionParameters = it.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        }
        vlcPlayer?.setSpuTrack(-1)
    }

    val videoResolution: String get() {
        val size = exoPlayer?.videoSize
        // Prefers ExoPlayer's size when known, in the form "1920x1080", then VLC's current video
        // track.
        if (size != null && size.width > 0) return "${size.width}x${size.height}"
        val track = vlcPlayer?.currentVideoTrack
        if (track != null && track.width > 0) return "${track.width}x${track.height}"
        return "Resolution not detected"
    }

    fun setSubtitleStyle(color: String, backgroundColor: String, fontSize: Int, fontOpacity: Double) {
        // Opacity 0..1 becomes an alpha byte: 0.5 gives 127, and values outside the range are
        // clamped to 0 or 255.
        val alpha = (fontOpacity * 255).toInt().coerceIn(0, 255)
        // parseColor throws on an unknown color before any style is applied.
        val foreground = Color.parseColor(color)
        val background = Color.parseColor(backgroundColor)
        // The color's own alpha is replaced by the opacity: "#FF0000" at 0.5 gives 0x7FFF0000 as
        // the text color.
        exoPlayerView.subtitleView?.setStyle(CaptionStyleCompat(
            (foreground and 0xFFFFFF) or (alpha shl 24), background, Color.TRANSPARENT,
            CaptionStyleCompat.EDGE_TYPE_NONE, Color.BLACK, null))
        // ExoPlayer subtitles change at once; the VLC options below, with colors as decimal RGB
        // such as 16711680 for red, apply only to the next VLC Media.
        exoPlayerView.subtitleView?.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.toFloat())
        // LibVLC takes the style as media options, from the next init on.
        vlcSubtitleOptions = listOf(":freetype-color=${foreground and 0xFFFFFF}",
            ":freetype-background-color=${background and 0xFFFFFF}", ":freetype-fontsize=$fontSize",
            ":freetype-opacity=$alpha")
    }

    fun setAspectRatio(ratio: String) {
        // Only "fill" and "zoom" change ExoPlayer's mode; any other value, a ratio like "16:9"
        // included, fits the video.
        exoPlayerView.resizeMode = when (ratio) {
            "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            "zoom" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        // VLC takes a ratio string only when it contains ":", as in "16:9"; any other value clears
        // the forced ratio.
        vlcPlayer?.aspectRatio = if (ratio.contains(":")) ratio else null
        vlcPlayer?.videoScale = when (ratio) {
            "fill" -> MediaPlayer.ScaleType.SURFACE_FILL
            "zoom" -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
            else -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
        }
    }

    /** Page coordinates scaled to the screen, as the multiview slots do. */
    fun setPlayerViewPositions(w: Int, h: Int, x: Int, y: Int, webWidth: Int, webHeight: Int) {
        val device = Device(activity)
        // Page pixels are scaled to screen pixels: a 1920-pixel screen with a 960-wide page gives
        // 2.0, so w 480 becomes 960 and x 100 becomes a 200 margin.
        val scaleX = device.getScreenWidth().toDouble() / webWidth
        val scaleY = device.getScreenHeight().toDouble() / webHeight
        val params = FrameLayout.LayoutParams((w * scaleX).toInt(), (h * scaleY).toInt())
        params.leftMargin = (x * scaleX).toInt()
        params.topMargin = (y * scaleY).toInt()
        exoPlayerView.layoutParams = params
        // Each view gets its own LayoutParams object, copied from the same values.
        vlcParent.layoutParams = FrameLayout.LayoutParams(params)
    }

    fun setFullScreen() {
        exoPlayerView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        vlcParent.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }

    fun destroy() {
        // Order matters: time updates stop before ExoPlayer is released, the VLC player is
        // stopped, detached and released before the LibVLC it was made from, and every field ends
        // up null, so calling this again does nothing.
        stopTimeUpdates()
        exoPlayer?.release()
        exoPlayer = null
        exoPlayerView.player = null
        adsLoader?.release()
        adsLoader = null
        vlcPlayer?.let {
            it.stop()
            it.detachViews()
            it.release()
        }
        vlcPlayer = null
        libVlc?.release()
        libVlc = null
    }

    companion object {
        private const val EXO = "exo"
        private const val VLC = "vlc"
    }
}
