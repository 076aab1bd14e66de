/*
 * Turns a configured ad unit string such as "FAN-1111111" into a vendor code and a bare id by
 * matching a known AdVendor prefix and stripping it. The string constructor fills both fields at
 * once. The static helpers map between prefix strings and vendor codes in both directions, giving
 * -1 or an empty string for anything unknown.
 */
package com.common.android.ads.platform.multiple;

import android.text.TextUtils;

public class AdUnitEntry {
	/**
	 * These defaults stay -1, null and -1 when the no-argument constructor is used or the prefix
	 * is unknown; index changes only through setIndex.
	 */
	private int vendor = -1;
	private String adUnitId = null;
	private int index = -1;

	public AdUnitEntry() {
		super();
	}

	public AdUnitEntry(String vendor_adunit) {
		super();

		this.vendor = matchVendor(vendor_adunit);
		this.adUnitId = paraseForAdID(vendor_adunit);
	}

	/**
	 * match vendor code from adunit string
	 * @param vendor_adunit vendorCode_adUnitId, eg:FAN-1111111
	 * @return 1, 2, 3, or -1 if no vendor matches
	 */
	protected int matchVendor(String vendor_adunit) {
		// Prefixes are tested in the order DFP, FAN, ADCOLONY with case-sensitive startsWith, so
		// "fan-1" gives -1.
		int vendor = -1;

		if (!TextUtils.isEmpty(vendor_adunit)) {
			if (vendor_adunit.startsWith(AdVendor.DFP)) {
				vendor = AdVendor.AD_VENDOR_DFP;
			} else if (vendor_adunit.startsWith(AdVendor.FAN)) {
				vendor = AdVendor.AD_VENDOR_FAN;
			} else if (vendor_adunit.startsWith(AdVendor.ADCOLONY)) {
				vendor = AdVendor.AD_VENDOR_ADCOLONY;
			}
		}
		return vendor;
	}

	/**
	 * parse the adunit without vendor code, return it
	 * @param vendor_adunit vendorCode_adUnitId, eg:FAN-1111111
	 * @return 1111111
	 */
	protected String paraseForAdID(String vendor_adunit) {
		String id = null;
		// Null, empty or unprefixed input returns null rather than the input; for "DFP-abc" the
		// prefix length is 4, which leaves "abc".
		if (!TextUtils.isEmpty(vendor_adunit)) {
			if (vendor_adunit.startsWith(AdVendor.DFP)) {
				id = vendor_adunit.substring(AdVendor.DFP.length());
			} else if (vendor_adunit.startsWith(AdVendor.FAN)) {
				id = vendor_adunit.substring(AdVendor.FAN.length());
			} else if (vendor_adunit.startsWith(AdVendor.ADCOLONY)) {
				id = vendor_adunit.substring(AdVendor.ADCOLONY.length());
			}
		}
		return id;
	}

	/**
	 * App ids use the same prefix format, so they are parsed exactly like ad unit ids.
	 */
	protected String paraseForAppID(String vendor_appid) {
		return paraseForAdID(vendor_appid);
	}

	public int getVendor() {
		return vendor;
	}

	public void setVendor(int vendor) {
		this.vendor = vendor;
	}

	protected String getAdUnitId() {
		return adUnitId;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public static int paraseVendorCode(String vendor_id) {
		int vendor = -1;

		if (!TextUtils.isEmpty(vendor_id)) {
			if (vendor_id.startsWith(AdVendor.DFP)) {
				vendor = AdVendor.AD_VENDOR_DFP;
			} else if (vendor_id.startsWith(AdVendor.FAN)) {
				vendor = AdVendor.AD_VENDOR_FAN;
			} else if (vendor_id.startsWith(AdVendor.ADCOLONY)) {
				vendor = AdVendor.AD_VENDOR_ADCOLONY;
			}
		}
		return vendor;
	}

	/**
	 * Inverse of paraseVendorCode: 2 gives "FAN-", and any code without a prefix, including -1,
	 * gives an empty string.
	 */
	public static String getVendorKey(int vendor) {
		String strRet = "";
		switch (vendor) {
		case AdVendor.AD_VENDOR_DFP:
			strRet = AdVendor.DFP;
			break;
		case AdVendor.AD_VENDOR_FAN:
			strRet = AdVendor.FAN;
            break;
        case AdVendor.AD_VENDOR_ADCOLONY:
            strRet = AdVendor.ADCOLONY;
            break;
		default:
			break;
		}
		return strRet;
	}
}
