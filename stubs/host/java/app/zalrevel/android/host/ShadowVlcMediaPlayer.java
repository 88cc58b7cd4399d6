// Stand-in for LibVLC's native engine (cannot load in a desktop JVM): MediaPlayer under Robolectric.
package app.zalrevel.android.host;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.MediaPlayer.Event;
import org.videolan.libvlc.MediaPlayer.ScaleType;
import org.videolan.libvlc.MediaPlayer.TrackDescription;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * No decoding: the player keeps what it is told and answers the events a real one would send
 * (play: Playing, then Vout after the first play; pause: Paused; stop: Stopped) through LibVLC's
 * own dispatch, to the listener from setEventListener, on the main looper. Length stays unknown (0).
 */
@Implements(value = MediaPlayer.class, isInAndroidSdk = false)
public class ShadowVlcMediaPlayer extends ShadowVLCObject {
    // libvlc_state_t
    public static final int NOTHING = 0, PLAYING = 3, PAUSED = 4, STOPPED = 5;

    @RealObject private MediaPlayer real;
    private IMedia media;
    private VLCVideoLayout layout;
    private boolean playing, voutSent;
    private int state = NOTHING, volume = 100, audioTrack = -1, spuTrack = -1;
    private float rate = 1f, position;
    private String aspectRatio;
    private ScaleType scale = ScaleType.SURFACE_BEST_FIT;
    private TrackDescription[] audioTracks, spuTracks;

    @Implementation
    protected void __constructor__(ILibVLC libVLC) {}

    /** Hands an event to the listener as LibVLC's native side would. */
    public void fireEvent(int type, long arg1, float argf1) {
        ReflectionHelpers.callInstanceMethod(MediaPlayer.class.getSuperclass(), real, "dispatchEventFromNative",
                from(int.class, type), from(long.class, arg1), from(long.class, 0L), from(float.class, argf1),
                from(String.class, null));
    }

    @Implementation
    protected Event onEventNative(int type, long arg1, long arg2, float argf1, String args1) {
        return type == Event.PositionChanged || type == Event.Buffering
                ? ReflectionHelpers.callConstructor(Event.class, from(int.class, type), from(float.class, argf1))
                : ReflectionHelpers.callConstructor(Event.class, from(int.class, type), from(long.class, arg1));
    }

    @Implementation
    protected void onReleaseNative() {
        if (media != null) media.release();
        media = null;
        layout = null;
        playing = false;
        state = NOTHING;
    }

    @Implementation
    protected void attachViews(VLCVideoLayout l, DisplayManager dm, boolean subtitles, boolean textureView) {
        layout = l;
    }

    @Implementation
    protected void detachViews() {
        layout = null;
    }

    public VLCVideoLayout getVideoLayout() {
        return layout;
    }

    @Implementation
    protected synchronized void setMedia(IMedia m) {
        if (m != null && m.isReleased()) throw new IllegalArgumentException("Media is released");
        if (m != null) m.retain();
        if (media != null) media.release();
        media = m;
    }

    @Implementation
    protected synchronized IMedia getMedia() {
        if (media != null) media.retain();
        return media;
    }

    @Implementation
    protected void play() {
        if (media == null || playing) return;
        playing = true;
        state = PLAYING;
        fireEvent(Event.Playing, 0, 0f);
        if (!voutSent) {
            voutSent = true;
            fireEvent(Event.Vout, 1, 0f);
        }
    }

    @Implementation
    protected void pause() {
        if (!playing) return;
        playing = false;
        state = PAUSED;
        fireEvent(Event.Paused, 0, 0f);
    }

    @Implementation
    protected void stop() {
        boolean started = state == PLAYING || state == PAUSED;
        playing = false;
        state = STOPPED;
        position = 0f;
        if (started) fireEvent(Event.Stopped, 0, 0f);
    }

    @Implementation
    protected boolean isPlaying() {
        return playing;
    }

    @Implementation
    protected int getPlayerState() {
        return state;
    }

    @Implementation
    protected long getLength() {
        return 0;
    }

    @Implementation
    protected long getTime() {
        return 0;
    }

    @Implementation
    protected float getPosition() {
        return position;
    }

    @Implementation
    protected void setPosition(float pos) {
        position = Math.max(0f, Math.min(1f, pos));
    }

    @Implementation
    protected int setVolume(int v) {
        volume = v;
        return 0;
    }

    @Implementation
    protected int getVolume() {
        return volume;
    }

    @Implementation
    protected void setRate(float r) {
        rate = r;
    }

    @Implementation
    protected float getRate() {
        return rate;
    }

    /** Gives the player an audio (or, with spu, subtitle) track, as a parsed stream would. */
    public void addTrack(boolean spu, int id, String name) {
        TrackDescription d = ReflectionHelpers.callConstructor(TrackDescription.class, from(int.class, id),
                from(String.class, name));
        TrackDescription[] old = spu ? spuTracks : audioTracks, now = new TrackDescription[old == null ? 1 : old.length + 1];
        if (old != null) System.arraycopy(old, 0, now, 0, old.length);
        now[now.length - 1] = d;
        if (spu) spuTracks = now; else audioTracks = now;
    }

    private static boolean has(TrackDescription[] tracks, int id) {
        if (id == -1) return true;
        if (tracks != null) for (TrackDescription d : tracks) if (d.id == id) return true;
        return false;
    }

    @Implementation
    protected TrackDescription[] getAudioTracks() {
        return audioTracks;
    }

    @Implementation
    protected TrackDescription[] getSpuTracks() {
        return spuTracks;
    }

    @Implementation
    protected int getAudioTrack() {
        return audioTrack;
    }

    @Implementation
    protected int getSpuTrack() {
        return spuTrack;
    }

    @Implementation
    protected boolean setAudioTrack(int id) {
        if (!has(audioTracks, id)) return false;
        audioTrack = id;
        return true;
    }

    @Implementation
    protected boolean setSpuTrack(int id) {
        if (!has(spuTracks, id)) return false;
        spuTrack = id;
        return true;
    }

    @Implementation
    protected IMedia.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    @Implementation
    protected void setAspectRatio(String ratio) {
        aspectRatio = ratio;
    }

    @Implementation
    protected String getAspectRatio() {
        return aspectRatio;
    }

    @Implementation
    protected void setVideoScale(ScaleType type) {
        scale = type;
    }

    @Implementation
    protected ScaleType getVideoScale() {
        return scale;
    }
}
