// Stand-in for the Audience Network SDK (an aar that plain Maven can't compile against); not shipped in the jar.
package com.facebook.ads;

/**
 * Banner heights in dp; the width follows the screen.
 */
public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(90);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
