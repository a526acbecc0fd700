/*
 * Exercises JNIScale end to end against a ScaleBoard device plugged in at a serial port name. Each
 * test starts with a new board carrying a stable 1.25 kg, opens a scale on it, waits until the net
 * string reads " 1.250kg", and deletes the scale afterwards. Weights reach the scale
 * asynchronously, so checks on live values go through await, which polls for about five seconds.
 * Recorder keeps callback values in volatile fields so the test thread sees what the read thread
 * wrote. Some tests swap in another port or a custom Serial.Device to reach error cases.
 */
package com.elveria.tsscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import scale.ScaleBoard;
import serial.Serial;

/** Tests of JNIScale, on a port with a stand-in board plugged in. */
@RunWith(RobolectricTestRunner.class)
public class JNIScaleTest {

    private static final String PORT = "/dev/ttyTEST";

    private ScaleBoard board;
    private JNIScale scale;

    /** Records what the read thread hands to the callback. */
    static class Recorder implements TADCallback {
        volatile TADWeight weight;
        volatile boolean isStable, isTared, isZero;
        /**
         * ++ on a volatile field is not atomic, so these counts hold only while one thread at a
         * time calls the callbacks.
         */
        volatile int quickStables, calibrations, voltage;

        @Override
        public void onWeightUpdate(TADWeight weight, boolean isStable, boolean isTared, boolean isZero) {
            this.weight = weight;
            this.isStable = isStable;
            this.isTared = isTared;
            this.isZero = isZero;
        }

        @Override
        public void onQuickStable() {
            quickStables++;
        }

        @Override
        public void onCalibrationSwitchEvent() {
            calibrations++;
        }

        @Override
        public void onVoltageUpdate(int voltage) {
            this.voltage = voltage;
        }
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds in all, then evaluates the condition once
     * more so that a condition still false fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void awaitNet(String expected) throws InterruptedException {
        await(() -> expected.equals(scale.getStringNet()));
    }

    @Before
    public void open() throws InterruptedException {
        // A static field outlives any single JNIScale instance, so it is reset here before the
        // next scale opens.
        TADScale.weight = null;
        // The board must be plugged in before getScale opens the port; with nothing at the port
        // the scale is unusable, as mistakesAreRefused shows.
        board = ScaleBoard.plug(PORT);
        board.place(1.25, true);
        scale = JNIScale.getScale(PORT);
        // The leading space stands for a positive sign, and the three decimals come from the
        // board's default decimal setting of 3.
        awaitNet(" 1.250kg");
    }

    @After
    public void close() {
        scale.deleteScale();
    }

    @Test
    public void reopensOnTheLastPortAndWithABaudrate() throws InterruptedException {
        // getScale() without arguments is expected to reopen PORT, the port used last, which now
        // carries a new board holding 2.5 kg.
        scale.deleteScale();
        ScaleBoard.plug(PORT).place(2.5, true);
        scale = JNIScale.getScale();
        awaitNet(" 2.500kg");
        // the closed instance, once collected, leaves the open one alone
        System.gc();
        System.runFinalization();
        awaitNet(" 2.500kg");

        scale.deleteScale();
        // The serial library's Builder here ignores the baud rate, so this only checks that the
        // two-argument overload opens the named port.
        ScaleBoard.plug("/dev/ttyS4").place(3.0, true);
        scale = JNIScale.getScale("/dev/ttyS4", 115200);
        awaitNet(" 3.000kg");
    }

    @Test
    public void readsTheWeightAndItsFlags() throws InterruptedException {
        assertEquals(1.25f, scale.getFloatNet(), 1e-6);
        assertEquals("kg", scale.getStringUnit());
        assertTrue(scale.getStabFlag());
        assertFalse(scale.getTareFlag());
        assertFalse(scale.getZeroFlag());

        // At 0 kg the board's zero-status frame carries 1, which should set the zero flag, while
        // the unstable load clears the stability flag.
        board.place(0, false);
        await(() -> " 0.000kg".equals(scale.getStringNet()) && !scale.getStabFlag() && scale.getZeroFlag());
    }

    @Test
    public void stopsAndRestartsTheWeightStream() throws InterruptedException {
        // The board knows stream modes 0 continuous, 1 stable only, 2 once and 3 stop; 4 is out of
        // range and must be refused.
        assertFalse(scale.readWeightContinuous(4));
        assertTrue(scale.readWeightContinuous(3));
        Thread.sleep(300);
        board.place(2.0, true);
        Thread.sleep(300);
        assertEquals(" 1.250kg", scale.getStringNet());

        // Mode 2 makes the board send a single weight, so 2.000 arrives but the later 3.0 kg does
        // not until mode 0 restarts the stream.
        assertTrue(scale.readWeightContinuous(2));
        awaitNet(" 2.000kg");
        board.place(3.0, true);
        Thread.sleep(300);
        assertEquals(" 2.000kg", scale.getStringNet());

        assertTrue(scale.readWeightContinuous(0));
        awaitNet(" 3.000kg");
    }

