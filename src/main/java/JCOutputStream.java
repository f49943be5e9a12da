import java.io.IOException;
import java.io.OutputStream;

//output stream writing through a StreamsInterface
public class JCOutputStream extends OutputStream {

    //reference to calling StreamsInterface class of objects
    private StreamsInterface myParent;

    //constructor that captures the reference to the calling StreamsInterface
    //necessary for connecting the write functions to appropriate calls
    public JCOutputStream(StreamsInterface parent) {
        myParent = parent;
    }

    //single byte write
    public void write(int writeThis) throws IOException {
        DebugOutput.displayDebugMessage("Thread: " + myParent.iThread + ", " +
                "Byte passed to JCOutputStream write one byte is " + writeThis, 5);
        try {
            myParent.writeOneByte(writeThis);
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

    //array write version
    public void write(byte[] arrayToWrite) throws IOException {
        //call down through the StreamsInterface class of objects to the writeByteArray call
        //for the correct device
        String aryStr = new String(arrayToWrite);
        DebugOutput.displayDebugMessage("Thread: " + myParent.iThread + ", " +
                "Array passed to JCInputStream write array is:\n" + aryStr, 5);
        try {
            myParent.writeByteArray(arrayToWrite);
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

    //offset write
    public void write(byte[] arrayToWrite, int offset, int numberBytesToWrite) throws IOException {
        if ((offset < 0) || (numberBytesToWrite < 0) || (offset + numberBytesToWrite > arrayToWrite.length)) {
            throw
                    new IndexOutOfBoundsException("Thread: " + myParent.iThread + ", " +
                            "offset or len parameter is invalid");
        }
        byte[] offsetArrayToWrite = new byte[numberBytesToWrite];

        // Builds the debug text from the whole caller array, not only the part being written.
        String aryStr = new String(arrayToWrite);
        DebugOutput.displayDebugMessage("Thread: " + myParent.iThread + ", " +
                "Array passed to JCOutputStream offset write array is:\n" + aryStr, 5);
        int k;

        //strip out the offset amount from the passed array to write from
        for (k = 0; k < offsetArrayToWrite.length; k++) {
            offsetArrayToWrite[k] = arrayToWrite[k + offset];
        }

        //output the stripped array
        String aryOffsetStr = new String(offsetArrayToWrite);
        DebugOutput.displayDebugMessage("Thread: " + myParent.iThread + ", " +
                "Array excerpt to be written in JCOutputStream is:\n" + aryOffsetStr, 5);
        try {
            //finally call down for the correct device to write the stripped array
            myParent.writeByteArray(offsetArrayToWrite);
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

    public void close() throws IOException {
        super.close();
        //then close the downstream objects
        myParent.close();
    }
}
