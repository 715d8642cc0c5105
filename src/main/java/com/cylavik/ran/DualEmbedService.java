package com.cylavik.ran;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

/* Hands slot 2's embedded surface to the split view, over a Messenger.
   Message 1 attaches a surface for the given host token, display and
   size and replies with its SurfacePackage; message 2 releases it. */
public class DualEmbedService extends Service {

	/**
	 * Runs on the main looper, so attach and release run on the UI thread.
	 */
	private final Messenger messenger = new Messenger(
		new Handler(Looper.getMainLooper()) {
		@Override public void handleMessage(Message m) {
			try {
				if (m.what == 1) {   /* make a surface of W x H for the display behind this token */
					android.os.Bundle b = m.getData();
					Object pkg = CylavikActivity2.embedAttach(
						b.getBinder("token"), b.getInt("display"),
						b.getInt("w"), b.getInt("h"));
					// A reply is always sent. When there is no package, the bundle is empty, which
					// the caller treats as slot 2 not ready.
					if (m.replyTo != null) {
						Message r = Message.obtain(null, 1);
						android.os.Bundle rb = new android.os.Bundle();
						if (pkg != null && Build.VERSION.SDK_INT >= 30)
							rb.putParcelable("pkg", (android.view.SurfaceControlViewHost
								.SurfacePackage) pkg);
						r.setData(rb);
						m.replyTo.send(r);
					}
				} else if (m.what == 2) {   /* release */
					CylavikActivity2.embedRelease();
				}
			} catch (Throwable e) {
				Log.w("CYLAVIK", "embed service: " + e);
				if (m.what == 1 && m.replyTo != null) {
					try { m.replyTo.send(Message.obtain(null, 1)); } catch (Throwable ignored) {}
				}
			}
		}
	});

	@Override public IBinder onBind(Intent i) { return messenger.getBinder(); }

	@Override public boolean onUnbind(Intent i) {
		try { CylavikActivity2.embedRelease(); } catch (Throwable ignored) {}
		// Returning false means a later bind gets onBind, not onRebind. The surface is released on
		// every unbind.
		return false;   /* no onRebind */
	}
}
