/*
 * Keeps one SingleInterstitial per interstitial unit listed in app meta-data and chooses which to
 * load and show. Only the first unit is preloaded directly; a failed load or open preloads the
 * next unit, and a close preloads a neighbour, so requests move through the list. show and isLoad
 * use getPriorityIndex, the first loaded unit in list order. Listener callbacks keep isAdsShowing
 * in step with open and close, isAutoShow shows each unit as it loads, and onDestroy destroys
 * every unit and resets state so the next getInstance starts afresh.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.tools.AdsLog;
import com.common.android.ads.tools.AdsTools;

import java.util.ArrayList;
import java.util.List;

public class MkMultipleInterstitials extends BaseInterstitial implements
        MkCustomInterstitialListener {
    private static String TAG = "MkMultipleInterstitials";
    /**
     * Singleton: the first context is kept until onDestroy.
     */
    private static MkMultipleInterstitials instance = null;

    /**
     * Filled in step with mInterstitialAds, one parsed entry per kept unit in the same order; it
     * is used to skip duplicate ids.
     */
    private List<AdUnitEntry> mAdUnitIDs = new ArrayList<AdUnitEntry>();

    private List<SingleInterstitial> mInterstitialAds = new ArrayList<SingleInterstitial>();

    public static MkMultipleInterstitials getInstance(Context context) {
        if (instance == null) {
            instance = new MkMultipleInterstitials(context);
        }

        return instance;
    }

    private MkMultipleInterstitials(Context context) {
        super(context);
    }

    private int getAdsCount() {
        return mAdUnitIDs.size();
    }

    /**
     * Returns the position of the first loaded unit, or 0 when none is loaded or the list is
     * empty; for [unloaded, loaded, loaded] it returns 1. Callers still check the list and the
     * chosen unit.
     */
    private int getPriorityIndex() {
        if (isInterstitialArrayAvailable()) {
            SingleInterstitial s;
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                s = mInterstitialAds.get(i);
                // return the first interstitial ads which is loaded
                if (s.isLoaded()) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Each index is the unit's position in mInterstitialAds, so skipped blanks and duplicates do
     * not count.
     */
    private void initIds() {
        String baseKey;
        if (AdsTools.isTablet(context)) {
            baseKey = "Pad Interstitial";
        } else {
            baseKey = "Phone Interstitial";
        }

        String adids = AdsTools.getMetaData(context, baseKey);
        if (adids != null) {
            String tmp[] = adids.split(",");
            if (tmp != null) {
                for (int i = 0; i < tmp.length; i++) {
                    String adid = tmp[i].trim();
                    AdsLog.d(context, TAG, "adunit [" + i + "] = " + adid);
                    if (TextUtils.isEmpty(adid))
                        continue;

                    // Duplicates are skipped before either list grows, which keeps both lists
                    // aligned; an unknown prefix still adds a unit with vendor -1 and a null id.
                    if (mAdUnitIDs != null && !isAdUnitContained(adid)) {
                        AdUnitEntry adUnitEntry = new AdUnitEntry(adid);
                        mAdUnitIDs.add(adUnitEntry);

                        // The index is the list size before the add, so it equals the unit's
                        // position and drives the neighbour logic below.
                        SingleInterstitial singleInterstitial = new SingleInterstitial.Builder(
                                context)
                                .setAdListener(adsListener)
                                .setMkCustomInterstitialListener(this)
                                .setAdVendor(adUnitEntry.getVendor())
                                .setAdID(adUnitEntry.getAdUnitId())
                                .setIndex(mInterstitialAds.size()).build();
                        mInterstitialAds.add(singleInterstitial);
                    }
                }
            }
        }
    }

    /**
     * Matches by substring. For example, "FAN-1111111" contains the stored id "1111111", so the
     * same id under another prefix counts as contained. An entry with no id (an unknown prefix)
     * contains nothing.
     */
    private boolean isAdUnitContained(String adid) {
        boolean isContained = false;

        if (!TextUtils.isEmpty(adid)) {
            if (mAdUnitIDs != null) {
                for (AdUnitEntry adUnitEntry : mAdUnitIDs) {
                    if (adUnitEntry.getAdUnitId() != null
                            && adid.contains(adUnitEntry.getAdUnitId())) {
                        isContained = true;
                        break;
                    }
                }
            }
        }
        return isContained;
    }

    private boolean bInited = false;

    @Override
    public void initInterstitial() {
        // Ids are read once, and again after onDestroy.
        if (!bInited) {
            initIds();
            bInited = true;
        }
    }

    @Override
    public void preload() {
        // Ids are read first if needed; only the first unit is requested here, and later units are
        // requested by the failure and close handlers.
        initInterstitial();
        if (isInterstitialArrayAvailable()) {
            mInterstitialAds.get(0).preload();
        }
    }

    @Override
    protected boolean isLoad() {
        // True only when some unit is loaded, because the fallback index 0 is itself checked with
        // isLoaded.
        return isInterstitialArrayAvailable()
                && mInterstitialAds.get(getPriorityIndex()).isLoaded();
    }

    @Override
    public boolean isPreloaded() {
        return isLoad();
    }

    @Override
    public boolean show() {
        // While an ad is open, show reports success without showing another.
        if (isAdsShowing) {
            return true;
        }

        if (isInterstitialArrayAvailable()) {
            // check the ad which would be shown
            int index = getPriorityIndex();
            SingleInterstitial s = mInterstitialAds.get(index);
            if (s != null && s.isLoaded()) {
                // isAdsShowing is set later, by onInterstitialAdOpened.
                return s.show();
            }
        }
        
        return false;
    }

    @Override
    public void setAutoShow(boolean isAuto) {
        isAutoShow = isAuto;
    }

    @Override
    public boolean isAutoShow() {
        return isAutoShow;
    }

    @Override
    public void onDestroy() {
        if (mInterstitialAds != null) {
            for (SingleInterstitial singleInterstitial : mInterstitialAds) {
                singleInterstitial.destory();
            }

            mInterstitialAds.clear();
        }
        mAdUnitIDs.clear();
        bInited = false;
        // Dropping the singleton lets the next getInstance build a new instance with a fresh
        // context.
        instance = null;
    }

    @Override
    public void onInterstitialAdLoaded(SingleInterstitial singleInterstitial) {
        // With auto show on, each unit is shown as soon as it finishes loading.
        if (isAutoShow) {
            singleInterstitial.show();
        }
    }

    @Override
    public void onInterstitialAdOpened(SingleInterstitial singleInterstitial) {
        isAdsShowing = true;
    }

    @Override
    public void onInterstitialAdOpenedFailed(
            SingleInterstitial singleInterstitial) {
        // A unit that fails to open is handled like one that fails to load.
        adFailedEventTriggerNextPriorityLogic(singleInterstitial);
    }

    @Override
    public void onInterstitialAdClosed(SingleInterstitial singleInterstitial) {
        // Cleared before preloading so the next show call is not blocked.
        isAdsShowing = false;
        adCloseEventTriggerNextPriorityLogic(singleInterstitial);
    }

    @Override
    public void onInterstitialAdLeftApplication(
            SingleInterstitial singleInterstitial) {
    }

    @Override
    public void onInterstitialAdFailedToLoad(
            SingleInterstitial singleInterstitial, String errMsg) {
        adFailedEventTriggerNextPriorityLogic(singleInterstitial);
    }

    private void adCloseEventTriggerNextPriorityLogic(
            SingleInterstitial singleInterstitial) {
        if (!isInterstitialArrayAvailable()) {
            return;
        }

        if (singleInterstitial != null) {
            // Neighbour on close: the last unit wraps to 0, a middle one steps back, and the first
            // steps forward. With three units, 2 and 1 both go to 0 and 0 goes to 1; with one unit
            // it picks itself.
            int nextIndex = -1;
            int index = singleInterstitial.getIndex();

            if (index == (mInterstitialAds.size() - 1)) {
                // last one, wrap around
                nextIndex = 0;
            } else if (index > 0) {
                nextIndex = index - 1;
            } else if (index == 0) {
                nextIndex = index + 1;
            }

            SingleInterstitial nextSingleInterstitial = mInterstitialAds
                    .get(nextIndex);
            if (nextSingleInterstitial != null) {
                // A neighbour that is loaded and not expired is left alone, so a ready ad is not
                // requested twice.
                if (!nextSingleInterstitial.isLoaded()
                        || nextSingleInterstitial.isAdExpired()) {
                    AdsLog.d(context, TAG,
                            "Ad_" + (singleInterstitial.getIndex() + 1)
                                    + " *Closed*,trigger to request Ad_"
                                    + (nextIndex + 1));
                    nextSingleInterstitial.preload();
                }
            }
        }
    }

    private void adFailedEventTriggerNextPriorityLogic(
            SingleInterstitial singleInterstitial) {
        if (!isInterstitialArrayAvailable()) {
            return;
        }

        if (singleInterstitial != null) {
            int nextIndex;
            int index = singleInterstitial.getIndex();
            // The next unit on failure moves forward and wraps: with three units, 0 goes to 1, 1
            // to 2 and 2 to 0; a single unit retries itself.
            if (index == (mInterstitialAds.size() - 1)) {
                // last one, wrap around
                nextIndex = 0;
            } else {
                nextIndex = index + 1;
            }

            SingleInterstitial nextSingleInterstitial = mInterstitialAds
                    .get(nextIndex);

            if (nextSingleInterstitial != null) {
                if (!nextSingleInterstitial.isLoaded()
                        || nextSingleInterstitial.isAdExpired()) {
                    AdsLog.d(context, TAG,
                            "Ad_" + (singleInterstitial.getIndex() + 1)
                                    + " *Failed*,trigger to request Ad_"
                                    + (nextIndex + 1));
                    nextSingleInterstitial.preload();
                }
            }
        }
    }

    /**
     * Every lookup by index in this class runs only after this returns true.
     */
    private boolean isInterstitialArrayAvailable() {
        return mInterstitialAds != null && !mInterstitialAds.isEmpty();
    }
}
