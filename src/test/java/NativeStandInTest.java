import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Native enumeration through libDevEnumerate and a Dot4 device through libd4Channel. */
public class NativeStandInTest {
    private final int devicePort = Harness.freePort();
    private Harness h;

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    @Test
    public void nativeEnumerationKeepsTheDevicesOfTheKey() throws Exception {
        h = new Harness("TestMode=0", "DevKey=keyA");
        Path list = h.root.resolve("devices.lst");
        Files.write(list, Arrays.asList("1,LabPrinter,127.0.0.1," + devicePort + ",keyA",
                "1,OfficeJet,127.0.0.1," + devicePort + ",keyB"));
        h.env.put("DEVENUMERATE_LIST", list.toString());
        h.device("127.0.0.1", devicePort);
        h.start();

        h.get("/homepage");
        String found = h.deviceList();
        assertTrue(found, found.contains("You have 1 device.") && found.contains("LabPrinter"));
        assertFalse(found.contains("OfficeJet"));

        h.get("/homepage?search=Off");
        assertTrue(h.deviceList().contains("You have no devices whose name starts with Off."));

        Files.delete(list);
        h.get("/homepage?Refresh=Refresh");
        assertTrue(h.deviceList().contains("You have no devices."));
    }

    @Test
    public void dot4DeviceIsProxiedThroughTheChannel() throws Exception {
        h = new Harness("TestMode=1", "NumDevs=1");
        String socket = h.root.resolve("printer.sock").toString();
        h.set("Printer0=1,Dot4Printer," + socket + ",1");
        h.device("127.0.0.1", devicePort, socket);
        h.start();

        h.get("/homepage");
        assertTrue(h.deviceList().contains("Dot4Printer"));
        assertTrue(h.get("/homepage?device=0").startsWith("HTTP/1.1 301"));
        for (String page : new String[] {"/hp/device/one", "/hp/device/two?x=2"}) {
            String reply = h.get(page);
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK") && reply.contains("Path: " + page)
                    && reply.endsWith("</html>\n"));
        }
    }
}
