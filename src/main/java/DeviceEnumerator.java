import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class that enumerates devices through the DevEnumerate library.  Stores 
 * the devices in a vector array that is handed to a ConnectionFactory.
 */
public class DeviceEnumerator {

    private DeviceInfo devInfo;
    private Vector devices;
    private int iThread = -1;

    // Check to see if DevEnumerate is loaded (see enumerateDevs method below)
    static {
        // See if we can load the DevEnumerate library
        try {
            // A failed load is logged and swallowed so the class still loads; the call to
            // enumerateDevs then throws UnsatisfiedLinkError, which enumerateDevices catches and
            // treats as an empty device list.
            System.loadLibrary("DevEnumerate");
        } catch (UnsatisfiedLinkError ule) {
            DebugOutput.displayDebugMessage("Could not find DevEnumerate library: " +
                      ule.getMessage(), 1);
        } catch (SecurityException se) {
            DebugOutput.displayDebugMessage("Problem with DevEnumerate library: " +
                      se.getMessage(), 1);
        }
    }

    /**
     * Method that gets the devices attached to the system.  This method is implemented
     * in the native DevEnumerate library that is loaded in the static block above.
     *
     * @param name name of the device to look for
     * @param key the key to use to find devices only in certain service location keys
     * @return string containing the devices attached to the system
     */
    public static native String enumerateDevs(String name, String key);

