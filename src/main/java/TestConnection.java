/*
 * Connection with no device behind it: it hands out an empty ConnectionStreams, reports a buffer
 * size of zero, ignores size changes and closes without doing anything.
 */
import java.io.IOException;

public class TestConnection extends BaseConnection
{
	public TestConnection(DeviceInfo di, int iThreadNum) throws InvalidDeviceForConnection
	{
		super(di, iThreadNum);
	}
	
	public ConnectionStreams getStreams(boolean bCreating, int iThreadNum) throws IOException
	{
		iThread = iThreadNum;
		return new ConnectionStreams();
	}
	
	public int getBufferSize()
	{
		return 0;
	}
	
	public void setBufferSize(int iNewBufferSize)
	{
		return;
	}
	
	public void close() throws IOException
	{
		return;
	}
}
