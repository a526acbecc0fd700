/*
 * Checks that TADReadThread drops a reply whose CRC does not match and still delivers the good one
 * after it: the device feeds both as soon as the port opens, the test polls the queue for about
 * five seconds, and exactly one message must be there.
 */
package com.elveria.tsscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import serial.Serial;
import serial.Timeout;

@RunWith(RobolectricTestRunner.class)
public class TADReadThreadTest {

    private static byte[] reply(String text) {
        return new TADMessage(TADMessage.RESPONSE_HEADER, (short) 0, TADMessage.TYPE_TARE, text.getBytes())
                .toByteArray();
    }

    @Test
    public void replyWithAWrongChecksumIsDropped() throws Exception {
        byte[] corrupt = reply("9.900kg");
        // Raising the last CRC byte breaks the check without changing the frame's length, so the
        // reader stays aligned for the next frame.
        corrupt[corrupt.length - 1]++;
        Serial.plug("/dev/ttyREAD", new Serial.Device() {
            @Override
            public void connected(Serial port) {
                port.feed(corrupt);
                port.feed(reply("1.000kg"));
            }

            @Override
            public void received(byte[] data) {
            }
        });
        Serial serial = new Serial.Builder("/dev/ttyREAD", 9600).create();
        serial.setTimeout(Timeout.simpleTimeout(1000));
        TADReadThread reader = new TADReadThread(serial);
        reader.start();

        for (int i = 0; i < 100 && reader.getQueue().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("1.000kg", new String(reader.getQueue().poll().getParams()));
        assertNull(reader.getQueue().poll());
        // The read in the serial library used here returns early on an interrupt, so the thread
        // need not wait out the one-second timeout.
        reader.stopRunning();
        reader.interrupt();
        serial.close();
    }
}
