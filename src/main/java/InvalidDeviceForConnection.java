/**
 * Thrown when a device cannot be joined through a connection type, or when no usable device is
 * found; the message tells why.
 */
public class InvalidDeviceForConnection extends Exception {
	public InvalidDeviceForConnection(String message) {
		super(message);
	}
}
