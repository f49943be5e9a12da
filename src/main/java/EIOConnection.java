import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * Implementation of a BaseConnection for handling EIO connectivity with
 * a TCP/IP socket connection stream mode.
 *
 */
public class EIOConnection extends BaseConnection {

    /**
     * Both timeouts are in milliseconds and read once at class load.
     */
    private static final Integer SOCKET_CREATION_TIMEOUT_VALUE =
        (Integer) Preferences.getValue(Preferences.KEY_TIMEOUT_CREATE);
    private static final Integer SOCKET_READINGINPUT_TIMEOUT_VALUE =
        (Integer) Preferences.getValue(Preferences.KEY_TIMEOUT_READ);
    private Socket socket = null;

    /**
     * Constructor for EIOConnection.  Creates the socket connection.
     *
     * @param di DeviceInfo object for the EIO device
     * @param iThreadNum integer value of the thread number
     */
    public EIOConnection(DeviceInfo di, int iThreadNum) throws InvalidDeviceForConnection {
        super(di, iThreadNum);
        // Connecting in the constructor means an unreachable device fails here with
        // InvalidDeviceForConnection rather than on first use.
        createEIOSocket();
    }

    /**
     * Gets the OutputStream and InputStream from the socket.  If bCreating
     * is false, the socket is reopened first.
     *
     * @param bCreating boolean whether to create the connection or not
     * @param iThreadNum int for the primary thread handler number
     * @return the input and output streams for communicating with the socket,
     *         or null if the socket could not be reopened
     * @exception IOException thrown when an error is encountered while doing input
     *                        / output stream communication
     */
    public ConnectionStreams getStreams(boolean bCreating, int iThreadNum) throws
        IOException {

        // Only need to capture the iThread on the getStreams() method
        iThread = iThreadNum;
        
        ConnectionStreams cs = new ConnectionStreams();
        try {
            // If not already created, then create the streams
            if (!bCreating) {
                // Reopen the socket
                createEIOSocket();
            }
            
            cs.out = socket.getOutputStream();
            cs.in = socket.getInputStream();            
        } catch (InvalidDeviceForConnection e) {
            // A failed reconnect returns null instead of throwing, so callers must check before
            // using the streams.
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
     * @exception IOException thrown when the socket close fails
     */
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    } // end close()

    /**
     * Method handles creating the EIO socket.
     *
     * @exception InvalidDeviceForConnection thrown when the socket connection
     *            was not successful
     */
    private void createEIOSocket() throws InvalidDeviceForConnection {

        // Clear the socket
        clearSocket();

        // Open the socket and fail if the socket creation fails
        socket = SocketOpener.openSocket(devInfo.getAddress(), devInfo.getChannel(), SOCKET_CREATION_TIMEOUT_VALUE, iThread);

        // SocketOpener signals failure with null, which is turned into the exception the
        // constructor and getStreams expect.
        if (socket == null) {
            throw new InvalidDeviceForConnection("createEIOSocket - EIO Socket connection was not successful.");
        }

        try {
            int seconds = SOCKET_READINGINPUT_TIMEOUT_VALUE.intValue() / 1000;
            DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                    "EIOConnection - Setting socket timeout value to: " +
                    Integer.toString(seconds) + " seconds", 4);
            // Read timeout in milliseconds, so reads that block longer throw
            // SocketTimeoutException instead of hanging the thread. Failing to set it is logged
            // and not fatal.
            socket.setSoTimeout(SOCKET_READINGINPUT_TIMEOUT_VALUE);
        } catch (SocketException e) {
            DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                    "EIOConnection - Unable to set the socket timeout value", 2);
        }
        try {
            DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                    "EIOConnection - Setting socket send buffer size to: " + getBufferSize(), 4);
            // The send buffer size is a hint to the operating system; failure is logged and the
            // connection is kept.
            socket.setSendBufferSize(getBufferSize());
        } catch (SocketException e) {
            DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                    "EIOConnection - Unable to set the socket send buffer size", 2);
        }
        DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                "EIOConnection - Setting socket receive buffer size to: " + getBufferSize(), 4);            
    } // end createEIOSocket()    

    /**
     * Method to clear zero out the socket
     */
    private void clearSocket() {
        // Closes and drops any previous socket before reconnecting so the old connection is
        // released.
        if (socket != null) {
            try {
                close();
            } catch (IOException e) {
                // If an exception occurs, we're going to make the socket NULL anyway.
            }
            socket = null;
        }
    } // end clearSocket()

} // end EIOConnection
