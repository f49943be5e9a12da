import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that forwards every read to its StreamsInterface parent and turns native library
 * link or security failures into IOException so callers only handle stream errors.
 */
public class JCInputStream extends InputStream {

    //reference to calling StreamsInterface class of objects
    private StreamsInterface myParent;

    //constructor that captures the reference to the calling StreamsInterface
    //necessary for connecting the read functions to appropriate calls
    public JCInputStream(StreamsInterface parent) {
        myParent = parent;
    }


    //single byte read
    public int read() throws IOException {
        byte[] arrayToRead = new byte[1];
        DebugOutput.displayDebugMessage("Thread: " + myParent.iThread + ", " +
                "Inside JCInputStream read()", 5);
        try {
            //base level read function uses array read for a length of 1
            // When it loads no byte, the end of the stream is returned as -1.
            if (read(arrayToRead, 0, 1) < 1)
                return -1;
            // Masks the signed byte into 0..255 so a data byte of 0xFF is not returned as -1,
            // which callers would take as end of stream.
            return arrayToRead[0] & 0xFF;
        } catch (UnsatisfiedLinkError ule) {
            DebugOutput.displayDebugMessage("Thread: " + myParent.iThread + ", " +
                    "Could not find d4Channel library: " + ule.getMessage(), 1);
            // The cause and message are only logged, not carried in the IOException.
            throw new IOException();
        } catch (SecurityException se) {
            DebugOutput.displayDebugMessage("Thread: " + myParent.iThread + ", " +
                    "Problem with d4Channel library: " + se.getMessage(), 1);
            throw new IOException();
        }
    }

    //array read version
    public int read(byte[] arrayToRead) throws IOException {
        try {
            //call down through the StreamsInterface class of objects
            return myParent.read(arrayToRead);
        } catch (UnsatisfiedLinkError ule) {
            DebugOutput.displayDebugMessage("Thread: " + myParent.iThread + ", " +
                    "Could not find d4Channel library: " + ule.getMessage(), 1);
            throw new IOException();
        } catch (SecurityException se) {
            DebugOutput.displayDebugMessage("Thread: " + myParent.iThread + ", " +
                    "Problem with d4Channel library: " + se.getMessage(), 1);
            throw new IOException();
        }
    }

    //offset read
    public int read(byte[] arrayToRead, int offset, int numberBytesToRead) throws IOException {
        int bytesLoaded = 0;
        // Bounds are checked before anything is read; a zero length returns 0 without calling the
        // parent, as InputStream requires.
        if ((offset < 0) || (numberBytesToRead < 0) || (offset + numberBytesToRead > arrayToRead.length)) {
            throw
                    new IndexOutOfBoundsException("Thread: " + myParent.iThread + ", " +
                            "offset or len parameter is invalid");
        }
        // A scratch buffer of exactly numberBytesToRead bytes is filled first because the parent
        // read takes no offset.
        byte[] offsetArrayToRead = new byte[numberBytesToRead];

        if (numberBytesToRead == 0)
            return 0;
        else {
            try {
                bytesLoaded = myParent.read(offsetArrayToRead);
            } catch (UnsatisfiedLinkError ule) {
                DebugOutput.displayDebugMessage("Thread: " + myParent.iThread + ", " +
                        "Could not find d4Channel library: " + ule.getMessage(), 1);
                throw new IOException();
            } catch (SecurityException se) {
                DebugOutput.displayDebugMessage("Thread: " + myParent.iThread + ", " +
                        "Problem with d4Channel library: " + se.getMessage(), 1);
                throw new IOException();
            }

            //display the number of bytes just read
            DebugOutput.displayDebugMessage("Thread: " + myParent.iThread + ", " +
                    "Number of bytes loaded in offset read is: " + bytesLoaded, 3);
            int i = 0;

            //fill the caller's array with the bytes loaded, none when the read failed,
            //starting at position offset
            for (i = 0; i < bytesLoaded; i++) {
                arrayToRead[i + offset] = offsetArrayToRead[i];
            }

            return bytesLoaded;
        }
    }

    /**
     * Closes this stream before the parent, so the parent is closed even though the base close
     * does nothing.
     */
    public void close() throws IOException {
        super.close();
        //then close the downstream objects
        myParent.close();
    }

    /**
     * Never throws; a link or security failure is logged and reported as 0 bytes available.
     */
    public int available() {
        try {
            return myParent.available();
        } catch (UnsatisfiedLinkError ule) {
            DebugOutput.displayDebugMessage("Thread: " + myParent.iThread + ", " +
                    "Could not find d4Channel library: " + ule.getMessage(), 1);
        } catch (SecurityException se) {
            DebugOutput.displayDebugMessage("Thread: " + myParent.iThread + ", " +
                    "Problem with d4Channel library: " + se.getMessage(), 1);
        }
        return 0;
    }
}
