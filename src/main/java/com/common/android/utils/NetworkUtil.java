/*
 * Checks network connectivity for the app's activities and sends the user to system settings when
 * there is none. A single instance is built from any activity and registers itself for application
 * lifecycle callbacks. Each resume of a registered activity makes that activity current and moves
 * a connectivity broadcast receiver onto it. Checks run on background threads, testing the link
 * and then pinging an external host, and post messages to a main-looper handler that notifies the
 * optional listener, shows or closes the loading mask and opens the settings dialog. Shared flags
 * record whether a check is running, its last result and whether the first check has passed.
 * Callers must forward activity results and window focus changes, because those drive the retries.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.common.android.internal.R;
import com.common.android.listener.AnalyticsListener;
import com.common.android.view.LockMask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkUtil implements Application.ActivityLifecycleCallbacks {
    /**
     * Request code sent with the settings intent. handleActivityResult acts only on this code. The
     * message code below shares the value 1000, but message codes are only compared with
     * Message.what.
     */
    public static final int REQ_CODE_SETTING = 1000;
    private static final int MSG_PRE_CHECK = 1000;
    private static final int MSG_POST_CHECK_AVAILABLE = 1001;
    private static final int MSG_POST_CHECK_NOT_AVAILABLE = 1002;
    private static final String TAG = "NetworkUtil";
    /**
     * Hosts the receiver, dialogs and mask. It is set only when a registered activity resumes, so
     * it is null until then.
     */
    private Activity curActivity = null;
    private Dialog mDialog = null;

    /**
     * Both flags are written by worker and timer threads and read on the main thread, so they are
     * volatile.
     */
    private volatile boolean bChecking = false;
    private volatile boolean bNetworkAvailable = false;
    /**
     * Bound to the main looper, so handleMessage runs UI work on the main thread whichever thread
     * posts. destory nulls it, which is why every post checks it for null first.
     */
    private Handler mHandler = null;
    private PopupWindow loadingView;
    /**
     * Holds the delayed check. It is cancelled and replaced whenever a new delay is scheduled.
     */
    private Timer mTimer;
    /**
     * Only activities in this list can become curActivity.
     */
    private List<Activity> activities = new ArrayList<>();
    /**
     * One receiver at a time. Null means no receiver is registered.
     */
    private NetworkBroadcastReceiver networkBroadcastReceiver;
    /**
     * Set true only by a successful check with UI. After that, broadcasts and returns from
     * settings run silent checks instead.
     */
    private boolean bFinishedCheckBeforeGame = false;
    private static NetworkUtil instance;
    private AnalyticsListener.NetworkListener networkListener;

    private Application application;




    /**
     * Keeps the Application rather than the activity for the lifecycle registration. From here on,
     * onActivityResumed decides which activity is current.
     */
    private NetworkUtil(Activity activity) {
        Log.d(TAG, "NetworkUtil construtor");
        application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(this);
        initHandler();
    }

    /**
     * Null and duplicate activities are ignored. A newly registered activity becomes current only
     * at its next resume.
     */
    public void registerActivity(Activity activity){
        if (activity != null && activities != null && !activities.contains(activity)){
            Log.d(TAG, "+++register activity = " + activity);
            activities.add(activity);
        }
    }

    /**
     * Unregistering the current activity also takes the receiver off it.
     */
    public void unregisterActivity(Activity activity){
        if (activity != null && !activities.isEmpty() && activities.contains(activity)){
            Log.d(TAG, "---unregister activity = " + activity);
            activities.remove(activity);
            if (activity == curActivity) {
                unRegisterReceiver(curActivity);
            }
        }
    }

    public Activity getCurActivity(){
        return curActivity;
    }



    /**
     * Unregisters first because unRegisterReceiver nulls the field, and registerReceiver creates a
     * receiver only when that field is null. Example: A is current and registered B resumes; the
     * receiver leaves A, the field becomes null, and a fresh receiver is registered on B. Resumes
     * of unregistered activities leave curActivity unchanged.
     */
    private void changeCurActivity(Activity activity){
        if (curActivity != activity){
            if (!activities.isEmpty() && activities.contains(activity)){
                unRegisterReceiver(curActivity);
                curActivity = activity;
                Log.d(TAG, "current activity = " + curActivity);
                registerReceiver(curActivity);
            }
        }

    }

    /**
     * Double-checked creation. The activity argument is used only when the instance is first
     * built; later calls return the existing instance whatever activity is passed.
     */
    public static NetworkUtil getInstance(Activity activity) {
        if (instance == null) {
            synchronized (NetworkUtil.class) {
                if (instance == null) {
                    instance = new NetworkUtil(activity);
                }
            }
        }
        return instance;
    }

    private void initHandler(){
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // Before a check, the listener is told first and then the mask is shown.
                        case MSG_PRE_CHECK:
                            if (getNetworkListener() != null) {
                                getNetworkListener().onPreCheck(NetworkUtil.this);
                            }
                            showLoadingView();
                            break;

                        // On success, the first-check flag is set and any settings dialog and the
                        // mask are closed.
                        case MSG_POST_CHECK_AVAILABLE:
                            if (getNetworkListener() != null) {
                                getNetworkListener().onPostCheck(NetworkUtil.this, true);
                            }
                            bFinishedCheckBeforeGame = true;
                            closeAlertDlg();
                            closeLoadingView();
                            break;

                        // On failure, the dialog is posted before the listener hears false.
                        // bFinishedCheckBeforeGame stays false, so the next focus gain schedules
                        // another check.
                        case MSG_POST_CHECK_NOT_AVAILABLE:
                            showInitFlowSettingDlg();

                            if (getNetworkListener() != null) {
                                getNetworkListener().onPostCheck(NetworkUtil.this, false);
                            }

                            closeLoadingView();
                            break;


                        default:
                            break;
                    }
                }
            };

        }
    }


    public void setNetworkListener(AnalyticsListener.NetworkListener networkListener) {
        this.networkListener = networkListener;
    }


    public AnalyticsListener.NetworkListener getNetworkListener() {
        return networkListener;
    }


    /**
     * Does nothing while a receiver already exists. This keeps a single receiver registered.
     */
    private void registerReceiver(Activity activity) {
        if (activity != null) {

            if (networkBroadcastReceiver == null) {
                networkBroadcastReceiver = new NetworkBroadcastReceiver();
                // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current
                // state at once. The receiver skips that first delivery.
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                activity.registerReceiver(networkBroadcastReceiver, filter);
            }

        }
    }

    /**
     * Assumes the receiver is registered on this activity. Nulling the field lets the next
     * registerReceiver build a new receiver, with its first-delivery skip reset.
     */
    private void unRegisterReceiver(Activity activity){
        if (activity != null){
            Log.d(TAG, "unRegisterReceiver activity = " + activity);
            if (networkBroadcastReceiver != null) {
                activity.unregisterReceiver(networkBroadcastReceiver);
                networkBroadcastReceiver = null;
            }
        }
    }

    /**
     * clear() runs before application is nulled, because it needs application to remove the
     * lifecycle callbacks. A null handler makes checks still running skip their posts. A null
     * instance makes the next getInstance build a new object.
     */
    public void destory(){
        activities.clear();
        clear();
        mHandler = null;
        instance = null;
        networkBroadcastReceiver = null;
        application = null;
    }


    /**
     * Leaves the singleton, the handler and the activity list in place, so checks can still post
     * messages afterwards.
     */
    public void clear(){
        if (curActivity != null){
            if (networkBroadcastReceiver != null) {
                curActivity.unregisterReceiver(networkBroadcastReceiver);
                networkBroadcastReceiver = null;
            }
        }
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
        }
    }



    /**
     * The mask is closed only while a current activity exists.
     */
    public void closeLoadingView(){
        if (curActivity != null) {
            LockMask.getInstance().closeMask();
        }
    }

    public void closeAlertDlg(){
        if (mDialog != null &&  mDialog.isShowing()){
            mDialog.dismiss();
        }
    }

    /**
     * The handler calls this on the main thread for MSG_PRE_CHECK. The mask is shown over
     * curActivity.
     */
    public void showLoadingView(){
        LockMask.getInstance().showMask(curActivity, -999, 0);

    }


    private void checkOnPosBtn(){
        if (curActivity != null){
            ConnectivityManager cm = (ConnectivityManager) curActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            Intent intent = null;
            // Mobile opens data roaming settings and Wi-Fi opens Wi-Fi settings. With no active
            // network, Wi-Fi settings are opened; other network types open nothing.
            if (activeNetwork != null) {

                int type = activeNetwork.getType();
                switch (type) {
                    case ConnectivityManager.TYPE_MOBILE:
                        intent  = new Intent(
                                Settings.ACTION_DATA_ROAMING_SETTINGS);
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        intent  = new Intent(
                                Settings.ACTION_WIFI_SETTINGS);
                        break;

                }

            }else {
                intent  = new Intent(
                        Settings.ACTION_WIFI_SETTINGS);
            }

            if (intent != null){
                // The result comes back to handleActivityResult with REQ_CODE_SETTING if the host
                // activity forwards it.
                curActivity.startActivityForResult(intent, REQ_CODE_SETTING);
            }

        }

    }

    /**
     * Strings are read on the calling thread and the dialog is built on the UI thread. This
     * variant uses the first title and showSettingDlg uses the second, with the same message. Both
     * pass true, so the "no thanks" button is always offered.
     */
    public synchronized void showInitFlowSettingDlg(){
        if (curActivity != null) {
            String title = curActivity.getResources().getString(
                    R.string.network_dlg_title1);
            String msg = curActivity.getResources().getString(
                    R.string.network_dlg_msg1);



            curActivity.runOnUiThread(new Runnable() {
                public void run() {
                    popupNetworkSetting(true,title, msg);
                }
            });
        }
    }

    public synchronized void showSettingDlg(){
        if (curActivity != null) {
            String title = curActivity.getResources().getString(
                    R.string.network_dlg_title2);
            String msg = curActivity.getResources().getString(
                    R.string.network_dlg_msg1);

            curActivity.runOnUiThread(new Runnable() {
                public void run() {
                    popupNetworkSetting(true,title, msg);
                }
            });
        }
    }




    /**
     * bCancel adds the negative button. Since the dialog is not cancelable, back and outside
     * touches cannot close it; only the buttons can.
     */
    private void popupNetworkSetting(boolean bCancel,String title, String msg) {
        if (curActivity != null){
            if (mDialog != null){
                mDialog.dismiss();
                mDialog = null;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(curActivity);
            LayoutInflater inflater = LayoutInflater.from(curActivity);
            View allView = inflater.inflate(R.layout.dlg_layout, null);
            TextView dlgTitle = allView.findViewById(R.id.dialog_title);
            TextView dlgContent = allView.findViewById(R.id.dialog_content);

            dlgTitle.setText(title);
            dlgContent.setText(msg);

            builder.setView(allView);


            builder.setCancelable(false);
            builder.setPositiveButton(curActivity.getResources().getString(
                    R.string.network_dlg_settings),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Settings are launched before the dialog is dismissed, while
                            // curActivity still hosts it.
                            checkOnPosBtn();
                            dialog.dismiss();
                            mDialog = null;

                        }
                    });

            if (bCancel){
                builder.setNegativeButton(curActivity.getResources().getString(
                        R.string.network_dlg_no_thanks),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mDialog  = null;
                            }
                        });
            }


            // Each popup dismisses and replaces mDialog. Either button clears it again after
            // dismissing.
            mDialog = builder.create();

            if (!mDialog.isShowing()){
                mDialog.show();
                Log.d(TAG, "pop dialog = " + mDialog );
            }

        }
    }






    /**
     * The && short-circuits, so the ping is skipped when there is no available active network.
     */
    public boolean checkNetworkAvailable(){
        if (isNetworkHasSignal() && ping())
            return true;
        else
            return false;
    }


    /**
     * Each call starts a new thread. synchronized covers only starting the thread, so overlapping
     * calls can run checks at the same time. bChecking stays true while the blocking ping runs.
     */
    public synchronized void checkingWithUI(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Start checking with UI .....");
                bChecking = true;
                if(mHandler != null){
                    mHandler.sendEmptyMessage(MSG_PRE_CHECK);
                }
                // Blocks this worker thread until the ping process exits.
                bNetworkAvailable = checkNetworkAvailable();
                if (!bNetworkAvailable){
                    if(mHandler != null){
                        mHandler.sendEmptyMessage(MSG_POST_CHECK_NOT_AVAILABLE);
                    }
                }else {
                    if(mHandler != null){
                        mHandler.sendEmptyMessage(MSG_POST_CHECK_AVAILABLE);
                    }
                }

                bChecking = false;
            }
        }).start();
    }

    /**
     * Only bNetworkAvailable is updated. No listener, mask or dialog is involved.
     */
    public synchronized void checkingWithoutUI(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Start checking without UI .....");
                bChecking = true;
                bNetworkAvailable = checkNetworkAvailable();
                bChecking = false;
            }
        }).start();
    }




    /**
     * Sets bChecking and shows the mask at once. The check itself runs after time ms. The Timer
     * runs its task on its own thread, so the check is handed to the UI thread. Example: time 5000
     * from a focus change shows the mask now and checks 5 s later. If a broadcast cancels the
     * timer or a finished check clears bChecking first, the delayed check does not run.
     */
    public synchronized void startCheckingDelay(long time){
        bChecking = true;
        if(mHandler != null){
            mHandler.sendEmptyMessage(MSG_PRE_CHECK);
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (bChecking){
                    curActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Checking when time on");
                            checkingWithUI();
                        }
                    });
                }
            }
        }, time);

    }

    /**
     * True when an active network exists and reports itself available. Reaching the internet is
     * tested separately by ping.
     */
    private boolean isNetworkHasSignal() {
        ConnectivityManager cm = (ConnectivityManager) curActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * The host comes from the system property network.ping.host, with the default used when it is
     * unset. With -c 3 -w 100 ping sends three requests under a 100-second overall deadline. Exit
     * status 0 means success; result only feeds the log.
     */
    private boolean ping(){
        String result = null;
        try {
            String ip = System.getProperty("network.ping.host", "8.8.8.8");// ping 的地址，可以换成任何一种可靠的外网
            Log.d(TAG, "start to ping ,ip = " + ip);
            Process p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);// ping网址3次
            // ping的状态
            int status = p.waitFor();
            // destroy() also closes the process's streams.
            p.destroy();
            if (status == 0) {
                result = "success";
                return true;
            } else {
                result = "failed";
            }
        } catch (IOException e) {
            result = "IOException";
        } catch (InterruptedException e) {
            result = "InterruptedException";
        } finally {
            Log.d(TAG, "ping result = " +  result);

        }
        // Reached on a non-zero exit status or on either exception.
        return false;
    }

    /**
     * Acts only after the first check has passed and the last result was unavailable. It cancels
     * any pending timer and schedules a silent check. Example: the user returns from Wi-Fi
     * settings and bNetworkAvailable is false, so checkingWithoutUI runs 5000 ms later.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode) {
            case REQ_CODE_SETTING:
                Log.d(TAG, "------handleActivityResult---------");
                if (!bNetworkAvailable && bFinishedCheckBeforeGame){
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            checkingWithoutUI();
                        }
                    }, 5*1000);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drives the first check. On focus, if it has not passed, the last result was unavailable and
     * no check is running, any timer is cancelled and a check is scheduled 5 s later. Otherwise
     * the last result is copied into bFinishedCheckBeforeGame. Example: on first focus both flags
     * are false, so the mask appears and the check runs after 5000 ms.
     */
    public void handleWindowFocusChanged(boolean hasFocus){

        if (hasFocus){
            Log.d(TAG, "------handleWindowFocusChanged---------");
            Log.d(TAG, "------bFinishedCheckBeforeGame---------"+ bFinishedCheckBeforeGame);
            Log.d(TAG, "------bNetworkAvailable---------"+ bNetworkAvailable);
            Log.d(TAG, "------bChecking---------"+ bChecking);
            if (!bFinishedCheckBeforeGame){
                if (!bNetworkAvailable && !bChecking){
                    if (mTimer != null) {
                        Log.d(TAG, "------cancel timer---------");
                        mTimer.cancel();
                        mTimer = null;
                    }

                    startCheckingDelay(5*1000);
                }else {
                    bFinishedCheckBeforeGame = bNetworkAvailable;
                }
            }

        }

    }

    private class NetworkBroadcastReceiver extends BroadcastReceiver {
        /**
         * Kept per receiver instance, so each new receiver created on an activity change skips its
         * first delivery again.
         */
        private boolean bFirst = true;
        @Override
        public void onReceive(Context context, Intent intent) {

            if (bFirst){
                bFirst = false;
                Log.d(TAG, "onReceive :first time, return...");
                return;
            }
            Log.d(TAG, "onReceive : network changing---->context = " + context);
            Log.d(TAG, "Check when state change");
            // Once the initial check has passed, changes only refresh bNetworkAvailable silently.
            // Before that, any pending delayed check is cancelled and replaced by an immediate
            // check with the loading view and dialog.
            if (bFinishedCheckBeforeGame){
                checkingWithoutUI();
            }else {

                if (mTimer != null){
                    Log.d(TAG, "-----cancel timer------");
                    mTimer.cancel();
                    mTimer = null;
                }

                checkingWithUI();
            }


        }


    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * The only lifecycle callback with behaviour. Resuming a registered activity moves the
     * receiver and the dialog host onto it.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed = " + activity);
        changeCurActivity(activity);

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
