import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The debug window, driven with xdotool on the display that xvfb-run gives the tests. */
public class DebugWindowTest {
    private Harness h;

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    private static String xdotool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("timeout", "30", "xdotool"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    /** Clicks Save to File, the wider of the two buttons, or Clear. */
    private static void click(boolean save) throws Exception {
        String button = null;
        int chosen = save ? 0 : Integer.MAX_VALUE;
        for (String id : xdotool("search", "--name", "XButtonPeer").split("\\s+")) {
            String geometry = xdotool("getwindowgeometry", "--shell", id);
            int width = Integer.parseInt(geometry.replaceAll("(?s).*WIDTH=(\\d+).*", "$1"));
            if (save ? width > chosen : width < chosen) {
                button = id;
                chosen = width;
            }
        }
        xdotool("mousemove", "--window", button, "5", "5", "click", "1");
        Thread.sleep(1000);
    }

    /** Saves through Save to File as bin/saved.txt and reads the file back. */
    private String save() throws Exception {
        click(true);
        String dialog = xdotool("search", "--sync", "--onlyvisible", "--name", "Save Debug Output");
        xdotool("windowfocus", "--sync", dialog);
        xdotool("type", "saved.txt");
        xdotool("key", "Return");
        Path saved = h.root.resolve("bin/saved.txt");
        for (int i = 0; i < 100 && !Files.exists(saved); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        return Files.readString(saved);
    }

    @Test
    public void windowShowsMessagesUpToTheLevelClearsAndSaves() throws Exception {
        h = new Harness("Debug=1", "DebugLevel=2");
        h.start();
        assertFalse(xdotool("search", "--sync", "--name", "Debug Output Window").isEmpty());
        h.get("/getVersion");
        click(false);
        h.get("/homepage?foo=1");

        String text = save();
        assertTrue(text, text.contains("Browser request: GET /homepage?foo=1"));
        assertFalse(text, text.contains("Entering homePage method"));
        assertFalse(text, text.contains("/getVersion"));
    }

    @Test
    public void debugWinOpensAlone() throws Exception {
        h = new Harness();
        Path log = h.root.resolve("bin/out.log");
        h.started(new ProcessBuilder("java", "-cp", Harness.PROJECT.resolve("target/classes").toString(), "DebugWin")
                .directory(h.root.resolve("bin").toFile()).redirectErrorStream(true).redirectOutput(log.toFile()));
        boolean full = false;
        for (int i = 0; i < 50 && !full; i++) {
            for (String id : xdotool("search", "--sync", "--class", "DebugWin").split("\\s+")) {
                full |= xdotool("getwindowgeometry", id).contains("Geometry: 400x300");
            }
            Thread.sleep(100);
        }
        assertTrue(full);
        click(false);
        assertEquals("\n", save());
        assertFalse(Files.readString(log).contains("Exception"));
    }

    @Test
    public void debugFileHoldsTheProxiedTraffic() throws Exception {
        int devicePort = Harness.freePort();
        h = new Harness("Debug=1", "TestMode=1", "NumDevs=1", "Printer0=1,LabPrinter,127.0.0.1," + devicePort);
        h.device("127.0.0.1", devicePort);
        h.start();
        h.get("/homepage");
        h.get("/homepage?device=0");
        h.get("/hp/device/this.LCDispatcher");
        String debug = Files.readString(h.root.resolve("bin/debug.txt"));
        assertTrue(debug, debug.contains("GET /hp/device/this.LCDispatcher HTTP/1.1\r\n")
                && debug.contains("HTTP/1.1 200 OK") && debug.contains("Method: GET"));
    }
}
