import java.io.IOException;
import java.net.Socket;

class SocketOpener implements Runnable
{
	private String host;
	private int port;
	private Socket socket;
	private int			iThread = -1;


	//Takes a host, port, and milliseconds to
	//wait for Socket to open before giving up.
	//Returns a valid Socket on success.
	//Unlike new Socket(), on timeout, returns null Socket instead of throwing.
	public static Socket openSocket(String host, int port, int timeout, int iThreadNum)
	{
		SocketOpener opener = new SocketOpener(host, port, iThreadNum);
		Thread t = new Thread(opener);
		t.start();

		try 
		{
			// join(0) waits with no limit. After a timeout the helper keeps connecting, but its
			// later result is not returned.
			t.join(timeout);
		} 
		catch (InterruptedException e)
		{		//Interrupted while waiting; continue on.
			DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " + "SocketOpener - Socket could not be created - timed out", 4);
		}

		// Null on timeout, on interrupt, or when the connect failed with an IOException.
		return opener.getSocket();
	}

	//Call openSocket() to use.  Calling a constructor directly
	//won't set the timeout.
	public SocketOpener(String host, int port, int iThreadNum)
	{
		iThread = iThreadNum;
		socket = null;
		this.host = host;
		this.port = port;
	}

	public void run() 
	{
		try 
		{
			socket = new Socket(host, port);
		} 
		catch (IOException e) 
		{
			DebugOutput.displayDebugMessage("Thread: " + iThread + ", " + "SocketOpener - Socket could not be created - IOException", 4);
		}
	}

	public Socket
			getSocket() {
		return socket;
	}

}
