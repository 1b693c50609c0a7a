// Stand-in for the Google Mobile Ads SDK: the reward of the old rewarded video ad.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
