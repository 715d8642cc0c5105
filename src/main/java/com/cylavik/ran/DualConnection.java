/*
 * Redirects one game TCP connection to a loopback listener and carries its bytes to a relay on the
 * game's own host, over up to two sockets: one tied to a Wi-Fi network and one to a cellular
 * network, both tracked by system callbacks. setEnabled registers the callbacks that fill the
 * shared wifi and cell fields, and route starts a Session thread for each dualed connect. The
 * Session frames the game's bytes with sequence numbers and keeps recent frames for replay. Its
 * supervise thread opens and replaces Links. Each Link does a handshake, replays what the relay
 * lacks and feeds incoming frames to received, which restores their order; counters and buffers
 * are shared under Session.lock.
 */
package com.cylavik.ran;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/* Optional dual-path connections. A game connection is redirected to a
   local port; from there the stream is sent to a relay over up to two
   links, one on Wi-Fi and one on mobile data, and the relay merges them.
   Every frame carries a sequence number, so when one network drops the
   other link carries on. Off by default. */
final class DualConnection {
	private DualConnection() {}

	/**
	 * Links connect to this port on the same host the game asked for, not on the game's port.
	 */
	static final int RELAY_PORT = 5010;

	private static final SecureRandom RANDOM = new SecureRandom();

	private static ConnectivityManager cm;
	private static ConnectivityManager.NetworkCallback wifiCb, cellCb;
	/**
	 * Written from callback threads and read by each Session's supervise thread.
	 */
	private static volatile Network wifi, cell;
	private static volatile boolean enabled;

	static boolean isEnabled() { return enabled; }

	/* Remembered in the app's own preferences. */
	static boolean isOn(Context c) {
		return c.getSharedPreferences("net", Context.MODE_PRIVATE)
			.getBoolean("dual", false);
	}

	/**
	 * Synchronized so two calls cannot both see wifiCb as null and register twice; the cellular
	 * callback is registered and cleared together with it, so wifiCb alone marks both as present.
	 */
	static synchronized void setEnabled(Context c, boolean on) {
		c.getSharedPreferences("net", Context.MODE_PRIVATE)
			.edit().putBoolean("dual", on).apply();
		if (cm == null) cm = (ConnectivityManager) c.getApplicationContext()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return;
		if (on && wifiCb == null) {
			wifiCb = watch(NetworkCapabilities.TRANSPORT_WIFI, true);
			cellCb = watch(NetworkCapabilities.TRANSPORT_CELLULAR, false);
		} else if (!on && wifiCb != null) {
			try { cm.unregisterNetworkCallback(wifiCb); } catch (RuntimeException ignored) {}
			try { cm.unregisterNetworkCallback(cellCb); } catch (RuntimeException ignored) {}
			wifiCb = cellCb = null;
			wifi = cell = null;
		}
		enabled = on;
	}

