package com.common.android.listener;

import com.common.android.utils.NetworkUtil;

/**
 * Listeners the app implements.
 */
public interface AnalyticsListener {

    /**
     * Handed to NetworkUtil.setNetworkListener; both calls arrive on the main thread.
     */
    interface NetworkListener {
        void onPreCheck(NetworkUtil networkUtil);

        void onPostCheck(NetworkUtil networkUtil, boolean isAvailable);
    }
}
