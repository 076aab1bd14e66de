package com.common.android.ads;

/**
 * Why an ad failed, as reported to AdsListener.onAdsFailed.
 */
public enum AdsErrorCode {
    NETWORK_NO_FILL,
    NETWORK_INVALID_STATE,
    INTERSTITIAL_SHOWING_ERROR
}
