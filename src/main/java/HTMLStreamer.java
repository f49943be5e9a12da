import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * HTML generator class for the proxy application
 */
public class HTMLStreamer {

    public DataOutputStream dOut;
    public StringBuffer stream;
    private int iThreadNum = -1;
    private IOException streamError = null;

    /**
     * HTMLStreamer constructor. 
     *
     * @param connection Socket that we will be streaming to
     * @param iThread thread handler number
     */
     public HTMLStreamer(Socket connection, int iThread) {
        iThreadNum = iThread;
        // HTML is only buffered here; nothing reaches the client until close, which lets the
        // header state the exact body length.
        stream = new StringBuffer();
     	try {
            // If the output stream cannot be obtained dOut stays null, and the error is kept
            // for writeHTTPheader, and so close, to throw.
            dOut = new DataOutputStream(connection.getOutputStream());
        } catch (IOException e) {
            streamError = e;
        }
     }

     /**
     * Appends data to the stream
     */
    public void sendData(String data)  throws IOException {
        stream.append(data);
    }

     /**
     * Starts <tag>
     */
    public void startTag(String tag)  throws IOException {
        stream.append("<" + tag + ">\n");
    }

     /**
     * Ends </tag>
     */
    public void endTag(String tag)  throws IOException {
        stream.append("</" + tag + ">\n");
    }

     /**
     * Starts <HTML>
     */
    public void startHTMLDoc() throws IOException {
        stream.append("<HTML>\n"); 
    }

     /**
     * Ends </HTML>
     */
    public void endHTMLDoc() throws IOException {
        stream.append("</HTML>\n");
    }

     /**
     * Starts <HEAD>
     */
    public void startHead() throws IOException {
        stream.append("<HEAD>\n");
    }

     /**
     * Ends </HEAD>
     */
    public void endHead() throws IOException {
        stream.append("</HEAD>\n");
    }

     /**
     * Starts <BODY>
     */
    public void startBody() throws IOException {
        stream.append("<BODY>\n");
    }

     /**
     * Ends </BODY>
     */
    public void endBody() throws IOException {
        stream.append("</BODY>\n");
    }

     /**
     * Starts a new HTML paragraph <P>
     */
    public void startNewHTMLParagraph() throws IOException {
        stream.append("<P>\n");
    }

    /**
     * Adds a title to an HTML doc <TITLE>title</TITLE>
     */
    public void addTitle(String title) throws IOException {
        stream.append("<TITLE>" + title + "</TITLE>\n");
    }

     /**
     * Appends a simple HTML paragraph, text only.
     */
    public void appendSimpleHTMLPara(String text, String size) throws IOException {
        // The size argument is used as a tag name, for example "H2" gives <P><H2>text</H2>. No
        // text or attribute value is escaped anywhere in this class.
        stream.append("<P>" + "<" + size + ">" + text + "</" + size + ">\n");
    }

     /**
     * Starts a <FORM> based on method and action
     */
    public void startForm(String method, String action) throws IOException {
        stream.append("<FORM ACTION=\"" + action + "\" METHOD=\"" + method + "\">\n");
    }

     /**
     * Ends </FORM>
     */
    public void endForm() throws IOException {
        stream.append("</FORM>\n");
    }

    /**
     * Adds a hidden field for the client
     */
     public void addHiddenField(String name, String value) throws IOException {
        inputType("HIDDEN", name, value, "", "");
     }

     /**
     * Adds a radio button (see inputType())
     */
    public void addRadioButton(String name, String value, boolean selected, String text) throws IOException {
        String selectVal;
        if (selected) {
            selectVal = "CHECKED";
        } else {
            selectVal = "";
        }
        inputType("RADIO", name, value, selectVal, text);
     }

    /**
     * Adds a checkbox (see inputType())
     */
     public void addCheckBox(String name, String value, boolean selected, String text) throws IOException {
        String selectVal;
        if (selected) {
            selectVal = "CHECKED";
        } else {
            selectVal = "";
        }
        inputType("CHECKBOX", name, value, selectVal, text);
     }

     /**
     * Adds a submit button (see inputType())
     */
     public void addSubmitButton(String text) throws IOException {
        inputType("SUBMIT", text, text, "", "");
     }

     /**
     * User can pass on input field types (submit, checkbox, radio, hidden)
     */
      private void inputType(String type, String name, String value, String selected, String text) throws IOException {
        // The selected string is inserted as a bare attribute, so an empty value leaves an extra
        // space before the closing bracket.
        stream.append("<INPUT TYPE=\"" + type + "\" NAME=\"" + name + "\" VALUE=\"" + value + "\" " + selected + ">" + text + "\n");
     }

     /**
     * Writes the HTTP header stream
     */
    public void writeHTTPheader(String type, int contentLength) throws IOException {
        if (dOut == null) {
            throw streamError;
        }

        String ver = (String) Preferences.getValue(Preferences.KEY_PROXY_VERSION);
        if (ver.equals("")) {
            // An empty Version setting falls back to 1.0 in the Server header.
            ver = "1.0";
        }

        // The blank line after the headers ends the header block; the body must follow immediately
        // and match Content-Length.
        String sHeader = Preferences.HTTP_OK + "\r\n" + 
                        "MIME-Version: 1.0" + "\r\n" +
                        "Server: Proxy Service/" + ver + "\r\n" + 
                        "Content-Type: " + type + "\r\n" +
                        "Cache-Control: no-cache" + "\r\n" +
                        "Content-Length: " + contentLength + "\r\n" +
                        "\r\n"; 
        
        dOut.write(sHeader.getBytes());
        DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " +
                  "HTMLStreamer - HTTP header:\n" + sHeader, 1);
    }

     /**
     * Sends the HTTP header and the HTML document, then clears the stream
     */
    public void close() throws IOException {
        // Content-Length must count the encoded bytes, not the characters
        byte[] body = stream.toString().getBytes();
        // The header goes first and uses the byte count, so "é" in the platform's UTF-8 counts as
        // 2. Both writes use the platform default charset.
        writeHTTPheader("text/html", body.length);
        dOut.write(body);
        DebugOutput.displayDebugMessage("Thread: " + iThreadNum + ", " +
                  "HTMLStreamer - HTML stream sent to browser:" + "\n" +
                  stream + "\n", 1);
        // The buffer is reset so the same streamer can send another document. The socket is not
        // closed here.
        stream = new StringBuffer();
    }

} // end HTMLStreamer class
