// Stand-in for the Audience Network SDK (an aar that plain Maven can't compile against); not shipped in the jar.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