	/**
	 * requestNetwork asks the system to bring that transport up as well as report it. The callback
	 * is returned even when the request throws, so setEnabled still has something to unregister,
	 * and that call's failure is caught.
	 */
	private static ConnectivityManager.NetworkCallback watch(final int transport, final boolean isWifi) {
		ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
			@Override public void onAvailable(Network n) {
				if (isWifi) wifi = n; else cell = n;
			}
			@Override public void onLost(Network n) {
				// Compared with the stored network so that a late loss of an older network does
				// not clear a newer one set by onAvailable.
				if (isWifi && n.equals(wifi)) wifi = null;
				if (!isWifi && n.equals(cell)) cell = null;
			}
		};
		try {
			cm.requestNetwork(new NetworkRequest.Builder()
				.addTransportType(transport)
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.build(), cb);
		} catch (RuntimeException e) {
			Log.w(TAG, "dual: " + e);
		}
		return cb;
	}

	/** Decide whether to dual this connect, and if so return the local
	    port the caller should connect to instead; 0 means leave it be.
	    Loopback, 0.x and the 10.x / 192.168.x private ranges are never
	    dualed. */
	static int route(String host, int port) {
		if (!enabled) return 0;
		if (host == null || host.startsWith("0.") || host.startsWith("127.")
			|| host.startsWith("10.") || host.startsWith("192.168.")) return 0;
		try {
			// Port 0 lets the system pick a free port and backlog 1 suits the single accept; the
			// chosen port is what the caller connects to.
			final ServerSocket ss = new ServerSocket(0, 1,
				InetAddress.getByName("127.0.0.1"));
			/* The game gets twenty seconds to connect to the local port. */
			ss.setSoTimeout(20_000);
			final Session s = new Session(host, port);
			new Thread(new Runnable() { @Override public void run() {
				s.run(ss);
			} }, "dual-" + port).start();
			return ss.getLocalPort();
		} catch (IOException e) {
			Log.w(TAG, "dual: " + e);
			return 0;
		}
	}

	/* One redirected connection. The game writes to the localhost port as
	   if it were the server; every chunk gets a sequence number and is sent
	   down each live link. Frames coming back from the relay are put in
	   sequence order before they reach the game. Sent frames are kept (up
	   to REPLAY bytes) so a newly opened link can resend what the relay
	   has not seen yet. */
	private static final class Session {
		final String host; final int port;
		/**
		 * Random session id sent in every link's hello, so the relay can tell that both links
		 * belong to one stream.
		 */
		final byte[] id = new byte[8];
		Socket game; OutputStream gameOut;

		final Object lock = new Object();
		/**
		 * seqOut is the next number to send and nextIn the next number owed to the game; both
		 * change only under lock.
		 */
		int seqOut, nextIn;
		final ArrayDeque<byte[]> sent = new ArrayDeque<>();
		int sentBytes;
		final Map<Integer, byte[]> early = new HashMap<>();
		final AtomicReferenceArray<Link> links = new AtomicReferenceArray<>(2);
		long lastLink = System.currentTimeMillis();
		volatile boolean closed;

		Session(String host, int port) {
			this.host = host; this.port = port;
			RANDOM.nextBytes(id);
		}

		/**
		 * An accept that outlives the twenty-second timeout throws and closes the session. The
		 * listener is closed either way, so the port takes one connection only. Links start only
		 * after the game has connected.
		 */
		void run(ServerSocket listener) {
			try {
				game = listener.accept();
				game.setTcpNoDelay(true);
				gameOut = game.getOutputStream();
			} catch (IOException e) {
				close(); return;
			} finally {
				try { listener.close(); } catch (IOException ignored) {}
			}
			new Thread(new Runnable() { @Override public void run() {
				supervise();
			} }, "dual-links").start();

			// Reads of at most 16384 bytes keep every length well below the 0xFFFF end marker.
			byte[] buf = new byte[MAX_FRAME];
			try {
				InputStream in = game.getInputStream();
				while (!closed) {
					int n = in.read(buf);
					if (n <= 0) break;
					send(buf, n);
				}
			} catch (IOException ignored) {}
			if (!closed) sendEnd();
			close();
		}

		private byte[] frame(int seq, byte[] data, int len) {
			/* Sequence number, then the byte count; a count of 0xFFFF
			   ends the stream. */
			byte[] f = new byte[6 + len];
			// Big-endian: seq 258 with 5 bytes gives 00 00 01 02 00 05 and then the data.
			f[0] = (byte) (seq >>> 24); f[1] = (byte) (seq >>> 16);
			f[2] = (byte) (seq >>> 8); f[3] = (byte) seq;
			f[4] = (byte) (len >>> 8); f[5] = (byte) len;
			if (len > 0 && len != END) System.arraycopy(data, 0, f, 6, len);
			return f;
		}

		void send(byte[] data, int len) {
			byte[] f;
			synchronized (lock) {
				// Numbering and storing under one lock keeps sent in sequence order for
				// replayFrom; the socket writes happen outside it.
				f = frame(seqOut++, data, len);
				sent.addLast(f); sentBytes += f.length;
				// The newest frame is always kept. With full 16390-byte frames, a 64th frame
				// passes 1 MiB, so the oldest is dropped and 63 remain.
				while (sentBytes > REPLAY && sent.size() > 1) {
					sentBytes -= sent.removeFirst().length;
				}
			}
			for (int i = 0; i < 2; i++) {
				Link l = links.get(i);
				if (l != null) l.write(f);
			}
		}

		void sendEnd() {
			byte[] f;
			synchronized (lock) {
				// The end frame reuses seqOut without taking a number and is not stored, so a link
				// opened later never replays it.
				int seq = seqOut;
				f = new byte[] { (byte) (seq >>> 24), (byte) (seq >>> 16),
					(byte) (seq >>> 8), (byte) seq, (byte) 0xFF, (byte) 0xFF };
			}
			for (int i = 0; i < 2; i++) {
				Link l = links.get(i);
				if (l != null) l.write(f);
			}
		}

		/**
		 * Both links deliver the same frames. Numbers below nextIn are duplicates and are dropped,
		 * and early numbers are parked, up to 4096 of them. With nextIn 5 and 6 and 7 parked, the
		 * arrival of 5 writes 5, 6 and 7 and leaves nextIn at 8.
		 */
		void received(int seq, byte[] data) {
			try {
				synchronized (lock) {
					if (seq < nextIn) return;
					if (seq > nextIn) {
						if (early.size() < 4096) early.put(seq, data);
						return;
					}
					gameOut.write(data);
					nextIn++;
					byte[] d;
					while ((d = early.remove(nextIn)) != null) {
						gameOut.write(d); nextIn++;
					}
					gameOut.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		/**
		 * Returns an empty array when the relay has everything, and null when the requested frame
		 * has already been trimmed. Example: sent holds 10 to 20 and seqOut is 21; a request for
		 * 15 gives 15 to 20, a request for 8 gives null.
		 */
		byte[][] replayFrom(int seq) {
			synchronized (lock) {
				if (seq >= seqOut) return new byte[0][];
				ArrayList<byte[]> keep = new ArrayList<>();
				for (byte[] f : sent) {
					int s = ((f[0] & 0xFF) << 24) | ((f[1] & 0xFF) << 16)
						| ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
					if (s >= seq) keep.add(f);
				}
				if (keep.isEmpty() || (((keep.get(0)[0] & 0xFF) << 24)
					| ((keep.get(0)[1] & 0xFF) << 16)
					| ((keep.get(0)[2] & 0xFF) << 8)
					| (keep.get(0)[3] & 0xFF)) != seq) return null;
				return keep.toArray(new byte[0][]);
			}
		}

		void supervise() {
			while (!closed) {
				Network w = DualConnection.wifi, c = DualConnection.cell;
				Network[] want = { w, c };
				if (w == null && c == null) want[0] = null;
				/* true when a link is up or was just replaced */
				boolean changed = false;
				for (int i = 0; i < 2; i++) {
					Link l = links.get(i);
					// A live link is kept while its wanted network is unchanged or unknown.
					if (l != null && l.alive
						&& (want[i] == null || want[i].equals(l.net))) { changed = true; continue; }
					if (l != null && l.alive) { l.kill(); changed = true; }
					/* With no known network at all, slot 0 tries the default route. */
					if (want[i] == null && (i != 0 || w != null || c != null)) continue;
					Link nl = new Link(this, i, want[i]);
					// open() already stores the link in its slot on success. Each attempt can
					// block for up to 5 s to connect plus 5 s for the answer.
					if (nl.open()) { links.set(i, nl); changed = true; if (closed) nl.kill(); }
				}
				// changed is true while any link is live, so the 20-second limit counts only time
				// with no link at all.
				if (changed) lastLink = System.currentTimeMillis();
				else if (System.currentTimeMillis() - lastLink > NO_LINK_MS) {
					Log.i(TAG, "dual: no network for 20 s");
					close(); return;
				}
				try { Thread.sleep(changed ? 1000 : 500); }
				catch (InterruptedException e) { return; }
			}
		}

		void close() {
			if (closed) return;
			closed = true;
			for (int i = 0; i < 2; i++) {
				Link l = links.get(i);
				if (l != null) l.kill();
			}
			// Closing the game socket unblocks run's read loop.
			if (game != null) try { game.close(); } catch (IOException ignored) {}
		}
	}

	private static final class Link {
		final Session s;
		final int index;
		final Network net;
		Socket sock; OutputStream out;
		volatile boolean alive;

		Link(Session s, int index, Network net) {
			this.s = s; this.index = index; this.net = net;
		}

		boolean open() {
			try {
				// The socket factory binds the socket to that network, so its traffic uses Wi-Fi
				// or cellular whatever the default route is.
				sock = net != null ? net.getSocketFactory().createSocket()
					: new Socket();
				sock.setTcpNoDelay(true);
				sock.connect(new InetSocketAddress(s.host, RELAY_PORT), 5000);
				sock.setSoTimeout(0);
				out = sock.getOutputStream();
				final DataInputStream fin = new DataInputStream(sock.getInputStream());
				// Hello: a 4-byte tag, the 8-byte id, the link slot, the game port in 2 bytes and,
				// in 4 bytes, the first downstream number still needed.
				byte[] hello = new byte[19];
				hello[0] = 'A'; hello[1] = 'E'; hello[2] = 'D'; hello[3] = '1';
				System.arraycopy(s.id, 0, hello, 4, 8);
				hello[12] = (byte) index;
				hello[13] = (byte) (s.port >>> 8); hello[14] = (byte) s.port;
				int need; synchronized (s.lock) { need = s.nextIn; }
				hello[15] = (byte) (need >>> 24); hello[16] = (byte) (need >>> 16);
				hello[17] = (byte) (need >>> 8); hello[18] = (byte) need;
				out.write(hello); out.flush();

				sock.setSoTimeout(5000);
				byte[] ans = new byte[6];
				// An early close counts as refusal. A timeout throws instead and fails only this
				// link, without closing the session.
				try { fin.readFully(ans); } catch (EOFException e) { ans[0] = 0; }
				sock.setSoTimeout(0);
				if (ans[0] != 'O' || ans[1] != 'K') {
					Log.w(TAG, "dual: the relay refused the session");
					kill(); s.close();
					return false;
				}
				// The first upstream number the relay has not received.
				int want = ((ans[2] & 0xFF) << 24) | ((ans[3] & 0xFF) << 16)
					| ((ans[4] & 0xFF) << 8) | (ans[5] & 0xFF);
				byte[][] replay;
				// Under the lock no frame can be numbered between building the replay and
				// publishing the link, so every frame reaches this link either by replay or
				// through send.
				synchronized (s.lock) {
					replay = s.replayFrom(want);
					if (replay != null) { alive = true; s.links.set(index, this); }
				}
				if (replay == null) {
					Log.w(TAG, "dual: the relay needs data no longer kept");
					kill();
					s.close();
					return false;
				}
				for (byte[] f : replay) write(f);
				new Thread(new Runnable() { @Override public void run() {
					read(fin);
				} }, "dual-link" + index).start();
				Log.i(TAG, "dual: link " + (index == 0 ? "Wi-Fi" : "mobile data") + " up");
				return true;
			} catch (IOException e) {
				kill();
				return false;
			}
		}

		void read(DataInputStream fin) {
			try {
				byte[] h = new byte[6];
				while (alive) {
					fin.readFully(h);
					int seq = ((h[0] & 0xFF) << 24) | ((h[1] & 0xFF) << 16)
						| ((h[2] & 0xFF) << 8) | (h[3] & 0xFF);
					int len = ((h[4] & 0xFF) << 8) | (h[5] & 0xFF);
					// An end marker from the relay ends the whole session, not just this link.
					if (len == END) { s.close(); return; }
					byte[] data = new byte[len];
					fin.readFully(data);
					s.received(seq, data);
				}
			} catch (IOException ignored) {}
			kill();
		}

		void write(byte[] f) {
			if (!alive) return;
			try {
				// Serializes writes from the game thread and from replay, so frames on one socket
				// never interleave.
				synchronized (this) {
					out.write(f); out.flush();
				}
			} catch (IOException e) {
				// Only this link dies; supervise sees it is not alive and opens a replacement.
				kill();
			}
		}

		void kill() {
			alive = false;
			// Closing the socket also unblocks this link's read thread.
			try { if (sock != null) sock.close(); } catch (IOException ignored) {}
		}
	}

	private static final String TAG = "CYLAVIK";
	/**
	 * 1 MiB of sent frames kept for replay.
	 */
	private static final int REPLAY = 1 << 20;
	private static final int MAX_FRAME = 16384;
	private static final int END = 0xFFFF;
	private static final long NO_LINK_MS = 20_000;
}
