/*
 * Runs one interstitial ad slot through its load, show and reload cycle, using either the DFP
 * (Google Publisher) SDK or the Facebook Audience Network SDK, chosen by an integer vendor code.
 * preload() moves to the UI thread and asks newRequestWillCanceled() whether to go on. If it may,
 * it builds a fresh SDK ad and counts the request in mLoadingCount. The SDK listener then sets
 * bLoaded, or schedules a retry: a Timer posts message 60002 to a main-looper Handler, which calls
 * preload() again. show() starts a 2-second timeout behind a lock mask, and the open callback
 * cancels it. FAN ads also expire 30 minutes after loading.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.tools.AdsLog;
import com.common.android.view.LockMask;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

 public class SingleInterstitial{
    private static final String TAG = "SingleInterstitial";
    /**
     * Seconds, not milliseconds: 30*60 = 1800, compared against System.currentTimeMillis()/1000 in
     * isAdValid().
     */
    private static final long AD_VALID_INTERVAL = 30*60;//30mins
    private boolean bLoaded = false;
    private Context mContext;
    protected Handler mReloadHandler = null;
    /**
     * Retry delay in milliseconds, 10*1000 = 10000, passed to resetReloadTimer after a failed or
     * throwing load.
     */
    protected int mReloadInterval = 10*1000;
    protected Timer mTimer = null;
    /**
     * Requests in flight. It goes up just before each loadAd and down on a successful load or when
     * the 60002 retry message arrives, not on failure. Trace: loadAd makes it 1, a failure leaves
     * it at 1, and 10s later the handler drops it to 0 and preload raises it to 1 again. While it
     * is above zero, outside preload calls are refused.
     */
    protected int mLoadingCount = 0;
    // The Ad unit ID.
    private String mAdID = null;
    // -1: none, 1: DFP, 2: FAN
    private int mAdVendor = -1;
    private PublisherInterstitialAd dfpInterstitialAd;
    private com.google.android.gms.ads.AdListener dfpAdsListener;
    private AdsListener mAdsListener;
    private MkCustomInterstitialListener mkCustomInterstitialListener;
    /**
     * Set true by the SDK open/displayed callbacks and false on close/dismiss, never by show()
     * itself.
     */
    private boolean bShowing = false;
    /**
     * Zero-based position; every log line prints it plus one, so index 0 appears as Ad_1.
     */
    private int index = -1;
    /**
     * Epoch seconds of the last FAN load, or -1 when there is none. Only the FAN listener writes
     * it, so it stays -1 for DFP.
     */
    private long mValidCounter = -1;
    private com.facebook.ads.InterstitialAd fanInterstitialAd;
    private com.facebook.ads.InterstitialAdListener fanAdListener;
    /**
     * Pending 2-second show timeout; null when none is armed.
     */
    private Timer mShowVideoTimeoutTimer;

    public SingleInterstitial(Context context){
        mContext = context;
        // The handler is bound to the main looper, so the constructor may run on any thread and
        // retries still run on the UI thread.
        initReloadHandler();
    }

    public void setMkCustomInterstitialListener(MkCustomInterstitialListener mkCustomInterstitialListener) {this.mkCustomInterstitialListener = mkCustomInterstitialListener;}

    public void setAdsListener(AdsListener adsListener) {
        this.mAdsListener = adsListener;
    }

    public void setAdVendor(int mAdVendor) {
        this.mAdVendor = mAdVendor;
    }

    public void setAdUnitID(String mAdID){
        this.mAdID = mAdID;
    }

    public String getAdUnitId(){
        return mAdID;
    }

    public int getIndex() {return index;}

    public void setIndex(int index) {this.index = index;}

    public int getVendor(){return mAdVendor;}



    /**
     * Does nothing when the context is not an Activity. The lock only covers posting the runnable;
     * the vendor-specific work runs later on the UI thread, outside this monitor.
     */
    public synchronized void preload() {
        if (mContext != null && mContext instanceof Activity)
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A vendor of -1 falls through the switch below without a request, so nothing
                    // is logged for it.
                    if(getVendor() != -1){
                        AdsLog.d(mContext,TAG,"Ad_"+(getIndex()+1)+" send an new request.(id"+" = "+getAdUnitId()+")");
                    }
                    switch (getVendor()) {
                        case AdVendor.AD_VENDOR_DFP:
                            dfpInterstitialPreload();
                            break;
                        case AdVendor.AD_VENDOR_FAN:
                            fanInterstitialPreload();
                            break;
                        default:
                            break;
                    }
                }
            });


    }

    /**
     * The true result only means a show was posted to the UI thread; whether the ad really opened
     * is reported later through the listeners or the timeout.
     */
    public synchronized boolean show() {

        boolean bRet = false;
        switch (getVendor()) {

            case AdVendor.AD_VENDOR_FAN:
                bRet = fanInterstitialShow();
                break;
            case AdVendor.AD_VENDOR_DFP:
                bRet = dfpInterstitialShow();
                break;
            default:
                break;
        }

        return bRet;
    }


    public synchronized boolean isShowing(){
        return bShowing;
    }


    /**
     * For DFP only the reference is dropped; no SDK destroy call is made. A pending reload or show
     * timeout is cancelled.
     */
    public void destory() {
        cancelReloadTimer();
        // Removes a retry message the timer may already have posted, since cancelling the timer
        // cannot recall it.
        mReloadHandler.removeMessages(60002);
        if (mShowVideoTimeoutTimer != null) {
            cancelShowVideoTimeoutTimer();
        }

        switch (getVendor()) {

            case AdVendor.AD_VENDOR_FAN:
                if (fanInterstitialAd != null) {
                    fanInterstitialAd.destroy();
                }
                break;
            case AdVendor.AD_VENDOR_DFP:
                dfpInterstitialAd = null;
                break;
            default:
                break;
        }
    }

    /**
     * An unknown vendor reports false even if bLoaded is set; both known vendors read the same
     * flag.
     */
    public synchronized boolean isLoaded() {

        boolean bRet = false;
        switch (getVendor()) {
            case AdVendor.AD_VENDOR_FAN:
                bRet = bLoaded;
                break;
            case AdVendor.AD_VENDOR_DFP:
                bRet = bLoaded;
                break;
            default:
                break;
        }

        return bRet;
    }


    /**
     * Closes the mask even when no timer was pending. It runs from the timer thread as well as
     * from SDK callbacks, so the mask call is moved onto the UI thread.
     */
    private synchronized void cancelShowVideoTimeoutTimer(){
        if(mShowVideoTimeoutTimer != null){
            mShowVideoTimeoutTimer.purge();
            mShowVideoTimeoutTimer.cancel();
            mShowVideoTimeoutTimer = null;
        }
        if (mContext != null && mContext instanceof Activity)     ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LockMask.getInstance().closeMask();
            }
        });
    }

    /**
     * Only one timeout is armed at a time: a second call while one is pending keeps the first
     * deadline but still shows the mask.
     */
    private void createShowVideoTimeoutTimer(){

        if(mShowVideoTimeoutTimer == null){
            mShowVideoTimeoutTimer = new Timer();
            mShowVideoTimeoutTimer.schedule( new TimerTask() {
                @Override
                public void run() {
                    cancelShowVideoTimeoutTimer();
                    bLoaded = false;
                    preload();
                    if (mAdsListener != null) {
                        mAdsListener.onAdsFailed(AdType.AdTypeInterstitialAds, AdsErrorCode.INTERSTITIAL_SHOWING_ERROR);
                    }
                    if (mkCustomInterstitialListener != null) {
                        mkCustomInterstitialListener.onInterstitialAdOpenedFailed(SingleInterstitial.this);
                    }
                }
            },2 * 1000);
        }

        if (mContext != null && mContext instanceof Activity)     ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LockMask.getInstance().showMask((Activity) mContext,-1000,62+91);
            }
        });

    }



    /**
     * Stops a pending retry timer only; a 60002 message it already posted stays queued in the
     * handler.
     */
    public void cancelReloadTimer() {
        if(mTimer != null){
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Cancels first, so at most one retry is pending. Example: interval 10000 logs "after 10s",
     * and 10000 ms later message msg is posted to the main-looper handler.
     */
    protected synchronized void resetReloadTimer(int interval, final int msg) {
        cancelReloadTimer();
        AdsLog.d(mContext,TAG,"Ad_"+(getIndex()+1)+" will try to load after "+interval/1000+"s,(id = "+getAdUnitId()+")");
        mTimer = new Timer();
        mTimer.schedule( new TimerTask() {
            @Override
            public void run() {
                if(mReloadHandler != null ){
                    mReloadHandler.sendEmptyMessage(msg);
                }
            }
        }, interval);
    }

    /**
     * Created only once; messages other than 60002 are ignored.
     */
    private void initReloadHandler(){
        if(mReloadHandler == null){
            mReloadHandler =  new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if(msg.what == 60002){
                        // Balances the increment of the failed request, so the check in
                        // newRequestWillCanceled lets this retry through.
                        mLoadingCount --;
                        preload();
                    }
                }
            };
        }
    }

    /***
     * 若广告请求超过广告有效期 ,需忽略新请求之前的所有操作，单独进行一次广告请求
     */
    private boolean newRequestWillCanceled(){
        // Checks in order: loaded, then in flight, then showing. A loaded ad always blocks a new
        // request, except a FAN ad whose 30-minute window has passed, which may be replaced.
        // Example: FAN loaded 40 minutes ago gives isAdExpired true, so no cancel; the same age
        // for DFP still cancels.
        boolean bRet = false;
        if(isLoaded()){
            if(!(getVendor() == AdVendor.AD_VENDOR_FAN && isAdExpired())){
                AdsLog.d(mContext,TAG,"Canceled,since"+" Ad_"+(getIndex()+1)+" is loaded,new request will be canceled.(id = "+getAdUnitId()+")");
                bRet = true;
            }
        }else if (mLoadingCount > 0){
            AdsLog.d(mContext,TAG,"Canceled,since"+" Ad_"+(getIndex()+1)+" is loading/re-loading,new request will be canceled.(id = "+getAdUnitId()+")");
            bRet = true;
        }else if (isShowing()){
            AdsLog.d(mContext,TAG,"Canceled,since"+" Ad_"+(getIndex()+1)+" is showing,new request will be canceled.(id = "+getAdUnitId()+")");
            bRet = true;
        }
        return bRet;
    }

    private void updateAdValidCounter(){
        // Whole seconds, to match AD_VALID_INTERVAL.
        mValidCounter = System.currentTimeMillis()/1000;
    }

    private void resetAdValidCounter(){
        mValidCounter = -1;
    }

    /**
     * A counter of -1 or 0 gives false. Example: loaded at 1000, at now = 2799 the difference 1799
     * < 1800 is valid; at 2800 it is not.
     */
    private boolean isAdValid(){

        boolean bRet = false;
        long now = System.currentTimeMillis()/1000;
        if(mValidCounter > 0){
            if(now - mValidCounter < AD_VALID_INTERVAL){
                bRet = true;
            }else{
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * DFP never counts as expired here. A FAN ad with no timestamp (-1) is not expired, so expiry
     * applies only after a successful FAN load.
     */
    public boolean isAdExpired(){
        boolean bRet = false;
        switch (getVendor()){
            case AdVendor.AD_VENDOR_DFP:
                break;
            case AdVendor.AD_VENDOR_FAN:
                if(mValidCounter > 0){
                    bRet = !isAdValid();
                }else{
                    bRet = false;
                }
                break;
            default:
                break;
        }
        return bRet;
    }

    // DFP
    private void initDfpInterstitial(){
        // A new DFP ad object is built for each request, while the one lazily created listener is
        // reused across them.
        dfpInterstitialAd = new PublisherInterstitialAd(mContext);
        dfpInterstitialAd.setAdListener(getDfpAdsListener());
        dfpInterstitialAd.setAdUnitId(getAdUnitId());
    }

    private void dfpInterstitialPreload() {
        if(!newRequestWillCanceled()){
            initDfpInterstitial();
            if (dfpInterstitialAd != null) {
                PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                try{
                    // Counted before loadAd, so a throwing load also holds the count until its
                    // retry message lowers it.
                    mLoadingCount ++;
                    dfpInterstitialAd.loadAd(adRequest);
                }catch (Exception e){
                    if (mAdsListener != null) {
                        mAdsListener.onAdsFailed(AdType.AdTypeInterstitialAds, AdsErrorCode.NETWORK_NO_FILL);
                    }
                    // A synchronous exception is handled like a failed load: reported as no fill,
                    // then retried after mReloadInterval.
                    resetReloadTimer(mReloadInterval, 60002);
                }
            }
        }
    }

    /**
     * Needs an Activity context and a loaded ad. It returns true as soon as the show is posted,
     * before the SDK confirms anything.
     */
    private boolean dfpInterstitialShow(){
        boolean bRet = false;
        if (mContext != null && mContext instanceof Activity)
            if (dfpInterstitialAd != null && isLoaded()) {

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Arms the timeout before show so that, if onAdOpened does not arrive
                        // within 2s, the failure path marks the ad unloaded and reloads it.
                        createShowVideoTimeoutTimer();
                        dfpInterstitialAd.show();
                    }
                });

                bRet = true;
            }
        return bRet;
    }

    /**
     * Built once and kept in dfpAdsListener, so each DFP ad object from initDfpInterstitial shares
     * the same callbacks.
     */
    private com.google.android.gms.ads.AdListener getDfpAdsListener(){
        if (dfpAdsListener == null) {
            dfpAdsListener = new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // State is cleared at once, while both listeners hear of the close 300 ms
                    // later through a Handler bound to the looper of the callback's thread.
                    bLoaded = false;
                    bShowing = false;
                    AdsLog.i(mContext,TAG,
                            "JavaLog onInterstitialDismissed."+"Ad_"+(getIndex()+1)+" priority = "+getIndex()+",(id = "+getAdUnitId()+")");

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mkCustomInterstitialListener != null) {
                                mkCustomInterstitialListener.onInterstitialAdClosed(SingleInterstitial.this);
                            }
                            if(mAdsListener != null){
                                mAdsListener.onAdsCollapsed(AdType.AdTypeInterstitialAds);
                            }
                        }
                    }, 300);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    AdsLog.i(mContext,TAG,"JavaLog onInterstitialFailed"+
                            " errorCode = "+errorCode+
                            ",Ad_"+(getIndex()+1)+" priority = "+getIndex()+
                            ",(id = "+getAdUnitId()+")");
                    // Every SDK error code is reported to the AdsListener as NETWORK_NO_FILL; only
                    // the custom listener gets the actual code.
                    if (mAdsListener != null) {
                        mAdsListener.onAdsFailed(AdType.AdTypeInterstitialAds, AdsErrorCode.NETWORK_NO_FILL);
                    }
                    if (mkCustomInterstitialListener != null) {
                        mkCustomInterstitialListener.onInterstitialAdFailedToLoad(SingleInterstitial.this, "error code = " + errorCode);
                    }
                    // mLoadingCount is left raised here; the retry handler lowers it before
                    // calling preload.
                    resetReloadTimer(mReloadInterval, 60002);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    // Leaving the app is the only click signal forwarded for DFP.
                    if(mAdsListener != null){
                        mAdsListener.onAdsClicked(AdType.AdTypeInterstitialAds);
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    AdsLog.i(mContext,TAG,
                            "JavaLog onInterstitialShown."+"Ad_"+(getIndex()+1)+" priority = "+getIndex()+",(id = "+getAdUnitId()+")");
                    bShowing = true;
                    if(mkCustomInterstitialListener!=null){
                        mkCustomInterstitialListener.onInterstitialAdOpened(SingleInterstitial.this);
                    }
                    if (mAdsListener != null) {
                        mAdsListener.onAdsExpanded(AdType.AdTypeInterstitialAds);
                    }
                    // Confirms the open, so the 2-second timeout is dropped and the mask closed.
                    cancelShowVideoTimeoutTimer();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    AdsLog.i(mContext,TAG,
                            "JavaLog onInterstitialLoaded."+"Ad_"+(getIndex()+1)+" priority = "+getIndex()+",(id = "+getAdUnitId()+")");
                    bLoaded = true;
                    if (mAdsListener != null) {
                        mAdsListener.onAdsLoaded(AdType.AdTypeInterstitialAds);
                    }
                    // A success cancels any retry still pending from an earlier failure and ends
                    // this request's count.
                    cancelReloadTimer();
                    mLoadingCount --;
                    if (mkCustomInterstitialListener != null) {
                        mkCustomInterstitialListener.onInterstitialAdLoaded(SingleInterstitial.this);
                    }
                }
            };
        }
        return dfpAdsListener;
    }

    // FAN
    private void initFanInterstitial(){
        // The previous FAN object is destroyed before it is replaced, so only one exists per slot.
        if (fanInterstitialAd != null) {
            fanInterstitialAd.destroy();
        }
        fanInterstitialAd = new com.facebook.ads.InterstitialAd(mContext, getAdUnitId());
        fanInterstitialAd.setAdListener(getFanAdListener());
    }

    private void fanInterstitialPreload() {
        if(!newRequestWillCanceled()){
            // Only logged; the expired ad is destroyed and replaced by the request below.
            if(isAdExpired()){
                AdsLog.e(mContext,TAG,"New request works,since Ad_"+ (getIndex()+1)+" has been expired.(id = "+getAdUnitId()+")");
            }
            initFanInterstitial();
            if (fanInterstitialAd != null) {
                try{
                    mLoadingCount ++;
                    fanInterstitialAd.loadAd();
                }catch (Exception e){
                    if (mAdsListener != null) {
                        mAdsListener.onAdsFailed(AdType.AdTypeInterstitialAds, AdsErrorCode.NETWORK_NO_FILL);
                    }
                    resetReloadTimer(mReloadInterval, 60002);
                }
            }

        }
    }

    /**
     * An expired FAN ad is never shown. Instead bLoaded is cleared and a reload starts, and the
     * call returns false. Example: loaded 31 minutes ago with no request in flight, preload passes
     * every check and sends a fresh request.
     */
    private boolean fanInterstitialShow(){
        boolean bRet = false;
        if (mContext != null && mContext instanceof Activity)
            if (fanInterstitialAd != null && isLoaded()) {
                if(!isAdExpired()){
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createShowVideoTimeoutTimer();
                            fanInterstitialAd.show();
                        }
                    });
                    bRet = true;
                }else{
                    bLoaded = false;
                    preload();
                }
            }
        return bRet;
    }

    private com.facebook.ads.InterstitialAdListener getFanAdListener(){
        if(fanAdListener == null){
            fanAdListener = new com.facebook.ads.InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    AdsLog.i(mContext,TAG,
                            "JavaLog onInterstitialShown."+"Ad_"+(getIndex()+1)+" priority = "+getIndex()+",(id = "+getAdUnitId()+")");
                    // FAN counterpart of onAdOpened: marks showing, notifies both listeners and
                    // drops the timeout.
                    bShowing = true;
                    if(mkCustomInterstitialListener!=null){
                        mkCustomInterstitialListener.onInterstitialAdOpened(SingleInterstitial.this);
                    }
                    if (mAdsListener != null) {
                        mAdsListener.onAdsExpanded(AdType.AdTypeInterstitialAds);
                    }
                    cancelShowVideoTimeoutTimer();
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    bLoaded = false;
                    // Resetting the timestamp means a dismissed ad no longer counts as expired,
                    // only as not loaded.
                    resetAdValidCounter();
                    bShowing = false;
                    AdsLog.i(mContext,TAG,
                            "JavaLog onInterstitialDismissed."+"Ad_"+(getIndex()+1)+" priority = "+getIndex()+",(id = "+getAdUnitId()+")");

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mkCustomInterstitialListener != null) {
                                mkCustomInterstitialListener.onInterstitialAdClosed(SingleInterstitial.this);
                            }
                            if(mAdsListener != null){
                                mAdsListener.onAdsCollapsed(AdType.AdTypeInterstitialAds);
                            }
                        }
                    }, 300);
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // A failed load clears the timestamp, so isAdExpired reports false until the
                    // next success.
                    resetAdValidCounter();
                    AdsLog.i(mContext,TAG,"JavaLog onInterstitialFailed"+
                            " error = "+adError.getErrorMessage()+
                            ",Ad_"+(getIndex()+1)+" priority = "+getIndex()+
                            ",(id = "+getAdUnitId()+")");
                    if (mAdsListener != null) {
                        mAdsListener.onAdsFailed(AdType.AdTypeInterstitialAds, AdsErrorCode.NETWORK_NO_FILL);
                    }
                    if (mkCustomInterstitialListener != null) {
                        mkCustomInterstitialListener.onInterstitialAdFailedToLoad(SingleInterstitial.this, adError.getErrorMessage());
                    }
                    // As for DFP, the count stays raised until the retry message lowers it.
                    resetReloadTimer(mReloadInterval, 60002);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    AdsLog.i(mContext,TAG,
                            "JavaLog onInterstitialLoaded."+"Ad_"+(getIndex()+1)+" priority = "+getIndex()+",(id = "+getAdUnitId()+")");
                    bLoaded = true;
                    // Starts the 30-minute window checked by isAdExpired and fanInterstitialShow.
                    updateAdValidCounter();
                    if (mAdsListener != null) {
                        mAdsListener.onAdsLoaded(AdType.AdTypeInterstitialAds);
                    }
                    cancelReloadTimer();
                    mLoadingCount --;
                    if (mkCustomInterstitialListener != null) {
                        mkCustomInterstitialListener.onInterstitialAdLoaded(SingleInterstitial.this);
                    }
                }

                // FAN clicks and impressions are not forwarded to either listener.
                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            };
        }
        return fanAdListener;
    }

    /**
     * The instance is created in the constructor and each setter writes straight to it, so build()
     * returns that same object every time it is called.
     */
    public static class Builder{
        private SingleInterstitial P;

        public Builder(Context context) {
            P = new SingleInterstitial(context);
        }

        public Builder setAdListener(AdsListener adListener){
            P.setAdsListener(adListener);
            return this;
        }

        public Builder setMkCustomInterstitialListener(MkCustomInterstitialListener mkCustomInterstitialListener) {
            P.setMkCustomInterstitialListener(mkCustomInterstitialListener);
            return this;
        }

        public Builder setAdVendor(int adVendor){
            P.setAdVendor(adVendor);
            return this;
        }


        public Builder setAdID(String id){
            P.setAdUnitID(id);
            return this;
        }

        public Builder setIndex(int value){
            P.setIndex(value);
            return this;
        }


        public SingleInterstitial build() {
            // Logs the instance through android.util.Log rather than AdsLog.
            Log.d(TAG,"this ＝ "+P);
            return P;
        }
    }

}
