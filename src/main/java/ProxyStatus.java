import java.net.ServerSocket;
import java.net.Socket;

class ProxyStatus extends Thread
{ 
	int                 connectionNumber = 0;
	
	private ServerSocket    	   s;
    private boolean	   	   		   bDone = false;
    public ThreadManager 		   socketListenerList;
    public ConnectionManager	   serverSocketList;
    
    /**
     * Constructor
     * 
     */
    ProxyStatus(ConnectionManager sManager)
    {
    	serverSocketList = sManager;
    }
    
    /**
     * Begin servicing incoming connections
     * 
     */
    public void run()
    {
    	// Created here rather than in the constructor, so shutdownServer() called before run()
    	// starts finds null and does nothing.
    	socketListenerList = new ThreadManager();
    	
    	try
	    {		//Try to open a listening port.
	    	Integer iPort = (Integer) Preferences.getValue(Preferences.KEY_STATUS_PORT);
	        // The second argument is the backlog: up to 30 connections can wait in the queue while
	        // the loop below is busy starting the previous one.
	        s = new ServerSocket(iPort.intValue(), 30);
	    }
	    catch (Exception e)
	    {		//The port could not be opened, so no status service is started.
	        DebugOutput.displayDebugMessage("Unable to open port.  Please exit webserver.", 2);
	        return;
	    }
    	
	    try
	    {		//Begin active service here.  Yield to other threads after
	    		//	each accepted connection.
		    while (!bDone)
	        {					//Wait for a connection.
		    	Socket connection = s.accept();
		    	// Starts at 0, so the first connection is number 1. The number is both the
		    	// StatusThread's number and part of its name.
		    	connectionNumber ++;
		    	StatusThread t = new StatusThread(socketListenerList, serverSocketList, connection, connectionNumber, "Connection number: " + connectionNumber);
				t.start();
				Thread.yield();
	        }
	    }
	    catch (Exception e)
	    {
	        DebugOutput.displayDebugMessage("An error has occured while making a connection.", 1);
	        DebugOutput.displayDebugMessage("No more connections will be made until you exit and restart application.", 1);
	    }
    }
    
    /**
     * Close down all threads 
     * 
     */
    public void shutdownServer()
    {
    	if ((socketListenerList != null))
    	{
	    	if (socketListenerList.activeCount() > 0)
	    	{
				StatusThread [] tGroup = new StatusThread [socketListenerList.activeCount()];
				// activeCount() is only an estimate, so loop to the count enumerate() actually
				// copied, not to the array length.
				int iCount = socketListenerList.enumerate(tGroup);
				for (int i = 0 ; i < iCount ; i++)
				{
					tGroup[i].endThread();
				}
	    	}
    	}
    }
}
