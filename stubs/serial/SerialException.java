// Stand-in for the serial-port library, which no registry here serves: see README.
package serial;

public class SerialException extends Exception {

    public SerialException(String message) {
        super(message);
    }
}
