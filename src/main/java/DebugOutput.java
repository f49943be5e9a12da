/**
 * Static front end to a single debug window. The constructor creates and shows the window and sets
 * the enabled flag and the level. A message is printed only when debugging is enabled and its
 * level is at or below the set level; before any construction the flag is false, so messages are
 * dropped.
 */
class DebugOutput
{
    private static DebugWin debugWin;
    private static boolean bDebugStatus = false;
    private static int iDebugLevel = -1;

    DebugOutput(boolean bDebug, int iLevel)
    {
        debugWin = new DebugWin();
        debugWin.setTitle("Debug Output Window");
        debugWin.setBounds(0,0,400,300);
        debugWin.show();
        bDebugStatus = bDebug;
        iDebugLevel = iLevel;
    }

    public synchronized static void displayDebugMessage(String msg, int level)
    {
        if (bDebugStatus && (level <= iDebugLevel))
        {
            debugWin.println(msg);
        }
    }

    public synchronized static void clear()
    {
        debugWin.clear();
    }

    public synchronized static String getText()
    {
        return debugWin.getText();
    }
    public synchronized static DebugWin getFrame()
    {
        return debugWin;
    }
}
