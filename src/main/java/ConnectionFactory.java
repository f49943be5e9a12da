/*
 * Builds one connection per usable device and keeps them in a list that callers reach by list
 * position, by device address or through a current-position cursor. In test-localization mode
 * every device gets a TestConnection. Otherwise an EIOConnection is tried first and must pass an
 * HTTP HEAD probe, with a Dot4Connection as the fallback; devices that fail both are skipped.
 */
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class ConnectionFactory {
	private Vector listOfConnections = new Vector();
	/**
	 * Stays -1 until setCurrentConnection is called, and the no-argument getters use it as a list
	 * position.
	 */
	private int currentConnectionIndex = -1;
	int iThread = -1;
	public ConnectionFactory() { 
	 }

	public ConnectionFactory(Vector devices, int iThreadNum, boolean bTestLocalization) {
		iThread = iThreadNum;		
		int devCount = 0;
		// Skipped devices leave no gap, so a list position can be lower than the device's position
		// in the vector; with devices A, B and C where B fails, C sits at position 1.
		for (int count = 0; count < devices.size(); count++) {
			DeviceInfo dev = (DeviceInfo)devices.elementAt(count);
			// Test localization uses test connections for every device
			if (bTestLocalization) {
				try {
					this.CreateTestConnection(dev);
					DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Added " + dev.getName() + " to index " + devCount + " as a TestConnection", 2);
					devCount++;
					// Sleep to slow this little baby down
					try {
						// Waits two seconds after each test connection is created, so n devices
						// take about 2n seconds to build.
						Thread.sleep(2000);
					} catch (InterruptedException e2) {
					}
						
				} catch (InvalidDeviceForConnection ifdc) {
					//No - go do the next connection
				}				
			} else {
				try {
					this.CreateEIOConnection(dev);
					DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Added " + dev.getName() + " to index " + devCount + " as a EIOConnection", 2);
					devCount++;
				} catch (InvalidDeviceForConnection ifdc1) {
					try {
						DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Failed to add " + dev.getName() + " to index " + devCount + " as an EIOConnection: " + ifdc1.getMessage(), 2);						
						this.CreateDot4Connection(dev);
						DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Added " + dev.getName() + " to index " + devCount + " as a Dot4Connection", 2);
						devCount++;
					} catch (InvalidDeviceForConnection ifdc2) {
						DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Failed to add " + dev.getName() + " to index " + devCount + " as a Dot4Connection: " + ifdc2.getMessage(), 2);
						DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Out of connection types for this device: " + dev.getName(), 2);
					}
				}
			}
		}
		DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "devCount = " + devCount, 2);
	}
	
	/**
	 * The list starts as an empty Vector, so this returns -1 only if it has been set to null.
	 */
	public int getNumberOfConnectionsCreated() {
		if (listOfConnections != null) {
			return listOfConnections.size();
		} else {
			return -1;
		}
	}
	
	public int getConnectionIndex(int index) {
		BaseConnection bc = getConnection(index);
		return bc.getConnectionIndex();
	}
	
	public String getConnectionType(int index) {
		BaseConnection bc = getConnection(index);
		return bc.getConnectionType();		
	}
	/**
	 * With the cursor still at -1, elementAt throws ArrayIndexOutOfBoundsException.
	 */
	public String getConnectionType() {
		BaseConnection bc = getConnection(currentConnectionIndex);
		return bc.getConnectionType();		
	}
	
	public String getDeviceName(int index) {
		BaseConnection bc = getConnection(index);
		return bc.getDeviceName();		
	}
	public String getDeviceName() {
		BaseConnection bc = getConnection(currentConnectionIndex);
		return bc.getDeviceName();		
	}
	
	public String getDeviceAddress(int index) {
		BaseConnection bc = getConnection(index);
		return bc.getDeviceAddress();		
	}
	public String getDeviceAddress() {
		BaseConnection bc = getConnection(currentConnectionIndex);
		return bc.getDeviceAddress();		
	}
	
	public int getDeviceChannel(int index) {
		BaseConnection bc = getConnection(index);
		return bc.getDeviceChannel();
	}
	
	
	/**
	 * Linear scan that returns the first connection whose address equals the argument, or null
	 * when none matches; the addresses are never null because BaseConnection rejects a null
	 * address.
	 */
	public BaseConnection getConnection(String address) {
		if (listOfConnections != null) {
			for (Iterator i = listOfConnections.iterator();i.hasNext(); ) {
				BaseConnection baseDev = (BaseConnection)i.next();
				if (baseDev.getDeviceAddress().equals(address)) {
					return baseDev;
				}		
			}
			return null;
		} else {
			return null;
		}
	}
	
	public BaseConnection getConnection(int index) {
		if (listOfConnections != null) {
			return (BaseConnection)listOfConnections.elementAt(index);
		} else {
			return null;
		}
	}
	public BaseConnection getConnection() {
		DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "Getting connection, currentConnectionIndex = " + currentConnectionIndex, 5);
		if (listOfConnections != null) {
			return (BaseConnection)listOfConnections.elementAt(currentConnectionIndex);
		} else {
			return null;
		}
	}
	
	public void addConnection(BaseConnection bc, int index) {
		if (listOfConnections == null) {
			listOfConnections = new Vector();
		}
		// insertElementAt shifts the element at index and those after it up by one, so index must
		// be between 0 and the current size.
		listOfConnections.insertElementAt(bc, index);
	}
	
	public void setCurrentConnection(int index) {
		currentConnectionIndex = index;
	}
	
	public int getCurrentConnection() {
		return currentConnectionIndex;
	}

	public void CreateTestConnection(DeviceInfo dev) throws InvalidDeviceForConnection {
		TestConnection test = new TestConnection(dev, iThread);
		listOfConnections.addElement(test);
	}

	public void CreateDot4Connection(DeviceInfo dev) throws InvalidDeviceForConnection {
		Dot4Connection dt4 = new Dot4Connection(dev, iThread);
		listOfConnections.addElement(dt4);
	}

	/**
	 * The connection is added only if the probe succeeds; on a 404 answer or any IOException it is
	 * closed and the device is rejected, and the caller then tries Dot4.
	 */
	public void CreateEIOConnection(DeviceInfo dev) throws InvalidDeviceForConnection {
		EIOConnection eio = new EIOConnection(dev, iThread);
		// Need to check that this is at least an EWS printer
		byte buf[] = new byte[2048];
		
		try {
			eio.getStreams(true, this.iThread).out.write("HEAD /hp/device/this.LCDispatcher HTTP/1.1\r\nHost: 127.0.0.1:5225\r\n\r\n".getBytes());
			int iCount = 0;
			String strBuf = "";
			do {
				iCount = eio.getStreams(true, this.iThread).in.read(buf);
				strBuf = new String(buf);	
			} while (strBuf.equals(""));
			// Only a 404 status line, in HTTP/1.1 or HTTP/1.0 and in any case, rejects the device;
			// any other reply is accepted.
			if (strBuf.toUpperCase().startsWith("HTTP/1.1 404") || strBuf.toUpperCase().startsWith("HTTP/1.0 404")) {
				eio.close();
				throw new InvalidDeviceForConnection("IP device does not have HP Chai EWS");
			}
		} catch (IOException io) {
			// Any IO failure during the probe rejects the device, closed, rather than propagating.
			try { eio.close(); } catch (IOException e) { }
			throw new InvalidDeviceForConnection("IP device does not have HP EWS");	
		}
		
		// Reached only when the probe raised no exception and the reply was not a 404.
		listOfConnections.addElement(eio);
		
	}

}
