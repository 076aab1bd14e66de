/*
 * Plays the app's part in the tests: each AdsListener or NetworkListener call appends one text to
 * events, and count tallies them. The static helpers reach into Robolectric shadows to set the
 * app's meta-data and active network and to run the main looper. setStatic clears private static
 * fields so that each test builds its singletons afresh.
 */
package com.common.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.listener.AdsListener;
import com.common.android.listener.AnalyticsListener;
import com.common.android.utils.NetworkUtil;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's side in the tests: records every listener call, sets manifest meta-data and waits for
 * the library's real-time timers.
 */
public class Recorder implements AdsListener, AnalyticsListener.NetworkListener {
    /**
     * A CopyOnWriteArrayList lets count iterate over a snapshot even while a listener call appends
     * meanwhile.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Only exact matches count, so "postCheck true" and "postCheck false" are told apart.
     */
    public int count(String event) {
        int n = 0;
        for (String e : events) {
            if (e.equals(event)) {
                n++;
            }
        }
        return n;
    }

    /**
     * The enum prints as its constant name, so the tests compare against texts such as "loaded
     * AdTypeBannerAds".
     */
    @Override public void onAdsLoaded(AdType adType) { events.add("loaded " + adType); }

    @Override public void onAdsFailed(AdType adType, AdsErrorCode errorCode) { events.add("failed " + adType + " " + errorCode); }

    @Override public void onAdsExpanded(AdType adType) { events.add("expanded " + adType); }

    @Override public void onAdsCollapsed(AdType adType) { events.add("collapsed " + adType); }

    @Override public void onAdsClicked(AdType adType) { events.add("clicked " + adType); }

    @Override public void onPreCheck(NetworkUtil networkUtil) { events.add("preCheck"); }

    @Override public void onPostCheck(NetworkUtil networkUtil, boolean isAvailable) { events.add("postCheck " + isAvailable); }

    public static void putMetaData(Context context, String key, String value) {
        // Writes into the package info that Robolectric hands out, so AdsTools.getMetaData on any
        // activity of the app reads the value.
        ApplicationInfo ai = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        // The package's ApplicationInfo may have no meta-data Bundle yet; one is created on first
        // use, and later keys are added to it.
        if (ai.metaData == null) {
            ai.metaData = new Bundle();
        }
        ai.metaData.putString(key, value);
    }

    /** Lets real time pass for the library's java.util.Timer threads, then runs what they posted. */
    public static void waitMillis(long millis) throws InterruptedException {
        // The sleep is real time, because the library's timers run on their own threads and not on
        // the looper clock.
        Thread.sleep(millis);
        idle();
    }

    public static void idle() {
        // Runs the main looper's queued tasks that are due by its clock, without moving that
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's active network: a connected one of the given type, or none for null. */
    public static void setActiveNetwork(Context context, Integer type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A non-null type gives a network that is available and connected, with subtype 0; null
        // makes getActiveNetworkInfo return null.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static void setStatic(Class<?> type, String field, Object value) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // The target is null because the field is static; the tests use this to drop singleton
        // instances between tests.
        f.set(null, value);
    }
}
