// Stand-in for LibVLC's native engine (cannot load in a desktop JVM): VLCObject, LibVLC's base class, under Robolectric.
package app.zalrevel.android.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Listed so Robolectric instruments VLCObject: its Java ref counting and event dispatch then run
 * as they are, and its native methods (detaching events on release) do nothing.
 * The other LibVLC shadows extend this one, as Robolectric wants shadows to follow the classes.
 */
@Implements(className = "org.videolan.libvlc.VLCObject", isInAndroidSdk = false)
public class ShadowVLCObject {
    @Implementation
    protected void nativeDetachEvents() {}
}
