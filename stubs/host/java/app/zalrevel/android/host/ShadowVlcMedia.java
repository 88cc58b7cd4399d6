// Stand-in for LibVLC's native engine (cannot load in a desktop JVM): Media under Robolectric.
package app.zalrevel.android.host;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.Media;

/** The Java side keeps the uri; the options it is given are kept here for tests to read. */
@Implements(value = Media.class, isInAndroidSdk = false)
public class ShadowVlcMedia extends ShadowVLCObject {
    private final List<String> options = new ArrayList<>();

    @Implementation
    protected void addOption(String option) {
        options.add(option);
    }

    public List<String> getOptions() {
        return options;
    }
}
