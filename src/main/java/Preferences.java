import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This simple wrapper of the Hashtable class is just to load up the
 * initial configuration of the server.
 */

class Preferences {

    /**
     * Preference key for Mini server port.
     */
    public static final String KEY_MINI_PORT = "MiniWebPort";
    /**
     * Preference key for Debug.
     * If set to 1, debug output is enabled.
     */
    public static final String KEY_DEBUG = "Debug";
    /**
     * Preference key for the debug level.
     */
    public static final String KEY_DEBUG_LEVEL = "DebugLevel";
    /**
     * Preference key for display of single device.
     */
    public static final String KEY_DISPLAYSINGLEDEVICE = "DisplaySingleDevice";
    /**
     * Preference key for test mode.
     * If set to 1, the devices configured in the preferences file are enumerated.
     */
    public static final String KEY_TESTMODE = "TestMode";
    /**
     * Preference key for test localization mode.
     * If set to 1, the devices configured in the preferences file are enumerated.
     */
    public static final String KEY_TESTLOCALIZATION = "TestLocalization";
    /**
     * Preference key for proxy networking devices.
     */
    public static final String KEY_PXYNETDEVS = "ProxyNetworkDevices";

    /**
     * Preference key for number of devices configured in the preferences file.
     */
    public static final String KEY_NUMDEVS = "NumDevs";

    /**
     * Preference key for search criteria.
     */
    public static final String KEY_CRITERIA = "SearchCriteria";
    /**
     * Preference key for device key.
     */
    public static final String KEY_DEVKEY = "DevKey";
    /**
     * Preference key for default device.
     */
    public static final String KEY_DEFAULT_DEVICE = "DefaultDevice";

    /**
     * Preference key for status port.
     */
    public static final String KEY_STATUS_PORT = "StatusPort";
    /**
     * Preference key for proxy version.
     */
    public static final String KEY_PROXY_VERSION = "Version";
    /**
     * Preference key for proxy timeout on initial creation of a device object
     */

    public static final String KEY_TIMEOUT_CREATE = "TimeoutCreateVal";

    /**
     * Preference key for proxy timeout on failed reads from a device
     */

    public static final String KEY_TIMEOUT_READ = "TimeoutReadVal";
    /**
     * Preference key for proxy buffer size
     */

    public static final String KEY_READ_BUFFER_SIZE = "ReadBufferSize";

    /**
     * Preference key for the vector of configured devices.
     */
    public static final String KEY_GET_DEVS = "GetDevs";
    /**
     * Preference key for root directory.
     */
    public static final String KEY_GET_ROOT_DIR = "GetRootDir";
    /**
     * File, relative to the root directory, containing the preferences.
     */
    public static final String FILE_KEYSTORAGE = "/default/device.pxy";
    public static final String WEB_DIR = "/Web";

    public static final String DEV_HOME_PAGE_LINK = "/hp/device/this.LCDispatcher";
    public static final String DEV_HOME_PAGE_PAGE_LINK = "/hp/device/this.LCDispatcher?dispatch=html";

    public static final String HTTP_MOVED_PERMANENTLY = "HTTP/1.1 301 Moved Permanently";
    public static final String HTTP_NOT_FOUND = "HTTP/1.1 404 Not Found";
    public static final String HTTP_OK = "HTTP/1.1 200 OK";

    //storage for the parsed properties
    private static Hashtable prefs;
    //directory the proxy is loaded into
    private static String rootDirectory;
    //print writer used for debugging info.
    public static PrintWriter pw;

    //default constructor.
    Preferences() {
        //initialize the hashtable
        prefs = new Hashtable();
        //establish the defaults
        rootDirectory = "c:\\";//error case
        File rootDirFile;//file of the root directory
        String rootParentDirectory = "c:\\";

        //say a class within the bin directory
        rootDirFile = new File("MiniServer.class");

        //now try to determine where the proxy was loaded from
        // so first get the canonical path of the proxy class
        try {
            rootDirFile = new File(rootDirFile.getCanonicalPath());
        } catch (Exception e) {
            DebugOutput.displayDebugMessage("Preferences - Exit forced in creating root directory object.", 1);
            return;
        }
        //get the parent of that path
        rootParentDirectory = rootDirFile.getParent();
        //open up the root-parent file
        try {
            rootDirFile = new File(rootParentDirectory);
        } catch (Exception e) {
            DebugOutput.displayDebugMessage("Preferences - Exit forced in creating parent directory object.", 1);
            return;
        }
        //now get the parent of the root-parent, the root directory
        rootDirectory = rootDirFile.getParent();
    }

