/*
 * Base for device connections: the constructor checks a DeviceInfo and keeps its own DeviceInfo
 * built from the same fields. Subclasses supply streams, buffer size and close, and the getters
 * read the stored device details.
 */
import java.io.IOException;

public abstract class BaseConnection {
	/**
	 * Read from Preferences once, when the class loads, so it is the starting buffer size of every
	 * connection.
	 */
	public static final Integer DEFAULT_BUFFER_SIZE = (Integer)Preferences.getValue(Preferences.KEY_READ_BUFFER_SIZE);
	
	protected DeviceInfo devInfo;
	protected int bufSize = BaseConnection.DEFAULT_BUFFER_SIZE.intValue();
	protected int iThread = -1;
	
	public BaseConnection(DeviceInfo di, int iThreadNum) throws InvalidDeviceForConnection {
		iThread = iThreadNum;
		// A null address or name, or a channel or index of -1, rejects the device, so every stored
		// DeviceInfo has all four set.
		if (di.getAddress() == null || di.getChannel() == -1 || di.getName() == null || di.getIndex() == -1) {
			throw new InvalidDeviceForConnection("Thread: " + iThread + ", " + "BaseConnection - Invalid Device info");					   
		} else {
			// A new DeviceInfo is built from di's fields, so the connection does not hold the
			// caller's object.
			this.devInfo = new DeviceInfo(di.getIndex(), di.getConnectionType(), di.getName(), di.getAddress(), di.getChannel());
		}
	}
	
	
	public abstract ConnectionStreams getStreams(boolean bNewStreams, int iThreadNum) throws IOException;
	public abstract int getBufferSize();
	public abstract void setBufferSize(int size);
	public abstract void close() throws IOException;
	
	public String getConnectionType() { return devInfo.getConnectionType(); }
	public String getDeviceName() { return devInfo.getName(); }
	public String getDeviceAddress() { return devInfo.getAddress(); }
	public int getDeviceChannel() { return devInfo.getChannel(); }
	public int getConnectionIndex() { return devInfo.getIndex(); }
	
}
