/*
 * Stand-in for an iperf3 server (not installed here): the other end of the ZIperfClient stand-in.
 * A client's first byte picks the direction: 'S' sends data here (drained), 'R' receives data
 * from here until it goes away.
 */
package com.caict.speed.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class IperfServer implements AutoCloseable {
    private final ServerSocket socket;

    public IperfServer() throws IOException {
        socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::loop, "iperf-standin");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void loop() {
        while (!socket.isClosed()) {
            try {
                Socket c = socket.accept();
                Thread t = new Thread(() -> serve(c), "iperf-standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket c) {
        try (Socket s = c; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            int mode = in.read();
            byte[] buf = new byte[64 * 1024];
            if (mode == 'R') {
                while (true) out.write(buf);
            }
            while (in.read(buf) > 0) {
                // drained
            }
        } catch (IOException e) {
            // the client ended the test
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