    /**
     * This method calls enumerateDevs to get a list of all the devices attached
     * to the system.  If a name is passed in it will only return a device by that name.
     * The device enumeration will also limit the devices that are returned to those
     * that are in the key service defined in the DevKey setting if it exists.
     * It is up to the caller to attempt to connect to the device that
     * was returned.
     *
     * @param strCriteria string of the device name to look for
     * @param tryDefaultDevice boolean value whether or not to look for a configured
     *        default device
     * @param iThreadNum integer value of thread number
     * @exception InvalidDeviceForConnection thrown when the default device name does
     *            not match the search name
     * @return ConnectionFactory holding the DeviceInfo objects for devices that this
     *         application could possibly connect to
     */
    public ConnectionFactory enumerateDevices(String strCriteria, boolean tryDefaultDevice, int iThreadNum) throws InvalidDeviceForConnection {

        // Stored in the field so addDefaultDevice, which takes no thread argument, tags its debug
        // output with the same thread number.
        iThread = iThreadNum;
        
        // Reset on every call so results from an earlier enumeration never leak into this one;
        // addDefaultDevice appends to this vector.
        devices = new Vector();
        Integer iTestMode;
        
        boolean bTestLocalization = false;
        
        // Hidden feature to localize output for testing purposes.
        Integer testLocalization = (Integer) Preferences.getValue(Preferences.KEY_TESTLOCALIZATION);
        // Any value other than 1 leaves localization testing off. The setting must exist and be an
        // Integer, or the cast or intValue call throws.
        if (testLocalization.intValue() == 1) {
          bTestLocalization = true;    
        }    
        
        // If looking for a default device, try to get the device information from the settings
        if (tryDefaultDevice) {
            DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                    "Attempting to find and attempt a connection to DefaultDevice entry in device.pxy file...", 1);
            // The default device path skips native enumeration and the GetDevs setting entirely;
            // the factory receives at most one device, or none when DefaultDevice is empty.
            addDefaultDevice(strCriteria);
        } else {
            iTestMode = (Integer) Preferences.getValue(Preferences.KEY_TESTMODE);
            
            // Native enumeration runs only in normal mode with localization testing off;
            // localization testing with TestMode 0 falls to the last branch and reads GetDevs
            // instead.
            if (iTestMode.intValue() == 0 && bTestLocalization == false) {

                // Otherwise, let's try to enumerate a list of devices through the native library.

                // Call enumeration method in the library
                String devs = "";
                String key = (String) Preferences.getValue(Preferences.KEY_DEVKEY);
                // An empty DevKey is passed to the native call as null rather than as an empty
                // string.
                if (key.equals("")) {
                    key = null;
                }
                
                // If no criteria, enumerate all devices for the key
                if (strCriteria.equals("")) {
                    try {
                        // A null name asks the native library for every device under the key.
                        devs = enumerateDevs(null, key);
                    } catch (UnsatisfiedLinkError ule) {
                        DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                                  "Could not find DevEnumerate library: " +
                                  ule.getMessage(), 1);
                    } catch (SecurityException se) {
                        DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                                  "Problem with DevEnumerate library: " +
                                  se.getMessage(), 1);
                    }
                } else {
                    try {
                        devs = enumerateDevs(strCriteria, key);
                    } catch (UnsatisfiedLinkError ule) {
                        DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                                  "Could not find DevEnumerate library: " +
                                  ule.getMessage(), 1);
                    } catch (SecurityException se) {
                        DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                                  "Problem with DevEnumerate library: " +
                                  se.getMessage(), 1);
                    }
                } // end if
                
                // Parse returned list "string"
                StringTokenizer st = new StringTokenizer(devs, ",");
                // There are four parts to each entry
                int numDevs = st.countTokens() / 4;
                // Tokens are consumed in groups of four: connection flag, name, port, channel.
                // Leftover tokens from an incomplete record are ignored, so 9 tokens give 2
                // devices. A name containing a comma would shift every later field.
                DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                        "Number of devices from DevEnumerate library: " + numDevs, 3);

                // Start a new vector array to handle multiple devices
                devices = new Vector(numDevs);

                // If there are devices
                if (numDevs > 0) {

                    // Parse returned stream
                    for (int count = 0; count < numDevs; ++count) {
                        // Parse the nth record
                        String sNetDirect = st.nextToken();
                        // The port field becomes the DeviceInfo address, which the connection
                        // classes use as the host or channel address.
                        String sName = st.nextToken();
                        String sPort = st.nextToken();
                        String sChannel = st.nextToken();
                        // Throws NumberFormatException if the channel field is not a decimal
                        // integer; nothing here catches it, so one bad record aborts the whole
                        // enumeration.
                        Integer iChannel = new Integer(sChannel);

                        // Save device record information
                        devInfo = new DeviceInfo(count, sNetDirect, sName, sPort, iChannel.intValue());

                        String sConnType;
                        // Print device information if detailed tracing is on...
                        if (sNetDirect.equals("1")) {
                            // Only the exact flag "1" counts as direct; any other value, including
                            // an empty one, is reported as networked.
                            sConnType = "Direct";
                        } else {
                            sConnType = "Networked";
                        }
                        DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                                "Connection type for device " + count + " = " + sConnType, 3);
                        DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                                "Name for device " + count + " = " + sName, 3);
                        DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                                "Port for device " + count + " = " + sPort, 3);
                        DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                                "Channel for device " + count + " = " + iChannel.toString(), 3);

                        // Save devInfo object into results vector array
                        devices.insertElementAt(devInfo, count);
                    } // end enumeration for loop
                } // end if
            } else if (iTestMode.intValue() == 1) {
                // Gather devices from the GetDevs setting
                Vector tempDevs = (Vector) Preferences.getValue(Preferences.KEY_GET_DEVS);
                // TestMode 1 and any other nonzero mode (or localization testing) behave
                // identically here: devices come from the GetDevs setting, which must hold
                // DeviceInfo objects.
                int size = tempDevs.size();
                devices = new Vector();
                // Filter by name if a search name was given
                if (!strCriteria.equals("")) {
                    for (int i=0; i<size; ++i) {
                        DeviceInfo dev = (DeviceInfo) tempDevs.elementAt(i);
                        // Case-insensitive prefix match, so "lab" matches "LAB-PRINTER". The
                        // stored DeviceInfo objects are shared, not copied, and keep their
                        // original indexes.
                        if (dev.getName().toUpperCase().startsWith(strCriteria.toUpperCase())) {
                            devices.addElement(dev);
                        }
                    } // end enumeration for loop
                } else {
                    for (int i=0; i<size; ++i) {
                        DeviceInfo dev = (DeviceInfo) tempDevs.elementAt(i);
                        devices.addElement(dev);
                    }                    
                }
            } else {
                // Gather devices from the GetDevs setting
                Vector tempDevs = (Vector) Preferences.getValue(Preferences.KEY_GET_DEVS);
                int size = tempDevs.size();
                devices = new Vector();
                // Filter by name if a search name was given
                if (!strCriteria.equals("")) {
                    for (int i=0; i<size; ++i) {
                        DeviceInfo dev = (DeviceInfo) tempDevs.elementAt(i);
                        if (dev.getName().toUpperCase().startsWith(strCriteria.toUpperCase())) {
                            devices.addElement(dev);
                        }
                    } // end enumeration for loop                    
                } else {
                    for (int i=0; i<size; ++i) {
                        DeviceInfo dev = (DeviceInfo) tempDevs.elementAt(i);
                        devices.addElement(dev);
                    }                    
                }
            } 
        } // end if
        
        // The factory is built even when the vector is empty; the caller decides what no devices
        // means.
        return new ConnectionFactory(devices, iThreadNum, bTestLocalization);
    } // end enumerateDevices()

    /**
     * This method creates a deviceInfo element from the DefaultDevice setting.
     * It will only produce the default device if the search name is empty or
     * matches the start of the sName portion of the default device entry.
     * The netDirect, sName, sPort, and Channel from the setting fill in the
     * devInfo object, which is then stored in the Vector array devices.
     *
     * @param strCriteria search name to filter the DefaultDevice name
     * @exception InvalidDeviceForConnection thrown when the default device name does not match the search name
     */
    private void addDefaultDevice(String strCriteria) throws InvalidDeviceForConnection {
        // DefaultDevice has the same four comma-separated fields as one native enumeration record:
        // connection flag, name, port, channel.
        String defaultDev = (String) Preferences.getValue(Preferences.KEY_DEFAULT_DEVICE);
        
        // An empty setting adds nothing and throws nothing, leaving the device list empty.
        if (!defaultDev.equals("")) {
            StringTokenizer st = new StringTokenizer(defaultDev, ",");
            // Parse the record
            String sConnType = st.nextToken();
            String sName = st.nextToken();
            String sPort = st.nextToken();
            // Fewer than four tokens makes nextToken throw NoSuchElementException; a non-numeric
            // channel throws NumberFormatException.
            String sChannel = st.nextToken();
            Integer iChannel = new Integer(sChannel);

            // If the search string is empty or there is a match between the sName and the default device name...
            if (strCriteria.equals("") || sName.toUpperCase().startsWith(strCriteria.toUpperCase())) {

                // Save device record information
                devInfo = new DeviceInfo(0, sConnType, sName, sPort, iChannel.intValue());

                String netDirect;
                if (sConnType.equals("1")) {
                    netDirect = "Direct";
                } else {
                    netDirect = "Networked";
                }
                DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                        "Connection type for default device " + " = " + netDirect, 3);
                DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                        "Name for default device = " + sName, 3);
                DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                        "Port for default device = " + sPort, 3);
                DebugOutput.displayDebugMessage("Thread: " + iThread + ", " +
                        "Channel for default device = " + iChannel.toString(), 3);

                // Save devInfo object into results vector array
                devices.addElement(devInfo);

            } else {
                // Unlike the enumeration paths, which just return fewer devices, a name mismatch
                // here is reported to the caller as an exception.
                throw new InvalidDeviceForConnection("addDefaultDevice - Default device name, " +
                    sName + ", does not match search name, " + strCriteria + ".");
            }
        }
    } // end addDefaultDevice()

} // end DeviceEnumerator
