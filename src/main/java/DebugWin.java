/*
 * AWT frame that shows debug text in a text area, with Clear and Save to File buttons. DebugOutput
 * keeps the single instance and routes its static calls to println, clear and getText. The button
 * handlers call back through DebugOutput, so they act on that shared instance. Closing the window
 * ends the whole JVM.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class DebugWin extends Frame {
    Panel panel1 = new Panel();
    Panel panel2 = new Panel();
    BorderLayout borderLayout1 = new BorderLayout();
    Button btnClear = new Button();
    Button btnSaveToFile = new Button();
    /**
     * Set by the close handler so that a second closing event does not call System.exit again.
     */
    private boolean done = false;
    TextArea ta = new TextArea();

//Construct the frame

    public DebugWin() {
        try {
            // A failure while building the window is printed and not rethrown, so the frame may
            // come up only partly built.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Main method
    public static void main(String[] args) {
        // DebugOutput opens the window with its title and size; the buttons act through it, and a
        // failed save's message (level 1) shows in it.
        new DebugOutput(true, 1);
    }

    // Component initialization
    private void jbInit() throws Exception {
        panel1.setLayout(borderLayout1);
        btnClear.setLabel("Clear");
        btnSaveToFile.setLabel("Save to File");
        ta.setBackground(Color.lightGray);
        panel2.setBackground(Color.lightGray);
        add(panel1, BorderLayout.CENTER);
        panel1.add(ta, BorderLayout.CENTER);
        add(panel2, BorderLayout.SOUTH);
        panel2.add(btnSaveToFile, null);
        panel2.add(btnClear, null);
        // Each listener gets the button's ID, and its actionPerformed switches on that ID.
        btnClear.addActionListener(new HandleButtons(BTN_CLEAR));
        btnSaveToFile.addActionListener(new HandleButtons(BTN_SAVE));

        addWindowListener(new WindowHandler(this));
        // The frame shows itself here; DebugOutput also calls show after setting the title and
        // bounds.
        show();
    }

    public static final int BTN_CLEAR = 1;
    public static final int BTN_SAVE = 2;

    /**
     * Dispatches on the button ID given at construction.
     */
    class HandleButtons implements ActionListener {
        private int iButtonID;

        public HandleButtons(int iID) {
            iButtonID = iID;
        }

        public void actionPerformed(ActionEvent e) {
            switch (iButtonID) {
                case BTN_CLEAR:
                    DebugOutput.clear();
                    break;
                case BTN_SAVE:
                    // The dialog is modal, so show blocks until the user picks a file or cancels.
                    FileDialog dFileName = new FileDialog(DebugOutput.getFrame(), "Save Debug Output", FileDialog.SAVE);
                    dFileName.setDirectory(".");
                    dFileName.show();
                    // getFile() is null when the dialog was cancelled
                    String fileName = dFileName.getFile() == null ? null : dFileName.getDirectory() + dFileName.getFile();
                    if (fileName != null) {
                        try {
                            // Any text already in the chosen file is replaced. The PrintWriter
                            // does not throw IOException, so only a failure to open the file
                            // reaches the handlers, through FileNotFoundException.
                            PrintWriter pwDebugFile = new PrintWriter(new DataOutputStream(new FileOutputStream(fileName)));
                            pwDebugFile.println(DebugOutput.getText());
                            pwDebugFile.close();
                        } catch (FileNotFoundException eFile) {
                            DebugOutput.displayDebugMessage(eFile.getMessage(), 1);
                        } catch (IOException eIO) {
                            DebugOutput.displayDebugMessage(eIO.getMessage(), 1);
                        }
                    }
                    break;
            }
        }
    }

    public void println(String str) {
        // The buffer is sized for the text plus a newline, and each message is appended as its own
        // line.
        ta.append((new StringBuffer((str.length() + 2))).append(str).append("\n").toString());
    }

    public void clear() {
        ta.setText("");
    }

    public String getText() {
        return ta.getText();
    }

    static class WindowHandler extends WindowAdapter {
        private final DebugWin window;

        WindowHandler(DebugWin window) {
            this.window = window;
        }

        public void windowClosing(WindowEvent e) {
            // Only the first closing event exits; with done already true, the event is ignored.
            if (!window.done) {  // pending close?
                window.done = true;
                System.exit(0);
            }
        }
    }
}
