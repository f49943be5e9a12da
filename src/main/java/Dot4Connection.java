import java.io.IOException;

/**
 * Implementation of a BaseConnection for handling Dot4 connectivity through the d4Channel library.
 *
 */
public class Dot4Connection extends BaseConnection {

    /**
     * Read once when the class loads, so changing these settings later does not affect new
     * connections. The creation timeout is not used in this class.
     */
    private static final Integer SOCKET_CREATION_TIMEOUT_VALUE =
        (Integer) Preferences.getValue(Preferences.KEY_TIMEOUT_CREATE);
    private static final Integer SOCKET_READINGINPUT_TIMEOUT_VALUE =
        (Integer) Preferences.getValue(Preferences.KEY_TIMEOUT_READ);
    private StreamsInterface si = null;

    /**
     * Constructor for Dot4Connection.  Creates the Dot4 channel.
     *
     * @param di DeviceInfo object for the Dot4 device
     * @param iThreadNum integer value of the thread number
     */
    public Dot4Connection(DeviceInfo di, int iThreadNum) throws InvalidDeviceForConnection {
        super(di, iThreadNum);
        // Opening the channel in the constructor means an unreachable device fails here with
        // InvalidDeviceForConnection rather than on first use.
        createDot4Socket();
    }

    /**
     * Gets the Input and OutputStreams from the si object.  If bCreating
     * is false, the channel is closed and reopened first.
     *
     * @param bCreating boolean whether to create the connection or not
     * @param iThreadNum int for the primary thread handler number
     * @return the input and output streams for communicating with the socket,
     *         or null if the channel could not be opened
     * @exception IOException thrown when an error is encountered while doing input / output stream communication
     */
    public ConnectionStreams getStreams(boolean bCreating, int iThreadNum) throws IOException {

        iThread = iThreadNum;

        DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                 "Getting streams.", 5);
        
        ConnectionStreams cs = new ConnectionStreams();
        try {
            // If not already created, then create the streams
            if (!bCreating) {
                // Close the just serviced socket
                close();
                // Reopening depends on si still existing; close only closes it, and clearSocket is
                // the place that drops the reference.
                si.openADot4Channel();
            }

            cs.in = si.getInputStream(iThread);
            cs.out = si.getOutputStream(iThread);
        } catch (InvalidDeviceForConnection idfc) {
            // A failed reopen returns null instead of throwing, so callers must check for null
            // before using the streams.
            cs = null;
        }
        return cs;
    } // end getStreams()

    public int getBufferSize() {
        return bufSize;
    }

    public void setBufferSize(int size) {
        bufSize = size;
    }

    /**
     * Prepares to close
     *
     * @exception IOException thrown when the si socket close fails
     */
    public void close() throws IOException {

        // Unlike EIOConnection.close there is no null check; this relies on the constructor having
        // assigned si.
        si.close();
    } // end close()

    /**
     * Method handles creating the Dot4 socket using the Dot4 specific d4Channel library.
     *
     * @exception InvalidDeviceForConnection thrown when the Dot4 channel cannot be created
     */
    private void createDot4Socket() throws InvalidDeviceForConnection {

        // Clear the si
        clearSocket();            

        try {
            si = new StreamsInterface(devInfo.getAddress(), devInfo.getChannel(), getBufferSize(), iThread);

            // The setting is in milliseconds; this division only scales the logged value, so 2500
            // logs as 2 seconds while the full value is passed on.
            int seconds = SOCKET_READINGINPUT_TIMEOUT_VALUE.intValue() / 1000;
            DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                    "Dot4Connection - Setting socket timeout value to: " + seconds +
                    " seconds", 4);
            try {
                // A missing or blocked native library leaves the channel without a read timeout
                // but still usable, so the error is only logged.
                si.setTimeout(SOCKET_READINGINPUT_TIMEOUT_VALUE);
            } catch (UnsatisfiedLinkError ule) {
                DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                          "Could not find d4Channel library: " +
                          ule.getMessage(), 1);
            } catch (SecurityException se) {
                DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                          "Problem with d4Channel library: " +
                          se.getMessage(), 1);
            }

            DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                    "Dot4Connection - Setting socket send buffer size to: " + 
                    getBufferSize(), 4);

            DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                    "Dot4Connection - Setting socket receive buffer size to: " + 
                    getBufferSize(), 4);
        } catch (InvalidDeviceForConnection e) {
            throw e;
        }
    } // end createDot4Socket()

    /**
     * Method to clear zero out the socket
     */
    private void clearSocket() {
        // Closes and drops any previous channel before a new one is created so two channels are
        // never held for the same connection.
        if (si != null) {
            try {
                close();
            } catch (IOException e) {
                // If an exception occurs, we're going to make the si NULL anyway.
            }
            si = null;
        }
    } // end clearSocket()

} // end Dot4Connection