    /**
     * Obtain the value of a preference.
     *
     * @param key    The key of the pref
     * @return The value, tied to the key, is returned as an object.
     */
    public static Object getValue(Object key) {
        // Returns null for a key never loaded, including every key when the preferences file was
        // not found.
        return prefs.get(key);
    }

    public static void openDebugFile() {
        // Throws NullPointerException if preferences were not loaded; the same holds for the other
        // debug file methods.
        Integer iDebug = (Integer) getValue(KEY_DEBUG);

        if (iDebug.intValue() == 1) {
            try {
                pw = new PrintWriter(
                        new FileWriter
                                (new File("debug.txt")));

            } catch (IOException e) {
            }
        }
    }

    public static void writeDebugFile(String data) {
        Integer iDebug = (Integer) getValue(KEY_DEBUG);

        if (iDebug.intValue() == 1 && pw != null) {
            pw.print(data);
            pw.flush();
        }
    }

    public static void writeDebugFile(char data) {
        Integer iDebug = (Integer) getValue(KEY_DEBUG);

        if (iDebug.intValue() == 1 && pw != null) {
            pw.print(data);
            pw.flush();
        }
    }

    public static void closeDebugFile() {
        Integer iDebug = (Integer) getValue(KEY_DEBUG);

        if (iDebug.intValue() == 1 && pw != null) {
            pw.close();
            pw = null;
        }
    }