    @Test
    public void callbackGetsWeightsFlagsAndQuickStable() throws InterruptedException {
        Recorder recorder = new Recorder();
        // Only the first callback is accepted; a second setCallback returns false while one is
        // set.
        assertTrue(scale.setCallback(recorder));
        assertFalse(scale.setCallback(new Recorder()));
        scale.setQuickStableCount(2);

        // With a count of 2 the test expects one quick-stable event for the steady 1.25 kg, and
        // the recheck after the sleep shows it does not repeat on every later stable frame.
        await(() -> recorder.quickStables == 1 && recorder.isStable);
        assertFalse(recorder.isTared || recorder.isZero);
        Thread.sleep(300);
        assertEquals(1, recorder.quickStables);

        // The tare moves the net to zero, a new stable reading, which is expected to raise a
        // second quick-stable event.
        assertTrue(scale.tare());
        await(() -> recorder.isTared && recorder.isZero && recorder.quickStables == 2);
    }

    @Test
    public void calibrationSwitchIsReported() throws InterruptedException {
        Recorder recorder = new Recorder();
        scale.setCallback(recorder);
        board.pressCalibrationSwitch();
        await(() -> recorder.calibrations == 1);
    }

    @Test
    public void voltageIsReported() throws InterruptedException {
        Recorder recorder = new Recorder();
        scale.setCallback(recorder);
        // The board reports its voltage only when asked, so the callback sees 11 only after
        // voltage() requests it.
        board.setVoltage(11);
        scale.voltage();
        await(() -> recorder.voltage == 11);
    }

    @Test
    public void taresReadsAndClearsTheTare() throws InterruptedException {
        board.place(1.5, true);
        awaitNet(" 1.500kg");
        assertTrue(scale.tare());
        // The tare text has no sign position, unlike the net string, because the board formats it
        // as the number followed by the unit.
        assertEquals("1.500kg", scale.getStringTare());
        assertEquals(1.5f, scale.getFloatTare(), 1e-6);
        await(() -> scale.getTareFlag() && " 0.000kg".equals(scale.getStringNet()));

        board.place(2.0, false);
        // With an unstable load the board answers a mode-0 tare with no parameters, which comes
        // back as the empty string.
        assertEquals("", scale.tareWithStringResult());
        board.place(2.0, true);
        assertEquals("2.000kg", scale.tareWithStringResult());

        assertTrue(scale.clearTare());
        await(() -> !scale.getTareFlag() && " 2.000kg".equals(scale.getStringNet()));

        // a board that answers a tare with one character
        scale.deleteScale();
        // This device answers only tare commands, whose type is the fourth byte of the command
        // frame, with the single character "0" as parameters; tare() must still report success.
        Serial.plug("/dev/ttyONE", new Serial.Device() {
            Serial port;

            @Override
            public void connected(Serial port) {
                this.port = port;
            }

            @Override
            public void received(byte[] data) {
                if (data[3] == TADMessage.TYPE_TARE) {
                    port.feed(new TADMessage(TADMessage.RESPONSE_HEADER, (short) 0, TADMessage.TYPE_TARE,
                            "0".getBytes()).toByteArray());
                }
            }
        });
        scale = JNIScale.getScale("/dev/ttyONE");
        assertTrue(scale.tare());
    }

    @Test
    public void presetsATare() throws InterruptedException {
        // Presetting 0.5 kg on the 1.25 kg load leaves a net of 1.25 - 0.5 = 0.75 kg.
        assertEquals("0.500kg", scale.pretare(0.5));
        assertEquals(0.5f, scale.getFloatTare(), 1e-6);
        await(() -> scale.getTareFlag() && " 0.750kg".equals(scale.getStringNet()));
    }

