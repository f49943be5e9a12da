import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.StringTokenizer;

/**
 * Class: ConnectionThread<BR>
 * Description: Serves one browser request on its connection, then closes it.  The proxy's<BR>
 * own pages are handed to DeviceService, files under /web/ come from the Web directory and<BR>
 * any other request is forwarded to the current device, whose reply is copied back.<BR>
 */
class ConnectionThread extends Thread {
	private Socket connection = null;
	private int iThreadNumber = -1;
	private DeviceService ds;

	ConnectionThread(ConnectionManager cm, Socket c, int number, String str, DeviceService devService) {
		super(cm, str);
		connection = c;
		iThreadNumber = number;
		ds = devService;
		DebugOutput.displayDebugMessage("Thread: " + iThreadNumber + ", " + "ConnectionThread - Connection starting up.", 2);
	}

	// *********************************************************************
	// ************************ METHOD:  run ******************************* 
	// *********************************************************************
	public void run() {
		try {
			BufferedInputStream isBrowser = new BufferedInputStream(connection.getInputStream());
			String[] commands = StatusThread.readHeader(isBrowser);
			DebugOutput.displayDebugMessage("Thread: " + iThreadNumber + ", " + "Browser request: " + commands[0], 2);

			StringTokenizer st = new StringTokenizer(commands[0], " ");
			st.nextToken();
			String sParam = st.nextToken();
			boolean bHTTP_1_0 = st.hasMoreTokens() && st.nextToken().toUpperCase().equals("HTTP/1.0");
			ArgStrVector av = new ArgStrVector(sParam);

			if (sParam.indexOf("/getVersion") != -1) {
				ds.callGetVersion(connection, iThreadNumber);
			} else if (sParam.indexOf("/proxyRunning") != -1) {
				ds.callProxyRunning(connection, iThreadNumber);
			} else if (av.getFileName().equals("/homepage") && "true".equals(av.getArgValue("servershutdown"))
					&& connection.getInetAddress().isLoopbackAddress()) {
				ds.callShutDown(connection, iThreadNumber);
			} else if (sParam.toLowerCase().startsWith("/web/")) {
				sendWebFile(av.getFileName().substring(5), sParam);
			} else if (av.getFileName().equals("/homepage") || DeviceService.cf == null
					|| DeviceService.cf.getCurrentConnection() == -1) {
				// With no device chosen yet, homePage keeps any other link and redirects to discovery
				ds.homePage(sParam, connection, iThreadNumber);
			} else {
				proxyRequest(isBrowser, commands, sParam, bHTTP_1_0);
			}
		} catch (Exception e) {
			DebugOutput.displayDebugMessage("Thread: " + iThreadNumber + ", " + "ConnectionThread - Forced to close: " + e.getMessage(), 1);
		}
		endThread();
	}

	// *********************************************************************
	// ********************* METHOD:  sendWebFile ************************** 
	// *********************************************************************
	private void sendWebFile(String sFile, String link) throws IOException {
		File file = new File(Preferences.getValue(Preferences.KEY_GET_ROOT_DIR) + Preferences.WEB_DIR, sFile);
		if (sFile.indexOf("..") != -1 || !file.isFile()) {
			sendNotFound(link);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		HTMLStreamer html = new HTMLStreamer(connection, iThreadNumber);
		html.writeHTTPheader(sFile.toLowerCase().endsWith(".css") ? "text/css" : "text/html", data.length);
		html.dOut.write(data);
	}

	// *********************************************************************
	// ********************* METHOD:  proxyRequest ************************* 
	// *********************************************************************
	private void proxyRequest(BufferedInputStream isBrowser, String[] commands, String link, boolean bHTTP_1_0) throws IOException {
		ConnectionStreams cs = ds.getConnectionStreams(iThreadNumber, bHTTP_1_0);
		if (cs == null || cs.in == null || cs.out == null) {
			ds.streamsComplete(iThreadNumber);
			sendNotFound(link);
			return;
		}
		try {
			// Forward the request line and headers; the device is asked to close after its reply
			int iContentLength = 0;
			StringBuffer sbRequest = new StringBuffer().append(commands[0]).append("\r\n");
			for (int i = 1; i < commands.length; i++) {
				int iColon = commands[i].indexOf(':');
				String sName = iColon == -1 ? "" : commands[i].substring(0, iColon).trim();
				if (sName.equalsIgnoreCase("Content-Length")) {
					iContentLength = Integer.parseInt(commands[i].substring(iColon + 1).trim());
				}
				if (!sName.equalsIgnoreCase("Connection")) {
					sbRequest.append(commands[i]).append("\r\n");
				}
			}
			sbRequest.append("Connection: close\r\n\r\n");
			byte[] body = new byte[iContentLength];
			new DataInputStream(isBrowser).readFully(body);
			Preferences.writeDebugFile(sbRequest.toString() + new String(body, "ISO-8859-1"));
			cs.out.write(sbRequest.toString().getBytes("ISO-8859-1"));
			if (body.length > 0) {
				cs.out.write(body);
			}
			cs.out.flush();

			// Copy the reply until the device closes or the read times out
			ProxyInputStream isDevice = new ProxyInputStream(cs.in);
			OutputStream osBrowser = connection.getOutputStream();
			byte[] buf = new byte[((Integer) Preferences.getValue(Preferences.KEY_READ_BUFFER_SIZE)).intValue()];
			int iRead;
			try {
				while ((iRead = isDevice.read(buf)) != -1) {
					osBrowser.write(buf, 0, iRead);
					Preferences.writeDebugFile(new String(buf, 0, iRead, "ISO-8859-1"));
				}
			} catch (InterruptedIOException timeout) {
				DebugOutput.displayDebugMessage("Thread: " + iThreadNumber + ", " + "ConnectionThread - Device read timed out.", 2);
			}
		} finally {
			ds.streamsComplete(iThreadNumber);
		}
	}

	private void sendNotFound(String link) throws IOException {
		ds.handleResponse(true, connection, new DataOutputStream(connection.getOutputStream()),
				Preferences.HTTP_NOT_FOUND, link, "", iThreadNumber);
	}

	public void endThread() {
		try {
			connection.close();
		} catch (IOException ioException) {
			DebugOutput.displayDebugMessage("EndThread - " + "Error shutting down: " + ioException.getMessage() + "\r\n", 3);
		}
	}
}
