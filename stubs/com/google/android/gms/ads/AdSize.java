// Stand-in for the Google Mobile Ads SDK (an aar that plain Maven can't compile against); not shipped in the jar.
package com.google.android.gms.ads;

/**
 * A banner size in dp.
 */
public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
