// Stand-in for AppLovin MAX's interstitial ad (com.applovin.mediation.ads, not served): loads, shows
// and closes (see FullscreenAd).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final FullscreenAd ad;

    /**
     * Both arguments are ignored here, while MAX loads ads for this ad unit in this activity.
     */
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        ad = new FullscreenAd(false);
    }

    public void setListener(MaxAdListener listener) {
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
    }
}
