/*
 * Stand-in for a network's DNS server (the real one is not on loopback): answers A and AAAA
 * queries over UDP from its own table of names, NXDOMAIN for other names. Tests start it on
 * 127.0.0.1 port 53 and hand that address to the engine as the active network's DNS server.
 */
package com.caict.speed.standin;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DnsServer implements AutoCloseable {
    private final DatagramSocket socket;
    /** Name (lower case, no trailing dot) to address. */
    public final Map<String, InetAddress> names = Collections.synchronizedMap(new HashMap<>());

    public DnsServer(String bindAddress, int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(bindAddress, port));
        Thread t = new Thread(this::loop, "dns-standin");
        t.setDaemon(true);
        t.start();
    }

    private void loop() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] answer = answer(new Message(java.util.Arrays.copyOf(p.getData(), p.getLength())));
                socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (IOException e) {
                // a bad packet is dropped; a closed socket ends the loop
            }
        }
    }

    private byte[] answer(Message query) {
        Message reply = new Message(query.getHeader().getID());
        reply.getHeader().setFlag(Flags.QR);
        reply.getHeader().setFlag(Flags.RA);
        Record q = query.getQuestion();
        reply.addRecord(q, Section.QUESTION);
        Name name = q.getName();
        String key = name.toString(true).toLowerCase();
        InetAddress addr = names.get(key);
        if (addr == null) {
            reply.getHeader().setRcode(Rcode.NXDOMAIN);
        } else if (q.getType() == Type.A && addr instanceof Inet4Address) {
            reply.addRecord(new ARecord(name, DClass.IN, 60, addr), Section.ANSWER);
        } else if (q.getType() == Type.AAAA && !(addr instanceof Inet4Address)) {
            reply.addRecord(new AAAARecord(name, DClass.IN, 60, addr), Section.ANSWER);
        }
        return reply.toWire();
    }

    @Override
    public void close() {
        socket.close();
    }
}
