// Stand-in for the serial-port library, which no registry here serves: see README.
package serial;

public class SerialIOException extends SerialException {

    public SerialIOException(String message) {
        super(message);
    }
}
