/*
 * Runs samba/start.sh in the foreground as a Samba server for one test class and stops it in
 * close. The server uses a random 127.x.y.z loopback address and a working folder under the given
 * parent. start probes TCP port 445 twice over: first to skip addresses already taken, then to see
 * when the server is ready. The script's output goes to a log file, which becomes the exception
 * message if the server never comes up. Tests use the address, the share folder and the account
 * constants.
 */
package com.talletia.smarthome.nas;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

/**
 * The NAS's Samba for one test class: samba/start.sh (the repository's config and share) in a
 * folder of the test's own, on a loopback address that nothing else listens on.
 */
public final class NasSamba implements Closeable {
    public static final String USER = "nas";
    public static final String PASSWORD = "nas-secret";

    public final String address;
    public final File share;
    private final Process smbd;
    private final File dir;

    private NasSamba(String address, File dir, Process smbd) {
        this.address = address;
        this.dir = dir;
        this.share = new File(dir, "share");
        this.smbd = smbd;
    }

    public static NasSamba start(File parent) throws Exception {
        Random random = new Random();
        for (int tries = 0; tries < 20; tries++) {
            String address = "127." + (100 + random.nextInt(100)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
            if (listening(address)) {
                continue;
            }
            File dir = new File(parent, "samba-" + address);
            File log = new File(parent, "smbd-" + address + ".out");
            // The script gets the folder and address as arguments, and its standard output and
            // error both go to the log file.
            Process smbd = new ProcessBuilder("sh", "samba/start.sh", dir.getAbsolutePath(), address, "--foreground")
                    .redirectErrorStream(true).redirectOutput(log).start();
            // Polls every 100 ms for up to 300 rounds, about 30 seconds, and stops early once the
            // process exits.
            for (int i = 0; i < 300 && smbd.isAlive(); i++) {
                if (listening(address)) {
                    return new NasSamba(address, dir, smbd);
                }
                Thread.sleep(100);
            }
            // If the server never answers, the process is destroyed and the log text is thrown; no
            // other address is tried after that.
            smbd.destroy();
            throw new IllegalStateException("smbd did not start: " + new String(Files.readAllBytes(log.toPath())));
        }
        throw new IllegalStateException("no free loopback address");
    }

    private static boolean listening(String address) {
        try (Socket s = new Socket()) {
            // A connection to port 445 within 200 ms means something listens there; any
            // IOException, whether refused or timed out, counts as free.
            s.connect(new InetSocketAddress(address, 445), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void close() {
        smbd.destroy();
        try {
            smbd.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
