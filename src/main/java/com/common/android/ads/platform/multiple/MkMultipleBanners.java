/*
 * Rotates several banner ad units, listed in app meta-data, inside one shared bottom-centred
 * frame. The first preload builds one SingleBanner per listed unit, and every preload asks each
 * banner to load on the UI thread; show attaches the frame to adViewContainer and starts rotation.
 * Rotation uses a one-shot Timer whose task posts MSG_CHECK_TURN to a main-looper Handler.
 * Handling that message shows a banner at top and calls startCheckTurns, which schedules the next
 * tick, so the cycle repeats until cancelTurnsTimer. The timer thread and the UI thread share
 * mContainer, mTimeCounter and mLastBannerIndex.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.common.android.ads.AdType;
import com.common.android.ads.platform.BaseBanner;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MkMultipleBanners extends BaseBanner implements
        BaseBanner.BannerViewLifecycleCallback {
    private static String TAG = "MkMultipleBanners";
    /**
     * Singleton: the context from the first getInstance call is kept for all later calls, until
     * that activity is destroyed.
     */
    private static MkMultipleBanners instance = null;

    // TunePoint: the time interval of showing adViews, in seconds
    private int mTurnInterval = 15;

    /**
     * The frame and handler are built once here so preload and show find them ready; registering
     * itself as lifecycle callback routes the pause, resume and destroy events below to this
     * instance.
     */
    protected MkMultipleBanners(Context context) {
        super(context);

        mContext = context;
        initBanner();
        setBannerViewLifecycleCallback(this);
    }

    /**
     * Seconds of rotation elapsed, advanced by mTurnInterval on each timer tick; zero means no
     * tick has fired yet, which startCheckTurns treats as a first show.
     */
    private long mTimeCounter = 0;

    private FrameLayout mAdviewsParent;
    /**
     * Banners in configuration order; each banner's index equals its position here, and the same
     * list is handed to every banner through setContainer.
     */
    private List<SingleBanner> mContainer = new ArrayList<SingleBanner>();

    private Context mContext;

    public static MkMultipleBanners getInstance(Context context) {
        if (instance == null) {
            instance = new MkMultipleBanners(context);
        }

        return instance;
    }

    /**
     * Default size is 320x50 dp, and tablets take the adjusted size. When that size is null the
     * method returns early and mAdviewsParent stays null, so show, setLayout and startCheckTurns
     * skip their work on the frame.
     */
    private void createAdsViewParent() {
        int w = 320;
        int h = 50;
        if (AdsTools.isTablet(context)) {
            int[] adjustSize = AdsTools.getAdjustBannerSize4Tablet(context);
            if (adjustSize == null) {
                Log.e(TAG, "Get banner size for tablet wrong!!!!!");
                return;
            }
            w = adjustSize[0];
            h = adjustSize[1];
        }
        // Pixel sizes are truncated to int when the layout params are built below.
        float width = AdsTools.convertDpToPixel(w);
        float height = AdsTools.convertDpToPixel(h);

        mAdviewsParent = new FrameLayout(context);
        // Kept in the inherited adViewLayoutParams so show reapplies it on every attach and
        // setLayout can replace it.
        adViewLayoutParams = new FrameLayout.LayoutParams((int) width,
                (int) height, Gravity.BOTTOM | Gravity.CENTER);
        mAdviewsParent.setLayoutParams(adViewLayoutParams);
    }

    private int getAdsCount() {
        return mContainer.size();
    }

    private boolean bInited = false;

    /**
     * Reads a comma-separated meta-data list; for example, "DFP-a, FAN-b" gives two banners. Each
     * index is the banner's position in mContainer, so skipped blank entries do not count.
     */
    private void initBannerIds() {
        String baseKey;
        if (AdsTools.isTablet(context)) {
            baseKey = "Pad Banner";
        } else {
            baseKey = "Phone Banner";
        }

        String adids = AdsTools.getMetaData(context, baseKey);
        if (adids != null) {
            String tmp[] = adids.split(",");
            if (tmp != null) {
                for (int i = 0; i < tmp.length; i++) {
                    String adid = tmp[i].trim();
                    AdsLog.d(mContext, TAG, "adunit [" + i + "] = " + adid);
                    if (TextUtils.isEmpty(adid))
                        continue;

                    AdUnitEntry adUnitEntry = new AdUnitEntry(adid);
                    // The builder takes an Activity, so the context given to getInstance must be
                    // one or this cast throws ClassCastException; an unknown prefix passes vendor
                    // -1 and a null id.
                    SingleBanner sb = new SingleBanner.Builder(
                            (Activity) context).setManager(this)
                            .setAdListener(adsListener)
                            .setAdVendor(adUnitEntry.getVendor())
                            .setAdUnitId(adUnitEntry.getAdUnitId())
                            .setContainer(mContainer)
                            .setAdViewParent(mAdviewsParent).setIndex(mContainer.size())
                            .build();

                    if (mContainer != null && !mContainer.contains(sb)) {
                        mContainer.add(sb);
                    }
                }
            }
        }
    }

    @Override
    protected void initBanner() {
        if (mAdviewsParent == null) {
            createAdsViewParent();
        }

        initHandler();
    }

    @Override
    public void preload() {
        // Ids are read and banners built only on the first call for this instance.
        if (!bInited) {
            initBannerIds();
            bInited = true;
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mContainer != null && !mContainer.isEmpty()) {
                    for (SingleBanner sb : mContainer) {
                        sb.preload();
                    }
                }
            }
        });
    }

    @Override
    public synchronized void show() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDebug) {
                    Log.i(TAG, "JavaLog show Banner Ads.");
                }
                // This branch attaches the frame when it has no parent; otherwise the frame is
                // only made visible again. The nested runOnUiThread runs at once because this code
                // is already on the UI thread, so rotation starts before onAdsExpanded fires.
                if (mAdviewsParent != null && mAdviewsParent.getParent() == null
                        && context != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdviewsParent
                                    .setLayoutParams(adViewLayoutParams);
                            mAdviewsParent.setVisibility(View.VISIBLE);
                            adViewContainer.addView(mAdviewsParent);
                            // Shows the first ready banner, or records needAutoShow when the frame
                            // is still empty.
                            startCheckTurns();
                        }
                    });

                    if (adsListener != null) {
                        adsListener
                                .onAdsExpanded(AdType.AdTypeBannerAds);
                    }
                } else {
                    if (mAdviewsParent != null && context != null) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdviewsParent
                                        .setVisibility(View.VISIBLE);
                                if (adsListener != null) {
                                    adsListener
                                            .onAdsExpanded(AdType.AdTypeBannerAds);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void destory() {
        // Cancelling first stops a pending tick from posting after the banners below are
        // destroyed; remove detaches the frame asynchronously on the UI thread.
        cancelTurnsTimer();
        remove();

        if (mContainer != null && !mContainer.isEmpty()) {
            for(SingleBanner sb : mContainer) {
                sb.destory();
            }

            mContainer.clear();
        }
    }

    @Override
    public void remove() {
        if (isDebug) {
            Log.i(TAG, "JavaLog remove Banner Ads.");
        }
        synchronized (this) {
            // Nothing happens, and no collapse event fires, unless the frame is attached; the
            // timer is cancelled as well, so rotation stops while the frame is detached.
            if (mAdviewsParent != null && mAdviewsParent.getParent() != null
                    && context != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelTurnsTimer();

                        adViewContainer.removeView(mAdviewsParent);

                        if (adsListener != null) {
                            adsListener
                                    .onAdsCollapsed(AdType.AdTypeBannerAds);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void setLayout(FrameLayout.LayoutParams layout) {
        // A null layout or a non-Activity context is ignored; otherwise the params are stored so
        // the next show also uses them, and they are applied to the frame on the UI thread.
        if (!(context instanceof Activity) || layout == null) {
            return;
        }
        adViewLayoutParams = layout;

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdviewsParent != null) {
                    mAdviewsParent.setLayoutParams(adViewLayoutParams);
                }
            }
        });
    }

    @Override
    public View getAdView() {
        return mAdviewsParent;
    }

    private final int MSG_CHECK_TURN = 0x20000;
    private Handler mHandler;

    private void initHandler() {
        if (mHandler == null) {
            // Bound to the main looper so the timer thread's ticks change views only on the UI
            // thread.
            mHandler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                    case MSG_CHECK_TURN:
                        // The boxed Long is the turn index computed in resetTurnsTimer.
                        long index = (Long) msg.obj;
                        showAdAtTop(index);
                        // Re-arms the one-shot timer, which is what makes rotation periodic.
                        startCheckTurns();
                        break;

                    default:
                        break;
                    }
                }
            };
        }
    }

    /**
     * Index of the banner currently shown at top; it is -1 until a first banner is shown.
     */
    private int mLastBannerIndex = -1;

    private void showAdAtTop(long index) {
        synchronized (mContainer) {
            if (mContainer != null && !mContainer.isEmpty()) {
                SingleBanner nextBanner = getNextBanner(mLastBannerIndex);
                if (nextBanner != null && nextBanner.isActive()) {
                    SingleBanner lastOne;
                    // Nothing is hidden before the first show; when the same banner is chosen
                    // again, it is not removed before being shown again.
                    if (mLastBannerIndex > -1) {
                        lastOne = mContainer.get(mLastBannerIndex);
                        if (lastOne != null
                                && nextBanner.getIndex() != lastOne.getIndex()) {
                            // The last one should be hidden if not the same.
                            lastOne.removeFromParent();
                        }
                    }
                        
                    AdsLog.d(mContext, TAG,
                            "15s-turns to show,ad unit = "
                                    + nextBanner.getAdUnitId());
                    nextBanner.showAtTop();
                    mLastBannerIndex = nextBanner.getIndex();
                }
            }
        }
    }

    /**
     * Returns null while nothing has been shown, since curIndex is then -1. Otherwise it returns
     * the first non-null loaded banner in list order, or the banner at curIndex when none is
     * loaded. For banners [A unloaded, B loaded, C loaded] the result is B for any non-negative
     * curIndex.
     */
    private SingleBanner getNextBanner(int curIndex) {
        SingleBanner nextOne = null;

        if (curIndex < 0) {
            return nextOne;
        }

        if (mContainer != null && !mContainer.isEmpty()) {
            for (int i = 0; i < mContainer.size(); i++) {
                nextOne = mContainer.get(i);

                if (nextOne == null)
                    continue;

                if (nextOne.isLoad()) {
                    return nextOne;
                }
            }

            nextOne = mContainer.get(curIndex);
        }

        return nextOne;
    }

    private Timer mCheckTurnTimer;

    /**
     * A cancelled java.util.Timer cannot take new tasks, so the field is nulled and
     * resetTurnsTimer always builds a fresh one.
     */
    private synchronized void cancelTurnsTimer() {
        if (mCheckTurnTimer != null) {
            mCheckTurnTimer.purge();
            mCheckTurnTimer.cancel();
            mCheckTurnTimer = null;
        }
    }

    /**
     * Interval is in milliseconds, and the task runs once after it.
     */
    protected synchronized void resetTurnsTimer(int interval) {
        cancelTurnsTimer();

        mCheckTurnTimer = new Timer();
        AdsLog.d(mContext, TAG,
                "Create a new " + (interval / 1000)
                        + "s-timer to check adview turns......<--->");

        mCheckTurnTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread and counts in seconds rather than ticks.
                mTimeCounter = mTimeCounter + mTurnInterval;

                Message msg = Message.obtain();
                msg.what = MSG_CHECK_TURN;
                // The turn index cycles through positions: with a 15 s interval and three banners,
                // counts of 15, 30 and 45 give 1, 2 and 0.
                long turnIndex = (mTimeCounter / mTurnInterval)
                        % getAdsCount();
                msg.obj = turnIndex;

                mHandler.sendMessage(msg);
            }
        }, interval);
    }

    private void startCheckTurns() {
        if (mHandler == null || mAdviewsParent == null) {
            return;
        }

        // First-show pass: when no tick has fired or nothing is shown yet, the first banner that
        // is both loaded and active goes to the top.
        if ((mTimeCounter == 0 || mLastBannerIndex < 0) && mContainer != null
                && !mContainer.isEmpty()) {
            for (SingleBanner sb : mContainer) {
                if (sb.isLoad() && sb.isActive()) {
                    AdsLog.d(mContext, TAG,
                            "First shown ad's index = "
                                    + (sb.getIndex() + 1));
                    sb.showAtTop();
                    mLastBannerIndex = sb.getIndex();
                    break;
                }
            }
        }

        // An empty frame means no banner view is in place, so instead of arming the timer the work
        // is left for handleAutoShow; seconds are converted to milliseconds for the timer.
        if (mAdviewsParent.getChildCount() == 0) {
            needAutoShow = true;
        } else {
            resetTurnsTimer(mTurnInterval * 1000);
        }
    }

    private boolean needAutoShow = false;

    /**
     * Acts only when show() ran while the frame was still empty. The flag is cleared first, so
     * startCheckTurns sets it again while the frame stays empty and a later load retries.
     */
    public synchronized void handleAutoShow() {
        AdsLog.d(mContext, TAG,
                "banner was loaded after some exception,call handleAutoShow()");
        if (needAutoShow) {
            AdsLog.d(mContext, TAG,
                    "show() was called before ads are ready.");
            needAutoShow = false;
            startCheckTurns();
        }
    }

    @Override
    public void onBannerViewPause(Activity activity) {
        // Pause and resume are forwarded to every banner in list order.
        if (mContainer != null && !mContainer.isEmpty()) {
            for (SingleBanner s : mContainer) {
                s.pause();
            }
        }
    }

    @Override
    public void onBannerViewResume(Activity activity) {
        if (mContainer != null && !mContainer.isEmpty()) {
            for (SingleBanner s : mContainer) {
                s.resume();
            }
        }
    }

    @Override
    public void onBannerViewDestory(Activity activity) {
        // Only the singleton reference is dropped, so the next getInstance builds a new instance
        // with the new context; banners are not destroyed here.
        instance = null;
    }
}
