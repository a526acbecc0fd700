/*
 * Checks TADMessage byte for byte: the frames it builds, the text formats of its parameters, and
 * the checking, printing and clearing of received frames. bytes() lets expected frames be written
 * as unsigned hex values, cutting each int to a byte.
 */
package com.elveria.tsscale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TADMessageTest {

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void commandFramesCarryHeaderAckTypeLengthParametersAndCrc() {
        // The CRC-16/XMODEM check value of "123456789" is 0x31C3, sent high byte first.
        assertArrayEquals(bytes(0x31, 0xC3), TADMessage.calcChecksum("123456789".getBytes()));
        // A tare frame: header A8 FF, bitmask 0x80 asking for an acknowledgement, type 4, length
        // 1, parameter 2, then the two CRC bytes.
        assertArrayEquals(bytes(0xA8, 0xFF, 0x80, 4, 1, 2, 0xA4, 0x4E),
                TADMessage.tareCommand(2).toByteArray());
        // the weight stream is asked for without the ack bit
        assertArrayEquals(bytes(0xA8, 0xFF, 0x00, 2, 1, 1, 0xFB, 0xB5),
                TADMessage.readWeightCommand(1).toByteArray());
        // Type 57 has no parameters, so the CRC follows the length byte 0 directly.
        assertArrayEquals(bytes(0xA8, 0xFF, 0x80, 57, 0, 0xE7, 0xBD),
                TADMessage.calibrateZero().toByteArray());
        assertEquals("30000.0", new String(TADMessage.setMaximum(30000).getParams()));
    }

    @Test
    public void textParametersArePaddedAndBounded() {
        // Weights take seven characters: large values are zero-padded on the left and small ones
        // get trailing zeros, so 15.0 gives "00015.0" and 1.5 gives "1.50000".
        assertEquals("00015.0", new String(TADMessage.calibrateWeight(15.0f).getParams()));
        assertEquals("1.50000", new String(TADMessage.calibrateWeight(1.5f).getParams()));
        assertEquals("0.25000", new String(TADMessage.calibrateWeight(0.25f).getParams()));

        assertEquals("1.5", new String(TADMessage.pretareCommand(1.5).getParams()));
        // A negative pretare is raised to "0.0".
        assertEquals("0.0", new String(TADMessage.pretareCommand(-2).getParams()));
        assertEquals("0", new String(TADMessage.pretareCommand(0.12345678).getParams()));

        assertEquals("9.80000", new String(TADMessage.setGravityAcceleration(9.8).getParams()));
        // A gravity of 10.5 is out of range, and 9.794 is sent in its place.
        assertEquals("9.79400", new String(TADMessage.setGravityAcceleration(10.5).getParams()));

        // a point, not the locale's comma, goes to the scale
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1.50000", new String(TADMessage.calibrateWeight(1.5f).getParams()));
            assertEquals("9.80000", new String(TADMessage.setGravityAcceleration(9.8).getParams()));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void receivedFramesAreCheckedPrintedAndCleared() {
        TADMessage zero = new TADMessage(TADMessage.calibrateZero().toByteArray());
        assertTrue(zero.isValid());
        assertEquals("Type: 57\nParam: ", zero.toString());
        zero.clear();
        assertEquals("00 00 00 00 00 00 00", zero.toHexString());

        byte[] corrupt = TADMessage.tareCommand(2).toByteArray();
        // Changing a parameter byte leaves the CRC unmatched, so the frame is invalid.
        corrupt[5]++;
        assertFalse(new TADMessage(corrupt).isValid());
    }
}
