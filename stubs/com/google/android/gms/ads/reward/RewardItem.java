// Stand-in for Google Mobile Ads, an ad service: the reward for watching a video ad.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
