// Stand-in for the Audience Network SDK (an aar that plain Maven can't compile against); not shipped in the jar.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
