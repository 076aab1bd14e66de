package com.common.android.ads.platform.multiple;

/**
 * Events of one SingleInterstitial, handed to the manager that chains the units.
 */
public interface MkCustomInterstitialListener {
    void onInterstitialAdLoaded(SingleInterstitial singleInterstitial);

    void onInterstitialAdOpened(SingleInterstitial singleInterstitial);

    void onInterstitialAdOpenedFailed(SingleInterstitial singleInterstitial);

    void onInterstitialAdClosed(SingleInterstitial singleInterstitial);

    void onInterstitialAdLeftApplication(SingleInterstitial singleInterstitial);

    void onInterstitialAdFailedToLoad(SingleInterstitial singleInterstitial, String errMsg);
}
