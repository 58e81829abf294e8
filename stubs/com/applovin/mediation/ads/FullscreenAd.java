// Part of the AppLovin MAX stand-in (com.applovin.mediation.ads, not served): what the interstitial
// and the rewarded ad share. A load always fills; a show plays at once and closes.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

/** Every callback runs on the main thread, as the SDK's do. */
final class FullscreenAd {
    private static final MaxAd AD = () -> "Stand-in";
    private static final MaxReward REWARD = new MaxReward() {
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final boolean rewarded;
    volatile MaxAdListener listener;
    private volatile boolean loaded;
    private volatile boolean destroyed;

    FullscreenAd(boolean rewarded) {
        this.rewarded = rewarded;
    }

    void loadAd() {
        mainHandler.post(() -> {
            if (destroyed) {
                return;
            }
            loaded = true;
            MaxAdListener current = listener;
            if (current != null) {
                current.onAdLoaded(AD);
            }
        });
    }

    boolean isReady() {
        return loaded && !destroyed;
    }

    /** Displayed, then (rewarded ads) rewarded, then hidden; an ad that is not loaded fails to display. */
    void showAd() {
        mainHandler.post(() -> {
            MaxAdListener shown = listener;
            // With no listener, the ad is neither shown nor used up, while the real SDK still
            // shows it.
            if (destroyed || shown == null) {
                return;
            }
            if (!loaded) {
                shown.onAdDisplayFailed(AD, () -> "Attempting to show ad that is not ready");
                return;
            }
            loaded = false;
            shown.onAdDisplayed(AD);
            if (rewarded) {
                ((MaxRewardedAdListener) shown).onUserRewarded(AD, REWARD);
            }
            shown.onAdHidden(AD);
        });
    }

    void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
