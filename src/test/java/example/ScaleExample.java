/*
 * Runs the library end to end against a ScaleBoard: the board is plugged in and loaded before
 * getScale opens the port, a callback prints every event, and the test reads the net weight,
 * tares, reads the parameters and closes the scale. It asserts nothing and only prints. The sleeps
 * give the read thread time to deliver weights, which arrive asynchronously.
 */
package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elveria.tsscale.JNIScale;
import com.elveria.tsscale.ScaleSettings;
import com.elveria.tsscale.TADCallback;
import com.elveria.tsscale.TADWeight;

import scale.ScaleBoard;

/**
 * The README's example: a scale on the default port, /dev/ttyS3, with 1.25 kg on it. Run it with
 * mvn -B -q test -Dtest=ScaleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleExample {

    @Test
    public void run() throws InterruptedException {
        // the stand-in board at the other end of the port
        ScaleBoard board = ScaleBoard.plug("/dev/ttyS3");
        board.place(1.25, true);

        JNIScale scale = JNIScale.getScale();
        scale.setCallback(new TADCallback() {
            @Override
            public void onWeightUpdate(TADWeight weight, boolean isStable, boolean isTared, boolean isZero) {
                System.out.println("weight update: " + weight.getWeightString()
                        + (isStable ? " stable" : " unstable") + (isTared ? " tared" : ""));
            }

            @Override
            public void onQuickStable() {
                System.out.println("quick stable");
            }

            @Override
            public void onCalibrationSwitchEvent() {
                System.out.println("calibration switch pressed");
            }

            @Override
            public void onVoltageUpdate(int voltage) {
                System.out.println("voltage: " + voltage);
            }
        });
        Thread.sleep(500);
        System.out.println("net: " + scale.getStringNet());

        // For this load the tare text is "1.250kg"; after the sleep the net is expected to read
        // zero.
        System.out.println("tare: " + scale.tareWithStringResult());
        Thread.sleep(300);
        System.out.println("net: " + scale.getStringNet());

        // readParameters returns null once the scale is closed, so it has to come before
        // deleteScale.
        ScaleSettings settings = scale.readParameters();
        System.out.println("parameters: first range " + settings.getMax1() + ", maximum "
                + settings.getMax2() + ", decimals " + settings.getDecimal());
        scale.deleteScale();
    }
}