    public static void LoadPreferences() {
        File prefFile = new File(rootDirectory + FILE_KEYSTORAGE);

        // With no preferences file this returns before filling the table or opening the debug
        // file, leaving every key unset.
        if (!prefFile.isFile()) {
            DebugOutput.displayDebugMessage("LoadPreferences - Could not find file: " + prefFile, 1);
            return;
        }
        String strCriteria;
        String sRegKey;
        String sVersion;
        Integer iProxyNetDevs;
        Integer iDebug;
        Integer iDebugLevel;
        Integer iPort;
        Integer iStatusPort;
        Integer iTimeoutCreate;
        Integer iTimeoutRead;
        Integer iReadBufferSize;
        Integer iNumDevs;
        String sDefaultDevice;
        Integer iDisplaySingleDevice;
        Integer iTestMode;
        Integer iTestLocalization;
        Vector vDevices;
        try {
            strCriteria = new String(getINIFileString(KEY_CRITERIA, rootDirectory + FILE_KEYSTORAGE));
            sDefaultDevice = new String(getINIFileString(KEY_DEFAULT_DEVICE, rootDirectory + FILE_KEYSTORAGE));
            sRegKey = new String(getINIFileString(KEY_DEVKEY, rootDirectory + FILE_KEYSTORAGE));
            // Version is fixed and never read from the file.
            sVersion = new String("1.0");
            iProxyNetDevs = new Integer(getINIFileInt(KEY_PXYNETDEVS, rootDirectory + FILE_KEYSTORAGE));
            iDebug = new Integer(getINIFileInt(KEY_DEBUG, rootDirectory + FILE_KEYSTORAGE));
            iDebugLevel = new Integer(getINIFileInt(KEY_DEBUG_LEVEL, rootDirectory + FILE_KEYSTORAGE));
            iPort = new Integer(getINIFileInt(KEY_MINI_PORT, rootDirectory + FILE_KEYSTORAGE));
            iStatusPort = new Integer(getINIFileInt(KEY_STATUS_PORT, rootDirectory + FILE_KEYSTORAGE));
            iDisplaySingleDevice = new Integer(getINIFileInt(KEY_DISPLAYSINGLEDEVICE, rootDirectory + FILE_KEYSTORAGE));
            iTimeoutCreate = new Integer(getINIFileInt(KEY_TIMEOUT_CREATE, rootDirectory + FILE_KEYSTORAGE));
            iTimeoutRead = new Integer(getINIFileInt(KEY_TIMEOUT_READ, rootDirectory + FILE_KEYSTORAGE));
            iReadBufferSize = new Integer(getINIFileInt(KEY_READ_BUFFER_SIZE, rootDirectory + FILE_KEYSTORAGE));
            iTestMode = new Integer(getINIFileInt(KEY_TESTMODE, rootDirectory + FILE_KEYSTORAGE));
            iTestLocalization = new Integer(getINIFileInt(KEY_TESTLOCALIZATION, rootDirectory + FILE_KEYSTORAGE));

            // -1 marks no test mode; in test mode the count comes from NumDevs.
            iNumDevs = new Integer(-1); //value used when not in a test mode
            vDevices = new Vector();
            //if we are in test mode, populate the initial devices list with devices configured via the ini file
            if (iTestMode.intValue() == 1 || iTestLocalization.intValue() == 1) {
                iNumDevs = new Integer(getINIFileInt(KEY_NUMDEVS, rootDirectory + FILE_KEYSTORAGE));
                vDevices = new Vector(iNumDevs.intValue());

                for (int count = 0; count < iNumDevs.intValue(); count++) {
                    String printer = new String("Printer" + count);

                    String device = new String(getINIFileString(printer, rootDirectory + FILE_KEYSTORAGE));

                    StringTokenizer st;
                    String sConnType;
                    String sName;
                    String sPort;
                    String sChannel;
                    Integer iChannel;

                    st = new StringTokenizer(device, ",");

                    sConnType = st.nextToken();
                    sName = st.nextToken();
                    sPort = st.nextToken();
                    sChannel = st.nextToken();

                    iChannel = new Integer(sChannel);

                    DeviceInfo devInfo = new DeviceInfo(count, sConnType, sName, sPort, iChannel.intValue());

                    vDevices.addElement(devInfo);
                }
            }


            // Values are stored only after every read succeeds, so the table holds either all file
            // values or all defaults.
            prefs.put(KEY_GET_ROOT_DIR, rootDirectory);
            prefs.put(KEY_CRITERIA, strCriteria);
            prefs.put(KEY_DEVKEY, sRegKey);
            prefs.put(KEY_PROXY_VERSION, sVersion);
            prefs.put(KEY_PXYNETDEVS, iProxyNetDevs);
            prefs.put(KEY_DEFAULT_DEVICE, sDefaultDevice);
            prefs.put(KEY_DEBUG, iDebug);
            prefs.put(KEY_DEBUG_LEVEL, iDebugLevel);
            prefs.put(KEY_MINI_PORT, iPort);
            prefs.put(KEY_STATUS_PORT, iStatusPort);
            prefs.put(KEY_DISPLAYSINGLEDEVICE, iDisplaySingleDevice);
            prefs.put(KEY_TIMEOUT_CREATE, iTimeoutCreate);
            prefs.put(KEY_TIMEOUT_READ, iTimeoutRead);
            prefs.put(KEY_READ_BUFFER_SIZE, iReadBufferSize);
            prefs.put(KEY_TESTMODE, iTestMode);
            prefs.put(KEY_TESTLOCALIZATION, iTestLocalization);
            prefs.put(KEY_NUMDEVS, iNumDevs);
            prefs.put(KEY_GET_DEVS, vDevices);
        } catch (Exception e) {
            System.out.println("LoadPreferences - An error occured while loading the preferences.  Default values may be used.\n" + e.getMessage());

            prefs.put(KEY_CRITERIA, "");
            prefs.put(KEY_DEVKEY, "");
            prefs.put(KEY_PROXY_VERSION, "1.0");
            prefs.put(KEY_PXYNETDEVS, new Integer("0"));
            prefs.put(KEY_DEFAULT_DEVICE, "");
            prefs.put(KEY_DEBUG, new Integer("1"));
            prefs.put(KEY_DEBUG_LEVEL, new Integer("3"));
            prefs.put(KEY_MINI_PORT, new Integer("5225"));
            prefs.put(KEY_STATUS_PORT, new Integer("5226"));
            prefs.put(KEY_DISPLAYSINGLEDEVICE, new Integer("0"));
            prefs.put(KEY_TIMEOUT_CREATE, new Integer("60000"));
            prefs.put(KEY_TIMEOUT_READ, new Integer("60000"));
            prefs.put(KEY_READ_BUFFER_SIZE, new Integer("8192"));
            prefs.put(KEY_TESTMODE, new Integer("0"));
            prefs.put(KEY_TESTLOCALIZATION, new Integer("0"));
            prefs.put(KEY_NUMDEVS, new Integer("0"));
            prefs.put(KEY_GET_DEVS, new Vector());

        }
        // Opened after the values are stored because it reads the Debug preference.
        openDebugFile();
    }

