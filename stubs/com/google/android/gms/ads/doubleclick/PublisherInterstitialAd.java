// Stand-in for the Google Mobile Ads SDK (an aar that plain Maven can't compile against); not shipped in the jar.
// It reaches no ad service: a load succeeds on the main looper, or fails as the SDK reports it;
// a shown ad reports opened, then closed a moment later, as a viewer closing it would.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

public class PublisherInterstitialAd {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;

    public PublisherInterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(PublisherAdRequest adRequest) {
        final int errorCode = PublisherAdView.loadError(context, adUnitId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (errorCode >= 0) {
                    adListener.onAdFailedToLoad(errorCode);
                } else {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * The ad opens a moment after show() and is closed a second later.
     */
    public void show() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adListener.onAdOpened();
            }
        }, 100);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adListener.onAdClosed();
            }
        }, 1100);
    }
}
