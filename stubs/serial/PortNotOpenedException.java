// Stand-in for the serial-port library, which no registry here serves: see README.
package serial;

public class PortNotOpenedException extends SerialException {

    public PortNotOpenedException(String message) {
        super(message);
    }
}
