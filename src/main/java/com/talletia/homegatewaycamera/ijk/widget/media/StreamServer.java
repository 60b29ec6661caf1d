/*
 * Serves HTTP/1.0 on the loopback address only. The constructor binds the port and starts a
 * listening thread at once. Each accepted connection gets its own daemon thread, which reads one
 * request line and its headers, hands the decoded path, method, lowercased headers and query
 * parameters to the subclass's serve(), writes the Response it returns and closes the socket.
 * stop() closes the port, and that is what ends the listening loop.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A small HTTP/1.0 server on the loopback address: each connection gets one request, which
 * serve() answers with a status, a MIME type, headers and the bytes of a StreamSource.
 */
public abstract class StreamServer {
    public static final String TAG = "StreamServer";

    public final int port;
    public final File rootDir;
    private final ServerSocket serverSocket;
    private final Thread listenThread;

    public StreamServer(int port, File rootDir) throws IOException {
        this.port = port;
        this.rootDir = rootDir;
        serverSocket = new ServerSocket();
        // Set before bind so the port can be bound again while an earlier socket on it is still in
        // TIME_WAIT.
        serverSocket.setReuseAddress(true);
        // Bound to the loopback address, so only connections from this device reach it.
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        listenThread = new Thread(() -> {
            try {
                // Runs until accept() throws, which closing serverSocket in stop() causes; the
                // catch below is the normal way out.
                while (true) {
                    Socket socket = serverSocket.accept();
                    Thread session = new Thread(() -> handle(socket), "StreamServer-session");
                    // Daemon threads do not keep the process alive, so an open session never holds
                    // up exit.
                    session.setDaemon(true);
                    session.start();
                }
            } catch (IOException e) {
                Log.d(TAG, "stopped listening on " + port);
            }
        }, "StreamServer");
        listenThread.setDaemon(true);
        listenThread.start();
    }

    /**
     * Called on a session thread, possibly for several connections at once. uri is already
     * percent-decoded and has no query, header keys are lowercase, files is always empty, and a
     * null result is sent as 500.
     */
    public abstract Response serve(String uri, String method, Properties header, Properties parms, Properties files);

    /** Closes the port and waits for the listening thread to end. */
    public void stop() {
        try {
            // Closing first makes the blocked accept() throw, so the join below can return.
            serverSocket.close();
            listenThread.join();
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "stop", e);
        }
    }

    private void handle(Socket socket) {
        // try-with-resources closes the socket after one request, which matches the Connection:
        // close header that send writes.
        try (Socket s = socket) {
            // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged
            // whatever their encoding.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            // null means the client closed before sending anything, and nothing is written back.
            if (requestLine == null) {
                return;
            }
            StringTokenizer tokens = new StringTokenizer(requestLine);
            if (tokens.countTokens() < 2) {
                send(s.getOutputStream(), new Response("400 Bad Request", "text/plain", null));
                return;
            }
            String method = tokens.nextToken();
            String uri = tokens.nextToken();
            Properties parms = new Properties();
            // For "GET /a%20b?x=1&y HTTP/1.0" the query is "x=1&y": x becomes "1", y is dropped
            // for lacking '=', and the path becomes "/a b".
            int query = uri.indexOf('?');
            try {
                if (query >= 0) {
                    for (String pair : uri.substring(query + 1).split("&")) {
                        int eq = pair.indexOf('=');
                        // eq > 0 also skips pairs with an empty name, such as "=v".
                        if (eq > 0) {
                            parms.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                        }
                    }
                    uri = uri.substring(0, query);
                }
                // Decoded only after the query is cut off, so an encoded %3F stays part of the
                // path and does not start a query.
                uri = decode(uri);
            } catch (IllegalArgumentException e) {
                // A malformed percent escape.
                send(s.getOutputStream(), new Response("400 Bad Request", "text/plain", null));
                return;
            }
            Properties header = new Properties();
            String line;
            // Headers end at the blank line or at end of stream; any body after them is never
            // read.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    // "Range: bytes=0-" is stored as "range" mapped to "bytes=0-"; a later header
                    // with the same name replaces an earlier one.
                    header.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            Response response = serve(uri, method, header, parms, new Properties());
            if (response == null) {
                response = new Response("500 Internal Server Error", "text/plain", null);
            }
            // A HEAD answer shares the status, type and header table of the full answer but has no
            // data, so any Content-Length that serve() set is still sent while the body is not.
            send(s.getOutputStream(), "HEAD".equals(method) ? new Response(response.status, response.mimeType, null, response.header) : response);
        } catch (IOException e) {
            Log.d(TAG, "session ended: " + e);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void send(OutputStream out, Response response) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.0 ").append(response.status).append("\r\n");
        if (response.mimeType != null) {
            head.append("Content-Type: ").append(response.mimeType).append("\r\n");
        }
        // Without a body, Content-Length: 0 is added unless serve() gave one, as in the HEAD case.
        if (response.data == null && response.header.getProperty("Content-Length") == null) {
            head.append("Content-Length: 0\r\n");
        }
        // Properties is a hash table, so headers go out in its own order, not in the order they
        // were added.
        for (Enumeration<?> names = response.header.propertyNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            head.append(name).append(": ").append(response.header.getProperty(name)).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        StreamSource data = response.data;
        if (data != null) {
            String length = response.header.getProperty("Content-Length");
            // With a Content-Length, at most that many bytes are sent; without one, the body runs
            // until the source has no more. For example, Content-Length 100000 with an 8192-byte
            // buffer takes 13 reads, and the last one asks for 1696 bytes.
            long remaining = length == null ? Long.MAX_VALUE : Long.parseLong(length);
            data.open();
            try {
                byte[] buffer = new byte[data.getBufferSize()];
                while (remaining > 0) {
                    int n = data.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    // A read of zero or less ends the body early; closing the socket then marks
                    // the end for the client.
                    if (n <= 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    remaining -= n;
                }
            } finally {
                // The source is closed even when writing to the socket fails mid-body.
                data.close();
            }
        }
        out.flush();
    }

    /** One answer: a status such as "200 OK", a MIME type, headers and the bytes to send (or none). */
    public static class Response {
        public final String status;
        public final String mimeType;
        public final StreamSource data;
        public final Properties header;

        public Response(String status, String mimeType, StreamSource data) {
            this(status, mimeType, data, new Properties());
        }

        /**
         * Private, so only the HEAD path in handle can pass in a header table that is shared with
         * another Response.
         */
        private Response(String status, String mimeType, StreamSource data, Properties header) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            this.header = header;
        }

        public void addHeader(String name, String value) {
            header.put(name, value);
        }
    }
}
