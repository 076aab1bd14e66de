/*
 * Drives the MkMultipleInterstitials singleton, whose units come from the "Phone Interstitial"
 * meta-data. Switching the active network decides whether a unit's request fails. Private fields
 * are read by reflection to see which unit holds an ad. Two clocks are used: idleFor moves the
 * looper clock that the ads' open and close run on, and waitMillis lets real time pass for the
 * library's timers.
 */
package com.common.android.ads.platform.multiple;

import static com.common.android.Recorder.idle;
import static com.common.android.Recorder.putMetaData;
import static com.common.android.Recorder.waitMillis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.common.android.Recorder;
import com.common.android.view.LockMask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MkMultipleInterstitialsTest {
    private static final String LOADED = "loaded AdTypeInterstitialAds";
    private static final String FAILED = "failed AdTypeInterstitialAds NETWORK_NO_FILL";
    private static final String EXPANDED = "expanded AdTypeInterstitialAds";
    private static final String COLLAPSED = "collapsed AdTypeInterstitialAds";
    /**
     * The id under which the show path puts its LockMask; mask() looks the view up by it.
     */
    private static final int MASK_ID = -1000;

    private final Recorder recorder = new Recorder();
    private Activity activity;
    private MkMultipleInterstitials interstitials;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        LockMask.getInstance().closeMask();
        Recorder.setStatic(MkMultipleInterstitials.class, "instance", null);
    }

    private MkMultipleInterstitials interstitials(String units) {
        putMetaData(activity, "Phone Interstitial", units);
        interstitials = MkMultipleInterstitials.getInstance(activity);
        interstitials.setAdsListener(recorder);
        return interstitials;
    }

    private void setNetwork(boolean up) {
        Recorder.setActiveNetwork(activity, up ? ConnectivityManager.TYPE_WIFI : null);
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View mask() {
        return activity.getWindow().getDecorView().findViewById(MASK_ID);
    }

    @SuppressWarnings("unchecked")
    private List<SingleInterstitial> units() throws Exception {
        Field f = MkMultipleInterstitials.class.getDeclaredField("mInterstitialAds");
        f.setAccessible(true);
        return (List<SingleInterstitial>) f.get(interstitials);
    }

    @Test
    public void failedFirstUnitHandsOverToNextAndRetriesAfterTenSeconds() throws Exception {
        // With no network during preload the first request fails; the network comes back before
        // the looper runs the handover to the next unit.
        setNetwork(false);
        interstitials("DFP-333, FAN-444").preload();
        setNetwork(true);
        // Nothing loads until the looper runs.
        assertFalse(interstitials.isPreloaded());

        idle();
        assertEquals(1, recorder.count(FAILED));
        assertTrue(units().get(1).isLoaded());
        assertTrue(interstitials.isPreloaded());
        assertEquals("nothing shows by itself", 0, recorder.count(EXPANDED));

        // The failed first unit is retried after 10 s and now loads, so both units hold ads.
        waitMillis(10500);
        assertTrue(units().get(0).isLoaded());
        assertEquals(2, recorder.count(LOADED));
    }

    @Test
    public void showOpensLoadedUnitUnderMaskAndRequestsNeighbourOnClose() throws Exception {
        interstitials("DFP-333, FAN-444").preload();
        idle();
        assertTrue(interstitials.show());
        // The mask is in place as soon as show returns.
        assertNotNull(mask());

        idleFor(100);
        // 100 ms of looper time opens the ad, which reports expanded and removes the mask.
        assertEquals(1, recorder.count(EXPANDED));
        assertNull(mask());
        // show returns true while an ad is open and does not open another, so expanded stays at
        // one.
        assertTrue("one is showing", interstitials.show());

        idleFor(1000);
        assertEquals(0, recorder.count(COLLAPSED));
        // The ad closes between 1100 and 1400 ms of looper time.
        idleFor(300);
        assertEquals(1, recorder.count(COLLAPSED));
        assertEquals(1, recorder.count(EXPANDED));
        assertTrue(units().get(1).isLoaded());
        // Closing the shown unit requests the next unit, and the closed one holds no ad.
        assertFalse(units().get(0).isLoaded());
    }

    @Test
    public void showWithNothingLoadedReturnsFalse() {
        setNetwork(false);
        interstitials("DFP-333").preload();
        idle();
        assertFalse(interstitials.isPreloaded());
        assertFalse(interstitials.show());
    }

    @Test
    public void showThatDoesNotOpenInTwoSecondsFailsAndReloads() throws Exception {
        interstitials("DFP-333").preload();
        idle();
        assertTrue(interstitials.show());

        // the clock of the main looper stands still, so the ad does not open
        waitMillis(2500);
        // The 2 s show timer fires instead: it reports INTERSTITIAL_SHOWING_ERROR, removes the
        // mask and requests the unit again.
        assertEquals(1, recorder.count("failed AdTypeInterstitialAds INTERSTITIAL_SHOWING_ERROR"));
        assertNull(mask());
        assertEquals(2, recorder.count(LOADED));
    }

    @Test
    public void autoShowShowsWhatLoads() {
        // Auto-show is set before preload, so the first ad to load opens with no call to show.
        interstitials("FAN-444").setAutoShow(true);
        assertTrue(interstitials.isAutoShow());
        interstitials.preload();
        idle();
        idleFor(100);
        assertEquals(1, recorder.count(EXPANDED));
    }

    @Test
    public void onDestroyDestroysEveryUnit() {
        interstitials("FAN-444").preload();
        // onDestroy comes before the looper runs the request, so no load is ever reported.
        interstitials.onDestroy();
        idle();
        assertEquals(0, recorder.count(LOADED));
        assertFalse(interstitials.show());

        interstitials.preload();
        idle();
        // After onDestroy, preload reads the unit list again and loads.
        assertTrue("used again, it reads its units again", interstitials.isPreloaded());
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        MkMultipleInterstitials fresh = MkMultipleInterstitials.getInstance(next);
        fresh.preload();
        idle();
        // show now puts the mask over the new activity, not the one the manager was first built
        // with.
        assertTrue(fresh.show());
        assertNotNull("the mask covers the new activity",
                next.getWindow().getDecorView().findViewById(MASK_ID));
    }

    @Test
    public void failuresRequestEachNextUnitInTurn() throws Exception {
        setNetwork(false);
        // Three units with no network: each failure requests the next unit.
        interstitials("DFP-111, DFP-222, DFP-333").preload();
        idle();
        // 0 fails and requests 1, 1 requests 2; 2 wraps to 0, which still waits for its retry
        assertEquals(3, recorder.count(FAILED));
    }

    @Test
    public void skippedBlankAndRepeatedEntriesDoNotShiftTheFailover() {
        setNetwork(false);
        // The blank entry and the repeated "DFP-333" form no units, so the list is "DFP-333" then
        // "FAN-444": the first fails, hands over, the second fails and wraps back, giving two
        // failures.
        interstitials("DFP-333, , DFP-333, FAN-444").preload();
        idle();
        // the FAN unit wraps back to the DFP unit, which waits for its retry
        assertEquals(2, recorder.count(FAILED));
    }

    @Test
    public void entryWithUnknownPrefixDoesNotStopTheList() {
        // An entry whose prefix is neither "DFP-" nor "FAN-" is passed over, and the entries
        // around it still become units.
        interstitials("DFP-333, XYZ-1, FAN-444").preload();
        idle();
        assertTrue(interstitials.isPreloaded());
    }

    @Test
    public void closingMiddleUnitRequestsThePreviousOne() throws Exception {
        interstitials("DFP-111, DFP-222, DFP-333").preload();
        idle();
        interstitials.show();
        // Showing and closing unit 0 requests unit 1.
        idleFor(1400);
        assertTrue(units().get(1).isLoaded());

        interstitials.show();
        idleFor(1400);
        assertTrue(units().get(0).isLoaded());
        // Closing unit 1 requests unit 0 and leaves units 1 and 2 without ads.
        assertFalse(units().get(1).isLoaded());
        assertFalse(units().get(2).isLoaded());
    }

    @Test
    public void expiredFanAdIsReloadedInsteadOfShown() throws Exception {
        interstitials("FAN-444").preload();
        idle();
        Field loadedAt = SingleInterstitial.class.getDeclaredField("mValidCounter");
        loadedAt.setAccessible(true);
        // Sets the load time, in seconds, to 1800 s before now.
        loadedAt.setLong(units().get(0), System.currentTimeMillis() / 1000 - 30 * 60);

        // Per this test, an ad that old is not shown: show returns false and requests a fresh one.
        assertFalse(interstitials.show());
        idle();
        assertEquals(2, recorder.count(LOADED));
        assertEquals(0, recorder.count(EXPANDED));
    }
}
