/*
 * Passes each read call through to a wrapped InputStream unchanged, holding this object's lock so
 * concurrent readers never run inside the wrapped stream at once.
 */
import java.io.IOException;
import java.io.InputStream;

//synchronizes reads from the wrapped input stream
public class ProxyInputStream extends InputStream {

    protected InputStream pxyIS;

    public ProxyInputStream(InputStream is) {
        pxyIS = is;
    }

    public int read() throws IOException {
        return myRead();
    }

    public int read(byte[] arr) throws IOException {
        return myRead(arr);
    }

    public int read(byte[] arr, int off, int len) throws IOException {
        return myRead(arr, off, len);
    }

    /**
     * The three helpers share one lock, so a single-byte read waits for any array read in
     * progress.
     */
    private synchronized int myRead() throws IOException {
        return pxyIS.read();
    }

    private synchronized int myRead(byte[] arr) throws IOException {
        return pxyIS.read(arr);
    }

    private synchronized int myRead(byte[] arr, int off, int len) throws IOException {
        return pxyIS.read(arr, off, len);
    }
}
