/**
 * The MiniServer is a simple web server which
 * loads the preferences and starts the connection listener.
 */

public class MiniServer {

    /**
     * Initializing this runs the Preferences constructor at class load, which creates the table
     * and derives the root directory that LoadPreferences reads the file from.
     */
    private static Preferences prefs = new Preferences();
    private static boolean bHomePageRead = false;

    public static void main(String args[]) {
        if (args.length > 0) {
            System.out.println("Ignoring arguments.");
        }

        Preferences.LoadPreferences();

        ConnectionListener c = new ConnectionListener();

        Integer iDebug = (Integer) Preferences.getValue(Preferences.KEY_DEBUG);
        Integer iDebugLevel = (Integer) Preferences.getValue(Preferences.KEY_DEBUG_LEVEL);

        boolean bDebug = false;

        // Only a stored value of exactly 1 turns debug output on.
        if (iDebug.intValue() == 1)
            bDebug = true;

        if (bDebug)
            new DebugOutput(bDebug, iDebugLevel);

        c.start();

    }

    /**
     * The setter and getter both lock the class, so every thread sees the same flag value.
     */
    public static synchronized void setHomePageRead(boolean bRead) {
        bHomePageRead = bRead;
    }

    public static synchronized boolean getHomePageRead() {
        return bHomePageRead;
    }

}
