// Stand-in for the media3 IMA ads extension (not served here): no ad service, so every ad request ends with no ads and the content plays.
package androidx.media3.exoplayer.ima;

import android.content.Context;
import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;
import java.io.IOException;

@UnstableApi
public final class ImaAdsLoader implements AdsLoader {
    private Player player;

    private ImaAdsLoader() {}

    public static final class Builder {
        public Builder(Context context) {}

        public ImaAdsLoader build() {
            return new ImaAdsLoader();
        }
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public void setPlayer(Player player) {
        this.player = player;
    }

    @Override
    public void release() {
        player = null;
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {}

    @Override
    public void start(AdsMediaSource source, DataSpec adTagDataSpec, Object adsId, AdViewProvider adViewProvider,
            EventListener listener) {
        listener.onAdPlaybackState(new AdPlaybackState(adsId));
    }

    @Override
    public void stop(AdsMediaSource source, EventListener listener) {}

    @Override
    public void handlePrepareComplete(AdsMediaSource source, int adGroupIndex, int adIndexInAdGroup) {}

    @Override
    public void handlePrepareError(AdsMediaSource source, int adGroupIndex, int adIndexInAdGroup, IOException e) {}
}
