// Stand-in for LibVLC's native engine (cannot load in a desktop JVM): LibVLC under Robolectric.
package app.zalrevel.android.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.LibVLC;

/** The Java constructor runs as it is (its native half does nothing); no library is loaded. */
@Implements(value = LibVLC.class, isInAndroidSdk = false)
public class ShadowLibVLC extends ShadowVLCObject {
    @Implementation
    protected static void loadLibraries() {}
}
