package com.cylavik.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the dual-connection relay beside the game server (TCP port 5010, on 127.0.0.1).
 * A link says hello (19 bytes: "AED1", an 8-byte session id, the link index, the game port and the
 * next sequence number it wants, big-endian); the relay joins it to the session of that id, which
 * on its first link opens the game connection (127.0.0.1:<game port>), and answers "OK" with the
 * next sequence number it wants. A bad hello, or a game port that does not answer, is refused
 * ("NO") and the link closed. Frames both ways are seq (4 bytes), length (2), data; length 0xFFFF
 * ends the stream. Copies of a frame coming over both links are taken once, in sequence order.
 */
public final class RelayHost {
    private RelayHost() {}

    public static final int PORT = 5010;
    private static ServerSocket server;
    private static final Map<String, Session> SESSIONS = new HashMap<>();

    /** Starts listening once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        thread(() -> { while (true) { Socket s = server.accept(); thread(() -> link(s)); } });
    }

    private interface Work { void run() throws IOException; }

    private static void thread(Work w) {
        Thread t = new Thread(() -> { try { w.run(); } catch (IOException ignored) { } }, "relay");
        t.setDaemon(true);
        t.start();
    }

    private static final class Session {
        Socket game;
        int nextIn, seqOut;
        final Map<Integer, byte[]> early = new HashMap<>();
        final List<byte[]> sent = new ArrayList<>();
        final List<OutputStream> links = new ArrayList<>();

        /** To every link, and kept for a link that joins later. */
        synchronized void toLinks(byte[] f) {
            sent.add(f);
            for (OutputStream o : links) try { o.write(f); o.flush(); } catch (IOException ignored) { }
        }

        synchronized void fromLink(int seq, byte[] data) throws IOException {
            if (seq < nextIn) return;
            early.put(seq, data);
            for (byte[] d; (d = early.remove(nextIn)) != null; nextIn++) {
                if (d.length == 0) game.shutdownOutput(); else game.getOutputStream().write(d);
            }
        }
    }

    private static void link(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        byte[] hello = new byte[19];
        in.readFully(hello);
        int port = ((hello[13] & 0xFF) << 8) | (hello[14] & 0xFF);
        int want = ((hello[15] & 0xFF) << 24) | ((hello[16] & 0xFF) << 16) | ((hello[17] & 0xFF) << 8) | (hello[18] & 0xFF);
        Session session = new String(hello, 0, 4, "US-ASCII").equals("AED1") ? session(new String(hello, 4, 8, "ISO-8859-1"), port) : null;
        if (session == null) {
            out.write(new byte[] { 'N', 'O', 0, 0, 0, 0 });
            s.close();
            return;
        }
        synchronized (session) {
            int n = session.nextIn;
            out.write(new byte[] { 'O', 'K', (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
            for (byte[] f : session.sent) {
                int seq = ((f[0] & 0xFF) << 24) | ((f[1] & 0xFF) << 16) | ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
                if (seq >= want) out.write(f);
            }
            out.flush();
            session.links.add(out);
        }
        byte[] h = new byte[6];
        while (true) {
            in.readFully(h);
            int seq = ((h[0] & 0xFF) << 24) | ((h[1] & 0xFF) << 16) | ((h[2] & 0xFF) << 8) | (h[3] & 0xFF);
            int len = ((h[4] & 0xFF) << 8) | (h[5] & 0xFF);
            byte[] data = new byte[len == 0xFFFF ? 0 : len];
            in.readFully(data);
            session.fromLink(seq, data);
        }
    }

    /** The session of this id; the first link opens the game connection and its reader. */
    private static Session session(String id, int port) {
        synchronized (SESSIONS) {
            Session known = SESSIONS.get(id);
            if (known != null) return known;
            Session s = new Session();
            try {
                s.game = new Socket();
                s.game.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 5000);
            } catch (IOException e) {
                return null;
            }
            SESSIONS.put(id, s);
            thread(() -> {
                InputStream g = s.game.getInputStream();
                byte[] b = new byte[16384];
                for (int n; (n = g.read(b)) > 0; ) s.toLinks(frame(s, b, n));
                s.toLinks(frame(s, null, 0xFFFF));
                s.game.close();
            });
            return s;
        }
    }

    private static byte[] frame(Session s, byte[] data, int len) {
        synchronized (s) {
            int seq = s.seqOut++;
            byte[] f = new byte[6 + (len == 0xFFFF ? 0 : len)];
            f[0] = (byte) (seq >>> 24); f[1] = (byte) (seq >>> 16); f[2] = (byte) (seq >>> 8); f[3] = (byte) seq;
            f[4] = (byte) (len >>> 8); f[5] = (byte) len;
            if (len != 0xFFFF) System.arraycopy(data, 0, f, 6, len);
            return f;
        }
    }
}
