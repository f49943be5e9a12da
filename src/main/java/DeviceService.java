/*
 * Serves the local web pages through which a browser finds devices, picks one and controls the
 * proxy. homePage splits the request link into arguments and then does one of these: sends a
 * not-found reply, redirects, refreshes the list, selects a device, or starts discovery; it then
 * hands off to findAndDisplayPage. Discovery first writes a "searching" page whose script reloads
 * with finishPage=1. It then fills the shared static ConnectionFactory cf and writes the device
 * list to a Device.htm file on disk. The reload reaches sendFinishedPage, which either redirects
 * straight to one device or streams a frameset whose main frame loads that file. handleResponse
 * builds each redirect and status reply by hand. getConnectionStreams and streamsComplete are used
 * in pairs, under this object's monitor, so a later caller waits until an earlier one releases the
 * streams.
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;

public class DeviceService
{
    /**
     * Localized page texts come from the DeviceServiceRes bundle; getBundle throws
     * MissingResourceException during class initialization if the bundle cannot be found.
     */
    static ResourceBundle res = ResourceBundle.getBundle("DeviceServiceRes");
    /**
     * Static, so all instances and request threads share one factory. It is null until the first
     * discovery or port lookup, set back to null by refreshDeviceList, and replaced whenever
     * enumeration or handlePort builds a new one.
     */
    public static ConnectionFactory cf; // connection factory (for devices)
    private int numDevices = 0;         // number of devices for this pc
    /**
     * Counts getConnectionStreams callers that have not yet been matched by a streamsComplete
     * call; only those two methods change it.
     */
    public static int nThreadNum = 0;
    private ConnectionManager socketListener = null; 
    /**
     * The last request link whose file name was not /homepage. It is saved before the redirect to
     * the INI search and handed out once by getBookMarkLink; "" means nothing is stored.
     */
    private static String bookMarkLink = "";
    /**
     * Set by handlePort when a port lookup succeeds; sendFinishedPage reads it to redirect
     * straight to that device, then clears it.
     */
    private boolean bUsingPort = false;
    /**
     * Holds an "&page=<value>" suffix, taken only from a request that also carried a port. It is
     * appended to device redirects and generated links, and cleared after findAndDisplayPage uses
     * it for one redirect.
     */
    private String sPageValue = "";
    /**
     * True while some caller holds the streams returned by getConnectionStreams; a later caller
     * then waits.
     */
    public static boolean bStreamUsed = false;
   
    // *********************************************************************
    // ********************** METHOD:  Constructor ************************* 
    // *********************************************************************
    public DeviceService( ConnectionManager cm )
    {
        // Used only by callShutDown to stop the server; may be null, in which case shutdown just
        // closes the browser socket.
        socketListener = cm;
    }

    // *********************************************************************
    // ************************ METHOD:  homePage **************************** 
    // *********************************************************************
    public synchronized void homePage( String link, Socket browserConnection, int iThreadNum )                 
    {
        // Synchronized on this instance, so homepage requests handled by the same DeviceService
        // run one after another, including the device discovery in findAndDisplayPage, which can
        // block for some time.
        DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " + "Entering homePage method...", 5);
        DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " + "Request link = " + link, 5);

        boolean bTryDefaultDevice = false;
        boolean bAlreadyDiscovered = false;
        // Defaults to true and is changed only by a displaySingleDevice argument.
        boolean bDisplaySingleDevice = true; 
        // Left empty when no search argument is given; discovery then falls back to the criteria
        // stored in the preferences.
        String strCriteria = "";
        String strPort = "";

        // Request links are split into a file name and arguments. Only the exact file name
        // /homepage is handled here; any other name takes the bookmark-and-redirect branch at the
        // end.
        ArgStrVector av = new ArgStrVector( link );
        if ( av.getFileName().equals("/homepage")) 
        {
            boolean bSearch = av.isArgPresent("search");
            boolean bPort = av.isArgPresent("port");
            boolean bRefresh = av.isArgPresent("Refresh");
            boolean bDevice = av.isArgPresent("device");
            boolean bSearchINIForDev = av.isArgPresent("SearchINIForDev");
            boolean bFinishPage = av.isArgPresent("finishPage");
            boolean bSingleDevice = av.isArgPresent("displaySingleDevice");

            DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " + "homePage: " + av.toString(), 5);

            // Any recognized argument makes the request take this branch. Example:
            // /homepage?search=abc sets only bSearch, so strCriteria becomes "abc" and discovery
            // runs with it.
            if ( bSearch || bPort || bRefresh || bDevice || bSearchINIForDev || bFinishPage || bSingleDevice)
            {
                if ( bSearch )
                {
                    strCriteria = av.getArgValue( "search" );
                }
                if ( bPort )          
                {
                    strPort = av.getArgValue( "port" );
                   
                    // A page argument is kept only when a port argument comes with it. The suffix
                    // stays in the instance field across requests until findAndDisplayPage uses
                    // it.
                    if (av.isArgPresent("page"))
                    {
                        sPageValue = "&page=" + av.getArgValue("page");
                    }
                }
                if ( bSearchINIForDev )
                {
                    // Makes enumeration first try the default-device setting; the SearchINIForDev
                    // redirect built at the end of this method lands here.
                    bTryDefaultDevice = true;
                }
                // With no device list yet, e.g. after a restart, the search runs first.
                if ( bFinishPage && cf != null )
                {
                    // Without a list, bAlreadyDiscovered stays false, so a finishPage request
                    // starts a new discovery instead of calling sendFinishedPage with a null cf.
                    bAlreadyDiscovered = true;
                }
                // Refresh takes precedence over device. refreshDeviceList sets cf to null, and
                // bAlreadyDiscovered stays false, so discovery runs again below.
                if ( bRefresh )
                {
                    refreshDeviceList(iThreadNum);
                }
                else if ( bDevice )
                {
                    // new Integer(String) throws NumberFormatException for a non-numeric value.
                    // Nothing here catches it, so it leaves homePage.
                    Integer value = new Integer(av.getArgValue("device"));
                    setDevice(value.intValue());

                    // After a selection no discovery runs. Unless finishPage or page is also
                    // present, findAndDisplayPage then redirects to the bookmarked link or to the
                    // device home page.
                    bAlreadyDiscovered = true;
                }
                if ( bSingleDevice )
                {
                    String singleDev = av.getArgValue( "displaySingleDevice" );
                    // Only the exact value "0" turns single-device display off; any other value,
                    // including empty, leaves it on.
                    if ( singleDev.equals("0") )
                        bDisplaySingleDevice = false;
                    else 
                        bDisplaySingleDevice = true;
                }
            }
            else if ( !av.isEmpty() )
            {
                // Unknown arguments for the home page
                try {
                    handleResponse( true,
                                    browserConnection, new DataOutputStream(browserConnection.getOutputStream()),
                                    Preferences.HTTP_NOT_FOUND, link, "", iThreadNum );
                    return;
                } catch (IOException e) {} // ignore
            }
            
            // All recognized cases meet here; the flags set above choose the branch inside
            // findAndDisplayPage.
            findAndDisplayPage( bAlreadyDiscovered, strCriteria, strPort, bTryDefaultDevice, 
                                    bDisplaySingleDevice, link, iThreadNum, browserConnection, av ); 

            DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " + "Leaving homePage method...", 5);
            return;
        }
        else  {
           try {
                // Kept so that the redirect at the end of findAndDisplayPage can send the browser
                // back to the page it first asked for, after the device search.
                bookMarkLink = link;
                // Redirects to the home page with SearchINIForDev, which sets bTryDefaultDevice on
                // the next request.
                handleResponse( true,
                                browserConnection, new DataOutputStream(browserConnection.getOutputStream()),
                                Preferences.HTTP_MOVED_PERMANENTLY, 
                                "/homepage?SearchINIForDev=SearchINIForDev", "", iThreadNum );
           } catch (IOException e) {} // ignore
        }
    } // End method
    
    // *********************************************************************
    // ******************* NEW METHOD:  findAndDisplayPage ****************** 
    // *********************************************************************
    public void findAndDisplayPage( boolean bAlreadyDiscovered,
                                    String strCriteria,
                                    String strPort, 
                                    boolean bTryDefaultDevice,
                                    boolean bDisplaySingleDevice,
                                    String link,
                                    int iThreadNum,
                                    Socket browserConnection,
                                    ArgStrVector av)
    {
        // There are four branches. With no list yet, it discovers devices; with finishPage, it
        // sends the finished page; with page, it makes a one-time redirect; otherwise it redirects
        // to the bookmark or the home link.
        if ( !bAlreadyDiscovered )
        {
            try { 
                InetAddress addr = browserConnection.getLocalAddress();
                String hostAddr = addr.getHostAddress();
                String searching = new StringBuffer().append("<HTML><HEAD>\r\n")
                                                      .append("<SCRIPT LANGUAGE=\"JavaScript\">\r\n")
                                                      .append("function redirect(){\r\n")
                                                      .append("parent.location.href=\"").append("http://").append(hostAddr).append(":").append(browserConnection.getLocalPort()).append("/homepage?finishPage=1\"}").append("\r\n")
                                                      .append("</SCRIPT>\r\n")                                    
                                                      .append("</HEAD><BODY onload=\"redirect();\">\r\n")
                                                      .append(res.getString("Searching")).append("\r\n")
                                                      .append("</BODY></HTML>").toString(); 
    
                // Sent as the body of an HTTP_OK reply. The browser renders it and the onload
                // script starts the follow-up request, while discovery below keeps this thread
                // busy.
                handleResponse( true,
                                browserConnection, 
                                new DataOutputStream( browserConnection.getOutputStream() ),
                                Preferences.HTTP_OK, link, searching, iThreadNum );
            } catch (IOException e) {} // ignore

            try 
            {
                // Discovery runs after the searching page is written, so the browser shows
                // progress while enumeration blocks. When no device is found the failure is only
                // logged, and createPage still writes a page, from an empty list if none exists yet.
                findAppropriateConnectionsForDevices( browserConnection,
                                                  strCriteria,
                                                  strPort,       
                                                  bTryDefaultDevice,
                                                  iThreadNum);
            }
            catch ( InvalidDeviceForConnection idfc )
            {
                // An empty factory is created only when cf is still null. A factory left by
                // enumeration or by handlePort, even one with zero connections, is kept as it is.
                DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", findAndDisplayPage - " + idfc.getMessage(), 1);
                if ( cf == null )
                    cf = new ConnectionFactory();
            }

            // Writes the device list to Device.htm on disk, not to this socket. The browser sees
            // it only when the finishPage reload streams the frameset that loads that file.
            createPage( browserConnection, strCriteria, strPort, iThreadNum );
        }
        else if ( av.isArgPresent("finishPage") )
        {
            // Reached on the reload after a completed discovery, because homePage sets
            // bAlreadyDiscovered for finishPage only when cf already exists.
            try { sendFinishedPage(browserConnection, 
                    new DataOutputStream( browserConnection.getOutputStream() ), link, iThreadNum ); }
            catch (IOException e) { } // ignore
        }
        else if ( av.isArgPresent("page") )
        {
            // Non-empty only when an earlier request to this instance carried both port and page.
            // Example: port and page=2 leave "&page=2" stored, so this branch redirects to
            // DEV_HOME_PAGE_PAGE_LINK followed by "&page=2".
            if (!sPageValue.equals(""))
            {
                try {
                    handleResponse( true,
                                    browserConnection, new DataOutputStream(browserConnection.getOutputStream()),
                                    Preferences.HTTP_MOVED_PERMANENTLY, Preferences.DEV_HOME_PAGE_PAGE_LINK + sPageValue, 
                                    "", iThreadNum );
                } catch (IOException e) {} // ignore
                
                // Clearing it makes the page redirect happen once; a later page request with
                // nothing stored gets HTTP_NOT_FOUND instead.
                sPageValue = "";
                return;
            }
            else
            {
                try {
                    handleResponse( true,
                                    browserConnection, 
                                    new DataOutputStream( browserConnection.getOutputStream() ),
                                    Preferences.HTTP_NOT_FOUND, link, "", iThreadNum );
                } catch (IOException e) {} // ignore
                return;
            }
        }
        else
        {
            String cachedLink;
            // getBookMarkLink clears the stored link, so a bookmark serves one redirect only. The
            // == test compares references, which matches the "" literal that the field starts with
            // and is reset to.
            if ( (cachedLink = getBookMarkLink()) == "" )
                cachedLink = Preferences.DEV_HOME_PAGE_LINK;
            
           try { 
                handleResponse( true,
                                browserConnection, 
                                new DataOutputStream( browserConnection.getOutputStream() ),
                                Preferences.HTTP_MOVED_PERMANENTLY, cachedLink, "", iThreadNum );
           } catch (IOException e) {} // ignore
        } 
    }

    // *********************************************************************
    // ******************* NEW METHOD:  setDevice ********************** 
    // *********************************************************************
    public void setDevice( int index )                 
    { 
        // No list yet, e.g. after a restart; the redirect that follows leads back to discovery.
        if ( cf == null )
            return;
        // Selects the connection at the index given by the device argument; createPage and
        // sendFinishedPage then treat that device as the current one.
        cf.setCurrentConnection(index);
        // Save in INI file the current device connection
        String defaultDev = 
            new StringBuffer().append(cf.getConnection().getConnectionType()).append(",")
                              .append(cf.getConnection().getDeviceName()).append(",")
                              .append(cf.getConnection().getDeviceAddress()).append(",")
                              .append(cf.getConnection().getDeviceChannel()).toString();
        // Stores the selection as "type,name,address,channel" under KEY_DEFAULT_DEVICE, in the
        // key-storage file below the root directory. Example: type "0", name "dev", address "addr"
        // and channel "1" give "0,dev,addr,1".
        Preferences.writeINIFileString( Preferences.KEY_DEFAULT_DEVICE, defaultDev,
           Preferences.getValue(Preferences.KEY_GET_ROOT_DIR) + Preferences.FILE_KEYSTORAGE );
    }
    
    // *********************************************************************
    // ******************* NEW METHOD:  sendFinishedPage ********************** 
    // *********************************************************************
    public void sendFinishedPage( Socket connection, DataOutputStream osBrowser, String link, int iThreadNum )
    {
        // Find out if they want to display the page directly for a single device.
        Integer iDisplayPage = (Integer) Preferences.getValue(Preferences.KEY_DISPLAYSINGLEDEVICE);

        // Skips the list only when the preference is 0 and exactly one connection exists. cf is
        // assumed non-null here, which holds for the finishPage path from homePage.
        if (iDisplayPage.intValue() == 0 && cf.getNumberOfConnectionsCreated() == 1) 
        { 
            if ( bUsingPort )
            {
                // Example: current connection 0 with sPageValue "&page=2" gives
                // /homepage?device=0&page=2. That request selects device 0, and because the page
                // argument is present and the suffix is still stored, it is then redirected to the
                // page link.
                String  location = new StringBuffer("/homepage?device=").append(cf.getCurrentConnection()).append(sPageValue).toString();
                handleResponse( true,
                                connection, osBrowser,
                                Preferences.HTTP_MOVED_PERMANENTLY, location, "", iThreadNum );
                // Cleared so that a later finishPage reload does not treat the device as found
                // through the port again.
                bUsingPort = false;
            }
            else  // Did not use port
            {
                Integer  iPxyNetDevs = (Integer) Preferences.getValue(Preferences.KEY_PXYNETDEVS);
                String sConnType = cf.getConnectionType(0);
                // A type "0" connection with KEY_PXYNETDEVS 0 sends the browser to the device
                // address itself. With bUseProxy false, handleResponse puts that address in place
                // of the host and leaves the port empty.
                if (sConnType.equals("0") && iPxyNetDevs.intValue() == 0) 
                {
                    String location = cf.getConnection(0).getDeviceAddress();
                    handleResponse( false,
                                    connection, osBrowser,
                                    Preferences.HTTP_MOVED_PERMANENTLY, location, "", iThreadNum );
                }
                else
                {
                    // Otherwise the browser goes through this server's own device selection for
                    // index 0, the only connection.
                    handleResponse( true,
                                    connection, osBrowser,
                                    Preferences.HTTP_MOVED_PERMANENTLY, "/homepage?device=0", "", iThreadNum ); 
                }
            }
            return; 

        }
        else {
            // A current connection of -1 means none is chosen. If one is chosen but not through a
            // port, the device list is shown as when none is chosen.
            if (cf.getCurrentConnection() != -1 && bUsingPort)
            {
                // Same redirect as in the single-device case, taken when a port lookup chose a
                // device among several.
                String  location = new StringBuffer("/homepage?device=").append(cf.getCurrentConnection()).append(sPageValue).toString();
                handleResponse( true,
                                connection, osBrowser,
                                Preferences.HTTP_MOVED_PERMANENTLY, location, "", iThreadNum );
                bUsingPort = false;
                return; 
            }
        
            try {
                // Streams the frameset whose main frame loads the Device.htm written by createPage
                // during discovery.
                HTMLStreamer html = new HTMLStreamer( connection, iThreadNum );
                displayPage(html);
            } catch ( IOException io ) { } // ignore
        }
    }

    // ********************************************************************* 
    // ********************** METHOD:  handleResponse ********************** 
    // *********************************************************************
    public void handleResponse(boolean bUseProxy,
                                Socket connection,
                                DataOutputStream osBrowser,
                                String response,
                                String link, 
                                String data,
                                int iThreadNum )
    {
        // Builds the raw HTTP reply. The first line is the given status string, followed by
        // Location, Mime-Version, Server, Cache-Control and Content-Length headers, a blank line,
        // and data as the body. Any exception, including one from the preference lookup, is only
        // logged.
        String ver;
            
        try {
            // An empty version string becomes "1.0" in the Server header.
            ver = (String) Preferences.getValue(Preferences.KEY_PROXY_VERSION);
            if ( ver.equals("") )
                ver = "1.0";
    
            String hostAddr;
            String sPort;

            if (bUseProxy) {
                InetAddress addr = connection.getLocalAddress();
                hostAddr = addr.getHostAddress();
    
                int iPort   = connection.getLocalPort();
                sPort = String.valueOf(iPort);
            }
            else {
                hostAddr = link;
                sPort = "";
                link = "";
            }
            
            // Host and link have CR and LF removed, so a value cannot end the Location header
            // early or add headers of its own. Content-Length is the byte count of data as sent.
            String strData = new StringBuffer().append(response).append("\r\n")
                                                 .append("Location: http://").append(stripLineBreaks(hostAddr)).append(":").append(sPort).append(stripLineBreaks(link)).append("\r\n")
                                                 .append("Mime-Version: 1.0\r\n").append("Server: Proxy Service/").append(ver).append("\r\n")
                                                 .append("Cache-Control: no-cache\r\n")
                                                 .append("Content-Length: ").append(data.getBytes().length).append("\r\n\r\n")
                                                 .append(data).toString();
 
            // The whole reply, body included, is logged at level 1.
            DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " + "Sending response header to browser:\n" + strData, 1);
            osBrowser.write( strData.getBytes() ); 
        } catch ( Exception e ) {
              DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " + "Exception thrown in connection thread run on looping: " + e.getMessage() + "\n", 1);
        }
    }

    // *********************************************************************
    // ******************* NEW METHOD:  getConnectionStreams ********************* 
    // *********************************************************************
    public synchronized ConnectionStreams getConnectionStreams( int iThreadNum, boolean bIsHTTP1_0 )
    {
        try 
        {
            // Returns null without touching the counter or the flag when no device list exists.
            if ( cf == null )
                return null;
            // Counted before any waiting, so streamsComplete also counts callers that are still
            // blocked.
            nThreadNum++;
            
            // The first caller sets the flag and goes on. A later caller waits once on this
            // monitor until a streamsComplete call on the same instance calls notify, and then
            // takes the streams.
            if (bStreamUsed)
            {
              try { wait(); } catch (InterruptedException ie) { }             
            }
            else 
              bStreamUsed = true;
            // Returns the streams of the current connection, so the device chosen through
            // setDevice or handlePort is the one used.
            return cf.getConnection().getStreams(false, iThreadNum);
        }
        catch (Exception io) { } // ignore
        // Reached only when getConnection or getStreams threw; the release is done here as a
        // caller would do it, undoing the counter increment.
        streamsComplete( iThreadNum );
        return null;
    }

    // *********************************************************************
    // ******************* NEW METHOD:  streamsComplete ************************* 
    // *********************************************************************
    public synchronized void streamsComplete( int iThreadNum )
    {
        // Example: two callers give a count of 2. The first release makes it 1, keeps the flag set
        // and wakes the waiting caller; the second makes it 0 and clears the flag.
        if ( nThreadNum > 0 )
        {
            nThreadNum--;
            if ( nThreadNum <= 0 ) {
               bStreamUsed = false;
            }
    
            notify();
        }
        else {
            // With nothing counted, only the flag is cleared and no waiting thread is woken.
            bStreamUsed = false;
        }

        // The current connection is closed after every release, whether or not other callers are
        // still counted. An IOException from close is ignored.
        try { cf.getConnection().close(); } catch (IOException io) { }       //close connections
        DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " + "Streams released.", 1);
    }

    // ********************************************************************* 
    // ***************** PRIVATE METHOD:  getBookMarkLink ******************** 
    // *********************************************************************
    private String getBookMarkLink()
    {
        // Read and clear: a stored link is returned once, and later calls return "" until homePage
        // stores a new one.
        String tmpLink = bookMarkLink;
        bookMarkLink = "";
        return tmpLink;
    }

    /**
     * Escapes the five HTML-special characters for text put into pages. Example: a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;. Null gives "".
     */
    private static String escapeHtml( String s )
    {
        if ( s == null )
            return "";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&':  sb.append("&amp;"); break;
                case '<':  sb.append("&lt;"); break;
                case '>':  sb.append("&gt;"); break;
                case '"':  sb.append("&quot;"); break;
                // The single quote is escaped as well, so the result is safe inside attribute
                // values quoted with either kind of quote.
                case '\'': sb.append("&#39;"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Removes every CR and LF and keeps all other characters; null gives "". Example: "a\r\nb"
     * becomes "ab". handleResponse uses it on the host and link values placed in the Location
     * header.
     */
    private static String stripLineBreaks( String s )
    {
        if ( s == null )
            return "";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if ( c != '\r' && c != '\n' )
                sb.append(c);
        }
        return sb.toString();
    }
   
    // ********************************************************************* 
    // ***************** PRIVATE METHOD:  findAppropriateConnectionsForDevices **************** 
    // *********************************************************************
    private int findAppropriateConnectionsForDevices( Socket connection, 
                                                      String strCriteria, 
                                                      String strPort,             
                                                      boolean bDefaultDev, 
                                                      int iThreadNum ) throws InvalidDeviceForConnection                  
    {
        DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " + "Entering findAppropriateConnectionsForDevices method...", 5);

        // A port request is handled first. handlePort returns 1 when a port was given and its
        // lookup succeeded, and 0 when no port was given. A failed lookup throws, which skips
        // enumeration altogether.
        int nDevs = handlePort(connection, strCriteria, strPort, iThreadNum);   // Handle single device

        if (nDevs > 0)
            return nDevs;
        else
        {
            DeviceEnumerator de = new DeviceEnumerator();
    
            // Use criteria from passed in link, if there was criteria
            // OR use criteria from the ini file
            if ( strCriteria.equals("") )
            {
                // A search argument takes precedence. Without one, the stored criteria are used,
                // and an empty stored value is passed on unchanged.
                strCriteria = (String) Preferences.getValue(Preferences.KEY_CRITERIA);
                if ( !strCriteria.equals("") )
                {
                    DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " + "Search criteria obtained from device.pxy file: " + strCriteria, 5);
                }
            }
            else 
            {
                DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " + "Search criteria passed in: " + strCriteria, 5);
            }
            
            try {
                if ( cf != null )
                {
                    // The old connections are closed before cf is replaced. An exception only
                    // stops the closing loop and is logged, and enumeration still runs.
                    for (int iDev=0; iDev < cf.getNumberOfConnectionsCreated(); iDev++)
                    { 
                        cf.getConnection(iDev).close(); //close connections
                    }
                }
            } catch ( Exception e ) {
                DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " + "findAppropriateConnectionsForDevices - Exception while closing connections: " + e.getMessage(), 1);
            }                 
            
            int numConnections = 0;
            // bDefaultDev is true when SearchINIForDev came in the link. If that pass finds
            // nothing, the second call below repeats the search with the opposite setting.
            cf = de.enumerateDevices( strCriteria, bDefaultDev, iThreadNum);
           
            numConnections = cf.getNumberOfConnectionsCreated();

            if (numConnections == 0) {
                cf = de.enumerateDevices( strCriteria, !bDefaultDev, iThreadNum);    // Retry with the other default-device setting
            } 
               
            numConnections = cf.getNumberOfConnectionsCreated(); 

            // if we didnt find any connections, then there
            // is no point in displaying a page of nothing!
            if (numConnections == 0) {
                 // By now cf holds the empty factory from enumeration, so the caller sees a
                 // non-null cf with zero connections rather than the old list.
                 throw new InvalidDeviceForConnection("findAppropriateConnectionsForDevices - no devices found.");
            }
            
            DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " + "Leaving findAppropriateConnectionsForDevices method...", 5);
            return numConnections;
        }
    }

    // ********************************************************************* 
    // ***************** PRIVATE METHOD:  handlePort **************** 
    // *********************************************************************
    private int handlePort( Socket connection, 
                            String strCriteria, 
                            String strPort,         
                            int iThreadNum ) throws InvalidDeviceForConnection
    {
        boolean bTestLocalization = false;
        Vector dev;
        
        // A KEY_TESTLOCALIZATION value of 1 turns on the flag passed to each ConnectionFactory
        // built here; any other value leaves it off.
        Integer testLocalization = (Integer) Preferences.getValue(Preferences.KEY_TESTLOCALIZATION);
        if ( testLocalization.intValue() == 1 ) 
        {
            bTestLocalization = true;
        }
        
        if ( !strPort.equals( "" ) )      
        {
            if ( strCriteria.equals("") )
            {
                // A port without criteria is rejected before cf is touched.
                throw new InvalidDeviceForConnection("handlePort - When using port, a search criteria must be used.");
            }  
            
            // A cf with no connections is replaced, as when there is none, by one holding the port.
            int nDevs = ( cf == null ) ? 0 : cf.getNumberOfConnectionsCreated();
            if ( nDevs > 0 )
            {
                int iCount;
                // On a match the device at that port becomes the current one.
                for (iCount=0; iCount < nDevs; iCount++) 
                {
                    // Compares each stored device address with the port value as an exact string;
                    // the first match becomes current.
                    if ( cf.getDeviceAddress(iCount).equals(strPort) )
                    {
                        cf.setCurrentConnection( iCount );  // Device already in list
                        break;
                    }
                }
                
                // True only when the loop ended without a break, i.e. no stored address matched.
                if ( iCount == nDevs )  // not in list
                {
                    // nDevs is the next free index, so the new connection is appended. Example:
                    // with three devices and no match, it is probed with index 3, added at 3 and
                    // made current.
                    DeviceInfo devInfo = new DeviceInfo(nDevs, "1", strCriteria, strPort, 80);  // nDevs is used for the current device index
                    dev = new Vector();
                    dev.addElement(devInfo);
                    // A temporary factory probes just this one device; exactly one created
                    // connection counts as found.
                    ConnectionFactory cf2 = new ConnectionFactory(dev, iThreadNum, bTestLocalization);

                    if ( cf2.getNumberOfConnectionsCreated() == 1 ) 
                    {
                        cf.addConnection( cf2.getConnection(0), nDevs);
                        cf.setCurrentConnection( nDevs );  // Makes this port index the current device
                    } 
                    else 
                    {
                        // Thrown with cf unchanged, so the earlier list stays in place.
                        throw new InvalidDeviceForConnection("handlePort - no device found");
                    }
                }
            }
            else
            {
                DeviceInfo devInfo = new DeviceInfo(0, "1", strCriteria, strPort, 80);
                dev = new Vector();
                dev.addElement(devInfo);
                // Replaces a null or empty cf. If the probe fails, cf remains this empty factory
                // when the exception is thrown.
                cf = new ConnectionFactory(dev, iThreadNum, bTestLocalization);
                
                if ( cf.getNumberOfConnectionsCreated() == 1 )
                {
                    cf.setCurrentConnection( 0 );  // Makes this index the current device
                } 
                else 
                {
                    throw new InvalidDeviceForConnection("handlePort - no device found");
                }
            } 
            
            // Tells sendFinishedPage to redirect straight to this device; returning 1 makes the
            // caller skip enumeration.
            bUsingPort = true;
            return 1;
        }
        return 0;
    }

    // ********************************************************************* 
    // ******************** PRIVATE METHOD:  createPage **************************** 
    // *********************************************************************
    private void createPage( Socket browserConnection, String strCriteria, String strPort, int iThreadNum )
    {
        String noDevs;
        String oneDev;
        String multiDevs;

        // With criteria, the three headings are MessageFormat patterns that take the HTML-escaped
        // criteria as argument {0}. Without criteria, fixed texts are used.
        if ( !strCriteria.equals("") )
        {
            noDevs = res.getString("You_have_no");
            oneDev = res.getString("You_have_1");
            multiDevs = res.getString("Which");

            MessageFormat noDevsFmt = new MessageFormat(noDevs);
            MessageFormat oneDevFmt = new MessageFormat(oneDev);
            MessageFormat multiDevsFmt = new MessageFormat(multiDevs);

            Object[] msgArgs = {escapeHtml(strCriteria)};
            noDevs = noDevsFmt.format(msgArgs);
            oneDev = oneDevFmt.format(msgArgs);
            multiDevs = multiDevsFmt.format(msgArgs);
        }
        else
        {
            noDevs = res.getString("You_have_no_devices");
            oneDev = res.getString("You_have_1_device");
            multiDevs = res.getString("Which_device");
        }

        String name = res.getString("Name");
        String location = res.getString("Location");
        String refresh = res.getString("Refresh_the_list_of");
        String close = res.getString("Cancel_and_close_this");

        PrintWriter pw ;
        HTMLStreamer html = new HTMLStreamer( browserConnection, iThreadNum );

        try
        {
            // Rewrites Device.htm in the web directory below the root directory on each discovery,
            // using the default charset. An IOException anywhere in the writing is ignored and
            // leaves the previous or partial file.
            pw = new PrintWriter(new FileWriter(new File(Preferences.getValue(Preferences.KEY_GET_ROOT_DIR) + Preferences.WEB_DIR + "/Device.htm")));
            pw.println();
            pw.println("<html>");
            pw.println("<head>");
            pw.println("<title></title>");
            pw.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"toolbox.css\">");
            pw.println("</head>");
            pw.println("<body>");
            pw.println("<table border=\"0\" width=\"75%\">");
            pw.println("<tr>");
            pw.println("<td width=\"100%\">");
            pw.println("<FONT face=\"Arial, Arial, Helvetica\">");

            // Carry the search criteria (and port) over into the generated links
            String strSearch = "";
            // The search and port arguments are added to every generated link, so Refresh and the
            // device links keep the same search. The whole suffix is escaped once for use in an
            // href; "&" becomes "&amp;".
            if ( !strCriteria.equals("") )
            {
                // Example: criteria "abc", port "p1" and stored "&page=2" give
                // "&search=abc&port=p1&page=2", which becomes
                // "&amp;search=abc&amp;port=p1&amp;page=2" after escaping. A port is added only
                // when criteria exist.
                strSearch = new StringBuffer().append("&search=").append(strCriteria).toString();
                if ( !strPort.equals("") )
                    strSearch = new StringBuffer(strSearch).append("&port=").append(strPort).append(sPageValue).toString();
                strSearch = escapeHtml(strSearch);
            }
            
            // When a current connection is set, by setDevice or handlePort, only that device is
            // listed under the one-device heading, however many devices the factory holds.
            if (cf.getCurrentConnection() != -1)
            {
                // Single device
                String devName = cf.getDeviceName();
                String sPortAddr = cf.getDeviceAddress();
                String sConnType = cf.getConnectionType();
                pw.println(new StringBuffer().append("<CENTER><P><H1><font size=\"4\">").append(oneDev).append("</font></H1></CENTER>").toString());
                pw.println("<HR>");
                pw.println("<table border=\"0\" width=\"100%\">");
                pw.println("<tr>");
                pw.println("<td width=\"50%\">");
                pw.println("<FONT face=\"Arial, Arial, Helvetica\" size=\"4\">" + name);
                pw.println("</FONT>");
                pw.println("</TD>");
                pw.println("<td width=\"50%\">");
                pw.println("<FONT face=\"Arial, Arial, Helvetica\" size=\"4\">" + location);
                pw.println("</FONT>");
                pw.println("</TD>");

                Integer  iPxyNetDevs = (Integer) Preferences.getValue(Preferences.KEY_PXYNETDEVS);
                pw.println("<tr>");
                pw.println("<td width=\"50%\" bgcolor=\"#CCCCFF\">");
                pw.println("<FONT face=\"Arial, Arial, Helvetica\">");
                // A type "0" connection with KEY_PXYNETDEVS 0 links to the device address
                // directly. Otherwise the link goes back through /homepage?device=<index> plus the
                // search suffix, so clicking it runs setDevice.
                if (sConnType.equals("0") && iPxyNetDevs.intValue() == 0) 
                {
                    pw.println(new StringBuffer().append("<a href=\"http://").append(sPortAddr).append("/\" target=\"_parent\"><font size=\"2\">").append(devName).append("</font></a>").toString()); 
                }
                else
                {
                    // Example: current index 2 and suffix "&amp;search=abc" give
                    // href="/homepage?device=2&amp;search=abc".
                    pw.println(new StringBuffer().append("<a href=\"/homepage?device=").append(cf.getCurrentConnection()).append(strSearch).append("\" target=\"_parent\"><font size=\"2\">").append(devName).append("</font></a>").toString()); 
                }

                pw.println("</FONT>");
                pw.println("</TD>");
                pw.println("<td width=\"50%\" bgcolor=\"#CCCCFF\"><FONT face=\"Arial, Arial, Helvetica\"><font size=\"2\">" + sPortAddr + "</font>");
                pw.println("</FONT>");
                pw.println("</TD>");
                pw.println("</TR>");
                pw.println("</FONT>");
                pw.println("</TD>");
                pw.println("</TABLE>");
                pw.println("<HR>");
            }
            else
            {
                // Get number of device objects created
               
                int nDevs = cf.getNumberOfConnectionsCreated();

                // The heading depends on the count: 0 gives the no-devices text, 1 the one-device
                // text, and more than 1 the left-aligned choice text.
                if (nDevs == 0)
                {
                    pw.println(new StringBuffer().append("<CENTER><P><H1><font size=\"4\">").append(noDevs).append("</font></H1></CENTER>").toString());
                }
                else if (nDevs == 1)
                {
                    pw.println(new StringBuffer().append("<CENTER><P><H1><font size=\"4\">").append(oneDev).append("</font></H1></CENTER>").toString());
                }
                else if (nDevs > 1)
                {
                    pw.println(new StringBuffer().append("<H1 align=\"left\"><font size=\"4\">").append(multiDevs).append("</font></H1>").toString());
                } 

                // The table is written only when there is at least one device, so an empty result
                // shows just the heading, the refresh link and the cancel button.
                if (nDevs >= 1)
                {
                    pw.println("<HR>");
                    pw.println("<table border=\"0\" width=\"100%\">");
                    pw.println("<tr>");
                    pw.println("<td width=\"50%\">");
                    pw.println("<FONT face=\"Arial, Arial, Helvetica\" size=\"4\">" + name);
                    pw.println("</FONT>");
                    pw.println("</TD>");
                    pw.println("<td width=\"50%\">");
                    pw.println("<FONT face=\"Arial, Arial, Helvetica\" size=\"4\">" + location);
                    pw.println("</FONT>");
                    pw.println("</TD>");

                    // Print device name for all devices found
                    for (int device=0; device < nDevs; device++) 
                    {
                        String devName = cf.getDeviceName(device);
                        String sPortAddr = cf.getDeviceAddress(device);
                        String sConnType = cf.getConnectionType(device);
                        Integer  iPxyNetDevs = (Integer) Preferences.getValue(Preferences.KEY_PXYNETDEVS);
                
                        pw.println("<tr>");
                        pw.println("<td width=\"50%\" bgcolor=\"#CCCCFF\">");
                        pw.println("<FONT face=\"Arial, Arial, Helvetica\">");
                        if (sConnType.equals("0") && iPxyNetDevs.intValue() == 0) 
                        {
                            pw.println(new StringBuffer().append("<a href=\"http://").append(sPortAddr).append("/\" target=\"_parent\"><font size=\"2\">").append(devName).append("</font></a>").toString()); 
                        }
                        else
                        {
                            // The index in the link is the loop position, which is the same index
                            // setDevice passes to setCurrentConnection.
                            pw.println(new StringBuffer().append("<a href=\"/homepage?device=").append(device).append(strSearch).append("\" target=\"_parent\"><font size=\"2\">").append(devName).append("</font></a>").toString()); 
                        }
                
                        pw.println("</FONT>");
                        pw.println("</TD>");
                        pw.println("<td width=\"50%\" bgcolor=\"#CCCCFF\"><FONT face=\"Arial, Arial, Helvetica\"><font size=\"2\">" + sPortAddr + "</font>");
                        pw.println("</FONT>");
                        pw.println("</TD>");
                        pw.println("</TR>");
                    }
                    pw.println("</TABLE>");
                    pw.println("<HR>");
                }
            }
            // The Refresh link keeps the search suffix, so the rediscovery after refreshDeviceList
            // uses the same criteria and, if present, the same port.
            pw.println(new StringBuffer().append("<p><a href=\"/homepage?Refresh=Refresh").append(strSearch).append("\" target=\"_parent\"><font size=\"2\">").append(refresh).append("</font></a></p>").toString());
            pw.println("<form NAME=\"cancelform\">");
            pw.println("<p align=\"center\">");
            // The cancel button runs a script that closes the top-level browser window.
            pw.println(new StringBuffer().append("<input TYPE = \"button\" VALUE=\"").append(close).append("\" onClick=\"javascript:top.close();\">").toString());        
            pw.println("</form>");
            pw.println("<P>&nbsp;");
            pw.println("</FONT>");
            pw.println("</TD>");
            pw.println("</TR>");
            pw.println("</TABLE>");
            pw.println("</BODY>");
            pw.println("</HTML>");
            // Closing flushes the buffered writer, so the file is complete before the finishPage
            // reload asks for it.
            pw.close();
        }
        catch (IOException e) {} // ignore
    }

    // ******************************************************************
    // ********************* METHOD:  displayPage **********************
    // ******************************************************************
    private void displayPage( HTMLStreamer html ) throws IOException
    {
        String noFrames = res.getString("This_page_uses_frames");        
        
        html.startHTMLDoc();
        html.startHead();
        html.addTitle( res.getString("HP_LaserJet_Toolbox") ); 
        html.sendData("<link rel=\"stylesheet\" type=\"text/css\" href=\"web/toolbox.css\">\n");
        html.endHead();
        // A top banner row of 128 pixels sits above two columns: a 172-pixel menu frame and a main
        // frame that loads the Device.htm written by createPage.
        html.sendData("<frameset framespacing=\"0\" border=\"0\" rows=\"128,*\" frameborder=\"0\">\n");
        html.sendData("<frame name=\"banner\" scrolling=\"no\" noresize target=\"contents\" src=\"web/Banner1.htm\" marginwidth=\"12\" marginheight=\"16\">\n");
        html.sendData("<frameset cols=\"172,*\">\n");
        html.sendData("<frame name=\"contents\" target=\"main\" src=\"web/Menu1.htm\" scrolling=\"auto\" marginwidth=\"12\" marginheight=\"0\">\n");
        html.sendData("<frame name=\"main\" src=\"web/Device.htm\">\n");
        html.sendData("</frameset>\n");
        html.sendData("<noframes>\n");
        html.startBody();
        html.startNewHTMLParagraph();
        html.sendData(new StringBuffer().append(noFrames).append("\n").toString());
        html.endBody();
        html.sendData("</noframes>\n");
        html.sendData("</frameset>\n");
        html.endHTMLDoc();
        
        // Closed right after the frameset is written; any IOException goes back to
        // sendFinishedPage, which ignores it.
        html.close();
    }

    // *********************************************************************
    // ******************** METHOD:  callShutDown ********************** 
    // *********************************************************************
    public void callShutDown( Socket browserConnection, int iThreadNum )
    {
        HTMLStreamer html = new HTMLStreamer( browserConnection, iThreadNum );

        try 
        {
            // Close connection to devices if DeviceEnumerator has been started
            if ( cf != null )
            { 
                // Each device connection is closed before the reply. cf itself is kept, and the
                // first IOException skips the rest, including the server shutdown.
                for (int iDev=0; iDev < cf.getNumberOfConnectionsCreated(); iDev++)
                { 
                    cf.getConnection(iDev).close(); //close connections
                }
            }

            html.startHTMLDoc();
            html.startHead();
            html.endHead();
            html.startBody();
            // The closing message is written and the streamer closed before shutdownServer runs,
            // so the browser gets its reply before the listener stops.
            html.sendData( res.getString("Server_is_closing") ); 
            html.endBody();
            html.endHTMLDoc();

            html.close();
            
            if ( socketListener != null )
            {
                // Skipped when no ConnectionManager was passed to the constructor; the browser
                // socket is still closed below.
                socketListener.shutdownServer();
            }
            browserConnection.close();
        } 
        catch (IOException io) { System.err.println("what kind of exception is thrown"); }
    }

    // *********************************************************************
    // ******************** METHOD:  callGetVersion ********************** 
    // *********************************************************************
    public void callGetVersion( Socket browserConnection, int iThreadNum )
    {
        HTMLStreamer html = new HTMLStreamer( browserConnection, iThreadNum );
        // Unlike handleResponse, an empty version is not replaced here, so the body can be just
        // "version=".
        String ver = (String) Preferences.getValue(Preferences.KEY_PROXY_VERSION);
        String strVersion = new StringBuffer().append("version=").append(ver).toString();

        try {
            html.startHTMLDoc();
            html.startHead();
            html.endHead();
            html.startBody();
            html.sendData( strVersion ); 
            html.endBody();
            html.endHTMLDoc();
    
            html.close();
            browserConnection.close();
        } catch (IOException e) {}
    }

    // *********************************************************************
    // ******************** METHOD:  callProxyRunning ********************** 
    // *********************************************************************
    public void callProxyRunning( Socket browserConnection, int iThreadNum )
    {
        HTMLStreamer html = new HTMLStreamer( browserConnection, iThreadNum );

        try {
            html.startHTMLDoc();
            html.startHead();
            html.endHead();
            html.startBody();
            // Replies with a fixed body and then closes both the streamer and the socket; errors
            // are ignored.
            html.sendData( "Proxy is running" ); 
            html.endBody();
            html.endHTMLDoc();
    
            html.close();
            browserConnection.close();
        } catch (IOException e) {}
    }

    // *********************************************************************
    // ************************* METHOD:  refreshDeviceList ************************** 
    // *********************************************************************
    private void refreshDeviceList( int iThreadNum )                 
    {
        DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " + "Entering refreshDeviceList method...", 5);

        try 
        {  
            // With cf null, the first getNumberOfConnectionsCreated call throws
            // NullPointerException, which this catch logs like any other failure while closing.
            for (int iDev=0; iDev < cf.getNumberOfConnectionsCreated(); iDev++)
            {
                cf.getConnection(iDev).close(); //close connections
            }
        } catch ( Exception e ) {
           DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " + "Exception while closing connections: " + e.getMessage(), 1);
        }

        // With cf null, the next discovery builds the list from scratch; createPage does not see
        // the old factory.
        cf = null;             // Destroy the ConnectionFactory object

        // Runs before the rediscovery that homePage starts next, so the criteria and flags that
        // discovery reads through Preferences.getValue come from this load.
        Preferences.LoadPreferences(); // load the preferences and reset 
                                       // ConnectionFactory object

        DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " + "Leaving refreshDeviceList method...", 5);
    }
}
