/*
 * Exercises the helpers of Preferences, ArgStrVector, StatusThread and StreamsInterface against
 * small inputs built inside each test, either a temporary file or an in-memory stream. No test
 * shares state with another, so the tests can run in any order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The preference file, link, header and Dot4 stream rules that the jobs rest on. */
public class RulesTest {

    @Test
    public void preferenceFileKeysIgnoreCaseAndCommentsAndWritesReplaceTheKey() throws Exception {
        File f = File.createTempFile("device", ".pxy");
        f.deleteOnExit();
        // The line starting with ";" is skipped, so "DebugLevel" matches "debuglevel = 4", with
        // case ignored and the spaces around "=" trimmed.
        Files.write(f.toPath(), Arrays.asList(";DebugLevel=9", "debuglevel = 4", "Empty=", "DefaultDevice=old", "Debug=1"));
        String name = f.getPath();

        assertEquals("4", Preferences.getINIFileString("DebugLevel", name));
        assertEquals(4, Preferences.getINIFileInt("DEBUGLEVEL", name));
        assertEquals("", Preferences.getINIFileString("Missing", name));
        // A key that is present but has an empty value gives -1 from the int reader, while a
        // missing key throws.
        assertEquals(-1, Preferences.getINIFileInt("Empty", name));
        try {
            Preferences.getINIFileInt("Missing", name);
            fail("a missing key must throw");
        } catch (Exception expected) {
        }

        // A return of 0 means success; the old DefaultDevice line is removed and the new one
        // appended, so it moves to the end.
        assertEquals(0, Preferences.writeINIFileString("DefaultDevice", "1,Lab,127.0.0.1,9100", name));
        assertEquals(Arrays.asList(";DebugLevel=9", "debuglevel = 4", "Empty=", "Debug=1", "DefaultDevice=1,Lab,127.0.0.1,9100"),
                Files.readAllLines(f.toPath()));
    }

    @Test
    public void linksSplitIntoFileNameAndArguments() {
        ArgStrVector av = new ArgStrVector("/homepage?device=1&search=a%20b");
        assertEquals("/homepage", av.getFileName());
        assertEquals("1", av.getArgValue("device"));
        // The "%20" in the query is decoded to a space.
        assertEquals("a b", av.getArgValue("search"));

        ArgStrVector none = new ArgStrVector("/homepage");
        assertTrue(none.isEmpty());

        // An argument without a value ends the parsing
        ArgStrVector cut = new ArgStrVector("/homepage?foo=1&bar&device=2");
        assertTrue(cut.isArgPresent("foo"));
        // "device" follows the valueless "bar", so parsing stopped before reaching it.
        assertFalse(cut.isArgPresent("device"));
    }

    @Test
    public void headersEndAtABlankLineAndALostConnectionThrows() throws Exception {
        assertArrayEquals(new String[] {"GET / HTTP/1.1", "Host: a"},
                StatusThread.readHeader(stream("GET / HTTP/1.1\r\nHost: a\r\n\r\nbody")));
        // A bare LF after the CR LF also counts as the blank line.
        assertArrayEquals(new String[] {"GET /x HTTP/1.0"}, StatusThread.readHeader(stream("GET /x HTTP/1.0\r\n\nrest")));
        try {
            // The stream ends before any blank line, which must raise InterruptedIOException
            // rather than return a partial header.
            StatusThread.readHeader(stream("GET / HTTP/1.1\r\n"));
            fail("a header cut short must throw");
        } catch (InterruptedIOException expected) {
        }
    }

    @Test
    public void aDot4ChannelAtItsEndReadsMinusOne() throws Exception {
        // The no-op openADot4Channel avoids opening a real channel, and read returning -1 stands
        // for the channel's end.
        StreamsInterface ended = new StreamsInterface("", 1, 1, 0) {
            public void openADot4Channel() {
            }

            public int read(byte[] data) {
                return -1;
            }
        };
        assertEquals(-1, ended.getInputStream(0).read());
    }

    private static BufferedInputStream stream(String s) {
        return new BufferedInputStream(new ByteArrayInputStream(s.getBytes()));
    }
}
