/*
 * Holds the input and output streams of one connection; both start as null.
 */
import java.io.InputStream;
import java.io.OutputStream;

class ConnectionStreams {
	InputStream in = null;
	OutputStream out = null;
}
