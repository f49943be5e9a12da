/*
 * Serves one accepted status-port connection on its own thread. run reads a request header with
 * readHeader and splits the request line into command, path and optional version. It sends GET
 * paths through handleGETrequest to the version builtin, the homepage builtin or a 404. Any other
 * request gets a 501 and the connection is closed, and an HTTP/1.0 request ends the thread after
 * one answer. Each thread belongs to the ThreadManager group it was built with, so endThread can
 * be called on every live one, and the loopback-only shutdown request does this before ending the
 * process.
 */
import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

class StatusThread extends Thread
{
    private Socket      			connection	= null;
    private int        				iThreadNumber = -1;
    private boolean     			bReqClose = false;
    private boolean     			bTimeout = false;
    /**
     * Set once a request line names HTTP/1.0; nothing clears it, so it holds for the rest of this
     * connection.
     */
    private boolean     			bHTTP_1_0 = false;
    private int         			iResult = 0;
    private int         			iContentLength = -1;
    private long	        		lCurrentTime = -1;
    private long        			lStartTime = -1;
    private DeviceService			devService;
    /**
     * callShutDown uses this group to end every status thread, then asks serverListener to shut
     * down.
     */
    private ThreadManager			socketListener = null;
    private ConnectionManager		serverListener = null;

    StatusThread(ThreadManager tg, ConnectionManager cm, Socket c, int number, String str)
    {
    	// Joining the given group is what lets ThreadManager.shutdownServer enumerate this thread
    	// and call endThread on it.
    	super(tg,str);        
        
        socketListener = tg;
        serverListener = cm;
        connection = c;
        setPriority(8);
        iThreadNumber = number;

        DebugOutput.displayDebugMessage("StatusThread - " + "Status Connection " + iThreadNumber + " starting up.", 2);
    }

    public void run()
    {
        boolean			bDone = false;
        
    	try
    	{
    		//Create an incoming and outgoing stream for the browser connection.
    		BufferedInputStream isBrowser	= new BufferedInputStream(connection.getInputStream());
    		DataOutputStream osBrowser	= new DataOutputStream(connection.getOutputStream());
    		
    		// Each pass handles one request; bDone is set only after the connection has been
    		// closed, either after an HTTP/1.0 GET or after a failure.
    		while(!bDone)
    		{
    			try
    			{
	    			try
	    			{
	    		          String 			sCmd = "", sParam = "", sVer = "";
	    		          String[]			commands;
	    		          
	    		          // A header with no text, such as a bare CR LF CR LF, yields no lines, so
	    		          // commands[0] throws and the outer catch closes the connection.
	    		          commands = readHeader(isBrowser);
	    		          
		    		      DebugOutput.displayDebugMessage("StatusThread - Run - " + "Thread: " + iThreadNumber + ", " + "Browser request: " + commands[0], 2);
		    		      
		    		      StringTokenizer st = new StringTokenizer(commands[0]," ");
		    		      
		    		      // A request line needs at least a command and a path; "GET" alone counts
		    		      // one token and is refused with 501.
		    		      if (st.countTokens() < 2)
		    		      {
		    		    	  sendNotImplemented(osBrowser);
		    		    	  throw new InterruptedIOException ("No request or parameter found.");
	    		          }
		    		      
			    		  sCmd = st.nextToken();
			    		  sParam = st.nextToken();
			    		  if (st.hasMoreTokens())
			    		  {
			    			  sVer = st.nextToken();
			    		  }
		    		      
			    		  // With no third token sVer stays empty, so the request is not treated as
			    		  // HTTP/1.0 and the loop goes on to read another header.
			    		  if (sVer.toUpperCase().equals("HTTP/1.0"))
			    		  {
		    		          bHTTP_1_0 = true;
			    		  }
			    		  DebugOutput.displayDebugMessage("Thread: " + iThreadNumber + ", " + connection.getInetAddress().getHostAddress() + " Cmd called:  " + sCmd, 2);
			    		  DebugOutput.displayDebugMessage("Thread: " + iThreadNumber + ", " + connection.getInetAddress().getHostAddress() + " Parameter called: " + sParam, 2);
		    		      
		    		      if (sCmd.equals("GET"))
		    		      {
			    			  handleGETrequest(sParam, connection);
			    			  
			    			  // The handlers close the socket themselves; for HTTP/1.0 the streams
			    			  // are closed too and the loop stops.
			    			  if (bHTTP_1_0)
			    			  {
			    				  isBrowser.close();
			    				  osBrowser.close();
			    				  connection.close();
			    				  
			    				  DebugOutput.displayDebugMessage("StatusThread - Run - " + "Status Connection " + iThreadNumber + " going away.", 2);
			    				  bDone = true;
			    			  }
			    		  }
			    		  else
			    		  {
				    		  sendNotImplemented(osBrowser);
				    		  throw new InterruptedIOException ("Unsupported request.");
			    		  }
	    			} 
	    			catch (InterruptedIOException ioException)
	    			{
	    		          // Both 501 paths and failures while reading the header, including a lost
	    		          // connection, arrive here as InterruptedIOException, which is treated as
	    		          // the normal end of the connection.
	    		          isBrowser.close();
	    		          osBrowser.close();
	    		          connection.close();
	    		          DebugOutput.displayDebugMessage("StatusThread - Run - " + "Thread: " + iThreadNumber + ", " + ioException.getMessage(), 2);
	    		          bDone = true;
					}
    			}
	            catch (Exception e)
	            {
	            	// Any other exception, such as one raised while handling a GET, ends the
	            	// thread after a best-effort close of the socket.
	            	try
	            	{
			                DebugOutput.displayDebugMessage("StatusThread - Run - " + "Thread: " + iThreadNumber + ", " + "Forced to close: " + e.getMessage(), 1);
			                connection.close(); 
			                return;
	            	}
	                catch (Exception e2)
	                {
	            		return;
					}
	    	      
				}
    		}
    	  
    	}
        catch (Exception ex)
        {
            DebugOutput.displayDebugMessage("StatusThread - Run - " + "Thread: " + iThreadNumber + ", " + "Thread forced to close on input/output stream initialization.", 1);
            return;
        }
    }
    
