/*
 * Drives the NetworkUtil singleton with one registered Robolectric activity and the recorder as
 * its NetworkListener. Checks finish on worker threads, so tests poll with waitFor. The active
 * network is set through the ConnectivityManager shadow. The result of a silent check is read from
 * the private bNetworkAvailable field, and dialogs are found through ShadowAlertDialog.
 */
package com.common.android.utils;

import static com.common.android.Recorder.idle;
import static com.common.android.Recorder.setActiveNetwork;
import static com.common.android.Recorder.waitMillis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import com.common.android.Recorder;
import com.common.android.internal.R;
import com.common.android.view.LockMask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {
    private final Recorder recorder = new Recorder();
    private ActivityController<Activity> controller;
    private Activity activity;
    private NetworkUtil util;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        util = NetworkUtil.getInstance(activity);
        // Registering between create and start lets the util see this activity's resume and make
        // it current.
        util.registerActivity(activity);
        util.setNetworkListener(recorder);
        controller.start().resume().visible();
    }

    @After
    public void tearDown() throws Exception {
        LockMask.getInstance().closeMask();
        // Closes any check mask and clears the singleton, so each test starts with a fresh util.
        Recorder.setStatic(NetworkUtil.class, "instance", null);
    }

    /** Waits for the checks' worker threads until the listener has heard the given event. */
    private void waitFor(String event, int times) throws InterruptedException {
        // Polls at most 150 times every 100 ms, about 15 s, then asserts the exact count, which
        // also fails if the event came more often.
        for (int i = 0; i < 150 && recorder.count(event) < times; i++) {
            waitMillis(100);
        }
        assertEquals(times, recorder.count(event));
    }

    private boolean networkAvailable() throws Exception {
        // The private result of the last check; silent checks can be observed only here.
        Field f = NetworkUtil.class.getDeclaredField("bNetworkAvailable");
        f.setAccessible(true);
        return f.getBoolean(util);
    }

    private void broadcastConnectivityChange() {
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private List<?> connectivityReceivers() {
        // Receivers the util has registered on the application for connectivity changes.
        return shadowOf(activity.getApplication())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void checkWithUiPassesOnWorkingNetwork() throws Exception {
        assertSame(activity, util.getCurActivity());
        // One receiver is registered for the current activity.
        assertEquals(1, connectivityReceivers().size());

        util.checkingWithUI();
        // With the shadow's default connected network the check passes.
        waitFor("postCheck true", 1);
        assertEquals("preCheck", recorder.events.get(0));
        // -999 is the id of the mask that a UI check puts up; it is gone once the check passes.
        assertNull(activity.getWindow().getDecorView().findViewById(-999));
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void checkWithUiWithoutNetworkShowsSettingsDialog() throws Exception {
        // With no active network the check fails.
        setActiveNetwork(activity, null);
        util.checkingWithUI();
        waitFor("postCheck false", 1);

        // After the failed check a settings dialog is left showing, with the first title and
        // message.
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.network_dlg_title1), text(dialog, R.id.dialog_title));
        assertEquals(activity.getString(R.string.network_dlg_msg1), text(dialog, R.id.dialog_content));
        assertEquals(activity.getString(R.string.network_dlg_settings),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.network_dlg_no_thanks),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertNull(activity.getWindow().getDecorView().findViewById(-999));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // With no active network, Settings opens the Wi-Fi settings for a result under
        // REQ_CODE_SETTING and dismisses the dialog.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.intent.getAction());
        assertEquals(NetworkUtil.REQ_CODE_SETTING, started.requestCode);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingDialogOpensRoamingSettingsOnMobileAndNoThanksDismisses() {
        setActiveNetwork(activity, ConnectivityManager.TYPE_MOBILE);
        util.showSettingDlg();
        idle();
        AlertDialog dialog = dialog();
        // A mobile network gives the second title, and Settings opens the data roaming settings.
        assertEquals(activity.getString(R.string.network_dlg_title2), text(dialog, R.id.dialog_title));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        util.showSettingDlg();
        idle();
        AlertDialog first = dialog();
        util.showSettingDlg();
        idle();
        // A new dialog dismisses the one before it.
        assertFalse("a second dialog replaces the first", first.isShowing());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog().isShowing());

        setActiveNetwork(activity, ConnectivityManager.TYPE_ETHERNET);
        util.showSettingDlg();
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With an ethernet network, Settings starts no activity.
        assertNull("no settings screen for other networks", shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void activityResultAfterPassRechecksSilentlyFiveSecondsLater() throws Exception {
        util.checkingWithUI();
        waitFor("postCheck true", 1);
        setActiveNetwork(activity, null);
        // The first broadcast is ignored, so a second is needed to trigger the recheck that
        // notices the lost network.
        broadcastConnectivityChange();
        broadcastConnectivityChange();
        // Polls up to 5 s while the worker thread finishes.
        for (int i = 0; i < 50 && networkAvailable(); i++) {
            waitMillis(100);
        }
        assertFalse(networkAvailable());

        setActiveNetwork(activity, ConnectivityManager.TYPE_WIFI);
        // The request code matches, so a recheck is scheduled.
        util.handleActivityResult(NetworkUtil.REQ_CODE_SETTING, Activity.RESULT_OK, null);
        waitMillis(4000);
        assertFalse(networkAvailable());
        waitMillis(4000);
        // The recheck runs about 5 s later: it has not run after 4 s and has run by 8 s.
        assertTrue(networkAvailable());
        // Only the first check's two events are recorded, because checks after a pass call no
        // listener.
        assertEquals("no UI after the pass", 2, recorder.events.size());
    }

    @Test
    public void focusBeforePassChecksWithUiFiveSecondsLater() throws Exception {
        // Focus before any pass starts a UI check at once: preCheck is heard and the mask is
        // shown.
        util.handleWindowFocusChanged(true);
        idle();
        assertEquals(1, recorder.count("preCheck"));
        assertNotNull(activity.getWindow().getDecorView().findViewById(-999));

        waitMillis(4000);
        // The result does not come within 4 s; it arrives about 5 s after focus.
        assertEquals(0, recorder.count("postCheck true"));
        waitFor("postCheck true", 1);

        util.handleWindowFocusChanged(true);
        idle();
        // Once a check has passed, focus starts no new check.
        assertEquals("no check after a pass", 2, recorder.count("preCheck"));
    }

    @Test
    public void connectivityBroadcastsRecheckAfterTheFirst() throws Exception {
        broadcastConnectivityChange();
        waitMillis(500);
        // The first connectivity broadcast starts no check.
        assertEquals("the first broadcast is skipped", 0, recorder.events.size());

        broadcastConnectivityChange();
        // The second runs a UI check, which passes.
        waitFor("postCheck true", 1);

        broadcastConnectivityChange();
        waitMillis(3000);
        // A broadcast after a pass checks silently, adding no events.
        assertEquals("silent after a pass", 2, recorder.events.size());
    }

    @Test
    public void checksWithoutUi() throws Exception {
        // checkNetworkAvailable answers at once from the current active network.
        assertTrue(util.checkNetworkAvailable());
        setActiveNetwork(activity, null);
        assertFalse(util.checkNetworkAvailable());

        // checkingWithoutUI updates the stored result on a worker thread and calls no listener.
        util.checkingWithoutUI();
        waitMillis(500);
        assertFalse(networkAvailable());
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void teardownUnregistersReceiverAndCallbacks() {
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        // Registering and then unregistering another activity leaves the current one unchanged,
        // even after the other resumes.
        util.registerActivity(other.get());
        util.unregisterActivity(other.get());
        other.pause().resume();
        assertSame("an unregistered activity does not become current", activity, util.getCurActivity());
        util.unregisterActivity(activity);
        // Unregistering the current activity also removes its connectivity receiver.
        assertEquals("the current activity's receiver goes with it", 0, connectivityReceivers().size());

        util.registerActivity(other.get());
        other.pause().resume();
        // A registered activity becomes current on resume and gets a receiver of its own.
        assertEquals(1, connectivityReceivers().size());
        util.clear();
        // clear and destory together remove the receiver; after destory the util no longer follows
        // activity lifecycles, so a resume changes nothing.
        util.destory();
        assertEquals(0, connectivityReceivers().size());
        util.registerActivity(activity);
        controller.pause().resume();
        assertSame("no lifecycle callbacks after destory", other.get(), util.getCurActivity());
    }
}
