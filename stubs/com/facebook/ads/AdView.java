// Stand-in for the Audience Network SDK (an aar that plain Maven can't compile against); not shipped in the jar.
// It reaches no ad service: a load succeeds on the main looper, or fails as the SDK reports it.
package com.facebook.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

public class AdView extends View implements Ad {
    private final String placementId;
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        final AdError error = loadError(getContext(), placementId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (error != null) {
                    adListener.onError(AdView.this, error);
                } else {
                    adListener.onAdLoaded(AdView.this);
                }
            }
        });
    }

    public void destroy() {
        adListener = null;
    }

    /**
     * Why a load fails: an empty placement id or no active network; null when it loads.
     */
    static AdError loadError(Context context, String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return new AdError("Invalid placement id");
        }
        NetworkInfo network = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected() ? null : new AdError("Network Error");
    }
}
