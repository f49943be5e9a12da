import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** Refresh, port requests, the default device, test localization and shutdown, through MiniServer. */
public class MoreJobsTest {
    private final int devicePort = Harness.freePort();
    private Harness h;

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    @Test
    public void refreshReloadsThePreferencesAndDiscoversAgain() throws Exception {
        h = new Harness("TestMode=1", "NumDevs=1", "Printer0=1,LabPrinter,127.0.0.1," + devicePort);
        h.device("127.0.0.1", devicePort);
        h.start();
        h.get("/homepage");
        assertFalse(h.deviceList().contains("OfficeJet"));
        h.set("NumDevs=2", "Printer1=1,OfficeJet,127.0.0.1," + devicePort);
        h.get("/homepage?Refresh=Refresh");
        assertTrue(h.deviceList().contains("OfficeJet"));
    }

    @Test
    public void portRequestJoinsThatDeviceAndKeepsThePage() throws Exception {
        h = new Harness("TestMode=1");
        h.device("127.0.0.2", 80);
        h.start();
        h.get("/homepage?port=127.0.0.2&search=Remote&page=status");
        assertTrue(h.deviceList().contains(">Remote<"));
        String next = h.location(h.get("/homepage?finishPage=1"));
        assertEquals("/homepage?device=0&page=status", next);
        next = h.location(h.get(next));
        assertEquals("/hp/device/this.LCDispatcher?dispatch=html&page=status", next);
        assertTrue(h.get(next).contains("Path: /hp/device/this.LCDispatcher?dispatch=html&amp;page=status"));
        // After a search that finds nothing, a port request still joins its device
        h.set("DefaultDevice=");
        h.get("/homepage?Refresh=Refresh");
        h.get("/homepage?port=127.0.0.2&search=Remote");
        assertTrue(h.deviceList().contains(">Remote<"));
    }

    @Test
    public void repeatedPortRequestKeepsThePortDevice() throws Exception {
        h = new Harness("TestMode=1", "NumDevs=1", "Printer0=1,LabPrinter,127.0.0.1," + devicePort);
        h.device("127.0.0.1", devicePort);
        h.device("127.0.0.2", 80);
        h.start();
        h.get("/homepage");
        for (int i = 0; i < 2; i++) {
            h.get("/homepage?port=127.0.0.2&search=Remote&page=status");
            assertTrue(h.deviceList().contains(">Remote<"));
            assertEquals("/homepage?device=1&page=status", h.location(h.get("/homepage?finishPage=1")));
        }
    }

    @Test
    public void searchForTheDefaultDeviceJoinsItAlone() throws Exception {
        h = new Harness("TestMode=1", "NumDevs=2", "Printer0=1,LabPrinter,127.0.0.1," + devicePort,
                "Printer1=1,OfficeJet,127.0.0.1," + devicePort, "DefaultDevice=1,OfficeJet,127.0.0.1," + devicePort);
        h.device("127.0.0.1", devicePort);
        h.start();
        h.get("/homepage?SearchINIForDev=SearchINIForDev");
        String list = h.deviceList();
        assertTrue(list, list.contains("You have 1 device.") && list.contains("OfficeJet"));
    }

    @Test
    public void testLocalizationListsTheConfiguredDevicesWithoutConnecting() throws Exception {
        // Nothing listens at these addresses: test connections never open them
        h = new Harness("TestLocalization=1", "NumDevs=2", "Printer0=1,LabPrinter,127.0.0.1," + devicePort,
                "Printer1=1,OfficeJet,127.0.0.1," + devicePort);
        h.start();
        h.get("/homepage");
        String list = h.deviceList();
        assertTrue(list, list.contains("LabPrinter") && list.contains("OfficeJet"));
        h.get("/homepage?device=0");
        assertTrue(h.get("/hp/device/this.LCDispatcher").startsWith("HTTP/1.1 404 Not Found"));
    }

    @Test
    public void shutdownDropsTheDevicesThenTheStatusPortEndsTheProcess() throws Exception {
        // The test plays a device that keeps its connection open after answering the probe
        try (ServerSocket device = new ServerSocket(devicePort, 5, InetAddress.getByName("127.0.0.1"))) {
            h = new Harness("TestMode=1", "NumDevs=1", "Printer0=1,HeldPrinter,127.0.0.1," + devicePort);
            h.start();
            CompletableFuture<Socket> held = CompletableFuture.supplyAsync(() -> {
                try {
                    Socket s = device.accept();
                    StatusThread.readHeader(new BufferedInputStream(s.getInputStream()));
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return s;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            h.get("/homepage");
            assertTrue(h.deviceList().contains("HeldPrinter"));
            try (Socket s = held.get(30, TimeUnit.SECONDS)) {
                s.setSoTimeout(30000);
                assertTrue(h.get("/homepage?servershutdown=true").contains("Server is closing"));
                assertEquals(-1, s.getInputStream().read());
            }
        }
        assertTrue(h.server.isAlive());
        assertTrue(Harness.request(h.statusPort, "GET /homepage?servershutdown=true HTTP/1.1\r\n\r\n")
                .contains("Server is closing"));
        assertTrue(h.server.waitFor(30, TimeUnit.SECONDS));
    }
}
