/*
 * Each banner manager ties itself to the activity given to its constructor and keeps the state its
 * subclasses share. The constructor reads the debuggable flag, takes the content frame and
 * registers an ActivityLifecycle with the application. Pause and resume of that activity go to the
 * BannerViewLifecycleCallback last set, and its destroy goes there too and ends the registration.
 * Subclasses build, place and remove the ad view through the abstract methods and report to the
 * AdsListener stored by setAdsListener.
 */
package com.common.android.ads.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.listener.AdsListener;

/**
 * Base of the banner managers. The context is the activity that shows the banners: its content
 * frame holds the banner view, and its pause, resume and destroy reach the stored
 * BannerViewLifecycleCallback.
 */
public abstract class BaseBanner {
    protected Context context;
    protected AdsListener adsListener;
    protected FrameLayout.LayoutParams adViewLayoutParams;
    protected ViewGroup adViewContainer;
    /**
     * True when the app's manifest marks it debuggable, that is when the FLAG_DEBUGGABLE bit is
     * set in the application flags.
     */
    protected boolean isDebug;
    /**
     * Null until setBannerViewLifecycleCallback is called; while it is null, the activity's pause,
     * resume and destroy are dropped.
     */
    private BannerViewLifecycleCallback bannerViewLifecycleCallback;

    public BaseBanner(Context context) {
        this.context = context;
        isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) context;
        adViewContainer = activity.findViewById(android.R.id.content);
        // Every BaseBanner registers its own callback, and it stays registered until the activity
        // it holds is destroyed.
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycle());
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    /**
     * Replaces any earlier callback; passing null stops the forwarding without unregistering the
     * activity callbacks.
     */
    public void setBannerViewLifecycleCallback(BannerViewLifecycleCallback callback) {
        bannerViewLifecycleCallback = callback;
    }

    protected abstract void initBanner();

    public abstract void preload();

    public abstract void show();

    public abstract void destory();

    public abstract void remove();

    public abstract void setLayout(FrameLayout.LayoutParams layout);

    public abstract View getAdView();

    public interface BannerViewLifecycleCallback {
        void onBannerViewPause(Activity activity);

        void onBannerViewResume(Activity activity);

        void onBannerViewDestory(Activity activity);
    }

    /**
     * Hands the banner activity's pause, resume and destroy on to the stored callback; other
     * activities are ignored. The banner activity's destroy also unregisters these callbacks.
     */
    private class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            // An identity comparison: only the very activity passed to the constructor counts, not
            // another instance of the same class.
            if (activity == context && bannerViewLifecycleCallback != null) {
                bannerViewLifecycleCallback.onBannerViewResume(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == context && bannerViewLifecycleCallback != null) {
                bannerViewLifecycleCallback.onBannerViewPause(activity);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == context) {
                // After this, no later activity reaches this banner, even one of the same class.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                if (bannerViewLifecycleCallback != null) {
                    bannerViewLifecycleCallback.onBannerViewDestory(activity);
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
