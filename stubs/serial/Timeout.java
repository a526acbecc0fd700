// Stand-in for the serial-port library, which no registry here serves: see README.
package serial;

/** How long a read waits for its bytes. */
public class Timeout {

    final int millis;

    private Timeout(int millis) {
        this.millis = millis;
    }

    public static Timeout simpleTimeout(int millis) {
        return new Timeout(millis);
    }
}
