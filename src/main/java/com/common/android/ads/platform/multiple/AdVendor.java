/*
 * Prefixes that tag each configured ad unit with its network, paired by name with the integer
 * vendor codes AdUnitEntry maps them to.
 */
package com.common.android.ads.platform.multiple;

public class AdVendor {

    public static final String DFP = "DFP-";
    public static final String FAN = "FAN-";
    public static final String ADCOLONY = "ADCOLONY-";

    public static final int AD_VENDOR_DFP = 1;
    public static final int AD_VENDOR_FAN = 2;
    public static final int AD_VENDOR_ADCOLONY = 3;
}
