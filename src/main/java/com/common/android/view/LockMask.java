package com.common.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * One full-screen view over an activity that takes every touch while something is waited for.
 */
public class LockMask {
    private static LockMask instance;
    private View mMask;

    public static synchronized LockMask getInstance() {
        if (instance == null) {
            instance = new LockMask();
        }
        return instance;
    }

    /**
     * Covers the activity's window with a black view of the given alpha (0 to 255) under the given
     * id. While a mask is shown, another call adds nothing.
     */
    public void showMask(Activity activity, int id, int alpha) {
        if (mMask != null) {
            return;
        }
        mMask = new View(activity);
        mMask.setId(id);
        mMask.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        // a clickable view consumes every touch that reaches it
        mMask.setClickable(true);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(mMask,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void closeMask() {
        if (mMask != null) {
            if (mMask.getParent() != null) {
                ((ViewGroup) mMask.getParent()).removeView(mMask);
            }
            mMask = null;
        }
    }
}
