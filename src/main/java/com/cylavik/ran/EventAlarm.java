package com.cylavik.ran;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.TimeZone;

/** The before-event alarm. A {@link AlarmManager#setAndAllowWhileIdle} one-shot fires a
 *  notification, then {@link #scheduleNext} re-arms for the following occurrence. The event's
 *  hour list, minute and lead time persist to SharedPreferences. */
public class EventAlarm extends BroadcastReceiver {
    private static final String PREFS   = "event_alarm";
    private static final String CHANNEL = "events";

    /** Store the event definition (comma-separated hours, e.g. "16,18,21") in the event's tz. */
    static void save(Context ctx, String hours, int minute, int before, String tz, String title, String text) {
        // A null hour list is stored as "", which makes nextAlarm return 0 and leaves no alarm
        // armed.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("hours", hours == null ? "" : hours)
                .putInt("minute", minute)
                .putInt("before", before)
                .putString("tz", tz)
                .putString("title", title)
                .putString("text", text).apply();
    }

    /** The next "before" epoch-millis for any of the stored event times, or 0 if none. */
    static long nextAlarm(SharedPreferences sp, long now) {
        // With nothing stored, the lead time defaults to 10 minutes and the zone to the one named
        // here.
        return nextAlarm(sp.getString("hours", ""), sp.getInt("minute", 0),
                sp.getInt("before", 10), sp.getString("tz", "America/St_Johns"), now);
    }

    /** Next-fire computation over today and the next two days, or 0 if no valid hour is given. */
    static long nextAlarm(String hours, int minute, int before, String tz, long now) {
        if (hours == null || hours.trim().isEmpty()) return 0;
        // Java maps an unknown zone id to GMT rather than failing.
        TimeZone zone = TimeZone.getTimeZone(tz);
        long best = 0;
        // Only today and the next two days are tried. A lead time of more than about two days can
        // leave no candidate, and the method then returns 0.
        for (int dayOffset = 0; dayOffset <= 2; dayOffset++) {
            for (String h : hours.split(",")) {
                final int hour;
                // Blank or non-numeric entries are skipped, so "16,,x,21" uses only 16 and 21.
                try { hour = Integer.parseInt(h.trim()); } catch (NumberFormatException e) { continue; }
                if (hour < 0 || hour > 23) continue;
                Calendar cal = Calendar.getInstance(zone);
                cal.setTimeInMillis(now);
                // The day is moved in the event's zone before the hour is set, so Calendar applies
                // that zone's DST rules.
                cal.add(Calendar.DATE, dayOffset);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // For example, hour 21, minute 0 and before 10 give 20:50 in the event's zone. The
                // minute is not range-checked; a lenient Calendar rolls 75 into the next hour.
                long alarmWhen = cal.getTimeInMillis() - before * 60_000L;
                // Times that are past or less than 30 s away are skipped. A receiver firing on
                // time therefore moves on to the next occurrence instead of re-arming the same
                // one.
                if (alarmWhen > now + 30_000L && (best == 0 || alarmWhen < best)) best = alarmWhen;
            }
        }
        return best;
    }

    private static PendingIntent intent(Context ctx) {
        Intent i = new Intent(ctx, EventAlarm.class);
        // The same request code and intent are used every time, so cancel() finds the earlier
        // alarm and at most one is ever pending.
        return PendingIntent.getBroadcast(ctx, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** (Re)arm the single alarm for the next occurrence of any configured event time. */
    static void scheduleNext(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = intent(ctx);
        // Cancelling first means an emptied hour list also stops any alarm already pending.
        am.cancel(pi);
        long when = nextAlarm(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE), System.currentTimeMillis());
        if (when == 0) return;
        // This alarm is not exact; it may be delivered later than the requested time while the
        // device is idle.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            if (nm.getNotificationChannel(CHANNEL) == null)
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Events",
                        NotificationManager.IMPORTANCE_HIGH));
            Intent launch = new Intent(ctx, CylavikActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(ctx, 1, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The stored text is a format string given one int, the lead minutes; with before 10
            // the default reads "starts in 10 minutes!". It must need no other arguments.
            String text = String.format(sp.getString("text", "Tyranny War starts in %d minutes!"),
                    sp.getInt("before", 10));
            Notification.Builder b = new Notification.Builder(ctx, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(sp.getString("title", "Tyranny War"))
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            // If posting is refused, the notification is dropped, but the next alarm is still
            // armed below.
            try { nm.notify(1, b.build()); } catch (SecurityException ignored) {}
        }
        // Runs even when no NotificationManager is available, so the chain of alarms continues.
        scheduleNext(ctx); // arm the next occurrence - self-rescheduling
    }
}
