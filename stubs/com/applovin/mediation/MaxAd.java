// Stand-in for AppLovin MAX (com.applovin.mediation, not served): the ad an ad callback is about.
package com.applovin.mediation;

public interface MaxAd {
    String getNetworkName();
}
