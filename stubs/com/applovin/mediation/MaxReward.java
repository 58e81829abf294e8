// Stand-in for AppLovin MAX (com.applovin.mediation, not served): the reward of a rewarded ad. Type
// only: the project reads nothing from it.
package com.applovin.mediation;

public interface MaxReward {
}