    /**
     * Reads one byte at a time until the last four characters are CR LF CR LF, or the last three
     * are CR LF LF, then splits what was read into lines. For "GET /x HTTP/1.0" followed by CR LF
     * CR LF, reading stops at byte 19 and the result is the single line "GET /x HTTP/1.0".
     */
    static String[] readHeader(BufferedInputStream in) throws InterruptedIOException {
        try
        {
        	boolean 	done = false;
        	int			dataLength;
        	Vector 		vector = new Vector();
        	Vector 		vLine = new Vector(100);
        	dataLength = 0;
        	done = false;
        	Character CR = new Character('\r');
        	Character LF = new Character('\n');
        	while (!done)
        	{
        		Thread.yield();
        		int c = in.read();
        		// End of stream before the blank line means the peer closed; it is reported as
        		// InterruptedIOException so run closes its side.
        		if (c == -1)
        			throw new InterruptedIOException("ReadHeader - Connection lost, -1 returned.");
        		vLine.addElement(new Character((char)c));
        		dataLength = dataLength + 1;
        		if (dataLength >= 4)
        		{
        			done = ((Character)vLine.elementAt(dataLength - 4)).equals(CR) &&
        					((Character)vLine.elementAt(dataLength - 3)).equals(LF)  &&
        					((Character)vLine.elementAt(dataLength - 2)).equals(CR) &&
        					((Character)vLine.elementAt(dataLength - 1)).equals(LF);

        			if (!done)
        			{
    					done = ((Character)vLine.elementAt(dataLength-3)).equals(CR) &&
    							((Character)vLine.elementAt(dataLength-2)).equals(LF) &&
    							((Character)vLine.elementAt(dataLength-1)).equals(LF);
        			}
        		}
        	}

        	//Now that we have an array of Characters we need a char[] array.
        	char[] charArray = new char[dataLength];
        	for (int n = dataLength - 1; n >= 0; n--)
        	{
        		charArray[n] = ((Character)vLine.elementAt(n)).charValue();
        	}
        	// Using both CR and LF as delimiters drops empty tokens, so blank lines vanish and
        	// commands[0] is the request line whenever any text was sent.
        	StringTokenizer st = new StringTokenizer(new String(charArray), "\r\n");
        	int numOfLines = st.countTokens();
        	String [] commands = new String [numOfLines];
        	for (int n = numOfLines ; n > 0 ; n--)
        	{
        		commands [numOfLines - n] = st.nextToken();
        	}
        	return commands;
        }
        catch (InterruptedIOException ioException)
        {
          throw ioException;
        }
        catch (Exception e)
        {
          // Every other failure, including a read on a socket that endThread closed, is converted
          // so callers see one exception type.
          throw new InterruptedIOException("ReadHeader - Exception thrown: " + e.getMessage());
        }
    }


