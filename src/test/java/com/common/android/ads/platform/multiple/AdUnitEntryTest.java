/*
 * Checks how AdUnitEntry splits an entry into vendor and unit id. A "FAN-" or "DFP-" prefix picks
 * the vendor and the rest becomes the id. Text without the dash, such as "FANX1", gets vendor -1
 * and a null id, and -1 maps back to an empty key.
 */
package com.common.android.ads.platform.multiple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdUnitEntryTest {

    @Test
    public void parsesVendorPrefixAndId() {
        AdUnitEntry fan = new AdUnitEntry("FAN-222");
        assertEquals(AdVendor.AD_VENDOR_FAN, fan.getVendor());
        assertEquals("222", fan.getAdUnitId());
        assertEquals(AdVendor.AD_VENDOR_DFP, AdUnitEntry.paraseVendorCode("DFP-111"));
        assertEquals("FAN-", AdUnitEntry.getVendorKey(AdVendor.AD_VENDOR_FAN));

        AdUnitEntry unknown = new AdUnitEntry("FANX1");
        assertEquals(-1, unknown.getVendor());
        assertNull(unknown.getAdUnitId());
        assertEquals("", AdUnitEntry.getVendorKey(-1));
    }
}
