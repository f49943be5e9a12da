/*
 * Device stand-in: plays a printer's embedded web server, so that the proxy can be tried without a
 * printer. HEAD answers 200 headers; GET and POST of / and of paths under /hp/device/ answer a
 * short HTML page showing the method, the path with its query and the length of the body received;
 * any other path answers 404. The connection closes after each reply. With SOCKETPATH it serves
 * the same on a Unix-domain socket at that path too (the d4Channel stand-in's channel).
 *
 * Run: java stubs/PrinterStandIn.java HOST PORT [SOCKETPATH]
 */
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

public class PrinterStandIn {

    public static void main(String[] args) throws IOException {
        if (args.length > 2) {
            Path path = Path.of(args[2]);
            Files.deleteIfExists(path);
            ServerSocketChannel unix = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            unix.bind(UnixDomainSocketAddress.of(path));
            new Thread(() -> {
                try {
                    while (true) {
                        SocketChannel c = unix.accept();
                        serve(Channels.newInputStream(c), Channels.newOutputStream(c), c);
                    }
                } catch (IOException e) {
                    System.err.println("Unix-domain socket closed: " + e.getMessage());
                }
            }).start();
        }
        ServerSocket tcp = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getByName(args[0]));
        System.out.println("Device stand-in listening on " + args[0] + ":" + args[1]);
        while (true) {
            Socket s = tcp.accept();
            serve(s.getInputStream(), s.getOutputStream(), s);
        }
    }

    /** Answers one request on its own thread, then closes the connection. */
    static void serve(InputStream in, OutputStream out, Closeable connection) {
        new Thread(() -> {
            try (connection) {
                String requestLine = readLine(in);
                if (requestLine == null) {
                    return;
                }
                int length = 0;
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                byte[] body = new byte[length];
                new DataInputStream(in).readFully(body);

                String[] parts = requestLine.split(" ");
                String method = parts[0];
                String path = parts.length > 1 ? parts[1] : "";
                String pathOnly = path.split("\\?")[0];
                String reply;
                if (method.equals("HEAD")) {
                    reply = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nConnection: close\r\n\r\n";
                } else if ((method.equals("GET") || method.equals("POST"))
                        && (pathOnly.equals("/") || pathOnly.startsWith("/hp/device/"))) {
                    String page = "<html><head><title>Device stand-in</title></head><body>\n"
                            + "<p>Method: " + method + "</p>\n"
                            + "<p>Path: " + escape(path) + "</p>\n"
                            + "<p>Body length: " + length + "</p>\n"
                            + "</body></html>\n";
                    reply = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length()
                            + "\r\nConnection: close\r\n\r\n" + page;
                } else {
                    reply = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                }
                out.write(reply.getBytes("ISO-8859-1"));
                out.flush();
            } catch (IOException | RuntimeException e) {
                System.err.println("Request failed: " + e);
            }
        }).start();
    }

    /** Reads one line ending in LF, without its CR LF; null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