    private void sendNotImplemented (DataOutputStream out) throws InterruptedIOException
    {
        sendMessage (out, "HTTP/1.1 501 Not Implemented");
    }
    private void sendMessage (DataOutputStream out, String message) throws InterruptedIOException
    {
        try 
        {
            // The status line is followed directly by a blank line, so the response has no
            // headers; the same text is repeated as an HTML heading in the body.
            out.writeBytes(message + "\r\n\r\n");
            out.writeBytes("<html><body><h1>" + message + "</h1></body></html>\r\n");
        }
        catch (Exception e)
        {
            DebugOutput.displayDebugMessage("SendMessage - " + "Thread: " + iThreadNumber + ", " + "Forced to exit while trying to send message.", 1);
            // Write failures become InterruptedIOException so run's inner catch closes the
            // connection.
            throw new InterruptedIOException(e.getMessage());
        }
    }
    
    private void handleGETrequest(String str, Socket connection) throws IOException
    {
    	// Matching is case-insensitive and by substring, so "/x/GETVERSION?a=1" counts as the
    	// version builtin; this test runs first, so a path containing both names takes this
    	// branch.
    	if (str.toUpperCase().indexOf("/getVersion".toUpperCase())!= -1)
    	{
    		callGetVersion(connection);
    	}
    	else if (str.toUpperCase().indexOf("/homepage".toUpperCase()) != -1)
    	{		//The homepage builtin can request a server shutdown.
    		homePage(str, connection);
    	}
    	else
    	{
    		sendNotFound(connection);
    	}
    }

    /**
     * Answers 404 and closes the connection, which ends the response.
     */
    private void sendNotFound(Socket browserConnection) throws IOException
    {
        sendMessage(new DataOutputStream(browserConnection.getOutputStream()), Preferences.HTTP_NOT_FOUND);
        browserConnection.close();
    }

    /**
     * The callGetVersion function is a builtin that retrieves the version
     * number of the current level of DeviceService
     * @param browserConnection The socket connection with the browser
     */
    public void callGetVersion(Socket browserConnection)
    {
    	HTMLStreamer html = new HTMLStreamer(browserConnection, 0);

        // Sends a page whose body is "version=" followed by the configured proxy version, then
        // closes the socket; write failures are ignored.
        String ver = (String) Preferences.getValue(Preferences.KEY_PROXY_VERSION);
        String strVersion = "version=" + ver;
        
        try {
            html.startHTMLDoc();
            html.startHead();
            html.endHead();
            html.startBody();
            html.sendData(strVersion);
            html.endBody();
            html.endHTMLDoc();
            html.close();
            browserConnection.close();
        } catch (IOException e) {
        }
    }

    public void homePage(String link, Socket browserConnection) throws IOException
    {
		ArgStrVector  av  	                              = new ArgStrVector(link); // holds the file name and tags
   	  	// Only the exact file name "/homepage" can trigger a shutdown; a name such as "/homepage2"
   	  	// falls through to the 404.
   	  	if (av.getFileName().equals("/homepage")) 
   	  	{
			boolean bServerClose = av.isArgPresent("servershutdown");
			if (bServerClose)
			{
				String shutdown = av.getArgValue("servershutdown");
				// Only a program on this machine may shut the server down.
				if (shutdown.equals("true") && browserConnection.getInetAddress().isLoopbackAddress())
				{
					callShutDown(browserConnection, iThreadNumber);
				}
			}
		}
		// callShutDown ends the process, so any other homepage request gets here.
		sendNotFound(browserConnection);
    }

    /**
     * The callShutDown function is a builtin that shuts down the DeviceService
     * server 
     */
    private void callShutDown(Socket browserConnection, int iThreadNum)
    {

        HTMLStreamer html = new HTMLStreamer(browserConnection, iThreadNum);

        try
        {
            html.startHTMLDoc();
            html.startHead();
            html.endHead();
            html.startBody();
            html.sendData(DeviceService.res.getString("Server_is_closing"));
            html.endBody();
            html.endHTMLDoc();
            html.close();
            browserConnection.close();
        } catch (IOException e) {
        }
   
        // Closes the socket of every status thread in the group, this one included, then shuts
        // down the connection manager; System.exit does not return, so the reply page has to be
        // written and closed before this point.
        socketListener.shutdownServer();
        serverListener.shutdownServer();
        
        System.exit(0);
    }
        
    
    /**
     * Closing the socket from another thread makes a read blocked in readHeader fail, so run
     * leaves its loop through its catch paths.
     */
    public void endThread()
    {
    	if (connection != null)
    	{
	    	try
	    	{
	    		connection.close();
	    	}
	    	catch (IOException ioException)
	    	{
	            DebugOutput.displayDebugMessage("EndThread - " + "Error shutting down: " + ioException.getMessage() + "\r\n", 3);
	    	}
    	}
    }
    
}
