// Stand-in for the IJK library's talk-back controller (native code that sends the phone's microphone audio to a
// camera's reverse-audio channel, as GB28181 cameras take it). The audio comes from AudioRecord in the app; this
// stand-in sends each chunk it is given as one RTP packet (payload type 96, 16-bit PCM) over UDP to the host and
// port of the send URL, e.g. rtp://127.0.0.1:40000, and appends the chunk to the dump file the caller names.
package org.videolan.libijk;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;

public class VoiceTalkController {
    private static final VoiceTalkController INSTANCE = new VoiceTalkController();

    private DatagramSocket socket;
    private InetAddress host;
    private int port;
    private int sequence;
    private long timestamp;
    private final int ssrc = (int) System.nanoTime();

    public static VoiceTalkController getInstance() {
        return INSTANCE;
    }

    /** Opens the reverse-audio channel to url; returns 0, or -1 when url names no host and port. */
    public synchronized int ReverseAudioPlay(String url) {
        ReverseAudioStop();
        try {
            URI uri = URI.create(url);
            if (uri.getHost() == null || uri.getPort() <= 0) {
                return -1;
            }
            host = InetAddress.getByName(uri.getHost());
            port = uri.getPort();
            socket = new DatagramSocket();
            sequence = 0;
            timestamp = 0;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Sends len bytes of data as one RTP packet; returns the bytes sent, or -1 with no open channel. */
    public synchronized int RealTimeTalkRtp(byte[] data, int len, int flag, String dumpPath) {
        if (socket == null) {
            return -1;
        }
        byte[] packet = new byte[12 + len];
        packet[0] = (byte) 0x80;
        packet[1] = (byte) 96;
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        System.arraycopy(data, 0, packet, 12, len);
        sequence = (sequence + 1) & 0xffff;
        timestamp += len / 2;
        try {
            socket.send(new DatagramPacket(packet, packet.length, host, port));
            if (dumpPath != null) {
                new java.io.File(dumpPath).getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(dumpPath, true)) {
                    out.write(data, 0, len);
                }
            }
            return len;
        } catch (IOException e) {
            return -1;
        }
    }

    public synchronized void ReverseAudioStop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
