package app.zalrevel.android

import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import app.zalrevel.android.Engine.WebAppInterface
import app.zalrevel.android.Engine.WebEngine
import app.zalrevel.android.host.Host
import app.zalrevel.android.host.ShadowVlcMediaPlayer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    /** A silent WAV of that many seconds, as a file URI. */
    private fun wav(seconds: Int): String {
        // 8000 samples a second of 2-byte mono samples, so 3 seconds gives 48000 zero bytes of
        // silence.
        val data = ByteArray(8000 * 2 * seconds)
        // Standard 44-byte PCM WAV header: the RIFF size is 36 plus the data length, fmt chunk 16
        // bytes, format 1, one channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2, 16
        // bits per sample.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
            .putInt(36 + data.size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data.size)
        // The temp file is removed when the JVM exits, not when the test ends.
        val file = File.createTempFile("clip", ".wav").apply { deleteOnExit() }
        file.writeBytes(header.array() + data)
        return Uri.fromFile(file).toString()
    }

    /**
     * The !! fails the test when no ExoPlayer is attached, for instance after destroyPlayer or on
     * the VLC path.
     */
    private fun Host.exo() = activity.exoPlayerView.player!!

    // Robolectric's AudioTrack takes audio as fast as it comes, so a clip ends at once unless it repeats.
    @Test
    fun exoPlayerPlaysControlsAndReportsToThePage() {
        val host = Host()
        host.run("""["setPlayer", "exo"]""", """["repeatMode", "one"]""", """["initPlayer", "${wav(3)}"]""", """["@wait", 500]""")
        // Durations and positions come back in whole seconds: the 3-second clip reports 3.
        assertEquals(3L, host.run("""["getVideoDuration"]"""))
        assertEquals(true, host.run("""["isPlaying"]"""))
        // Without the extra initPlayer argument the second buffering value is 0; the later init
        // passing 1 expects 1000.
        assertTrue(host.out.containsAll(listOf("js window.buffering(0, 0)", "js window.tracksDetected()", "js window.isPlayingChanged(true)")))
        assertFalse(host.out.contains("js window.streamEnded()"))
        host.run("""["pause"]""", """["seekTo", 2]""", """["setVolumeOfThePlayer", 0.5]""", """["setSpeed", 2]""", """["@wait", 100]""")
        assertEquals(false, host.run("""["isPlaying"]"""))
        // The first isPlayingChanged line that starts with false must be exactly the false form.
        assertEquals("js window.isPlayingChanged(false)", host.out.first { it.startsWith("js window.isPlayingChanged(f") })
        // A paused player is still STATE_READY; getSate is the bridge's own spelling and has to be
        // called that way.
        assertEquals(Player.STATE_READY, host.run("""["getSate"]"""))
        assertEquals(2L, host.run("""["getCurrentTime"]"""))
        assertEquals(0.5f, host.run("""["getVolumeOfThePlayer"]"""))
        assertEquals(2f, host.exo().playbackParameters.speed)
        // With repeat off, the clip runs out during the 1500 ms wait, so streamEnded is expected
        // this time.
        host.run("""["repeatMode", "off"]""", """["initPlayer", "${wav(3)}", 1]""", """["@wait", 1500]""")
        assertTrue(host.out.contains("js window.buffering(0, 1000)"))
        assertTrue(host.out.contains("js window.streamEnded()"))
        host.run("""["destroyPlayer"]""")
        assertNull(host.activity.exoPlayerView.player)
        // With no player left, the duration falls back to 0.
        assertEquals(0L, host.run("""["getVideoDuration"]"""))
    }

    @Test
    fun tracksAreListedSelectedAndSubtitlesStyled() {
        val host = Host()
        // No setPlayer step here, so the ExoPlayer path is taken, which exo() below relies on.
        host.run("""["initPlayer", "${wav(2)}"]""", """["@wait", 500]""")
        // getTracks returns a JSON array string; the WAV's only track is audio in group 0 and
        // already selected.
        val audio = JSONArray(host.run("""["getTracks"]""") as String).getJSONObject(0)
        assertEquals("audio", audio.getString("type"))
        assertEquals(0, audio.getInt("groupIndex"))
        assertTrue(audio.getBoolean("selected"))
        assertEquals(audio.toString(), host.run("""["getSelectedTrack", "audio"]"""))
        // With no text track selected, the answer is an empty JSON object.
        assertEquals("{}", host.run("""["getSelectedTrack", "text"]"""))
        host.run("""["selectTrack", "audio", 0, 0]""", """["disableTextTrack"]""",
            """["setSubtitleStyle", "#FFFF00", "#000000", 24, 0.5]""")
        val parameters = host.exo().trackSelectionParameters
        // selectTrack adds one override and disableTextTrack turns off the whole text track type.
        assertEquals(1, parameters.overrides.size)
        assertTrue(parameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))
        // An audio-only clip has no video size, so this fixed text is returned.
        assertEquals("Resolution not detected", host.run("""["getVideoResolution"]"""))
        // The clip has no group 5, so this selection adds nothing and leaves the earlier override
        // in place.
        host.run("""["selectTrack", "audio", 5, 9]""")
        assertEquals(1, host.exo().trackSelectionParameters.overrides.size)
    }

    @Test
    fun playerViewFollowsThePageCoordinates() {
        val host = Host()
        // Page coordinates are scaled to the screen: 960 of a 1920-wide page becomes half the
        // screen width, and 270 of 1080 a quarter of its height, so a 1280x720 screen would give
        // width 640 and top margin 180.
        host.run("""["setPlayerPositions", 960, 540, 480, 270, 1920, 1080]""", """["setAspectRatio", "zoom"]""")
        val view = host.activity.exoPlayerView
        val metrics = host.activity.resources.displayMetrics
        val params = view.layoutParams as FrameLayout.LayoutParams
        assertEquals((960 * metrics.widthPixels / 1920.0).toInt(), params.width)
        assertEquals((270 * metrics.heightPixels / 1080.0).toInt(), params.topMargin)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)
        host.run("""["setPlayerFullScreen"]""")
        // Full screen resets the earlier size and margin to MATCH_PARENT and 0.
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, view.layoutParams.width)
        assertEquals(0, (view.layoutParams as FrameLayout.LayoutParams).topMargin)
    }

    @Test
    fun customDurationReplacesTheReportedDuration() {
        val host = Host()
        // The custom value replaces the clip's 2 seconds until it is disabled.
        host.run("""["initPlayer", "${wav(2)}"]""", """["@wait", 500]""", """["enableCustomDuration", 500]""")
        assertEquals(500L, host.run("""["getVideoDuration"]"""))
        host.run("""["disableCustomDuration"]""")
        assertEquals(2L, host.run("""["getVideoDuration"]"""))
    }

    @Test
    fun adTagGoesToTheAdsLoaderAndTheContentPlays() {
        val host = Host()
        // Repeat all keeps the 2-second clip playing through the 500 ms wait.
        host.run("""["repeatMode", "all"]""", """["initPlayer", "${wav(2)}", 0, "http://127.0.0.1:9/vast.xml"]""", """["@wait", 500]""")
        // The tag is carried on the media item's ads configuration rather than loaded by the test.
        assertEquals("http://127.0.0.1:9/vast.xml", host.exo().currentMediaItem!!.localConfiguration!!.adsConfiguration!!.adTagUri.toString())
        assertEquals(2L, host.run("""["getVideoDuration"]"""))
        assertEquals(true, host.run("""["isPlaying"]"""))
    }

    @Test
    fun multiviewExoSlotsPlayAndReportAndIgnoreOtherSlots() {
        val host = Host()
        // Slot 4 is initialised as well, but only slot 0 gets a view in the overlay.
        host.run("""["multiviewEnter"]""", """["multiviewSetSlotLayout", 0, 960, 540, 0, 0, 1920, 1080]""",
            """["multiviewInitSlot", 0, "${wav(3)}"]""", """["multiviewInitSlot", 4, "${wav(3)}"]""", """["@wait", 1000]""")
        val overlay = host.activity.findViewById<FrameLayout>(R.id.multiview_overlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        // Entering multiview hides the main player view.
        assertEquals(View.GONE, host.activity.exoPlayerView.visibility)
        assertEquals(1, overlay.childCount)
        assertEquals(3L, host.run("""["multiviewGetDuration", 0]"""))
        assertTrue(host.out.containsAll(listOf("js window.multiviewTracksDetected(0)", "js window.multiviewIsPlayingChanged(0, true)")))
        host.run("""["multiviewPause", 0]""", """["multiviewSeekTo", 0, 2]""", """["multiviewSetVolume", 0, 0.5]""", """["@wait", 100]""")
        assertEquals(false, host.run("""["multiviewIsPlaying", 0]"""))
        assertEquals(2L, host.run("""["multiviewGetPosition", 0]"""))
        // Playing slot 0 again yields a second isPlayingChanged(0, true); slot 1's extra argument
        // 1 shows up as 1000 in its buffering line.
        host.run("""["multiviewPlay", 0]""", """["multiviewInitSlot", 1, "${wav(3)}", 1]""", """["@wait", 300]""")
        assertEquals(2, host.out.count { it == "js window.multiviewIsPlayingChanged(0, true)" })
        assertTrue(host.out.contains("js window.multiviewBuffering(1, 0, 1000)"))
        host.run("""["multiviewDestroySlot", 0]""")
        // The remaining child is slot 1's view.
        assertEquals(1, overlay.childCount)
        // A destroyed slot reports false instead of failing.
        assertEquals(false, host.run("""["multiviewIsPlaying", 0]"""))
        host.run("""["multiviewDestroyAll"]""", """["multiviewExit"]""")
        // Destroying all slots and leaving multiview empties and hides the overlay and shows the
        // main view again.
        assertEquals(0, overlay.childCount)
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(View.VISIBLE, host.activity.exoPlayerView.visibility)
    }

    /**
     * Returns the object registered on the WebView as "Android", so tests can reach its player and
     * multiviewManager.
     */
    private fun Host.bridge() = shadowOf(WebEngine.webView).getJavascriptInterface("Android") as WebAppInterface

    @Test
    fun libVlcPlayerTakesTheSameCallsAndReportsToThePage() {
        val host = Host()
        // The VLC path swaps views: vlc_parent is shown and the ExoPlayer view hidden.
        host.run("""["setPlayer", "vlc"]""", """["initPlayer", "http://127.0.0.1:9/live.ts"]""", """["@wait", 100]""")
        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.vlc_parent).visibility)
        assertEquals(View.GONE, host.activity.exoPlayerView.visibility)
        assertTrue(host.out.containsAll(listOf("js window.tracksDetected()", "js window.isPlayingChanged(true)", "js window.vout()")))
        assertEquals(true, host.run("""["isPlaying"]"""))
        val vlc = ReflectionHelpers.getField<MediaPlayer>(host.bridge().player, "vlcPlayer")
        // The track seeded on the shadow, with id 7, is what selectTrack audio 0 0 then picks, as
        // the audioTrack check shows.
        Shadow.extract<ShadowVlcMediaPlayer>(vlc).addTrack(false, 7, "English")
        host.run("""["pause"]""", """["setVolumeOfThePlayer", 0.3]""", """["seekToVlc", 0.5]""", """["setSpeed", 2]""",
            """["selectTrack", "audio", 0, 0]""", """["disableTextTrack"]""", """["setAspectRatio", "16:9"]""")
        assertTrue(host.out.contains("js window.isPlayingChanged(false)"))
        assertEquals(ShadowVlcMediaPlayer.PAUSED, host.run("""["getSate"]"""))
        assertEquals(0.3f, host.run("""["getVolumeOfThePlayer"]"""))
        // seekToVlc passes the fraction straight through as the VLC position.
        assertEquals(0.5f, vlc.position)
        assertEquals(2f, vlc.rate)
        assertEquals(7, vlc.audioTrack)
        // disableTextTrack sets the subtitle track to -1.
        assertEquals(-1, vlc.spuTrack)
        // The aspect ratio text is handed to VLC unchanged.
        assertEquals("16:9", vlc.aspectRatio)
        assertEquals("audio", JSONArray(host.run("""["getTracks"]""") as String).getJSONObject(0).getString("type"))
        host.run("""["destroyPlayer"]""")
        assertEquals(false, host.run("""["isPlaying"]"""))
    }

    @Test
    fun multiviewVlcSlotsShareOneLibVlcReleasedWithTheLastSlot() {
        val host = Host()
        host.run("""["setPlayer", "vlc"]""", """["multiviewEnter"]""", """["multiviewInitSlot", 0, "http://127.0.0.1:9/a.ts"]""",
            """["multiviewInitSlot", 1, "http://127.0.0.1:9/b.ts", 5]""", """["@wait", 100]""")
        val manager = host.bridge().multiviewManager
        val libVlc = ReflectionHelpers.getField<LibVLC>(manager, "sharedLibVLC")
        assertEquals(2, ReflectionHelpers.getField<Int>(manager, "libVlcRefCount"))
        assertTrue(host.out.containsAll(listOf("js window.multiviewIsPlayingChanged(1, true)", "js window.multiviewVout(0)")))
        host.run("""["multiviewPause", 1]""", """["multiviewSetVolume", 1, 0.5]""", """["multiviewDestroySlot", 0]""", """["@wait", 100]""")
        assertEquals(false, host.run("""["multiviewIsPlaying", 1]"""))
        assertEquals(false, host.run("""["multiviewIsPlaying", 0]"""))
        // Destroying slot 0 drops one reference but keeps LibVLC alive for slot 1.
        assertFalse(libVlc.isReleased)
        host.run("""["multiviewDestroySlot", 1]""", """["@wait", 100]""")
        // The last slot's destruction releases LibVLC and clears the shared field.
        assertTrue(libVlc.isReleased)
        assertNull(ReflectionHelpers.getField<LibVLC>(manager, "sharedLibVLC"))
    }
}
