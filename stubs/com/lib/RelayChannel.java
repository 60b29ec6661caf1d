// Part of the stand-ins for the native rsync libraries (libmyrsync, libNewRsync): the client side of the relay's
// file channel. The relay (a camera's storage behind the relay server; here standin.camera.CameraStandIn) takes
// one text command per line and answers with lines, or with "SIZE n" and n bytes:
//   AUTH <user> <password> <module> -> OK | ERR <why>      (module "usb" is the TF card, "nas" the NAS)
//   LIST <path>                     -> one "<size> <path>" line per file under path, then END
//   GET <path>                      -> SIZE <n> and the bytes | ERR <why>
// Paths are relative to the module and start with the device id.
package com.lib;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

class RelayChannel implements AutoCloseable {
    /** Listens to the bytes of a GET as they arrive. */
    interface Progress {
        void onBytes(long done, long total);
    }

    private final Socket socket = new Socket();
    private DataInputStream in;
    private OutputStream out;

    void open(String host, int port, String user, String password, String module) throws IOException {
        socket.connect(new InetSocketAddress(host, port), 5000);
        socket.setSoTimeout(10000);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = socket.getOutputStream();
        String answer = command("AUTH " + user + " " + password + " " + module);
        if (!"OK".equals(answer)) {
            throw new IOException("relay refused: " + answer);
        }
    }

    private String command(String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        return readLine();
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new IOException("relay closed the channel");
            }
            line.append((char) c);
        }
        return line.toString();
    }

    /** The files under path with their sizes, in the relay's order. */
    Map<String, Long> list(String path) throws IOException {
        Map<String, Long> files = new LinkedHashMap<>();
        String line = command("LIST " + path);
        while (!"END".equals(line)) {
            if (line.startsWith("ERR")) {
                throw new IOException("relay refused: " + line);
            }
            int space = line.indexOf(' ');
            files.put(line.substring(space + 1), Long.parseLong(line.substring(0, space)));
            line = readLine();
        }
        return files;
    }

    /**
     * Fetches path into part, then renames it to target. Returns false when the relay has no such file; throws
     * when the transfer breaks off (part is then removed).
     */
    boolean get(String path, File part, File target, Progress progress) throws IOException {
        String answer = command("GET " + path);
        if (answer.startsWith("ERR access")) {
            throw new IOException("relay refused: " + answer);
        }
        if (!answer.startsWith("SIZE ")) {
            return false;
        }
        long total = Long.parseLong(answer.substring(5));
        part.getParentFile().mkdirs();
        target.getParentFile().mkdirs();
        try (OutputStream file = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            while (done < total) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, total - done));
                if (n == -1) {
                    throw new IOException("transfer of " + path + " broken off at " + done + " of " + total);
                }
                file.write(buffer, 0, n);
                done += n;
                if (progress != null) {
                    progress.onBytes(done, total);
                }
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        target.delete();
        if (!part.renameTo(target)) {
            throw new IOException("cannot move " + part + " to " + target);
        }
        return true;
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
