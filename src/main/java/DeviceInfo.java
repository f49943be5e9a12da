/**
 * Class to define a device for use by the proxy.
 */
public class DeviceInfo {

    /**
     * Stays -1 until set; DeviceEnumerator assigns each record's position in the enumeration
     * order, and 0 for the default device.
     */
    private int index = -1;
    /**
     * Holds the raw connection-type token; DeviceEnumerator logs "1" as Direct and any other value
     * as Networked.
     */
    private String netDirect = null;
    private String name = null;
    /**
     * Filled from the port token of an enumerated record; the connection classes pass it, with the
     * channel, when opening their socket or Dot4 channel.
     */
    private String address = null;
    private int channel = -1;

    public DeviceInfo() {
    }

    public DeviceInfo(int devIndex, String connectionType, String devName, String devAddr, int devChannel) {
        setIndex(devIndex);
        setConnectionType(connectionType);
        setName(devName);
        setAddress(devAddr);
        setChannel(devChannel);
    }

    public void setIndex(int devIndex) {
        index = devIndex;
    }

    public void setName(String devName) {
        name = devName;
    }

    public void setConnectionType(String connectionType) {
        netDirect = connectionType;
    }

    public void setAddress(String devAddress) {
        address = devAddress;
    }

    public void setChannel(int devChannel) {
        channel = devChannel;
    }

    public int getIndex() {
        return index;
    }

    public String getConnectionType() {
        return netDirect;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getChannel() {
        return channel;
    }

} // End DeviceInfo class
