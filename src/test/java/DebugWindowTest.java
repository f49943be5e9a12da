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

    @Test
    public void windowShowsMessagesUpToTheLevelClearsAndSaves() throws Exception {
        h = new Harness("Debug=1", "DebugLevel=2");
        h.start();
        assertFalse(xdotool("search", "--sync", "--name", "Debug Output Window").isEmpty());
        h.get("/getVersion");
        click(false);
        h.get("/homepage?foo=1");

        click(true);
        String dialog = xdotool("search", "--sync", "--onlyvisible", "--name", "Save Debug Output");
        xdotool("windowfocus", "--sync", dialog);
        xdotool("type", "saved.txt");
        xdotool("key", "Return");
        Path saved = h.root.resolve("bin/saved.txt");
        for (int i = 0; i < 100 && !(Files.exists(saved) && Files.size(saved) > 0); i++) {
            Thread.sleep(100);
        }
        String text = Files.readString(saved);
        assertTrue(text, text.contains("Browser request: GET /homepage?foo=1"));
        assertFalse(text, text.contains("Entering homePage method"));
        assertFalse(text, text.contains("/getVersion"));
    }

    @Test
    public void debugWinOpensAlone() throws Exception {
        h = new Harness();
        h.started(new ProcessBuilder("java", "-cp", "target/classes", "DebugWin"));
        boolean full = false;
        for (int i = 0; i < 50 && !full; i++) {
            for (String id : xdotool("search", "--sync", "--class", "DebugWin").split("\\s+")) {
                full |= xdotool("getwindowgeometry", id).contains("Geometry: 400x300");
            }
            Thread.sleep(100);
        }
        assertTrue(full);
    }
}
