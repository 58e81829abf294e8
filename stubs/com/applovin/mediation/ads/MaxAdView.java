// Stand-in for AppLovin MAX's banner view (com.applovin.mediation.ads, not served): an empty view
// that never refreshes.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class MaxAdView extends RelativeLayout {
    public MaxAdView(String adUnitId, Context context) {
        super(context);
    }

    /**
     * Does nothing here, while AppLovin MAX's banner view stops refreshing its ad.
     */
    public void stopAutoRefresh() {
    }
}
