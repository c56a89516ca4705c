/*
 * Serves static files from a root folder over HTTP on a chosen host and port. start binds a
 * ServerSocket, creates a cached thread pool and starts one accept thread. Each accepted socket is
 * passed to handle on a pool thread; handle reads the request line, skips the headers, answers
 * /status or streams the file, and closes the socket. stop closes the server socket, which ends
 * the accept loop, then shuts down the pool and interrupts the thread. start, stop and isRunning
 * synchronise on the instance. Each response says Connection: close, so each connection carries
 * one request.
 */
package uk.org.galrivio.workaround;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small HTTP/1.1 server for the web widgets: serves the files under the root folder (subfolders
 * too) to GET, one connection per request, and answers GET /status with 200.
 */
public class LocalWebServer {
    private static final String TAG = "XFA:LocalWebServer";

    /**
     * Maps a lower-case file extension to a Content-Type. These entries are tried before
     * URLConnection's guess.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();
    static {
        MIME_TYPES.put("html", "text/html; charset=utf-8");
        MIME_TYPES.put("htm", "text/html; charset=utf-8");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("xml", "application/xml");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("ico", "image/x-icon");
        MIME_TYPES.put("wav", "audio/wav");
        MIME_TYPES.put("woff", "font/woff");
        MIME_TYPES.put("woff2", "font/woff2");
        MIME_TYPES.put("ttf", "font/ttf");
        MIME_TYPES.put("otf", "font/otf");
        MIME_TYPES.put("eot", "application/vnd.ms-fontobject");
    }

    private final String host;
    private final int port;
    private final File root;

    private ServerSocket serverSocket;
    private Thread thread;
    private ExecutorService workers;

    public LocalWebServer(String host, int port, File root) {
        this.host = host;
        this.port = port;
        this.root = root;
    }

    /**
     * Bind and start accepting connections
     * @throws IOException when the address cannot be bound
     */
    public synchronized void start() throws IOException {
        final ServerSocket socket = new ServerSocket();
        // Set before bind so a restarted server can rebind a port whose old connections are still
        // closing.
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(host, port));
        } catch (IOException e) {
            // On a failed bind, the socket is closed and the fields stay untouched, so isRunning
            // does not report a half-started server.
            socket.close();
            throw e;
        }

        serverSocket = socket;
        workers = Executors.newCachedThreadPool();
        // Final local copies let the loop and tasks keep using these instances after stop sets the
        // fields to null.
        final ExecutorService pool = workers;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // stop closes this socket, which makes accept throw and the loop end.
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                handle(client);
                            }
                        });
                    } catch (Exception e) {
                        // An exception after the socket is closed is the normal way shutdown
                        // happens, so it is not logged.
                        if (!socket.isClosed())
                            Log.e(TAG, "accept: " + e.getMessage());
                    }
                }
            }
        }, "LocalWebServer");
        thread.start();
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
        if (workers != null) {
            workers.shutdownNow();
            workers = null;
        }
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    public synchronized boolean isRunning() {
        // True only while the socket is bound and open and the accept thread is alive.
        return serverSocket != null && !serverSocket.isClosed() && thread != null && thread.isAlive();
    }

    private void handle(Socket client) {
        try {
            // A 10-second read timeout keeps an idle client from holding a pool thread
            // indefinitely.
            client.setSoTimeout(10000);
            // ISO-8859-1 maps every byte to one character, so request bytes can never fail to
            // decode.
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            OutputStream out = client.getOutputStream();

            String requestLine = reader.readLine();
            if (requestLine == null)
                return;

            // Skip the headers
            String header;
            // Reads up to the blank line that ends the headers, or to the end of the stream; any
            // body is left unread.
            do {
                header = reader.readLine();
            } while (header != null && !header.isEmpty());

            // For example, "GET /a.js HTTP/1.1" splits into three parts and parts[1] is "/a.js"; a
            // line with no second word gets 400.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                sendText(out, 400, "Bad Request");
                return;
            }

            String path = parts[1];
            // Drops the query and fragment: "/img/a.png?v=2#x" becomes "/img/a.png".
            int query = path.indexOf('?');
            if (query >= 0)
                path = path.substring(0, query);
            int fragment = path.indexOf('#');
            if (fragment >= 0)
                path = path.substring(0, fragment);
            // URLDecoder reads '+' as a space, so it is escaped first to stay a literal plus:
            // "/a+b%20c.js" decodes to "/a+b c.js".
            path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");

            if (path.equals("/status")) {
                sendText(out, 200, "OK");
                return;
            }

            // The file must lie inside the root folder
            File rootDir = root.getCanonicalFile();
            // getCanonicalFile resolves ".." and symlinks, so "/../x" lands outside root and fails
            // the prefix test. Appending the separator stops a sibling like "/www2" matching root
            // "/www" and keeps root itself from matching. Directories fail isFile and also get
            // 404.
            File file = new File(rootDir, path).getCanonicalFile();
            if (!file.getPath().startsWith(rootDir.getPath() + File.separator) || !file.isFile()) {
                sendText(out, 404, "Not Found");
                return;
            }

            String headers = "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: " + mimeType(file.getName()) + "\r\n"
                    + "Content-Length: " + file.length() + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(headers.getBytes("ISO-8859-1"));

            // The body is copied in 16 KB chunks, and the file is closed even if the client write
            // fails.
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            out.flush();
        } catch (Exception e) {
            // Failures such as read timeouts are only logged at debug level; by then the client
            // may have received part of a response.
            Log.d(TAG, "handle: " + e.getMessage());
        } finally {
            try {
                // Runs on every path, including the early returns, so each connection is closed
                // after one response.
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void sendText(OutputStream out, int status, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        // The reason phrase doubles as the body: 404 gives "HTTP/1.1 404 Not Found" with body "Not
        // Found".
        String headers = "HTTP/1.1 " + status + " " + text + "\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(headers.getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    /**
     * For example, "Font.WOFF2" gives "woff2" and then font/woff2. An extension missing from the
     * table falls back to URLConnection's guess, and then to application/octet-stream.
     */
    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String type = MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US));
            if (type != null)
                return type;
        }

        String guess = URLConnection.guessContentTypeFromName(name);
        return (guess != null) ? guess : "application/octet-stream";
    }
}
