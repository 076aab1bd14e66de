/*
 * Holds the context, the listener and two flags shared by the interstitial managers, all starting
 * unset or false. Subclasses do the loading, showing and teardown through the abstract methods and
 * report to the listener stored by setAdsListener.
 */
package com.common.android.ads.platform;

import android.content.Context;

import com.common.android.ads.listener.AdsListener;

/**
 * Base of the interstitial managers.
 */
public abstract class BaseInterstitial {
    protected Context context;
    protected AdsListener adsListener;
    /**
     * Both flags are only set and read by subclasses.
     */
    protected boolean isAdsShowing = false;
    protected boolean isAutoShow = false;

    public BaseInterstitial(Context context) {
        this.context = context;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    /**
     * True when some unit holds an ad.
     */
    protected abstract boolean isLoad();

    public abstract void initInterstitial();

    public abstract void preload();

    public abstract boolean isPreloaded();

    public abstract boolean show();

    public abstract void setAutoShow(boolean isAuto);

    public abstract boolean isAutoShow();

    public abstract void onDestroy();
}
