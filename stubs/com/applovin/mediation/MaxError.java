// Stand-in for AppLovin MAX (com.applovin.mediation, not served): why an ad failed to load or show.
package com.applovin.mediation;

public interface MaxError {
    String getMessage();
}
