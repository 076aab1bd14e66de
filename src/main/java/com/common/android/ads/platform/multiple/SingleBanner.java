/*
 * Manages one banner slot that loads ads from one of two vendors, either a Google Publisher banner
 * or a Facebook Audience Network banner, and shows them in a parent FrameLayout. A Builder fills
 * in vendor, unit id, parent, listener, manager and index. Each request goes through preload,
 * which posts the vendor load to the UI thread. The vendor listener then updates the shared
 * loadingCounter and isLoad flags and notifies the AdsListener. A failure, or a successful show,
 * schedules a Timer whose task posts message 60001 to mReloadHandler, and the handler calls
 * preload again; pause and resume gate that cycle through bActive.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.tasks.RuntimeExecutionException;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SingleBanner {

    private static String TAG = "SingleBanner";

    private Activity mContext;
    private String mAdUnitId;   //广告位id
    private FrameLayout mAdViewParent;
    private int mAdVendor;//[1-dfp][2-fan]
    /**
     * Notified once, on the first successful load, through handleAutoShow and then cleared, so
     * later loads of this banner never call it again.
     */
    private MkMultipleBanners manager;
    protected AdsListener adsListener;
    private List<SingleBanner> mSingleBannerContainer;//属于的多个Banner容器

    private PublisherAdView publisherAdView;//dfp横幅广告
    private AdView fanAdView;//FAN横幅广告

    /**
     * One listener instance is shared by every PublisherAdView that initDfpBanner creates,
     * including views recreated after destory.
     */
    private DFPAdListener dfpAdListener = new DFPAdListener();//dfp横幅广告监听器

    /**
     * Incremented before each vendor load and decremented in the load callbacks or the catch
     * block, clamped at zero; preload refuses to start a request while it is above zero.
     */
    protected int loadingCounter = 0;
    /**
     * Set true only by the two onAdLoaded callbacks; cleared when a new request starts and when
     * showAtTop consumes the loaded content.
     */
    private boolean isLoad = false;
    protected Handler mReloadHandler = null;
    protected int mRefreshInterval = 15000;//horizontal ad refreshInterval
    /**
     * Delay before retrying after a failed load; resetReloadTimer also compares its delay against
     * this value to pick the log level.
     */
    protected int mReloadInterval = 5000;//horizontal re-load interval,in case of onAdFailed
    protected Timer mTimer = null;
    private final int MSG_RE_CREATE_TIMER = 60005;

    /**
     * Zero-based, while logs print index + 1, so index 0 appears as "Ad_1"; the default -1
     * therefore logs as "Ad_0".
     */
    private int index = -1;//index for current Banner
    private boolean bActive = true;//当前单条广告是否处于活动状态
    /**
     * True from the moment a reload is scheduled until its task fires or cancelReloadTimer runs,
     * so a pending retry blocks manual preload calls.
     */
    private boolean mReloadTimerOn = false;

    /**
     * Protected so that instances come from the Builder; the handler is created here so that it
     * exists before any timer can post to it.
     */
    protected SingleBanner(@NonNull Activity context) {
        mContext = context;
        // The no-argument Handler binds to the Looper of the constructing thread, so construction
        // must happen on a thread that has one, such as the main thread.
        initReloadHandler();
    }

    /***************************************Getters && Setters**************************************************************/
    public List<SingleBanner> getSingleBannerContainer() {
        return mSingleBannerContainer;
    }

    public void setSingleBannerContainer(List<SingleBanner> mSingleBannerContainer) {
        this.mSingleBannerContainer = mSingleBannerContainer;
    }

    public AdsListener getAdsListener() {
        return adsListener;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdUnitId(String mAdUnitId) {
        this.mAdUnitId = mAdUnitId;
    }

    public int getAdVendor() {
        return mAdVendor;
    }

    public void setAdVendor(int mAdVendor) {
        this.mAdVendor = mAdVendor;
    }

    public FrameLayout getAdViewParent() {
        return mAdViewParent;
    }

    public void setAdViewParent(FrameLayout mAdViewParent) {
        this.mAdViewParent = mAdViewParent;
    }

    /**
     * 设置该广告在集合广告中的位置
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * 获取该广告在集合广告中的位置
     */
    public int getIndex() {
        return index;
    }

    /**
     * 继续显示当前广告（在activity resume的时候被调用）
     */
    public void resume() {
        bActive = true; //激活广告
        // Requests only when no loaded ad is waiting; preload still declines if a load or a
        // scheduled reload is in progress.
        if (!isLoad()) {
            preload();
        }
    }

    /**
     * 停止当前广告（在activity paused的时候被调用）
     */
    public void pause() {
        // Does not cancel the timer; a reload that fires while paused reaches preload, which
        // returns at its active check, and resume then issues the request.
        bActive = false;
    }

    /**
     * 判断当前广告是否活动
     */
    public boolean isActive() {
        return bActive;
    }

    /******************************************init******************************************************************/

    /**
     * init dfp horizontal
     */
    protected void initDfpBanner() {
        // Creates a fresh view on every call; the size and unit id are applied to this new
        // instance only.
        publisherAdView = new PublisherAdView(mContext);
        List<AdSize> sizeList = null;

        //平板处理（自适应宽度）
        if (AdsTools.isTablet(mContext)) {
            // Tablets get a width and height computed by AdsTools, used as a single custom AdSize;
            // when no size comes back, the method returns before the unit id and listener are set.
            int[] adjustSize = AdsTools.getAdjustBannerSize4Tablet(mContext);
            if (adjustSize == null) {
                Log.e(TAG, "Get banner size for tablet wrong!!!!!");
                return;
            }

            Log.d(TAG, "Get banner size for tablet: width = " + adjustSize[0] + ",height = " + adjustSize[1]);

            sizeList = Arrays.asList(new AdSize(adjustSize[0], adjustSize[1]));
            publisherAdView.setAdSizes(sizeList.toArray(new AdSize[sizeList.size()]));
        } else {
            // Phones always use the fixed 320x50 banner size.
            sizeList = Arrays.asList(new AdSize(320, 50));
        }

        if (sizeList == null || sizeList.isEmpty()) {
            Log.e(TAG, "Banner sizes is null");
        } else {
            publisherAdView.setAdSizes(sizeList.toArray(new AdSize[sizeList.size()]));
        }

        // mAdUnitId must already be set (through the Builder) before this runs.
        publisherAdView.setAdUnitId(mAdUnitId);
        publisherAdView.setAdListener(dfpAdListener);
    }

    /**
     * init fan-banner
     */
    protected void initFanBanner() {
        com.facebook.ads.AdSize adSize;
        // Tablets use the 90-high Facebook banner and phones the 50-high one.
        if (AdsTools.isTablet(mContext)) {
            adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
        } else {
            adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
        }
        // The unit id is read when the view is created, so changing it later does not affect an
        // existing fanAdView.
        fanAdView = new AdView(mContext, getAdUnitId(), adSize);
        fanAdView.setAdListener(new FANAdListener());
    }

    /**
     * init命令
     */
    protected void initBanner() {
        // For a vendor value matching neither constant, no view is created, and getAdView later
        // returns null.
        switch (getAdVendor()) {
            case AdVendor.AD_VENDOR_DFP:
                initDfpBanner();
                break;
            case AdVendor.AD_VENDOR_FAN:
                initFanBanner();
                break;
        }
    }

    /****************************************preload********************************************************************/
    public boolean isLoad() {
        return isLoad;
    }

    public void resetLoadedStatus() {
        isLoad = false;
    }

    /**
     * Synchronized, and the guards are checked in order: already loaded, load in flight, reload
     * pending, then paused. For example, after a failure the 5000 ms retry sets mReloadTimerOn, so
     * a removeFromParent call in that window is dropped; when the task fires it clears the flag
     * before posting 60001, and the handler's preload then passes every guard.
     */
    public synchronized void preload() {
        if (isLoad()) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " already loaded,will cancel new request.Ad Unit id =" + getAdUnitId());
            return;
        } else if (loadingCounter > 0) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " is loading,will cancel new request.Ad Unit id =" + getAdUnitId());
            return;
        } else if (mReloadTimerOn) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + "'s self-reload mechanism is running, will cancel new request,Ad Unit id =" + getAdUnitId());
            return;
        } else if (!isActive()) {
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " paused, will cancel new request,Ad Unit id =" + getAdUnitId());
            return;
        }

        AdsLog.d(mContext, TAG, "sending a request to load Ad.....Ad Unit id =" + getAdUnitId());

        //execute preload
        if (mContext instanceof Activity) {
            // The vendor load is posted to the UI thread, so the request starts after preload
            // returns and releases its lock.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (getAdVendor()) {
                        case AdVendor.AD_VENDOR_DFP:
                            dfpBannerPreload();
                            break;
                        case AdVendor.AD_VENDOR_FAN:
                            fanBannerPreload();
                            break;
                    }
                }
            });
        }
    }

    /**
     * dfp preload
     */
    private void dfpBannerPreload() {
        // The view is created lazily here, which also recreates it after destory has nulled it.
        if (publisherAdView == null) {
            initDfpBanner();
        }

        // Clears any earlier loaded state so that isLoad reflects only the request about to start.
        isLoad = false;
        loadingCounter++;
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        try {
            // If loadAd throws, the failure is reported as NETWORK_INVALID_STATE, not as a
            // no-fill, and retried like one.
            publisherAdView.loadAd(adRequest);
        } catch (Exception e) {
            // Undoes the increment above, since no vendor callback will arrive for a call that
            // threw.
            loadingCounter--;
            if (adsListener != null) {
                adsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_INVALID_STATE);
            }
            // Retries after mReloadInterval, the same path as a vendor-reported failure.
            resetReloadTimer(mReloadInterval);
        }
    }

    /**
     * fan preload
     */
    private void fanBannerPreload() {
        // As with DFP, a missing view is built on demand, using the unit id current at this
        // moment.
        if (fanAdView == null) {
            initFanBanner();
        }

        isLoad = false;
        loadingCounter++;
        try {
            // The outcome arrives asynchronously in FANAdListener, which balances loadingCounter.
            fanAdView.loadAd();
        } catch (Exception e) {
            loadingCounter--;
            if (adsListener != null) {
                adsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_INVALID_STATE);
            }
            resetReloadTimer(mReloadInterval);
        }
    }


    /****************************************show*******************************************************************/
    public synchronized void show() {
        // An unchecked exception, so callers must set the parent through the Builder before
        // showing.
        if (mAdViewParent == null) {
            throw new RuntimeExecutionException(new Throwable("AdViewParent should not be null!"));
        }

        // Only an unattached view is added here; showAtTop also handles moving a view out of
        // another container.
        if (getAdView() != null && getAdView().getParent() == null) {
            mAdViewParent.addView(getAdView());
        }
        showAtTop();
    }

    /**
     * Banner横幅广告管理器，便于Banner间的联动
     */
    public MkMultipleBanners getManager() {
        return manager;
    }

    public void setManager(MkMultipleBanners manager) {
        this.manager = manager;
    }

    /**
     * 获取当前广告View
     */
    private View getAdView() {
        // Returns null before the matching view is created, after destory, or for an unknown
        // vendor, and every caller checks for that.
        View adView = null;
        switch (getAdVendor()) {
            case AdVendor.AD_VENDOR_DFP:
                adView = publisherAdView;
                break;
            case AdVendor.AD_VENDOR_FAN:
                adView = fanAdView;
                break;
        }

        return adView;
    }

    /**
     * 隐藏父容器中的Ad View并重新请求广告
     */
    public synchronized void removeFromParent() {
        // Acts only when the view is attached to this banner's own parent. It hides the view
        // rather than detaching it, then asks for fresh content, which preload skips if isLoad is
        // still true.
        if (getAdView() != null
                && getAdView().getParent() != null
                && getAdView().getParent() == mAdViewParent) {
            getAdView().setVisibility(View.INVISIBLE);
            AdsLog.d(mContext, TAG, "Ad_" + (getIndex() + 1) + " was removed,will send a new request, with ad unit = "  + getAdUnitId());
            preload();
        }
    }

    /**
     * 当前广告显示在最前面
     */
    public synchronized void showAtTop() {
        if (getAdView() != null) {
            // Add the view when it has no parent or belongs to a different container (taking it
            // out of that one first), then force it visible.
            if (getAdView().getParent() == null || getAdView().getParent() != mAdViewParent) {
                if (getAdView().getParent() != null) {
                    ((ViewGroup) getAdView().getParent()).removeView(getAdView());
                }
                // addView appends the view as the last child of the FrameLayout, so it draws above
                // its siblings.
                mAdViewParent.addView(getAdView());
            }
            getAdView().setVisibility(View.VISIBLE);

            //加载实际有广告内容的广告数量大于0，设置广告定时器更新
            if (isLoad()) {
                AdsLog.e(mContext, TAG, "Ad_" + (getIndex() + 1) + " show at top with unit id = " + getAdUnitId());
                resetReloadTimer(12000);
            } else {//加载实际有广告内容的广告数量等于0，则显示在最前面但是不需要进行广告更新
                AdsLog.e(mContext, TAG, "Ad_" + (getIndex() + 1) + " keep showing at top( Since other ads are all failed ) with unit id = " + getAdUnitId());
            }

            // Marks the content as consumed so the next preload is allowed. Example: load
            // succeeds, showAtTop clears isLoad and starts 12000 ms, the handler calls preload,
            // and preload passes its loaded check.
            resetLoadedStatus();
        }
    }

    /**
     * 销毁加载的广告
     */
    public synchronized void destory() {
        // Cancel the timer, and a reload it has already posted, before releasing the views. A
        // pending reload would otherwise call preload, and the null check there would recreate
        // the view.
        cancelReloadTimer();
        mReloadHandler.removeMessages(60001);
        if (publisherAdView != null) {
            publisherAdView.destroy();
            publisherAdView = null;
        }

        if (fanAdView != null) {
            fanAdView.destroy();
            fanAdView = null;
        }
    }

    /**
     * 获取dfp广告
     */
    public View getPublisherAdView() {
        return publisherAdView;
    }

    /**
     * 取消横幅定时重新load广告
     */
    public synchronized void cancelReloadTimer() {
        // A cancelled Timer cannot be reused, so it is dropped here and resetReloadTimer creates a
        // new one.
        if (mTimer != null) {
            mTimer.purge();//remove TimerTask
            mTimer.cancel();//cancel all TimerTask
            mTimer = null;
        }
        mReloadTimerOn = false;
    }

    /**
     * delay reset refresh timer
     */
    protected synchronized void resetReloadTimer(int delay) {
        // Cancelling first keeps at most one pending reload; each call replaces any earlier
        // schedule.
        cancelReloadTimer();
        mTimer = new Timer();

        // Delays other than the failure retry (such as the 12000 ms refresh) are logged as
        // warnings.
        if (delay != mReloadInterval) {
            AdsLog.w(mContext, TAG, "banner will be reloading......" + delay + " ms later; Ad unit id=" + getAdUnitId());
        } else {
            AdsLog.d(mContext, TAG, "banner will be reloading......" + delay + " ms later; Ad unit id=" + getAdUnitId());
        }

        // The TimerTask runs on the Timer's background thread, so it only posts a message and
        // leaves preload to the handler's thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cleared before posting, otherwise preload would reject the reload at its
                // mReloadTimerOn guard.
                mReloadTimerOn = false;
                if (mReloadHandler != null) {
                    mReloadHandler.sendEmptyMessage(60001);
                }
            }
        }, delay);

        // Set after scheduling; since this method is synchronized, a concurrent preload sees
        // either the old or the new state.
        mReloadTimerOn = true;
    }

    /**
     * init reload handler
     */
    private void initReloadHandler() {
        if (mReloadHandler == null) {
            mReloadHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // 60001 is the only message handled, and it always leads back to preload.
                    if (msg.what == 60001) {//reload banner
                        preload();
                    }
                }
            };
        }
    }

    /**
     * Facebook Audience Network横幅广告监听器
     */
    private class FANAdListener implements AdListener {
        @Override
        public void onError(Ad ad, AdError adError) {
            // Clamped at zero so that an extra callback cannot leave the counter negative and
            // block nothing later.
            loadingCounter--;
            if (loadingCounter < 0) {
                loadingCounter = 0;
            }

            AdsLog.d(mContext, TAG, "FAN Banner ad failed to load.Ad Unit id = " + getAdUnitId() + "\n " + adError.getErrorMessage());
            if (adsListener != null) {
                // Every Facebook error is reported as NETWORK_NO_FILL; the error message appears
                // only in the log.
                adsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_NO_FILL);
            }

            // Schedules the retry, which sets mReloadTimerOn and holds off other preload calls
            // until it fires.
            resetReloadTimer(mReloadInterval);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            loadingCounter--;
            if (loadingCounter < 0) {
                loadingCounter = 0;
            }

            // The loaded flag stays set until showAtTop or a new request clears it, and preload
            // refuses new requests meanwhile.
            isLoad = true;

            AdsLog.i(mContext, TAG, "JavaLog  onBannerLoaded.Ad Unit id = " + getAdUnitId());
            if (adsListener != null) {
                adsListener.onAdsLoaded(AdType.AdTypeBannerAds);
            }

            //控制两项广告的显示顺序
            if (getManager() != null) {
                // Lets the manager coordinate the display order of the banners; clearing it
                // afterwards makes this a one-time notification.
                getManager().handleAutoShow();
                setManager(null);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {
            AdsLog.i(mContext, TAG, "FAN  onLoggingImpression");
        }
    }

    /**
     * Dfp横幅广告 listener
     */
    private class DFPAdListener extends com.google.android.gms.ads.AdListener {
        /**
         * Carries no state of its own and reads the enclosing banner's fields directly.
         */
        public DFPAdListener() {
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            if (adsListener != null) {
                // A closed DFP ad is reported to the AdsListener as a collapse.
                adsListener.onAdsCollapsed(AdType.AdTypeBannerAds);
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // The errorCode is not forwarded; every DFP failure is reported as NETWORK_NO_FILL.
            super.onAdFailedToLoad(errorCode);

            loadingCounter--;
            if (loadingCounter < 0) {
                loadingCounter = 0;
            }

            AdsLog.d(mContext, TAG, "DFP Banner ad failed to load.Ad Unit id = " + getAdUnitId());
            if (adsListener != null) {
                adsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_NO_FILL);
            }
            // Same retry path as the Facebook listener, after mReloadInterval.
            resetReloadTimer(mReloadInterval);
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();

            // An opened DFP ad is reported to the AdsListener as an expansion.
            AdsLog.i(mContext, TAG, "JavaLog onBannerExpanded. Ad Unit id = " + getAdUnitId());
            if (adsListener != null) {
                adsListener.onAdsExpanded(AdType.AdTypeBannerAds);
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Balances the increment made in dfpBannerPreload, with the same clamp at zero.
            loadingCounter--;
            if (loadingCounter < 0) {
                loadingCounter = 0;
            }

            isLoad = true;

            AdsLog.i(mContext, TAG, "JavaLog  onBannerLoaded.Ad Unit id = " + getAdUnitId());
            if (adsListener != null) {
                adsListener.onAdsLoaded(AdType.AdTypeBannerAds);
            }

            //控制两项广告的显示顺序
            if (getManager() != null) {
                // Same one-time manager notification as the Facebook path.
                getManager().handleAutoShow();
                setManager(null);
            }
        }
    }

    /************************************ Banner Builder *****************************************************/
    public static class Builder {
        /**
         * The Builder mutates this single instance, so setters called after build still change the
         * returned banner.
         */
        private SingleBanner P;

        public Builder(Activity context) {
            P = new SingleBanner(context);
        }

        public Builder setManager(MkMultipleBanners manager) {
            P.setManager(manager);
            return this;
        }

        public Builder setAdVendor(int adVendor) {
            P.setAdVendor(adVendor);
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            P.setAdUnitId(adUnitId);
            return this;
        }

        public Builder setAdListener(AdsListener adListener) {
            P.setAdsListener(adListener);
            return this;
        }

        public Builder setAdViewParent(FrameLayout adViewParent) {
            P.setAdViewParent(adViewParent);
            return this;
        }

        public Builder setContainer(List<SingleBanner> container) {
            P.setSingleBannerContainer(container);
            return this;
        }

        public Builder setIndex(int index) {
            P.setIndex(index);
            return this;
        }

        /**
         * build does not call initBanner; the vendor view is created lazily by the first preload,
         * or by an explicit initBanner call.
         */
        public SingleBanner build() {
            Log.d(TAG, "this \uff1d " + P);
            return P;
        }
    }
}
