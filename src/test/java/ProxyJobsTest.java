import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

/** Start, discovery, search, choosing a device, proxying and error answers, through MiniServer. */
public class ProxyJobsTest {
    private final int devicePort = Harness.freePort();
    private Harness h;

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    /** Two listed devices, both served by one device stand-in. */
    private void startWithTwoDevices() throws Exception {
        h = new Harness("TestMode=1", "NumDevs=2",
                "Printer0=1,LabPrinter,127.0.0.1," + devicePort,
                "Printer1=1,OfficeJet,127.0.0.1," + devicePort);
        h.device("127.0.0.1", devicePort);
        h.start();
    }

    @Test
    public void startAndStatus() throws Exception {
        h = new Harness();
        h.start();
        assertTrue(h.get("/getVersion").contains("version=1.0"));
        assertTrue(Harness.request(h.statusPort, "GET /getVersion HTTP/1.1\r\n\r\n").contains("version=1.0"));
        assertTrue(h.get("/proxyRunning").contains("Proxy is running"));
    }

    @Test
    public void discoveryListsDevicesAndServesTheFrames() throws Exception {
        startWithTwoDevices();
        assertTrue(h.get("/homepage").contains("Searching for devices"));
        String list = h.deviceList();
        assertTrue(list, list.contains("LabPrinter") && list.contains("OfficeJet") && list.contains(">127.0.0.1<"));

        String frames = h.get("/homepage?finishPage=1");
        assertTrue(frames, frames.startsWith("HTTP/1.1 200 OK") && frames.contains("<frame name=\"main\" src=\"web/Device.htm\">"));
        assertTrue(h.get("/web/Device.htm").contains("OfficeJet"));
        assertTrue(h.get("/web/Banner1.htm").startsWith("HTTP/1.1 200 OK"));
        assertTrue(h.get("/WEB/Menu1.htm").contains("href=\"Device.htm\" target=\"main\""));
        assertTrue(h.get("/web/toolbox.css").contains("Content-Type: text/css"));
        // Once a device is chosen the frames are still served
        h.get("/homepage?device=1");
        assertTrue(h.get("/homepage?finishPage=1").startsWith("HTTP/1.1 200 OK"));
    }

    @Test
    public void searchListsOnlyMatchingNamesAndOneDeviceIsOpenedDirectly() throws Exception {
        startWithTwoDevices();
        h.get("/homepage?search=lab");
        String list = h.deviceList();
        assertTrue(list, list.contains("You have 1 device whose name starts with lab."));
        assertFalse(list.contains("OfficeJet"));
        assertEquals("/homepage?device=0", h.location(h.get("/homepage?finishPage=1")));
    }

    @Test
    public void chooseSavesTheDeviceAndReturnsToTheBookmarkedPage() throws Exception {
        startWithTwoDevices();
        String first = h.location(h.get("/hp/device/info?x=1"));
        assertEquals("/homepage?SearchINIForDev=SearchINIForDev", first);
        h.get(first);
        assertEquals("/hp/device/info?x=1", h.location(h.get("/homepage?device=1")));
        assertTrue(Files.readAllLines(h.prefsFile()).contains("DefaultDevice=1,OfficeJet,127.0.0.1," + devicePort));
        // The bookmark is used once
        assertEquals("/hp/device/this.LCDispatcher", h.location(h.get("/homepage?device=0")));
    }

    @Test
    public void proxyForwardsGetAndPostToTheDevice() throws Exception {
        startWithTwoDevices();
        h.get("/homepage");
        h.get("/homepage?device=0");
        String get = h.get("/hp/device/this.LCDispatcher");
        assertTrue(get, get.startsWith("HTTP/1.1 200 OK") && get.contains("Method: GET") && get.endsWith("</html>\n"));
        String post = Harness.request(h.webPort, "POST /hp/device/this.LCDispatcher?a=1 HTTP/1.1\r\n"
                + "Host: 127.0.0.1\r\nConnection: keep-alive\r\nContent-Length: 7\r\n\r\nx=12345");
        assertTrue(post, post.contains("Method: POST") && post.contains("Path: /hp/device/this.LCDispatcher?a=1")
                && post.contains("Body length: 7") && post.endsWith("</html>\n"));
        assertTrue(h.get("/hp/device/next").contains("Path: /hp/device/next"));
    }

    @Test
    public void errorRequestsAreAnswered() throws Exception {
        h = new Harness();
        h.start();
        assertTrue(h.get("/homepage?foo=1").startsWith("HTTP/1.1 404 Not Found"));
        assertTrue(h.get("/web/missing.htm").startsWith("HTTP/1.1 404 Not Found"));
        assertTrue(h.get("/web/../default/device.pxy").startsWith("HTTP/1.1 404 Not Found"));
        assertTrue(Harness.request(h.statusPort, "POST /x HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 501 Not Implemented"));
        assertTrue(Harness.request(h.statusPort, "GET /x HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));
        assertTrue(Harness.request(h.statusPort, "GET /homepage HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));
        // A port with no search, before any device list, leaves an empty one
        h.get("/homepage?port=127.0.0.2");
        assertTrue(h.deviceList().contains("You have no devices."));
        assertTrue(h.get("/homepage?finishPage=1").startsWith("HTTP/1.1 200 OK"));
    }

    /** After a restart the browser may ask for a device, or the list, before any search. */
    @Test
    public void requestsBeforeAnySearchLeadToDiscovery() throws Exception {
        h = new Harness();
        h.start();
        assertEquals("/hp/device/this.LCDispatcher", h.location(h.get("/homepage?device=0")));
        assertTrue(h.get("/homepage?finishPage=1").contains("Searching for devices"));
    }

    /** Plays a device: answers every connection with reply, then closes it; keeps the request headers. */
    private static List<String> playDevice(ServerSocket device, String reply) {
        List<String> requests = new CopyOnWriteArrayList<>();
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    try (Socket c = device.accept()) {
                        String[] lines = StatusThread.readHeader(new BufferedInputStream(c.getInputStream()));
                        requests.add(String.join("\r\n", lines) + "\r\n");
                        c.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
            } catch (Exception closed) {
            }
        });
        t.setDaemon(true);
        t.start();
        return requests;
    }

    @Test
    public void deviceAnswering404IsNotListedAndRequestsAskTheDeviceToClose() throws Exception {
        int otherPort = Harness.freePort();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (ServerSocket notEws = new ServerSocket(otherPort, 5, local);
                ServerSocket ews = new ServerSocket(devicePort, 5, local)) {
            playDevice(notEws, "HTTP/1.1 404 Not Found\r\n\r\n");
            List<String> requests = playDevice(ews, "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
            h = new Harness("TestMode=1", "NumDevs=2", "Printer0=1,NoWebServer,127.0.0.1," + otherPort,
                    "Printer1=1,WebServer,127.0.0.1," + devicePort);
            h.start();
            h.get("/homepage");
            String list = h.deviceList();
            assertTrue(list, list.contains("WebServer") && !list.contains("NoWebServer"));
            h.get("/homepage?device=0");
            String reply = Harness.request(h.webPort, "GET /hp/device/x HTTP/1.1\r\nConnection: keep-alive\r\n\r\n");
            assertTrue(reply, reply.endsWith("\r\n\r\nok"));
            String forwarded = requests.get(requests.size() - 1);
            assertTrue(forwarded, forwarded.startsWith("GET /hp/device/x HTTP/1.1\r\n") && forwarded.contains("Connection: close\r\n"));
            assertFalse(forwarded.contains("keep-alive"));
        }
    }
}