    @Test
    public void grossIsTheNetPlusTheTare() throws InterruptedException {
        assertEquals(1.25f, scale.getFloatGross(), 1e-6);
        board.place(1.5, true);
        assertTrue(scale.tare());
        board.place(2.0, true);
        await(() -> scale.getTareFlag() && " 0.500kg".equals(scale.getStringNet()));
        assertEquals(2.0f, scale.getFloatGross(), 1e-6);

        Locale locale = Locale.getDefault();
        // Under a German locale the decimal separator is a comma, yet the float getters must still
        // parse the board's point-separated text.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(1.5f, scale.getFloatTare(), 1e-6);
            assertEquals(2.0f, scale.getFloatGross(), 1e-6);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void zeroesOnlyWhenStable() throws InterruptedException {
        board.place(0.2, false);
        awaitNet(" 0.200kg");
        // The board refuses a mode-0 zero while the load is unstable by answering with a one-byte
        // parameter.
        assertFalse(scale.zero());

        board.place(0.2, true);
        assertTrue(scale.zero());
        await(() -> scale.getZeroFlag() && " 0.000kg".equals(scale.getStringNet()));
    }

    @Test
    public void settingsAreReadBack() throws InterruptedException {
        // The board stores each setting by command type and returns them in the 36-byte layout of
        // type 5, so readParameters must get back every value set here.
        assertTrue(scale.setScaleMode(2));
        assertTrue(scale.setMaxRange(60));
        assertTrue(scale.setFirstRange(30));
        assertTrue(scale.setMainUnitDeci(2));
        assertTrue(scale.setFdnPtr(1));
        assertTrue(scale.setBigFdnPtr(2));
        assertTrue(scale.setZeroTrackPtr(3));
        assertTrue(scale.setAutoZeroRangePtr(4));
        assertTrue(scale.setManualZeroRangePtr(5));

        ScaleSettings settings = scale.readParameters();
        assertEquals(2, settings.getMode());
        assertEquals("30.0", settings.getMax1());
        assertEquals("60.0", settings.getMax2());
        assertEquals(2, settings.getDecimal());
        assertEquals(1, settings.getDiv1());
        assertEquals(2, settings.getDiv2());
        assertEquals(3, settings.getZeroTracking());
        assertEquals(4, settings.getInitZero());
        assertEquals(5, settings.getSemiAutoZero());
        // Two decimals now shape the board's weight text, so the same load reads " 1.25kg".
        awaitNet(" 1.25kg");
    }

    @Test
    public void setsTheGravityAcceleration() {
        assertTrue(scale.setGravityAcceleration(9.81));
    }

    @Test
    public void calibratesZeroAndSpan() throws InterruptedException {
        // The board counts 5000 of dead load plus 10000 per kg: 5000 + 1.25 × 10000 = 17500. The
        // zero at 0.5 kg sets the zero point to 10000 counts; calibrating 2.5 kg (30000 counts) as
        // 4.0 kg makes the span (30000 - 10000) / 4 = 5000 counts per kg, so the net reads 4.000.
        assertEquals(17500, scale.getInternalCount());
        board.place(0.5, true);
        assertTrue(scale.setZeroPoint());
        awaitNet(" 0.000kg");

        board.place(2.5, true);
        assertTrue(scale.setCalibration(4.0f));
        awaitNet(" 4.000kg");
        assertEquals(30000, scale.getInternalCount());
    }

    @Test
    public void readsTheVersions() {
        assertEquals("SCALEBOARD 1.0", scale.getScaleVersion());
        assertEquals("0.2.5", JNIScale.getLibraryLibraryVersion());
    }

    @Test
    public void switchesCrcModeAndKeepsRepliesInStep() {
        // After the CRC switch, two commands in a row must each get their own reply, the tare
        // text, and not one left over from the switch.
        scale.crcOpen();
        assertTrue(TADMessage.crcFlag);
        scale.crcClose();
        assertFalse(TADMessage.crcFlag);
        assertEquals("1.250kg", scale.tareWithStringResult());
        assertEquals("1.250kg", scale.getStringTare());
    }

    @Test
    public void switchesThePlatform() throws InterruptedException {
        // With platform 1 the board sets bit 0x20 in the bitmask byte of each frame it sends,
        // which TADScale.platform is expected to follow.
        assertTrue(scale.receiveWeightDataFrom(1));
        await(() -> TADScale.platform == 1);
        assertTrue(scale.receiveWeightDataFrom(0));
        await(() -> TADScale.platform == 0);
    }

    @Test
    public void commandsFailAfterClosing() {
        // Commands on a deleted scale do not throw; each returns a failure value of its own type.
        scale.deleteScale();
        assertEquals("---ERR---", scale.getStringNet());
        assertFalse(scale.readWeightContinuous(0));
        assertFalse(scale.tare());
        assertFalse(scale.zero());
        assertFalse(scale.setScaleMode(0));
        assertEquals(-1, scale.getInternalCount());
        assertEquals("unknown", scale.getScaleVersion());
        assertNull(scale.readParameters());
    }

    @Test
    public void weightConvertsBetweenUnits() throws InterruptedException {
        Recorder recorder = new Recorder();
        scale.setCallback(recorder);
        await(() -> recorder.weight != null);
        TADWeight weight = recorder.weight;
        assertEquals(" 1.250kg", weight.getWeightString());
        assertEquals(1250.0, weight.getWeightInUnit(TADWeight.GRAM), 1e-9);
        // Unit lookups work both ways and ignore case: "KG" gives the KILOGRAM value and POUND
        // gives back "lb".
        assertEquals(TADWeight.KILOGRAM, weight.unitToValue("KG"), 0);
        assertEquals("lb", weight.valueToUnit(TADWeight.POUND));
    }

    @Test
    public void mistakesAreRefused() {
        // Five decimals are refused, and the board keeps its default of 3.
        assertFalse(scale.setMainUnitDeci(5));
        assertEquals(3, scale.readParameters().getDecimal());

        scale.deleteScale();
        // With nothing plugged in at this port the scale is still returned, but every command
        // fails, and setQuickStableCount must not throw.
        scale = JNIScale.getScale("/dev/ttyNONE");
        assertEquals("---ERR---", scale.getStringNet());
        assertFalse(scale.tare());
        assertFalse(scale.setCallback(new Recorder()));
        scale.setQuickStableCount(2);
    }
}
