/*
 * Shows up to four picture slots over the main player and routes per-slot commands from callers to
 * controllers in a fixed four-entry array. Most mutating calls are posted with runOnUiThread,
 * while the isPlaying, duration and position getters read the array directly on the calling
 * thread. Layouts may arrive before a slot exists; they are cached and applied when initSlot
 * creates the controller. The main player's type picks the Exo or VLC slot kind. VLC slots can
 * share one LibVLC instance through retain/release reference counting.
 */
package app.zalrevel.android.Engine

import android.view.View
import android.widget.FrameLayout
import app.zalrevel.android.MainActivity
import app.zalrevel.android.R
import app.zalrevel.android.players.MultiviewExoSlot
import app.zalrevel.android.players.MultiviewVlcSlot
import org.videolan.libvlc.LibVLC

/**
 * MultiviewManager
 * Gerencia até 4 MultiviewSlotControllers sobrepostos ao PlayerView principal.
 * Quando entra no modo multiview, oculta o player principal (pausa via player interface).
 * Quando sai, destrói todos os slots e restaura o player principal.
 *
 * Usa LibVLC compartilhada: quando qualquer slot exige VLC, o manager
 * cria a LibVLC na primeira chamada e a reutiliza em slots seguintes.
 */
class MultiviewManager(
    private val activity: MainActivity,
    private val overlay: FrameLayout,
    private val player: Player
) {
    /**
     * Index 0..3; every public method rejects other indices before touching this array.
     */
    private val slots = arrayOfNulls<MultiviewSlotController?>(4)
    private var multiviewActive = false

    // Pending slot layouts queued before the corresponding slot is initialized
    private val pendingLayout = arrayOfNulls<IntArray>(4)  // [w, h, x, y, webW, webH]

    // Referência compartilhada para LibVLC (reutilizada entre slots)
    private var sharedLibVLC: LibVLC? = null
    /**
     * Number of outstanding retainSharedLibVlc calls; each retain must be matched by one release
     * for the instance to be freed.
     */
    private var libVlcRefCount = 0

    // WebEngine de referência, repassado aos slots
    private var webEngine: WebEngine? = null

    fun bindEngine(engine: WebEngine) { webEngine = engine }

    // ── LibVLC compartilhada ──────────────────────────────────────────────

    fun retainSharedLibVlc(): LibVLC {
        // Created lazily with libVlcOptions on the first retain, or again after a release dropped
        // the count to zero.
        if (sharedLibVLC == null) {
            sharedLibVLC = LibVLC(activity.applicationContext, libVlcOptions())
        }
        libVlcRefCount++
        return sharedLibVLC!!
    }

    /**
     * Extra releases cannot drive the count negative: it is clamped to 0, and the instance is
     * released and nulled once.
     */
    fun releaseSharedLibVlc() {
        libVlcRefCount--
        if (libVlcRefCount <= 0) {
            libVlcRefCount = 0
            sharedLibVLC?.release()
            sharedLibVLC = null
        }
    }

    // ── Entrar / Sair do modo multiview ──────────────────────────────────

    fun enter() {
        // The main player is paused and both of its views are hidden, so only the overlay slots
        // are visible.
        activity.runOnUiThread {
            multiviewActive = true
            overlay.visibility = View.VISIBLE
            player.pause()
            activity.exoPlayerView.visibility = View.GONE
            activity.findViewById<FrameLayout>(R.id.vlc_parent).visibility = View.GONE
        }
    }

    fun exit() {
        destroyAll()
    }

    /**
     * Only the view matching the main player's current type is shown again. If the player type
     * changed meanwhile, the other view stays hidden.
     */
    fun destroyAll() {
        activity.runOnUiThread {
            destroyAllInternal()
            overlay.visibility = View.GONE
            multiviewActive = false
            if (player.isExo()) {
                activity.exoPlayerView.visibility = View.VISIBLE
            }
            if (player.isVlc()) {
                activity.findViewById<FrameLayout>(R.id.vlc_parent).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Pending layouts are also dropped so a later initSlot does not reuse geometry from the
     * previous session.
     */
    private fun destroyAllInternal() {
        for (i in 0..3) destroySlotInternal(i)
        pendingLayout.fill(null)
    }

    // ── Slot management ───────────────────────────────────────────────────

    fun setSlotLayout(slot: Int, w: Int, h: Int, x: Int, y: Int, webW: Int, webH: Int) {
        // Out-of-range indices are ignored silently rather than throwing.
        if (slot < 0 || slot > 3) return
        activity.runOnUiThread {
            // The layout is cached even when the slot is empty. For example, setSlotLayout(2, …)
            // before initSlot(2, …) is stored here and applied once slot 2 is created.
            pendingLayout[slot] = intArrayOf(w, h, x, y, webW, webH)
            slots[slot]?.setLayoutFromWebCoords(w, h, x, y, webW, webH)
        }
    }

    fun initSlot(slot: Int, url: String, startMs: Long) {
        if (slot < 0 || slot > 3) return
        activity.runOnUiThread {
            // Re-initialising a slot tears down its old controller first, but keeps any pending
            // layout for the new one.
            destroySlotInternal(slot)

            val engine = webEngine

            // Exo main player gives an Exo slot. Any other player type gives a VLC slot, which
            // receives this manager.
            val controller = if (player.isExo()) {
                MultiviewExoSlot.create(
                    activity = activity,
                    slotIndex = slot,
                    overlay = overlay,
                    webEngine = engine
                )
            } else {
                MultiviewVlcSlot.create(
                    manager = this,
                    activity = activity,
                    slotIndex = slot,
                    overlay = overlay,
                    webEngine = engine
                )
            }

            slots[slot] = controller
            // Apply pending layout if available
            pendingLayout[slot]?.let {
                // The cached layout is applied before init, so the controller has its geometry
                // before playback starts.
                controller.setLayoutFromWebCoords(it[0], it[1], it[2], it[3], it[4], it[5])
            }
            controller.init(url, startMs)
        }
    }

    fun playSlot(slot: Int) {
        if (slot < 0 || slot > 3) return
        // Commands to an empty slot are no-ops.
        activity.runOnUiThread { slots[slot]?.play() }
    }

    fun pauseSlot(slot: Int) {
        if (slot < 0 || slot > 3) return
        activity.runOnUiThread { slots[slot]?.pause() }
    }

    fun seekSlot(slot: Int, ms: Long) {
        if (slot < 0 || slot > 3) return
        activity.runOnUiThread { slots[slot]?.seekTo(ms) }
    }

    fun setVolumeSlot(slot: Int, volume: Float) {
        if (slot < 0 || slot > 3) return
        activity.runOnUiThread { slots[slot]?.setVolume(volume) }
    }

    fun destroySlot(slot: Int) {
        if (slot < 0 || slot > 3) return
        activity.runOnUiThread {
            destroySlotInternal(slot)
            // Unlike the destroy inside initSlot, an explicit destroy also forgets the slot's
            // cached layout.
            pendingLayout[slot] = null
        }
    }

    private fun destroySlotInternal(slot: Int) {
        slots[slot]?.destroy()
        slots[slot] = null
    }

    fun isPlayingSlot(slot: Int): Boolean {
        if (slot < 0 || slot > 3) return false
        // Returns false for an invalid or empty slot; duration and position return 0 in those
        // cases.
        return slots[slot]?.isPlaying ?: false
    }

    fun getDurationSlot(slot: Int): Long {
        if (slot < 0 || slot > 3) return 0
        return slots[slot]?.duration ?: 0
    }

    fun getPositionSlot(slot: Int): Long {
        if (slot < 0 || slot > 3) return 0
        return slots[slot]?.position ?: 0
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    companion object {
        /**
         * A new list is built on each call and is only passed to the LibVLC constructor in
         * retainSharedLibVlc.
         */
        fun libVlcOptions() = arrayListOf(
            "--no-drop-late-frames",
            "--adaptive-logic=rate",
            "--preferred-resolution=-1",
            "--no-skip-frames",
            "--rtsp-tcp",
            "-vvv",
            "--no-sout-x264-fast-pskip",
            "--no-sout-x264-dct-decimate",
            "--no-sout-x264-asm",
            "--sout-x264-psnr",
            "--sout-x264-keyint=-1",
            "--sout-x264-opengop",
            "--no-sout-x264-cabac",
            "--no-sout-x264-weightb",
            "--no-sout-x264-mbtree",
            "--sout-rtp-proto=udp",
            "--demuxdump-access=udp",
            "--access==udp",
            "--avcodec-hw=none",
            "--avcodec-dr",
            "--no-avcodec-corrupted",
            "--avcodec-threads=4",
            "--sout-avcodec-luma-elim-threshold=-4",
            "--sout-avcodec-chroma-elim-threshold=7",
            "--sout-x264-deblock=AlphaC0"
        )
    }
}
