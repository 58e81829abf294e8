// Stand-in for AppLovin MAX's rewarded ad (com.applovin.mediation.ads, not served): loads, shows,
// rewards the user and closes (see FullscreenAd).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/** One instance per ad unit, until it is destroyed. */
public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private final String adUnitId;
    private final FullscreenAd ad;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
        ad = new FullscreenAd(true);
    }

    /**
     * The activity is ignored here, while MAX builds the rewarded ad with it.
     */
    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        synchronized (INSTANCES) {
            MaxRewardedAd rewardedAd = INSTANCES.get(adUnitId);
            if (rewardedAd == null) {
                rewardedAd = new MaxRewardedAd(adUnitId);
                INSTANCES.put(adUnitId, rewardedAd);
            }
            return rewardedAd;
        }
    }

    public void setListener(MaxRewardedAdListener listener) {
        ad.listener = listener;
    }

    public void loadAd() {
        ad.loadAd();
    }

    public boolean isReady() {
        return ad.isReady();
    }

    public void showAd() {
        ad.showAd();
    }

    public void destroy() {
        ad.destroy();
        synchronized (INSTANCES) {
            INSTANCES.remove(adUnitId, this);
        }
    }
}
