package com.common.android.ads;

/**
 * The kind of ad that an AdsListener callback is about.
 */
public enum AdType {
    AdTypeBannerAds,
    AdTypeInterstitialAds
}
