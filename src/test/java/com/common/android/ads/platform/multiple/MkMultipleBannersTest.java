/*
 * Drives the MkMultipleBanners singleton in a Robolectric activity. The unit list comes from the
 * "Phone Banner" or "Pad Banner" meta-data, and the recorder counts the listener calls. Per the
 * assertions, "DFP-" entries load and an entry with an empty id fails with NETWORK_NO_FILL.
 * Timings are checked with real-time waits because the retry, refresh and turn timers run off the
 * looper.
 */
package com.common.android.ads.platform.multiple;

import static com.common.android.Recorder.idle;
import static com.common.android.Recorder.putMetaData;
import static com.common.android.Recorder.waitMillis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.Recorder;
import com.common.android.ads.tools.AdsTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MkMultipleBannersTest {
    private static final String LOADED = "loaded AdTypeBannerAds";
    private static final String FAILED = "failed AdTypeBannerAds NETWORK_NO_FILL";

    private final Recorder recorder = new Recorder();
    private ActivityController<Activity> controller;
    private Activity activity;
    private MkMultipleBanners banners;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        if (banners != null) {
            // Destroying stops pending retries and refreshes, so they cannot fire into the next
            // test.
            banners.destory();
        }
        // Clears the singleton, so the next test's getInstance builds a manager for its own
        // activity.
        Recorder.setStatic(MkMultipleBanners.class, "instance", null);
    }

    private MkMultipleBanners banners(String key, String units) {
        // The meta-data must be in place before getInstance, which reads the unit list.
        putMetaData(activity, key, units);
        banners = MkMultipleBanners.getInstance(activity);
        banners.setAdsListener(recorder);
        return banners;
    }

    private ViewGroup frame() {
        return (ViewGroup) banners.getAdView();
    }

    @Test
    public void preloadLoadsEachEntryAndRetriesFailuresAfterFiveSeconds() throws Exception {
        // Three entries: the DFP one loads, "FAN-" has an empty id and fails, and the trailing
        // blank one yields no event at all, so the counts are one and one.
        banners("Phone Banner", "DFP-111, FAN-, ").preload();
        idle();
        assertEquals(1, recorder.count(LOADED));
        assertEquals(1, recorder.count(FAILED));

        // After 5.5 s only the failed entry has been requested again; the loaded one is not.
        waitMillis(5500);
        assertEquals(1, recorder.count(LOADED));
        assertEquals(2, recorder.count(FAILED));
    }

    @Test
    public void showPutsFirstLoadedBannerAtBottomAndTurnsAfterFifteenSeconds() throws Exception {
        banners("Phone Banner", "DFP-111, FAN-222").preload();
        idle();
        banners.show();
        idle();

        // The banner frame goes into the activity's content frame, and a child view is added only
        // for a banner that is shown.
        assertSame(activity.findViewById(android.R.id.content), frame().getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame().getLayoutParams();
        // On a phone the frame is 320 by 50 dp; the (int) cast truncates as the manager's own
        // conversion does.
        assertEquals((int) AdsTools.convertDpToPixel(320), params.width);
        assertEquals((int) AdsTools.convertDpToPixel(50), params.height);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, params.gravity);
        assertEquals(1, recorder.count("expanded AdTypeBannerAds"));
        View dfp = frame().getChildAt(0);
        assertEquals(1, frame().getChildCount());
        assertEquals(View.VISIBLE, dfp.getVisibility());

        // the shown banner refreshes after 12 s, then the turn shows the other loaded one
        waitMillis(15500);
        // One load each at preload plus one refresh of the shown DFP banner makes three; the turn
        // then adds the FAN banner as a second child and hides the first.
        assertEquals(3, recorder.count(LOADED));
        assertEquals(2, frame().getChildCount());
        assertEquals(View.INVISIBLE, dfp.getVisibility());
        assertEquals(View.VISIBLE, frame().getChildAt(1).getVisibility());
    }

    @Test
    public void showBeforeAnyLoadShowsFirstBannerToLoad() {
        banners("Phone Banner", "FAN-222").preload();
        banners.show();
        // Nothing has loaded yet, so show leaves the frame empty until the first load arrives.
        assertEquals(0, frame().getChildCount());

        idle();
        assertEquals(1, frame().getChildCount());
        assertEquals(View.VISIBLE, frame().getChildAt(0).getVisibility());
    }

    @Test
    public void bannerLoadedWhilePausedShowsWhenAnotherLoadsAfterResume() {
        banners("Phone Banner", "DFP-111, FAN-222").preload();
        banners.show();
        controller.pause();
        // runOneTask runs just the first queued request, the DFP one, while the activity is
        // paused.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("the DFP banner loads while paused", 1, recorder.count(LOADED));
        controller.resume();
        idle();
        // After resume the FAN banner loads too, and the frame holds one visible child.
        assertEquals(1, frame().getChildCount());
    }

    @Test
    public void removeLayoutAndDestroy() throws Exception {
        banners("Phone Banner", "FAN-").preload();
        banners.show();
        idle();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 40, Gravity.TOP);
        banners.setLayout(params);
        // setLayout applies the very params object it is given.
        assertSame(params, frame().getLayoutParams());

        banners.remove();
        idle();
        assertNull(frame().getParent());
        // remove detaches the whole frame and reports collapsed once.
        assertEquals(1, recorder.count("collapsed AdTypeBannerAds"));

        banners.destory();
        waitMillis(5500);
        // destory also cancels the 5 s retry of the failed "FAN-" entry, so no second failure
        // arrives.
        assertEquals("the failed banner's retry is stopped", 1, recorder.count(FAILED));
    }

    @Test
    public void pausedBannersRequestNothingAndRequestAgainOnResume() throws Exception {
        banners("Phone Banner", "FAN-").preload();
        idle();
        assertEquals(1, recorder.count(FAILED));

        controller.pause();
        // While paused, the 5 s retry does not fire.
        waitMillis(5500);
        assertEquals(1, recorder.count(FAILED));

        controller.resume();
        idle();
        // On resume the failed entry is requested again at once, without waiting another 5 s.
        assertEquals(2, recorder.count(FAILED));
    }

    @Test
    public void destroyedActivityLeavesTheNextOneAFreshManager() {
        banners("Phone Banner", "DFP-111").preload();
        banners.destory();
        controller.pause().stop().destroy();

        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // The meta-data belongs to the package, so the new manager reads the same "DFP-111" list
        // and attaches to the new activity's content frame.
        banners = MkMultipleBanners.getInstance(next);
        banners.preload();
        banners.show();
        idle();
        assertSame(next.findViewById(android.R.id.content), frame().getParent());
        assertEquals(1, frame().getChildCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp")
    public void tabletReadsPadBannerWithTabletSize() {
        putMetaData(activity, "Phone Banner", "FAN-");
        banners("Pad Banner", "DFP-111").preload();
        idle();
        banners.show();
        idle();

        // No failure shows that the phone's "FAN-" entry is never read on a tablet.
        assertEquals(0, recorder.count("failed AdTypeBannerAds NETWORK_NO_FILL"));
        assertEquals(1, frame().getChildCount());
        // The 600 dp width makes getAdjustBannerSize4Tablet choose 468 by 60 dp.
        assertEquals((int) AdsTools.convertDpToPixel(468), frame().getLayoutParams().width);
        assertEquals((int) AdsTools.convertDpToPixel(60), frame().getLayoutParams().height);
    }

    @Test
    public void blankEntryDoesNotShiftTurnsPastTheContainer() throws Exception {
        banners("Phone Banner", "DFP-111, , FAN-222").preload();
        // 1 s turns: the first shows the FAN banner, the second starts from its index
        java.lang.reflect.Field turn = MkMultipleBanners.class.getDeclaredField("mTurnInterval");
        turn.setAccessible(true);
        // The turn interval is set through reflection, after getInstance and before the loads are
        // run.
        turn.setInt(banners, 1);
        idle();
        banners.show();
        idle();

        waitMillis(1200);
        waitMillis(1200);
        // After two turns, the second child is the visible one and the first is hidden; a blank
        // entry counted as an index would throw this off.
        assertEquals(View.INVISIBLE, frame().getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, frame().getChildAt(1).getVisibility());
    }

    @Test
    public void singleBannerPreloadGuards() {
        SingleBanner loaded = new SingleBanner.Builder(activity).setAdListener(recorder)
                .setAdVendor(AdVendor.AD_VENDOR_DFP).setAdUnitId("111").build();
        // The second preload comes while the first request is still in flight.
        loaded.preload();
        loaded.preload();
        idle();
        assertEquals("a request in flight drops the second", 1, recorder.count(LOADED));
        loaded.preload();
        idle();
        assertEquals("a loaded banner requests nothing", 1, recorder.count(LOADED));

        SingleBanner failing = new SingleBanner.Builder(activity).setAdListener(recorder)
                .setAdVendor(AdVendor.AD_VENDOR_FAN).setAdUnitId("").build();
        failing.preload();
        idle();
        // The empty unit id fails, and preloading while its retry is pending sends nothing.
        failing.preload();
        idle();
        assertEquals("a pending retry drops the request", 1, recorder.count(FAILED));
        // Stops the pending retry so it cannot fire later.
        failing.destory();
    }

    @Test
    public void showAtTopTakesTheViewFromAnotherParent() {
        FrameLayout frame = new FrameLayout(activity);
        SingleBanner banner = new SingleBanner.Builder(activity).setAdVendor(AdVendor.AD_VENDOR_DFP)
                .setAdUnitId("111").setAdViewParent(frame).build();
        banner.preload();
        idle();
        // The ad view is first given another parent.
        new FrameLayout(activity).addView(banner.getPublisherAdView());
        banner.showAtTop();
        // showAtTop detaches the view from that parent and adds it to the adViewParent given to
        // the builder.
        assertSame(frame, banner.getPublisherAdView().getParent());
        banner.destory();
    }
}