    /**
     * Rewrites the file through a .tmp copy: lines starting with the key, ignoring case, are
     * dropped and the new pair is appended at the end. Returns -1 on I/O failure, 0 otherwise.
     */
    public static int writeINIFileString(String key, String value, String fileName) {
        String writeFile = fileName;
        writeFile += ".tmp";

        try (BufferedReader br = new BufferedReader(new FileReader(new File(fileName)));
             PrintWriter pw = new PrintWriter(new FileWriter(new File(writeFile)), true)) {
            String strLine;
            while ((strLine = br.readLine()) != null) {
                // The match is by prefix, so a key such as Debug also removes DebugLevel lines.
                if (!strLine.toUpperCase().startsWith(key.toUpperCase())) {
                    pw.println(strLine);
                }
            }

            pw.println(key + "=" + value);


            br.close();
            pw.close();

            File fw = new File(writeFile);
            File fr = new File(fileName);

            // The original is deleted before the rename, and the results of both calls are not
            // checked.
            fr.delete();
            fw.renameTo(fr);
        } catch (IOException io) {
            return -1;
        }
        return 0;
    }

    /**
     * Returns the trimmed text after the first '=' for the first line whose name matches, ignoring
     * case; lines starting with ';' are comments. Missing key, missing value and unreadable file
     * all give an empty string.
     */
    public static String getINIFileString(String key, String fileName) {
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            String strLine;
            while ((strLine = br.readLine()) != null) {
                if (!strLine.startsWith(";")) {
                    // Tokens split on every '=', so a value containing '=' is cut at its first
                    // one.
                    StringTokenizer st = new StringTokenizer(strLine, "=");
                    if (st.hasMoreElements()) {
                        String token = st.nextToken().trim();
                        if (token.toUpperCase().equals(key.toUpperCase())) {
                            String value = "";
                            try {
                                value = st.nextToken().trim();
                            } catch (NoSuchElementException e) {
                            }
                            br.close();
                            return value;
                        }
                    }
                }
            }
        } catch (IOException io) {
            return "";
        }
        return "";

    }

    /**
     * Like getINIFileString but returns an int. A key with no value gives -1; a missing key or
     * unreadable file throws, and a non-numeric value throws NumberFormatException.
     */
    public static int getINIFileInt(String key, String fileName) throws Exception {
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            String strLine = "";
            while ((strLine = br.readLine()) != null) {
                if (!strLine.startsWith(";")) {
                    StringTokenizer st = new StringTokenizer(strLine, "=");
                    if (st.hasMoreElements()) {
                        String token = st.nextToken().trim();
                        if (token.toUpperCase().equals(key.toUpperCase())) {
                            br.close();
                            String value = "";
                            try {
                                value = st.nextToken().trim();
                                Integer finalToken = new Integer(value);
                                return finalToken.intValue();
                            } catch (NoSuchElementException nse) {
                                DebugOutput.displayDebugMessage("GetIniFileInt - Exit forced while trying to get values.", 1);
                                return -1;
                            }
                        }
                    }
                }
            }
        } catch (IOException io) {
            DebugOutput.displayDebugMessage("GetIniFileInt - File cannot be found.", 1);
            throw new Exception("GetIniFileInt - File cannot be found: " + fileName);
        }
        DebugOutput.displayDebugMessage("GetIniFileInt - Could not find value for key: " + key, 1);
        throw new Exception("GetIniFileInt - Could not find value for key: " + key);
    }
}
