/*
 * Checks BeaconParser on a hand-built 25-byte advertisement whose layout has a 4-byte match
 * prefix, identifiers of 16, 2 and 2 bytes, and a 1-byte power field.
 */
package com.soldavan.adhawk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.soldavan.adhawk.TestEnv;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconParserTest {

    @Rule public final TestEnv env = new TestEnv();

    @Test
    public void readsUnsignedIdentifiersAndGivesNullWhenTheLayoutDoesNotFit() {
        BeaconParser parser = new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24");
        byte[] data = new byte[25];
        data[0] = 0x4c;
        data[2] = 0x02;
        data[3] = 0x15;
        // Byte i holds 0xec + i cut to one byte, so bytes 4 to 19 run from f0 to ff, bytes 20 and
        // 21 give 0x0001, and bytes 22 and 23 give 0x0203.
        for (int i = 4; i < 25; i++)
            data[i] = (byte) (0xec + i);

        BeaconParserResult result = parser.fromScanData(data, -59, null);
        assertEquals("f0f1f2f3-f4f5-f6f7-f8f9-fafbfcfdfeff", result.getIdentifiers().get(0).toString());
        assertEquals(0x0001, result.getIdentifiers().get(1).toInt());
        assertEquals(0x0203, result.getIdentifiers().get(2).toInt());
        // Setting high bytes such as 0xff shows identifiers are read unsigned: the result is
        // 0xff01, not a negative number.
        data[20] = (byte) 0xff;
        data[23] = (byte) 0xfe;
        assertEquals(0xff01, parser.fromScanData(data, -59, null).getIdentifiers().get(1).toInt());
        assertEquals(0x02fe, parser.fromScanData(data, -59, null).getIdentifiers().get(2).toInt());

        // Data one byte short of the layout, or a changed match byte, gives null rather than a
        // partial result.
        assertNull(parser.fromScanData(Arrays.copyOf(data, 24), -59, null));
        data[3] = 0x16;
        assertNull(parser.fromScanData(data, -59, null));
    }
}
