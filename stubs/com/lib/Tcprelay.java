// Stand-in for libtcprelay (native TCP relay, not runnable on the JVM): opens a local port on 127.0.0.1 and
// forwards every connection to it to the relay server's host and port, so that the player can fetch
// http://127.0.0.1:<local port>/web/tf/... from a camera's storage. The session key (for the native relay's own
// encryption of the hop) is kept; the stand-in forwards the bytes as they are.
package com.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Tcprelay {
    private static final Map<Integer, ServerSocket> RELAYS = new ConcurrentHashMap<>();
    private volatile int lastId;

    /** Starts forwarding; returns the relay id (its local port), or -1 when no local port could be opened. */
    public int Start(String host, String port, boolean useSdl, String content) {
        try {
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            int id = server.getLocalPort();
            RELAYS.put(id, server);
            lastId = id;
            Thread accept = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket local = server.accept();
                        Socket remote = new Socket();
                        remote.connect(new InetSocketAddress(host, Integer.parseInt(port)), 5000);
                        pipe(local.getInputStream(), remote.getOutputStream(), remote);
                        pipe(remote.getInputStream(), local.getOutputStream(), local);
                    } catch (IOException | RuntimeException e) {
                        // a failed connection ends that connection only
                    }
                }
            }, "tcprelay-" + id);
            accept.setDaemon(true);
            accept.start();
            return id;
        } catch (IOException e) {
            return -1;
        }
    }

    private static void pipe(InputStream in, OutputStream out, Socket closeAtEnd) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
            } finally {
                try {
                    closeAtEnd.shutdownOutput();
                } catch (IOException ignored) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int Stop(int pid) {
        ServerSocket server = RELAYS.remove(pid);
        if (server == null) {
            return -1;
        }
        try {
            server.close();
        } catch (IOException ignored) {
        }
        return 0;
    }

    /** status[0] is 2 while the last relay started listens (else 0), status[1] its local port. */
    public int GetStatus(int[] status) {
        ServerSocket server = RELAYS.get(lastId);
        status[0] = server != null && !server.isClosed() ? 2 : 0;
        status[1] = lastId;
        return 0;
    }
}
