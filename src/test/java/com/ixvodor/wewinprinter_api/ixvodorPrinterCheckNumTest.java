package com.ixvodor.wewinprinter_api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Check bytes: a wrong one makes the printer drop every frame. */
@RunWith(RobolectricTestRunner.class)
public class ixvodorPrinterCheckNumTest {

    @Test
    public void checkBytesMatchTheFixedFrames() {
        ixvodorPrinterOperateHelper helper = new ixvodorPrinterOperateHelper(RuntimeEnvironment.getApplication());
        // the A0 handshake and A1 status frames carry precomputed check bytes F5 and F4
        assertEquals((byte) 0xF5, helper.getCheckNum(new byte[]{0x66, 0x05, (byte) 0xA0, 0x00, 0x00}));
        assertEquals((byte) 0xF4, helper.getCheckNum(new byte[]{0x66, 0x05, (byte) 0xA1, 0x00, 0x00}));
        // the new-protocol heartbeat 66 06 00 10 00 84
        assertEquals((byte) 0x84, helper.getCheckNum(new byte[]{0x66, 0x06, 0x00, 0x10, 0x00, 0x00}));
        // a sum of 0 gives 0, not 256
        assertEquals(0, helper.getCheckNum(new byte[]{0x00, 0x00}));
        // P70S sums from the 0x66 on, after the 06 00 prefix
        assertEquals((byte) 0xF3, helper.getP70SCheckNum(new byte[]{0x06, 0x00, 0x66, (byte) 0xA1, 0x06, 0x00, 0x00, 0x00}));
    }
}
