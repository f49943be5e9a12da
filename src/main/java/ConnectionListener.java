import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

/**
 * Class: ConnectionListener<BR>
 * Description: A separate thread used to initialize necessary services and<BR>
 * listen for, allowing further connection, to proxy clients.  Will create all<BR>
 * other detached threads necessary to serve requests and deal with device IOs.<BR>
 *<BR>
 * Creates threads with the following classes: <BR>
 * <BR>
 * - ConnectionThread<BR>
 * - DeviceService<BR>
 * - ProxyStatus<BR>
 *<BR>
 */

class ConnectionListener extends Thread {
	// Use a counter to keep track of connections
	int connectionNumber = 0;
	// Hold information about the files we can serve
	private String rootDirectory = "";
	private String index = "";
	// The group of connection threads - we add a connection number for easy debugging
	private ConnectionManager connectionList;
	private boolean bDone = false;

	// The server socket that listens for connections
	private ServerSocket s; 

	// The status server
	private ProxyStatus sServerState;
	private boolean bDebug = false;
	private int miniWebPort = -1;

	
	/**
	* Constructor, reads the listening port from the preferences
	*/
		
	ConnectionListener() {
		Integer iPort = (Integer) Preferences.getValue(Preferences.KEY_MINI_PORT);		
		// miniWebPort always starts at -1, so the preference always supplies the port.
		if (miniWebPort < 0) {
			miniWebPort = iPort.intValue();
		}
		setPriority(Thread.MAX_PRIORITY);
	}

	/**
	* run() will kick off the actual listening on the socket.  As each connection comes in,<BR>
	* a new Thread will be created and added to the connection manager.  The run function 
	* will then repeat.<BR>
	*<BR>
	* @see ConnectionThread
	*/ 
	public void run() {
         
		connectionList = new ConnectionManager(); 
        String sDate = (new Date()).toString();
		// Open a new listening socket
		try {
			// Backlog of 30 pending connections; failure here ends the thread without serving
			// anything.
			s = new ServerSocket(miniWebPort, 30);
			// The status server shares the connection group so it can see active connection
			// threads.
			sServerState = new ProxyStatus(connectionList);
		} catch (Exception e) {
			DebugOutput.displayDebugMessage("ConnectionListener - run - Unable to open port.  Please exit webserver.", 2);
			return;
		}
		try {
            DebugOutput.displayDebugMessage((sDate + " Ready, serving from " + InetAddress.getLocalHost().getHostName()), 2);
		} catch (Exception e) {
			DebugOutput.displayDebugMessage("ConnectionListener - run - Difficulty in acquiring host name.  Network may be down.", 2);
		}
              
       	try {
			DeviceService ds = new DeviceService(connectionList);
		
			// Start the daemon that will listen for status requests
			sServerState.start();

			while (!bDone) {
				// Blocks until a client connects; bDone is never set here, so the loop only ends
				// on an exception.
				Socket connection = s.accept();
				// The counter only labels threads for debugging and is not reused.
				connectionNumber++;
        		
				// Fire up the actual connections thread
				ConnectionThread t = new ConnectionThread(connectionList, connection, connectionNumber, "Connection number: " + connectionNumber, ds);
				t.start();
				// Yielding lets the new connection thread start before the next accept.
				Thread.yield();
			}
		} catch (Exception e) {			
			DebugOutput.displayDebugMessage("ConnectionListener - run - An error has occured while making a connection.", 1);
			DebugOutput.displayDebugMessage("ConnectionListener - run - No more connections will be made until you exit and restart application.", 1);
		}
	}
}
