package com.cylavik.ran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/** Foreground service that keeps the game's process alive while the app
 *  is in the background, shown as an ongoing notification.
 *
 *  Slot 2 uses the subclass below, with its own service, notification id
 *  and title. */
public class KeepOnlineService extends Service {
    private static final String CHANNEL = "cylavik_online";
    protected int notificationId() { return 7; }
    protected Class<?> gameClass() { return CylavikActivity.class; }
    protected String title() { return "CYLAVIK is still online"; }

    /**
     * Each slot has its own service class, so stopping one slot never ends the other's. Any
     * context other than CylavikActivity2 maps to slot 1.
     */
    private static Class<?> cls(Context c) {
        return c instanceof CylavikActivity2 ? KeepOnlineService2.class : KeepOnlineService.class;
    }

    static void start(Context c) {
        try {
            // A refused start, for example from the background, is only logged and never thrown to
            // the caller.
            c.startForegroundService(new Intent(c, cls(c)));
        } catch (Throwable t) {
            Log.w("CYLAVIK", "keep online: " + t);
        }
    }

    static void stop(Context c) {
        try {
            c.stopService(new Intent(c, cls(c)));
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created once and shared by both slots.
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Online in the background",
                    android.app.NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, gameClass());
        // Brings the running game task to the front instead of starting a second activity.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Using the notification id as the request code keeps the two slots' PendingIntents
        // separate.
        PendingIntent pi = PendingIntent.getActivity(this, notificationId(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder n = new Notification.Builder(this, CHANNEL);
        n.setSmallIcon(getApplicationInfo().icon != 0 ? getApplicationInfo().icon
                        : android.R.drawable.ic_dialog_info)
                .setContentTitle(title())
                .setContentText("Tap to return to the game.")
                .setContentIntent(pi)
                .setOngoing(true)
                .setShowWhen(false);
        try {
            // From API 34 a foreground service must declare a type.
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(notificationId(), n.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else
                startForeground(notificationId(), n.build());
        } catch (Throwable t) {
            // Foreground not allowed on this version/moment: go away.
            Log.w("CYLAVIK", "keep online: no foreground: " + t);
            stopSelf();
        }
        // The system is not asked to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    /** Task removed = user swiped the app away from Recents: do exit */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only the game's own service quits (not the other slot's)
        ComponentName c = rootIntent != null ? rootIntent.getComponent() : null;
        String removed = c != null ? c.getClassName() : null;
        // Mine when no component is known, or when "removed is slot 2" matches "this is slot 2". A
        // slot-1 service seeing CylavikActivity2 removed compares true with false and stays.
        boolean mine = (removed == null) || (removed.endsWith("CylavikActivity2")
                == (gameClass() == CylavikActivity2.class));
        if (!mine) return;

        stopSelf();
        // Ends the whole process, game included, not just this service.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
